/*
 * Deprecated event carrying one integer channel id, set only in the constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

@Deprecated
public class RequestProgramDisplay {
    private int channelId;

    public RequestProgramDisplay(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
