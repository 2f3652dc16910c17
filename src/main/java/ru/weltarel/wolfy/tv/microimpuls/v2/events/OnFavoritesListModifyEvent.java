/*
 * An event carrying how many favorites changes happened. The count is fixed at construction.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class OnFavoritesListModifyEvent {
    private int changeCount;

    public OnFavoritesListModifyEvent(int changeCount) {
        this.changeCount = changeCount;
    }

    public int getChangeCount() {
        return changeCount;
    }
}
