/*
 * Logout request with a flag that says whether an API logout call is needed as well.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLogoutEvent {
    private final boolean isNeedApiLogoutRequest;

    public RequestLogoutEvent() {
        // The no-argument form asks for the API logout request, so the flag defaults to true.
        this(true);
    }
    public RequestLogoutEvent(boolean isNeedApiLogoutRequest) {
        this.isNeedApiLogoutRequest = isNeedApiLogoutRequest;
    }

    public boolean isNeedApiLogoutRequest() {
        return isNeedApiLogoutRequest;
    }
}
