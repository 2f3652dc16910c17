// Stand-in for VLC's VideoPlayerActivity: the player screen. It binds PlaybackService, attaches
// its SurfaceView to the service's video output, plays getIntent().getData() through the service
// (loadMedia) and shows a title, a play/pause button, the time, a seek bar, the length, a
// loading mark and an options button, all built in code. exit() returns the position, the
// duration and the media to the caller under ACTION_RESULT.
package org.videolan.vlc.gui.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.gui.PlaybackServiceActivity;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

/**
 * VLC's player screen also has subtitle and audio track choice, a screen lock and swipe gestures,
 * none of which this one has.
 */
public class VideoPlayerActivity extends FragmentActivity implements PlaybackService.Client.Callback,
        PlaybackService.Callback, IVLCVout.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String ACTION_RESULT = "org.videolan.vlc.player.result";
    public static final int RESULT_CONNECTION_FAILED = RESULT_FIRST_USER + 1;
    public static final int RESULT_PLAYBACK_ERROR = RESULT_FIRST_USER + 2;

    protected PlaybackService mService;
    protected Uri mUri;
    protected SharedPreferences mSettings;
    protected boolean mHardwareAccelerationError = false;
    /** The position a pending seek asked for, -1 when none is pending. */
    protected long mForcedTime = -1;
    /** The player time when the pending seek began. */
    protected long mLastTime = -1;
    protected boolean mIsLoading;

    protected TextView mTitle;
    protected TextView mTime;
    protected TextView mLength;
    protected View mOverlayProgress;
    protected SeekBar mSeekbar;
    protected ImageView mPlayPause;
    protected ImageView mLoading;

    private PlaybackServiceActivity.Helper mHelper;
    private SurfaceView mSurfaceView;
    private View mOverlay;
    private boolean mPlaybackStarted;
    private boolean mDragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setOnClickListener(this);
        mSurfaceView = new SurfaceView(this);
        root.addView(mSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mLoading = new ImageView(this);
        mLoading.setImageResource(android.R.drawable.ic_popup_sync);
        root.addView(mLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0x80000000);
        mTitle = newText();
        overlay.addView(mTitle);
        LinearLayout progress = new LinearLayout(this);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        mTime = newText();
        mSeekbar = new SeekBar(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        mLength = newText();
        progress.addView(mTime);
        progress.addView(mSeekbar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progress.addView(mLength);
        mOverlayProgress = progress;
        overlay.addView(progress);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        mPlayPause = new ImageView(this);
        mPlayPause.setImageResource(android.R.drawable.ic_media_play);
        mPlayPause.setOnClickListener(this);
        buttons.addView(mPlayPause);
        ImageView options = new ImageView(this);
        options.setImageResource(android.R.drawable.ic_menu_more);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedOptions();
            }
        });
        buttons.addView(options);
        overlay.addView(buttons);
        mOverlay = overlay;
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        mHelper = new PlaybackServiceActivity.Helper(this, this);
    }

    private TextView newText() {
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setPadding(16, 8, 16, 8);
        return text;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
        mHelper.onStop();
        mService = null;
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
        startPlayback();
    }

    @Override
    public void onDisconnected() {
        mService = null;
        exit(RESULT_CONNECTION_FAILED);
    }

    private void startPlayback() {
        if (mPlaybackStarted || mService == null)
            return;
        mPlaybackStarted = true;
        IVLCVout vout = mService.getVLCVout();
        vout.setVideoView(mSurfaceView);
        vout.addCallback(this);
        vout.attachViews();
        mService.setVideoTrackEnabled(true);
        mService.addCallback(this);
        loadMedia();
    }

    private void stopPlayback() {
        if (!mPlaybackStarted || mService == null)
            return;
        mPlaybackStarted = false;
        mService.removeCallback(this);
        IVLCVout vout = mService.getVLCVout();
        vout.removeCallback(this);
        if (vout.areViewsAttached())
            vout.detachViews();
        mService.stop();
    }

    /** Plays the intent's data; with hardware decoding off (setting "0" or after an error) it is flagged so. */
    protected void loadMedia() {
        mUri = getIntent().getData();
        if (mService == null || mUri == null)
            return;
        mLoading.setVisibility(View.VISIBLE);
        startLoading();
        MediaWrapper media = new MediaWrapper(mUri);
        media.addFlags(MediaWrapper.MEDIA_VIDEO);
        if (mHardwareAccelerationError || "0".equals(mSettings.getString("hardware_acceleration", "-1")))
            media.addFlags(MediaWrapper.MEDIA_NO_HWACCEL);
        mService.load(media);
    }

    protected void startLoading() {
        mIsLoading = true;
    }

    private void stopLoading() {
        mIsLoading = false;
        mLoading.clearAnimation();
        mLoading.setVisibility(View.INVISIBLE);
    }

    protected void onPlaying() {
        stopLoading();
        updateOverlayPausePlay();
        updateProgress();
    }

    protected void updateOverlayPausePlay() {
        if (mService == null)
            return;
        mPlayPause.setImageResource(mService.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Reloads the media without hardware decoding. */
    protected void handleHardwareAccelerationError() {
        mHardwareAccelerationError = true;
        if (mService == null)
            return;
        mService.stop();
        loadMedia();
    }

    /** The stand-in has no audio-only screen, so leaving video mode ends the player. */
    public void switchToAudioMode(boolean showUI) {
        exitOK();
    }

    protected void exit(int resultCode) {
        if (isFinishing())
            return;
        Intent resultIntent = new Intent(ACTION_RESULT);
        if (mUri != null && mService != null) {
            resultIntent.setData(mUri);
            resultIntent.putExtra("extra_position", mService.getTime());
            resultIntent.putExtra("extra_duration", mService.getLength());
        }
        setResult(resultCode, resultIntent);
        finish();
    }

    /** Back leaves the player with its result. */
    @Override
    public void onBackPressed() {
        exitOK();
    }

    protected void exitOK() {
        exit(RESULT_OK);
    }

    /** The player time, or the position a pending seek asked for until the player has reached it. */
    protected long getTime() {
        long time = mService.getTime();
        if (mForcedTime != -1 && mLastTime != -1) {
            boolean reached = mLastTime > mForcedTime
                    ? (time <= mLastTime && time > mForcedTime) || time > mLastTime
                    : time > mForcedTime;
            if (reached) {
                mForcedTime = -1;
                mLastTime = -1;
            }
        }
        return mForcedTime != -1 ? mForcedTime : time;
    }

    /** Without a length (0) the time is set, otherwise the position as a fraction of it. */
    protected void seek(long position, long length) {
        mForcedTime = position;
        mLastTime = mService.getTime();
        if (length == 0)
            mService.setTime(position);
        else
            mService.setPosition(position / (float) length);
    }

    public void showAdvancedOptions() {
        AdvOptionsDialog advOptionsDialog = new AdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                dimStatusBar(true);
            }
        });
        advOptionsDialog.show(getSupportFragmentManager(), "fragment_adv_options");
        hideOverlay(false);
    }

    protected void showOverlay() {
        mOverlay.setVisibility(View.VISIBLE);
        dimStatusBar(false);
    }

    protected void hideOverlay(boolean fromUser) {
        mOverlay.setVisibility(View.INVISIBLE);
        dimStatusBar(true);
    }

    protected void dimStatusBar(boolean dim) {
        int flags = dim
                ? View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_VISIBLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayPause) {
            if (mService == null)
                return;
            if (mService.isPlaying())
                mService.pause();
            else
                mService.play();
        } else if (mOverlay.getVisibility() == View.VISIBLE) {
            hideOverlay(true);
        } else {
            showOverlay();
        }
    }

    @Override
    public void update() {
        updateOverlayPausePlay();
    }

    @Override
    public void updateProgress() {
        if (mService == null || mDragging)
            return;
        long length = mService.getLength();
        long time = getTime();
        mSeekbar.setMax((int) length);
        mSeekbar.setProgress((int) time);
        mTime.setText(Strings.millisToString(time));
        mLength.setText(Strings.millisToString(length));
    }

    @Override
    public void onMediaEvent(Media.Event event) {
    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                onPlaying();
                break;
            case MediaPlayer.Event.EndReached:
                exitOK();
                break;
            case MediaPlayer.Event.EncounteredError:
                exit(RESULT_PLAYBACK_ERROR);
                break;
        }
    }

    /**
     * VLC's player resizes its surface here to the video's size and aspect ratio, which this one
     * does not.
     */
    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // there is no picture to fit: the surface keeps filling the screen
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vout) {
        handleHardwareAccelerationError();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !mDragging && mService != null)
            seek(progress, mService.getLength());
        if (fromUser)
            mTime.setText(Strings.millisToString(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mDragging = false;
        if (mService != null)
            seek(seekBar.getProgress(), mService.getLength());
    }
}
