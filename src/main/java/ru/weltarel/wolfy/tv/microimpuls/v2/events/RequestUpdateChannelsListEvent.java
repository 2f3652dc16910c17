/*
 * An empty marker event whose type alone asks for a channel list update.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestUpdateChannelsListEvent {
    public RequestUpdateChannelsListEvent() {

    }
}
