package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Posted sticky to open the program guide of a channel.
 */
public class RequestProgramShowStickyEvent {

    /**
     * Channel whose program guide is to be opened.
     */
    private final int channelId;

    public RequestProgramShowStickyEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
