/*
 * Carries an optional ordered map from integer id to name, filled in after construction through
 * the setter.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.support.annotation.Nullable;

import java.util.LinkedHashMap;

public class OnChildClientsListLoadedEvent {
    /**
     * Stays null unless setChildClients is called; a LinkedHashMap gives readers the entries in
     * insertion order.
     */
    private LinkedHashMap<Integer, String> childClients = null;

    public OnChildClientsListLoadedEvent () {
    }
    public void setChildClients(@Nullable LinkedHashMap<Integer, String> childClients) {
        this.childClients = childClients;
    }
    @Nullable
    public LinkedHashMap<Integer, String> getChildClients() {
        return childClients;
    }
}
