/*
 * Carries a connection callback that ActivityTvHelper removes from its notify list on receiving
 * this event, first sending onDisconnected if connected.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class UnsubscribeFromActivityHelperRequestEvent {

    private TvService.ServiceClient.ServiceConnectionCallback callback;

    public UnsubscribeFromActivityHelperRequestEvent(TvService.ServiceClient.ServiceConnectionCallback callback) {
        this.callback = callback;
    }

    public TvService.ServiceClient.ServiceConnectionCallback getCallback() {
        return callback;
    }
}
