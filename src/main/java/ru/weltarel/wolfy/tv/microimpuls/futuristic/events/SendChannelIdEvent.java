package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event carrying the id of the channel to display.
 */
public class SendChannelIdEvent {
    private int channelId;

    /**
     * The id is stored as given; no range check is made here.
     */
    public SendChannelIdEvent(int newChannelId) {
        this.channelId = newChannelId;
    }

    /**
     * @return Id of the channel.
     */
    public int getChannelId() {
        return channelId;
    }

}
