/*
 * Wraps a portal settings Bundle and reads an error code from its "portal_error_response" entry at
 * construction. The public constants name the codes 0, 1 and 2.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.os.Bundle;

public class OnLoadedPortalSettingsEvent {
    public static final int STATUS_OK = 0;
    public static final int STATUS_DEVICE_NOT_FOUND = 1;
    public static final int STATUS_DEVICE_SETTINGS_NOT_FOUND = 2;

    private Bundle portalSettingsBundle;
    /**
     * -1 stays when the bundle is null or has no such key.
     */
    private int portalSettingsErrorCode = -1;

    public OnLoadedPortalSettingsEvent(Bundle portalSettingsBundle) {
        this.portalSettingsBundle = portalSettingsBundle;
        if (portalSettingsBundle != null) {
            // A bundle holding 2 under this key gives STATUS_DEVICE_SETTINGS_NOT_FOUND; without
            // the key the default -1 is returned.
            portalSettingsErrorCode = portalSettingsBundle.getInt(
                    "portal_error_response", -1);
        }
    }
    public Bundle getPortalSettingsBundle() {
        return portalSettingsBundle;
    }
    public int getPortalSettingsErrorCode() {
        return portalSettingsErrorCode;
    }
}
