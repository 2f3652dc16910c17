/*
 * Plays a stream URL given as the launching intent's data in a VideoView, locked to landscape, and
 * starts playback once the player reports it is prepared. A static weak reference is set in
 * onPause and cleared in onDestroy, so a newly created player can finish an earlier one that is
 * still alive. Playback is stopped in onStop and again after each resume. Every player access is
 * guarded because the VideoView is only looked up when a URL is present.
 */
package ru.weltarel.wolfy.tv.microimpuls.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class AndroidPlayerActivity extends AppCompatActivity {
    /**
     * Shared across instances and weak, so a paused player can still be collected. It is null when
     * no player has paused since the last destroy.
     */
    public static WeakReference<Activity> previousOne;
    private static final String LOG_TAG = "Android player";
    protected View fullscreenContent;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debugCapture("Lifecycle: onCreate");
        setContentView(R.layout.android_player);
        // Landscape is requested before the URL is checked, so it applies even when the activity
        // only shows the empty-URL toast.
        activityResumeAction();
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Without data the activity stays open showing only its layout, and videoView remains
        // null, which is why onStop and onPostResume check it.
        if (data == null) {
            Toast.makeText(this, R.string.errorEmptyStreamUrl, Toast.LENGTH_SHORT).show();
        } else {
            // The intent URI is parsed again as it is, so percent-escapes in the passed URL reach
            // the player unchanged.
            String cinemaUrl = data.toString();

            MediaController videoMediaController = new MediaController(this);
            videoView = (VideoView) findViewById(R.id.vView);
            videoMediaController.setMediaPlayer(videoView);
            videoView.setMediaController(videoMediaController);
            Uri video = Uri.parse(cinemaUrl);
            videoView.setMediaController(videoMediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            // Starting from the prepared callback means start runs only after the URI has been
            // loaded.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppUtils.showImpulseToastLong(AndroidPlayerActivity.this, "Video codec are not supported by built-in device player");
                    // Returning false leaves the error marked as unhandled, so VideoView's own
                    // error handling still runs after the toast.
                    return false;
                }
            });
            fullscreenContent = findViewById(R.id.fullscreen_content);

            // Only one player instance is kept alive at a time
            if (previousOne != null) {
                Activity previous = previousOne.get();
                // Skips the case where the stored reference is this same instance.
                if (previous != null && previous != this) {
                    Logger.debugCapture("Android playerKilled previous instance");
                    previous.finish();
                }
            }

            // invalidateOptionsMenu exists only from API 11 on, and any exception it throws is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    invalidateOptionsMenu();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debugCapture("Lifecycle: onPause");
        // A finishing instance is not recorded, so a later player only finishes activities that
        // were paused without finishing.
        if (!isFinishing()) {
            previousOne = new WeakReference<Activity>(this);
        }
    }

    private void activityResumeAction() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debugCapture("Lifecycle: onDestroy");
        super.onDestroy();
        // Clears the shared reference so a player created afterwards finds nothing to finish.
        previousOne = null;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.debugCapture("Lifecycle: onPostResume");
        // Orientation is requested again on every resume, not only in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (videoView != null) {
            try {
                // Any exception from stopping playback is ignored.
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }
    }

}
