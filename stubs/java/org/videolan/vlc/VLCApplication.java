// Stand-in for VLC's VLCApplication: here the project has its own Application class, so the
// application context is the one the process runs.
package org.videolan.vlc;

import android.app.ActivityThread;
import android.content.Context;

public class VLCApplication {

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }
}
