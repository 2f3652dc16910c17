// Stand-in for VLC's AndroidDevices: what kind of device the app runs on.
package org.videolan.vlc.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import org.videolan.vlc.VLCApplication;

public class AndroidDevices {

    public static boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) VLCApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** A device without hardware menu and back keys shows them on a navigation bar. */
    public static boolean hasNavBar() {
        return !ViewConfiguration.get(VLCApplication.getAppContext()).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}
