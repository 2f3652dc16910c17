/*
 * Points the playback client at this subclass of PlaybackService: LocalHelper swaps its inherited
 * client for a LocalClient, whose connect starts the service and then binds to
 * LocalPlaybackService.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.Context;
import android.content.Intent;

import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.gui.PlaybackServiceActivity;

public class LocalPlaybackService extends PlaybackService {

    public static class LocalHelper extends PlaybackServiceActivity.Helper {
        public LocalHelper(Context ctx, Client.Callback callback) {
            super(ctx, callback);
            mClient = new LocalClient(ctx, mClientCallback);
        }
    }

    public static final class LocalClient extends Client {

        public LocalClient(Context context, Callback callback) {
            super(context, callback);
        }

        @Override
        public final void connect() {
            // Allowed only once before a disconnect; a second call throws. mBound holds the result
            // of bindService, so a failed bind leaves it false and a later connect can try again.
            if (mBound)
                throw new IllegalStateException("already connected");
            startService(mContext);
            mBound = mContext.bindService(new Intent(mContext, LocalPlaybackService.class), mServiceConnection, BIND_AUTO_CREATE);
        }
    }

}
