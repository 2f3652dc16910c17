/*
 * An event for a connectivity change, carrying one flag about activity visibility that the
 * constructor sets.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class ConnectivityStatusChangeEvent {
    private boolean isActivityVisible;

    public ConnectivityStatusChangeEvent(boolean isActivityVisible) {
        this.isActivityVisible = isActivityVisible;
    }

    public boolean isActivityVisible() {
        return isActivityVisible;
    }
}
