/*
 * Declares what a player screen needs from a video view: aspect and size control, playback driven
 * by a path with pause, start, seek, stop and position queries, audio and subtitle track
 * selection, and callbacks for completion, errors, playback start and buffering. Implementations
 * decide how the video is rendered, and the screen talks only through these calls.
 */
package ru.weltarel.wolfy.tv.appcore.video;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A video surface that plays a stream: the calls the player screen makes on it, whatever renders
 * the video behind.
 */
public interface ISurfaceViewImpuls {

    void setVideoViewAspect(int aspect);

    void setVideoViewSize(int width, int height);

    void resetVideoViewAspect();

    int getVideoViewAspect();

    void setOnCompletionListener(OnVideoCompletionListener listener);

    void setOnErrorListener(OnErrorMessageListener listener);

    void setOnSpuTrackInfoListener(OnSpuTrackInfoListener listener);

    void setOnAudioTrackInfoListener(OnAudioTrackInfoListener listener);

    void setOnPlayingStartListener(OnPlayerStartListener listener);

    void setOnBufferingEventListener(OnBufferingEventListener listener);

    void destroyDrawingCache();

    boolean isPlaying();

    boolean selectTrackId(int id);

    boolean selectSubtitlesTrackId(int id);

    void setVideoPath(String url);

    void pause();

    void start();

    void seekTo(int msec);

    void stop();

    void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    void setOnKeyListener(View.OnKeyListener listener);

    int getCurrentPosition();

    interface OnVideoCompletionListener {
        void onCompletion();
    }

    interface OnErrorMessageListener {
        /**
         * The boolean is the handler's answer to the implementation, and the message may be null,
         * so handlers must cope with an error that has no text.
         */
        boolean onErrorMessage(@Nullable String message);
    }

    interface OnPlayerStartListener {
        /**
         * Gets the video height once playback begins, so the screen can react to the stream's
         * resolution.
         */
        void onPlayerStart(int videoHeight);
    }

    /**
     * Buffering is reported as a pair: each start is meant to be followed by a stop once playback
     * can continue.
     */
    interface OnBufferingEventListener {
        void onBufferingStart();

        void onBufferingStop();
    }

    interface OnSpuTrackInfoListener {
    }

    interface OnAudioTrackInfoListener {
    }
}
