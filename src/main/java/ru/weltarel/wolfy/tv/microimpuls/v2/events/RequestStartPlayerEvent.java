/*
 * A request to start playback. It carries a parental control value, a channel id, a stream url and
 * a program title, each set once in the constructor and exposed through getters.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestStartPlayerEvent {
    private final int parentControl;
    private final int channelId;
    private final String url;
    private final String programTitle;
    private String telemeterTmsecName;
    private String telemeterAccountName;

    /**
     * parentControl comes first and channelId second. Both are ints, so swapping the arguments
     * still compiles.
     */
    public RequestStartPlayerEvent(int parentControl, int channelId, String url, String programTitle) {
        this.parentControl = parentControl;
        this.channelId = channelId;
        this.url = url;
        this.programTitle = programTitle;
    }

    public int getParentControl() {
        return parentControl;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getUrl() {
        return url;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public String getTelemeterTmsecName() {
        return telemeterTmsecName;
    }

    public String getTelemeterAccountName() {
        return telemeterAccountName;
    }
}
