// Stand-in for VLC's VLCInstance: holds the LibVLC instance built from the current settings.
package org.videolan.vlc.util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

public class VLCInstance {
    private static LibVLC sLibVLC;

    public static synchronized LibVLC get() {
        // Unlike VLC's, this builds LibVLC with no options from settings.
        if (sLibVLC == null)
            sLibVLC = new LibVLC();
        return sLibVLC;
    }

    /** Drops the instance so that the next get() builds one with the changed settings. */
    public static synchronized void restart() {
        sLibVLC = null;
    }

    /** The stand-in renderer has no native code, so every CPU runs it. */
    public static boolean testCompatibleCPU(Context context) {
        return true;
    }
}
