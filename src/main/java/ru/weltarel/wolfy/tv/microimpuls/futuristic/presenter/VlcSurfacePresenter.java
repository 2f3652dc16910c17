/*
 * Plays a video URI through a bound VLC PlaybackService and sizes a SurfaceView and its
 * FrameLayout to fit the chosen aspect mode. start() may run before the service binds: it sets
 * startCalled, and the connection callback then posts START_PLAYBACK to the main-thread handler.
 * startPlayback attaches the surface, registers the vout callback and loads the media. Player
 * events arrive in serviceCallback and are forwarded to the listeners set by the host.
 * stopPlayback detaches everything and saves a resume position, either in MediaDatabase or in
 * shared preferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.micro.dimm.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.PlaybackServiceActivity;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Permissions;
import org.videolan.vlc.util.Util;
import org.videolan.vlc.util.VLCInstance;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class VlcSurfacePresenter<S extends SurfaceView, F extends FrameLayout> extends BaseVlcPresenter<S, F>
        implements ISurfaceViewImpuls {

    /**
     * Aspect modes read by changeSurfaceLayout's switch. A value outside 0..6 matches no case, so
     * the surface keeps the full display size, as with SURFACE_FILL.
     */
    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FIT_HORIZONTAL = 1;
    public static final int SURFACE_FIT_VERTICAL = 2;
    public static final int SURFACE_FILL = 3;
    public static final int SURFACE_16_9 = 4;
    public static final int SURFACE_4_3 = 5;
    public static final int SURFACE_ORIGINAL = 6;
    /**
     * Defaults to SURFACE_FILL, which stretches the video over the whole display area until
     * setVideoViewAspect picks another mode.
     */
    private int mCurrentSize = SURFACE_FILL;
    /**
     * When true, changeSurfaceLayout measures the window's decor view. When false, it measures the
     * FrameLayout two levels above the frame.
     */
    private boolean fullScreenMode = true;

    /**
     * Set by startPlayback and cleared when VLC reports its surfaces destroyed; stopPlayback calls
     * detachViews only while it is true.
     */
    private boolean mSurfacesAttached = false;

    /**
     * Preference key. The constructor writes it as false unless it is already true, and loadMedia
     * reads it with a default of true.
     */
    public final static String PLAY_DISABLE_HARDWARE = "disable_hardware";

    /**
     * Handler message codes. HW_ERROR comes from the vout callback, and the other two come from
     * the service connection callback.
     */
    private static final int HW_ERROR = 1000;

    private static final int START_PLAYBACK = 4;

    private static final int AUDIO_SERVICE_CONNECTION_FAILED = 5;

    protected PlaybackService mService;
    /**
     * Set when startPlayback begins and cleared by stopPlayback and stop. While it is true,
     * startPlayback returns at once, so media is loaded only once per start.
     */
    private boolean mPlaybackStarted = false;
    /** Set by pause() until playback goes on; a paused playback does not count as playing. */
    private boolean mPlaybackPaused = false;
    protected SharedPreferences mSettings;
    private PlaybackServiceActivity.Helper mHelper;

    private Activity activity;

    protected Uri mUri; //video url

    /**
     * Records that the host asked to play. If the service binds later, onConnected starts
     * playback; stop clears the flag again.
     */
    private boolean startCalled = false;

    /**
     * -2 means no track is waiting to be restored. loadMedia stores the saved track ids here, and
     * setESTracks applies any value of -1 or above once, then puts -2 back.
     */
    private int mLastAudioTrack = -2;
    private int mLastSpuTrack = -2;
    /**
     * mForcedTime is the target of a pending seek, and mLastTime is the time reported just before
     * that seek; -1 in either means no seek is pending. getTime uses both to decide when the seek
     * has taken effect.
     */
    protected long mForcedTime = -1;
    protected long mLastTime = -1;

    /**
     * Static, so it is shared by every instance and only ever set to true here. Once a hardware
     * decoding error occurs, every later loadMedia disables hardware acceleration.
     */
    private static boolean mHardwareAccelerationError = false;
    /**
     * Set by the sub-items media event and cleared on Opening. While it is true, EndReached does
     * not call endReached.
     */
    private boolean mHasSubItems = false;
    protected boolean mIsLoading;

    /**
     * Static. setUri sets it to true, and loadMedia sets it to false when MediaDatabase knows the
     * URI.
     */
    private static boolean fromStart = true;

    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;

    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    /**
     * Listens to VLC video output. New layouts resize the views, and hardware errors are passed to
     * the main-thread handler.
     */
    private final IVLCVout.Callback VLCVoutCallback = new IVLCVout.Callback() {

        @Override
        public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            // A zero width or height means VLC has no video size yet, so the last stored size is
            // kept.
            if (width * height == 0)
                return;

            // store video size
            mVideoWidth = width;
            mVideoHeight = height;
            mVideoVisibleWidth = visibleWidth;
            mVideoVisibleHeight = visibleHeight;
            mSarNum = sarNum;
            mSarDen = sarDen;
            // The stored sizes feed changeSurfaceLayout. For example, 1920x1088 with visible
            // 1920x1080 crops 8 padded rows in the frame.
            changeSurfaceLayout();
        }

        @Override
        public void onSurfacesCreated(IVLCVout vout) {
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vout) {
            mSurfacesAttached = false;
        }

        @Override
        public void onHardwareAccelerationError(IVLCVout vlcVout) {
            // Sent through the handler so that the recovery in handleHardwareAccelerationError
            // runs on the main looper.
            mHandler.sendEmptyMessage(HW_ERROR);
        }
    };

    /**
     * Added to the service in loadMedia, just before each load, and removed in stopPlayback and
     * onStop. The player events it receives drive the buffering, start, completion and error
     * listeners.
     */
    private PlaybackService.Callback serviceCallback = new PlaybackService.Callback() {
        @Override
        public void update() {
        }

        @Override
        public void updateProgress() {
        }

        @Override
        public void onMediaEvent(Media.Event event) {
            switch (event.type) {
                case 6: // sub-items added
                    mHasSubItems = true;
                    break;
            }
        }

        @Override
        public void onMediaPlayerEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    mHasSubItems = false;
                    break;
                case MediaPlayer.Event.Playing:
                    onPlaying();
                    break;
                case MediaPlayer.Event.Stopped:
                    onStopped();
                    break;
                case MediaPlayer.Event.EndReached:
                    // When the media expanded into sub-items, the end of the parent is not treated
                    // as the end of playback.
                    if (!mHasSubItems)
                        endReached();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    encounteredError();
                    break;
                case MediaPlayer.Event.Vout:
                    handleVout(event.getVoutCount());
                    break;
            }
        }
    };

    /**
     * The helper was built with this callback, so binding and unbinding from mHelper's onStart and
     * onStop arrive here.
     */
    private final PlaybackService.Client.Callback playbackServiceCallback = new PlaybackService.Client.Callback() {
        @Override
        public void onConnected(PlaybackService service) {
            mService = service;
            // Starts playback only if start() was already called, so a bind without a play request
            // loads nothing.
            if (startCalled) mHandler.sendEmptyMessage(START_PLAYBACK);
        }

        @Override
        public void onDisconnected() {
            mService = null;
            // Clearing mService makes the handler drop the other message types. This code alone is
            // still delivered, as a CONNECTION_FAILED error.
            mHandler.sendEmptyMessage(AUDIO_SERVICE_CONNECTION_FAILED);
        }
    };

    /**
     * Runs on the main looper, so service events and layout updates run on the UI thread whatever
     * thread posted them. stopPlayback clears the whole queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The other branches call into mService, so they are ignored while no service is
            // bound; a lost connection is still reported.
            if (mService == null && msg.what != AUDIO_SERVICE_CONNECTION_FAILED)
                return true;
            switch (msg.what) {
                case HW_ERROR:
                    handleHardwareAccelerationError();
                    break;
                case START_PLAYBACK:
                    startPlayback();
                    break;
                case AUDIO_SERVICE_CONNECTION_FAILED:
                    errorMessage(CONNECTION_FAILED);
                    break;
            }
            return true;
        }
    });

    /**
     * On an incompatible CPU only the error listener is called. That listener is still null during
     * construction, so nothing is reported, and no preferences are written.
     */
    public VlcSurfacePresenter(Activity activity) {
        this.activity = activity;

        mHelper = new PlaybackServiceActivity.Helper(VLCApplication.getAppContext(), playbackServiceCallback);

        // mSettings is assigned on either branch. loadMedia and stopPlayback read it.
        mSettings = AppVariables.getAppSharedPreferences(activity);
        // On a compatible CPU, the constructor clears the saved resume time and the paused flag
        // before any playback.
        if (!VLCInstance.testCompatibleCPU(activity))
            errorMessage(CANCELED);
        else {
            final boolean disableHardware = mSettings.getBoolean(PLAY_DISABLE_HARDWARE, false);
            SharedPreferences.Editor editor = mSettings.edit();
            // remove resume time
            editor.putLong("VideoResumeTime", -1L);
            // If the key was absent, it is now written as false. loadMedia's default of true then
            // no longer applies, so hardware decoding stays on unless the setting was true.
            if (!disableHardware) {
                editor.putBoolean(PLAY_DISABLE_HARDWARE, false);
            }
            editor.remove("VideoPaused");
            Util.commitPreferences(editor);
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    private void setUri(Uri mUri) {
        this.mUri = mUri;
        // Assigns the static field through the instance, so a new URI makes loadMedia treat
        // playback as starting from the beginning for all instances.
        this.fromStart = true;
    }

    public void setVideoViewAspect(FrameLayout frame, int aspect) {
        mCurrentSize = aspect;
        changeSurfaceLayout();
    }

    @Override
    public void setVideoViewAspect(int aspect) {
        mCurrentSize = aspect;
        changeSurfaceLayout();
    }

    /**
     * Only a width of zero or less is accepted, and it just reruns the layout; any positive width
     * throws an Error.
     */
    @Override
    public void setVideoViewSize(int width, int height) {
        if (width > 0) {
            throw new Error("Method 'setVideoViewSize' not implemented in VlcSurfacePresenter");
        }
        changeSurfaceLayout();
    }

    @Override
    public void resetVideoViewAspect() {
        changeSurfaceLayout();
    }

    @Override
    public int getVideoViewAspect() {
        return mCurrentSize;
    }

    @Override
    protected void initViews() {
    }

    private ISurfaceViewImpuls.OnVideoCompletionListener onCompletionListener;
    @Override
    public void setOnCompletionListener(ISurfaceViewImpuls.OnVideoCompletionListener onCompletion) {
        this.onCompletionListener = onCompletion;
    }

    private ISurfaceViewImpuls.OnErrorMessageListener onErrorMessageListener;
    @Override
    public void setOnErrorListener(ISurfaceViewImpuls.OnErrorMessageListener l) {
        this.onErrorMessageListener = l;
    }

    @Override
    public void setOnSpuTrackInfoListener(final ISurfaceViewImpuls.OnSpuTrackInfoListener listener) {
        // do nothing...
    }

    @Override
    public void setOnAudioTrackInfoListener(final ISurfaceViewImpuls.OnAudioTrackInfoListener listener) {
        // do nothing...
    }

    private ISurfaceViewImpuls.OnPlayerStartListener onPlayingStartListener;
    @Override
    public void setOnPlayingStartListener(final ISurfaceViewImpuls.OnPlayerStartListener listener) {
        this.onPlayingStartListener = listener;
    }

    private OnBufferingEventListener onBufferingEventListener;
    @Override
    public void setOnBufferingEventListener(final OnBufferingEventListener listener) {
        this.onBufferingEventListener = listener;
    }

    @Override
    public void destroyDrawingCache() {

    }

    @Override
    public boolean isPlaying() {
        // This reports playing from startPlayback onward, before the player itself reports
        // Playing, and not once pause() has paused it.
        return mService != null && (mService.isPlaying() || (mPlaybackStarted && !mPlaybackPaused));
    }

    @Override
    public boolean selectTrackId(int id) {
        // Ids of -1 and above are passed to the service. Without a bound service the call returns
        // false.
        if (id >= -1) {
            if (mService != null) {
                mService.setAudioTrack(id);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean selectSubtitlesTrackId(int ix) {
        return false;
    }

    @Override
    public void setVideoPath(String url) {
        Uri uri = Uri.parse(url.replaceFirst("udp://@|udp://", "udp://@"));
        setUri(uri);
        changeSurfaceLayout();
    }

    @Override
    public void pause() {
        if (mService != null) {
            pauseVlc();
            mPlaybackPaused = true;
        }
    }

    @Override
    public void start() {
        startCalled = true;
        // With no service yet, the startCalled flag lets onConnected start playback later. With no
        // URI, nothing is played.
        if (mService==null || mUri==null)
            return;
        // A paused playback goes on where it was paused.
        if (mPlaybackStarted && mPlaybackPaused) {
            mPlaybackPaused = false;
            playVlc();
            return;
        }
        // A fresh start stops whatever the service was playing before startPlayback loads mUri.
        mService.stop();
        System.gc();
        startPlayback();
    }

    @Override
    public void seekTo(int msec) {
        if (mService != null)
            seek(msec);
    }

    /**
     * stopPlayback saves the resume position first. Clearing startCalled then keeps a later
     * reconnection from restarting playback.
     */
    @Override
    public void stop() {
        stopPlayback();
        startCalled = false;
        if (mService != null) {
            mService.stop();
            mPlaybackStarted = false;
        }
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // The frame takes priority over the surface, because the frame is the view that
        // changeSurfaceLayout crops to the display area.
        if (frame()!=null)
            frame().setLayoutParams(layoutParams);
        else if (surface()!=null)
            surface().setLayoutParams(layoutParams);
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {
        // Key events go to the surface when there is one, and to the frame otherwise.
        S surface = surface();
        if (surface!=null) {
            surface.setOnKeyListener(listener);
        } else if (frame()!=null) {
            frame().setOnKeyListener(listener);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns the raw player time truncated to int, not the seek-adjusted value from getTime,
        // and 0 while unbound.
        return mService != null ? (int)mService.getTime() : 0;
    }

    /**
     * Callers must check mService first. The screen is kept on only while playing.
     */
    private void playVlc() {
        mService.play();

        if (surface()!=null) {
            surface().setKeepScreenOn(true);
        }
    }

    private void pauseVlc() {
        mService.pause();

        if (surface()!=null) {
            surface().setKeepScreenOn(false);
        }
    }

    @Override
    public void onStart() {
        mHelper.onStart();
    }

    @Override
    public void onStop() {
        stopPlayback();
        if (mService != null) mService.removeCallback(serviceCallback);
        mHelper.onStop();
    }

    private static LibVLC LibVLC() {
        return VLCInstance.get();
    }

    public static final int CANCELED = 0;
    public static final int CONNECTION_FAILED = 1;
    public static final int PLAYBACK_ERROR = 2;
    public static final int HARDWARE_ACCELERATION_ERROR = 3;
    public static final int VIDEO_TRACK_LOST = 4;

    /**
     * Turns an error code into the message given to the error listener.
     * HARDWARE_ACCELERATION_ERROR has no case and reports nothing, and PLAYBACK_ERROR passes a
     * null message.
     */
    private void errorMessage(int errorCode) {
        switch (errorCode) {
            case CANCELED:
                errorMessage("Unsupported CPU type");
                break;
            case CONNECTION_FAILED:
                errorMessage("connection failed");
                break;
            case PLAYBACK_ERROR:
                errorMessage(null);
                break;
            case VIDEO_TRACK_LOST:
                errorMessage(activity.getString(R.string.encountered_error_title));
                break;
        }
    }

    private void errorMessage(String message) {
        if (onErrorMessageListener !=null)
            onErrorMessageListener.onErrorMessage(message);
    }

    /**
     * Reloads the same URI without hardware decoding. It keeps the paused state and returns to the
     * last time when that time is positive. The handler only calls it while mService is bound.
     */
    protected void handleHardwareAccelerationError() {
        mHardwareAccelerationError = true;
        // The state and time are captured before stop(), because stop resets both.
        final boolean wasPaused = !mService.isPlaying();
        final long time = mService.getTime();
        mService.stop();
        if (!isFinishing()) {
            final MediaWrapper mw = new MediaWrapper(mUri);
            if (wasPaused)
                mw.addFlags(MediaWrapper.MEDIA_PAUSED);
            mw.addFlags(MediaWrapper.MEDIA_NO_HWACCEL);
            mw.addFlags(MediaWrapper.MEDIA_VIDEO);
            mService.load(mw);
            if (time > 0)
                seek(time);
        }
    }

    /**
     * Fits the surface and the frame to the display area for the current aspect mode. The surface
     * is sized to the full coded video so that the frame crops the padding. It returns early
     * without an activity, without views, or while the display or video size is zero.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void changeSurfaceLayout() {
        if (this.activity == null)
            return;

        if (surface()==null
                || frame()==null
                ) return;

        int sw;
        int sh;
        // The measured size is also passed to VLC as its window size before the display dimensions
        // are adjusted.
        if (fullScreenMode) {
            //reconfigure on video player full screen mode
            sw = activity.getWindow().getDecorView().getWidth();
            sh = activity.getWindow().getDecorView().getHeight();
        } else {
            // size of the frame's grandparent container
            sw = ((FrameLayout)frame().getParent().getParent()).getWidth();
            sh = ((FrameLayout)frame().getParent().getParent()).getHeight();
        }

        if (mService != null) {
            IVLCVout vlcVout = mService.getVLCVout();
            vlcVout.setWindowSize(sw, sh);
        }

        // dw and dh start as the display size, and each aspect mode then shrinks one of them.
        double dw = sw, dh = sh;
        boolean isPortrait;

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        else {
            isPortrait = false;
        }

        // In full screen, if the decor size disagrees with the orientation, for example wider than
        // tall in portrait, the two values are swapped.
        if (fullScreenMode && (sw > sh && isPortrait || sw < sh && !isPortrait)) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Log.e("changeSurfaceL", "Invalid surface size");
            return;
        }

        double ar, vw;
        // Equal SAR terms mean square pixels, so ar = 1920/1080 ≈ 1.78. With a 16:15 SAR, a
        // visible width of 720 becomes vw = 768, and with a visible height of 576, ar ≈ 1.33.
        if (mSarDen == mSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mSarNum / mSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the aspect ratio
        double dar = dw / dh;

        // Example with BEST_FIT on a 1280x1024 display and ar 1.78: dar 1.25 < 1.78, so dh =
        // 1280/1.78 ≈ 720, which letterboxes the video to 1280x720.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            // The display size is kept as it is, so the video is stretched to fill it without
            // keeping its aspect ratio.
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the visible size, corrected for SAR, at 1:1 scale, even if it exceeds the
            // display.
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        S surface = surface();
        F surfaceFrame = frame();
        ViewGroup.LayoutParams lp;
        // set surface size
        lp = surface.getLayoutParams();
        // The surface is scaled by coded/visible size. A display height of 1080 with 1088 coded
        // and 1080 visible rows gives ceil(1080*1088/1080) = 1088, and the frame below stays at
        // 1080, hiding the extra rows.
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = surfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
    }

    /**
     * The early return on mPlaybackStarted makes repeated START_PLAYBACK messages or start() calls
     * harmless until stopPlayback clears the flag.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startPlayback() {
        if (mPlaybackStarted || mService==null)
            return;

        mPlaybackStarted = true;
        mPlaybackPaused = false;

        IVLCVout vlcVout = mService.getVLCVout();
        // If the service's views are attached while it is playing in its popup, that playback is
        // stopped so this surface can take over.
        if (vlcVout.areViewsAttached() && mService.isPlayingPopup()) {
            mService.stopPlayback();
        }

        if (!vlcVout.areViewsAttached() && surface()!=null) {
            vlcVout.setVideoView(surface());
        }
        mSurfacesAttached = true;

        // The vout callback is registered before attachViews so that the first layout event
        // updates the surface sizes.
        vlcVout.addCallback(VLCVoutCallback);
        vlcVout.attachViews();
        mService.setVideoTrackEnabled(true);
        mSurfacesAttached = true;

        // The UI is prepared before the media loads, so the layout listener and keep-screen-on are
        // in place when video starts.
        initUI();

        loadMedia();
    }

    /**
     * Removes any earlier listener in cleanUI before adding it again. The listener object is
     * created once and reused, so it is never registered twice.
     */
    private void initUI() {
        cleanUI(); // cleaning before init
        if (AndroidUtil.isHoneycombOrLater() && frame()!=null) {
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                    private final Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            changeSurfaceLayout();
                        }
                    };
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only real bound changes matter. Removing the pending runnable before
                        // posting it merges a burst of layout passes into one changeSurfaceLayout
                        // call.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
            }
            frame().addOnLayoutChangeListener(mOnLayoutChangeListener);
        }

        changeSurfaceLayout();

        if (surface()!=null)
            surface().setKeepScreenOn(true);
    }

    /**
     * Undoes initUI: the screen may sleep again and frame resizes no longer trigger relayouts.
     */
    private void cleanUI() {
        if (surface()!=null) {
            surface().setKeepScreenOn(false);
        }
        if (AndroidUtil.isHoneycombOrLater() && mOnLayoutChangeListener != null && frame()!=null) {
            frame().removeOnLayoutChangeListener(mOnLayoutChangeListener);
        }
    }

    /**
     * Loads mUri into the service with flags built from the lock screen state, the hardware
     * setting and the earlier hardware errors, then seeks to a saved time if there is one. Without
     * a URI, the service's last video playlist is loaded instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void loadMedia() {
        if (mService == null) return;

        /*
         * Pause playback if the lock screen is displayed.
         */
        boolean wasPaused = false;

        final KeyguardManager km = (KeyguardManager)VLCApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Behind the lock screen, the media is loaded paused instead of playing.
        if (km.inKeyguardRestrictedInputMode())
        {
            wasPaused = true;
            Log.d("Player pause", "Video was previously paused, resuming in paused mode");
        }

        if (mUri != null) {
            // A MediaDatabase entry supplies the saved audio and subtitle tracks, applied on
            // Playing, and a saved time, used for the seek after loading.
            final MediaWrapper mw = MediaDatabase.getInstance().getMedia(mUri);
            if (mw != null) { // mediawrapper exists in medialibrary
                {
                    fromStart = false;
                    mLastAudioTrack = mw.getAudioTrack();
                    mLastSpuTrack = mw.getSpuTrack();
                }
            } else if (mSettings.getLong("VideoResumeTime", -1) > 0L && !fromStart) {
                // Clears a positive resume time kept in preferences, reached only when there is no
                // database entry and fromStart is false.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putLong("VideoResumeTime", -1L);
                Util.commitPreferences(editor);
            }
            // Start playback & seek
            mService.stop();
            MediaWrapper media = new MediaWrapper(mUri);

            /* Start / resume playback */
            if (wasPaused) media.addFlags(MediaWrapper.MEDIA_PAUSED);
            // Defaults to true here, unlike in the constructor, so a missing key disables hardware
            // decoding.
            boolean noHardwareAcceleration = mSettings.getBoolean(PLAY_DISABLE_HARDWARE, true);
            if (mHardwareAccelerationError || noHardwareAcceleration) {
                media.addFlags(MediaWrapper.MEDIA_NO_HWACCEL);
            }
            media.removeFlags(MediaWrapper.MEDIA_FORCE_AUDIO);
            media.addFlags(MediaWrapper.MEDIA_VIDEO);

            // The callback is added before load so that the Opening and Playing events of this
            // media reach it.
            mService.addCallback(serviceCallback);
            mService.load(media);

            // Seeks only after load, and only for a positive saved time. For example, a stored
            // 120000 ms resumes at two minutes.
            if (mw != null && mw.getTime() > 0)
                seek(mw.getTime());

        } else {
            // Load media items from database and start playback
            mService.loadLastPlaylist(PlaybackService.TYPE_VIDEO);
        }
    }

    /**
     * Runs only after startPlayback, which is what guards the unchecked mService calls. It
     * detaches the callbacks and views, then saves a resume time before stopping.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopPlayback() {
        if (mPlaybackStarted) {
            mPlaybackStarted = false;
            mService.removeCallback(serviceCallback);
            // Drops any pending handler work, such as START_PLAYBACK, HW_ERROR or a queued
            // relayout, so none of it runs after the views are detached.
            mHandler.removeCallbacksAndMessages(null);
            final IVLCVout vlcVout = mService.getVLCVout();
            vlcVout.removeCallback(VLCVoutCallback);
            if (mSurfacesAttached) {
                vlcVout.detachViews();
            }
            cleanUI();
            // The time is read through getTime before stop, so a pending seek target counts. For a
            // length of 600000, a time of 597000 leaves less than 5000 ms and saves 0, while a
            // time of 300000 saves 298000.
            long time = getTime();
            long length = mService.getLength();
            //remove saved position if in the last 5 seconds
            if (length - time < 5000)
                time = 0;
            else
                time -= 2000; // go back 2 seconds
            mService.stop();

            final SharedPreferences.Editor editor = mSettings.edit();
            // Positions are saved only for seekable media: in MediaDatabase when the URI is known
            // there, otherwise in preferences.
            if (mService.isSeekable()) {
                if (MediaDatabase.getInstance().mediaItemExists(mUri)) {
                    MediaDatabase.getInstance().updateMedia(mUri, MediaDatabase.INDEX_MEDIA_TIME, time);
                } else {
                    editor.putLong("VideoResumeTime", time);
                }
            }
            // Resets the playback rate to normal so the next media does not inherit a changed
            // speed.
            mService.setRate(1.0f);

            Util.commitPreferences(editor);
        }
    }

    /**
     * Ignored while the activity finishes. For a file URI on Marshmallow or later without read
     * permission, storage permission is requested instead of reporting an error.
     */
    private void encounteredError() {
        if (isFinishing())
            return;
        if (AndroidUtil.isMarshMallowOrLater() && mUri != null
                && TextUtils.equals(mUri.getScheme(), "file")
                && !Permissions.canReadStorage() && activity != null)
            Permissions.checkReadStoragePermission(activity, true);
        else
            errorMessage(PLAYBACK_ERROR);
    }

    /**
     * Decides what follows the end of playback: repeat, expand into sub-items, or completion.
     */
    private void endReached() {
        if (mService != null) {
            // Repeat type 1 (repeat one) restarts by seeking to 0 instead of reloading.
            if (mService.getRepeatType() == 1) { // repeat one
                seek(0);
            } else if (mService.expand() == 0) {
                // When expand returns 0, buffering is signalled and loadMedia is posted to the
                // handler instead of being called inside the event callback.
                startLoading();
                Logger.debugCapture("End reached: Found a video playlist, expsanding it");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMedia();
                    }
                });
            } else {
                onStopped();
            }
        }
    }

    protected void startLoading() {
        if (onBufferingEventListener != null)
            onBufferingEventListener.onBufferingStart();
        mIsLoading = true;
    }

    private void stopLoading() {
        Logger.debugCapture("Buffering: stopped");
        mIsLoading = false;
        if (onBufferingEventListener != null)
            onBufferingEventListener.onBufferingStop();
    }

    /**
     * Reports completion for both the Stopped event and the end of a media that cannot be repeated
     * or expanded.
     */
    protected void onStopped() {
        if (onCompletionListener != null)
            onCompletionListener.onCompletion();
    }

    /**
     * On Playing, buffering ends, the saved tracks are restored, and the start listener receives
     * the length.
     */
    private void onPlaying() {
        stopLoading();
        setESTracks();
        extractAudioTracksAndNotifyStart();
    }

    /**
     * The start listener gets the media length in milliseconds, truncated to int; a length that is
     * unknown at this point arrives as reported by the service.
     */
    private void extractAudioTracksAndNotifyStart() {
        getESTrackLists();
        mService.getAudioTrack();
        long vd = mService.getLength();
        if (onPlayingStartListener != null)
            onPlayingStartListener.onPlayerStart((int)vd);
    }

    /**
     * Returns null when the media has no audio tracks, rather than an empty array.
     */
    private MediaPlayer.TrackDescription[] getESTrackLists() {
        int nbAudio = mService.getAudioTracksCount();
        return nbAudio > 0 ? mService.getAudioTracks() : null;
    }

    /**
     * Each saved track is applied once and then reset to -2, so later Playing events, such as
     * after a pause, do not override the user's choice.
     */
    private void setESTracks() {
        if (mLastAudioTrack >= -1) {
            mService.setAudioTrack(mLastAudioTrack);
            mLastAudioTrack = -2;
        }
        if (mLastSpuTrack >= -1) {
            mService.setSpuTrack(mLastSpuTrack);
            mLastSpuTrack = -2;
        }
    }

    /**
     * Only when views are attached and the video output count drops to 0 is the loss reported, as
     * VIDEO_TRACK_LOST.
     */
    private void handleVout(int voutCount) {
        IVLCVout vout = mService.getVLCVout();
        if (!vout.areViewsAttached() || voutCount != 0)
            return;

        Log.i("voutHandle", "Video track lost");
        errorMessage(VIDEO_TRACK_LOST);
    }

    /**
     * Returns the pending seek target until the player's time shows the seek took effect. For a
     * forward seek from 10000 to 60000, the target is reported until the time passes 60000.
     */
    protected long getTime() {
        long time = mService.getTime();
        if (mForcedTime != -1 && mLastTime != -1)
        {
            /* After a seek the reported time can lag behind;
             * clear the forced time once the seek has been applied.
             */
            if (mLastTime > mForcedTime) {
                // For a backward seek, for example from 60000 to 10000, the pending state is
                // cleared once the reported time is above 10000 and no longer above 60000, or once
                // it passes 60000.
                if (time <= mLastTime && time > mForcedTime)
                    // Seek has been fully applied
                    mForcedTime = mLastTime = -1;
                else if (time > mLastTime) // Seek has been fully applied
                    mForcedTime = mLastTime = -1;
            } else {
                // For a forward seek, the pending state is cleared as soon as the reported time
                // passes the target.
                if (time > mForcedTime)
                    // Seek has been fully applied
                    mForcedTime = mLastTime = -1;
            }
        }
        // while a seek is pending, report the requested position
        if (mForcedTime != -1)
            time = mForcedTime;
        return time;
    }

    /**
     * Uses the current length, so an unknown length of 0 falls back to an absolute setTime.
     */
    protected void seek(long position) {
        seek(position, mService.getLength());
    }

    /**
     * With a known length, the seek is set as a fraction of it: 30000 ms in a 120000 ms media is
     * position 0.25. Recording the target and the previous time lets getTime report the target
     * until the seek lands.
     */
    protected void seek(long position, float length) {
        mForcedTime = position;
        mLastTime = mService.getTime();
        if (length == 0)
            mService.setTime(position);
        else
            mService.setPosition(mForcedTime / length);
    }

    /**
     * Without an activity this returns false, so error handling still runs.
     */
    private boolean isFinishing() {
        return activity != null && activity.isFinishing();
    }

    /**
     * Takes effect at the next changeSurfaceLayout, caused for example by a layout change or a new
     * vout size.
     */
    public void setFullScreenMode(boolean fullScreen) {
        this.fullScreenMode = fullScreen;
    }
}
