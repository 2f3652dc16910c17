/*
 * Carries one Boolean result flag, set only in the constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnChannelsListLoadedEvent {
    /**
     * Boxed, so it may also be null.
     */
    private Boolean channelsListLoaded;
    public OnChannelsListLoadedEvent(Boolean channelsListLoaded) {
        this.channelsListLoaded = channelsListLoaded;
    }
    public Boolean getChannelsListLoaded() {
        return channelsListLoaded;
    }
}
