/*
 * An event carrying only the id of the channel whose context menu is called. The id is fixed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class OnCallChannelContextMenuEvent {
    private final int channelId;

    public OnCallChannelContextMenuEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
