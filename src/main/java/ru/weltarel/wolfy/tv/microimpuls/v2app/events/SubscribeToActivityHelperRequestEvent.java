/*
 * Carries a connection callback that ActivityTvHelper, on receiving this event, adds to its list
 * of helpers to notify. If the service is already connected, the callback gets onConnected at
 * once.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class SubscribeToActivityHelperRequestEvent {

    public static final String TAG_MAIN = "main";
    public static final String TAG_LOGIN = "login";

    private TvService.ServiceClient.ServiceConnectionCallback callback;
    private String tag;

    public SubscribeToActivityHelperRequestEvent(TvService.ServiceClient.ServiceConnectionCallback callback) {
        this.callback = callback;
        this.tag = tag;
    }

    public TvService.ServiceClient.ServiceConnectionCallback getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }
}
