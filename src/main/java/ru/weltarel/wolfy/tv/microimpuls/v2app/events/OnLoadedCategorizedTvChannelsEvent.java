/*
 * Immutable result carrying a primitive load flag and the category id it applies to, so a
 * subscriber can match the result to its category.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategorizedTvChannelsEvent {
    private final boolean channelsListLoaded;
    private final int categoryId;
    public OnLoadedCategorizedTvChannelsEvent(boolean channelsListLoaded, int categoryId) {
        this.channelsListLoaded = channelsListLoaded;
        this.categoryId = categoryId;
    }
    public boolean isChannelsListLoaded() {
        return channelsListLoaded;
    }
    public int getCategoryId() {
        return categoryId;
    }
}
