// Stand-in for VLC's Util: preference helpers.
package org.videolan.vlc.util;

import android.content.SharedPreferences;

public class Util {

    public static void commitPreferences(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
