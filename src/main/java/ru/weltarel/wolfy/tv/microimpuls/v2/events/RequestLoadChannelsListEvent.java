/*
 * An empty marker event, marked deprecated, whose type alone asks for a channel list load.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

@Deprecated
public class RequestLoadChannelsListEvent {
    public RequestLoadChannelsListEvent() {

    }
}
