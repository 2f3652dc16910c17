// Stand-in for VLC's Permissions: the storage permission for playing local files.
package org.videolan.vlc.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.videolan.vlc.VLCApplication;

public class Permissions {
    public static final int PERMISSION_STORAGE_TAG = 255;

    public static boolean canReadStorage() {
        return ContextCompat.checkSelfPermission(VLCApplication.getAppContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permission; with exit set, the activity closes, as it can't play the file meanwhile. */
    public static void checkReadStoragePermission(final Activity activity, boolean exit) {
        if (canReadStorage())
            return;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_TAG);
        if (exit)
            activity.finish();
    }
}
