/*
 * Player start request built from the same four values as RequestStartPlayerEvent, as a separate
 * type that subscribers can tell apart.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;

public class RequestStartPlayerAndUpdateNavigation extends RequestStartPlayerEvent {

    public RequestStartPlayerAndUpdateNavigation(int callerId, int channelId, String albumChannel, String channelName) {
        super(callerId, channelId, albumChannel, channelName);
    }
}
