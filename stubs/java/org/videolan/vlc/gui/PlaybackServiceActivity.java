// Stand-in for VLC's PlaybackServiceActivity: only its Helper, which ties a PlaybackService
// client to a screen's start and stop.
package org.videolan.vlc.gui;

import android.content.Context;

import org.videolan.vlc.PlaybackService;

public class PlaybackServiceActivity {

    public static class Helper {
        protected PlaybackService.Client mClient;
        protected final PlaybackService.Client.Callback mClientCallback;

        public Helper(Context context, PlaybackService.Client.Callback clientCallback) {
            mClientCallback = clientCallback;
            mClient = new PlaybackService.Client(context, clientCallback);
        }

        public void onStart() {
            mClient.connect();
        }

        public void onStop() {
            mClient.disconnect();
        }
    }
}
