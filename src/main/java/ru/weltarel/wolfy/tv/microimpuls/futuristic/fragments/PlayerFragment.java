/*
 * Hosts a video player inside a fragment. onCreateView builds a surface for the player presenter.
 * The host supplies stream, preview and program-time data through setStreamData, setVodTime,
 * setVodModeEnabled and setPreview, and preparePlayer starts playback once the fragment is
 * resumed. A main-looper handler drives the tap-toggled overlay: it hides the controls after a
 * timeout, fades the info text and refreshes the seekbar and clock about once a second while
 * playing. For VOD programs, a seek far from the current target requests a new stream URL for the
 * new moment and restarts playback with it. Screen mode, channel id, program id, report id and
 * pause time are static, so they outlive a recreated fragment; mode switches go out on the event
 * bus, and the playing state is kept in shared preferences between onPause and onResume.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import java.lang.reflect.Method;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.Strings;
import org.videolan.vlc.util.Util;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.appcore.video.ISurfaceViewImpuls;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.VlcSurfacePresenter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.vlc.ReportsPush;

/**
 * Serves as the click listener for the lock, play, size and advanced-options buttons, which
 * onResume wires to it.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Values of the static screenMode. Weak fullscreen comes from the layout: onCreateView and
     * setStreamData drop it to preview and set it again on small landscape screens. Regular
     * fullscreen is entered only by double tap and is kept across view recreation.
     */
    private static final int SCREEN_MODE_PREVIEW = 0;
    private static final int SCREEN_MODE_WEAK_FULLSCREEN = 1;
    private static final int SCREEN_MODE_REGULAR_FULLSCREEN = 2;
    /**
     * Used both as a shared-preferences key and as a saved-instance-state key for the channel id.
     */
    private static final String FRAGMENT_PAUSED_AT_CHANNEL_ID = "lastPlayedChannelId";
    /**
     * Overlay hide delay in milliseconds; OVERLAY_INFINITE means no FADE_OUT message is scheduled,
     * so the overlay stays until hidden by hand.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int OVERLAY_INFINITE = -1;
    /**
     * Message codes handled by mHandler; FADE_OUT_INFO hides only the info text, FADE_OUT hides
     * the whole control overlay.
     */
    private static final int FADE_OUT_INFO = 3;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final String PREF_TIPS_SHOWN = "video_player_tips_shown";
    /**
     * Key for the saved playing state, written both to preferences and to the instance-state
     * bundle.
     */
    private static final String PLAYING_STATE = "isPlaying";
    /**
     * Static, so it survives fragment recreation; setVodTime compares each new program id with it
     * to set isProgramIdChanged.
     */
    private static long programId;
    /**
     * Drawn at random each time the channel changes and passed, together with the channel id, to a
     * new ReportsPush.
     */
    private static int reportId;
    private static int screenMode = SCREEN_MODE_PREVIEW;
    /**
     * -1 means no channel is set; setStreamData accepts -1 and then leaves the screen mode alone.
     */
    private static int channelIdForReporting = -1;
    private VlcSurfacePresenter<SurfaceView, FrameLayout> vlcSurfacePresenter;
    /**
     * True only between onResume and onPause; preparePlayer and onPlayClick start playback only
     * while it is set.
     */
    boolean fragmentResumed = false;
    /**
     * Reset with each new view and set by setStreamData; onResume calls resumePlayer only after
     * stream data has arrived.
     */
    boolean isStreamUrlSpecified = false;
    /**
     * Created lazily by startReporting for the current channel and dropped when the channel
     * changes, so each channel gets its own pusher.
     */
    private ReportsPush reportsPush = null;
    /**
     * Lets playback restart without autoplay: captured in onPause, written to preferences, and
     * restored in onResume only when the saved channel equals the current one.
     */
    private boolean forcePlaying = false;
    /**
     * Position in milliseconds at the last pause, taken from getTime; static, and resumePlayer
     * seeks back to it for the same program.
     */
    protected static long mPauseTime = -1;
    protected ImageView mPlayPause;
    protected TextView mLength;
    /**
     * Program bounds in Unix seconds; getLength, seek and getSeekedUrlFromMiddleware convert them
     * with factors of 1000.
     */
    private long UTSBeginTime;
    private long UTSEndTime;
    private String authKey;
    /**
     * Subtracted, in seconds, from the moment sent when a seeked URL is requested.
     */
    private int deviceTimeOffsetSeconds;
    /**
     * Turns on the seekbar, the time labels and seeking itself through isSeekable.
     */
    private boolean isVodStream = false;
    private ImageView mAdvOptions;
    protected TextView mTime;
    private View mRootView;
    private ImageView preview;
    @Nullable
    private String previewUrl;
    private FrameLayout shadow;
    private FrameLayout videoViewContainer;
    @Nullable
    private String streamUrl = null;
    /**
     * Created in onResume and cleared by cleanUI; the touch listener checks it for null.
     */
    private GestureDetector gd;
    private boolean autoplayEnabled;
    /**
     * Reset on each ACTION_DOWN; only TOUCH_NONE is ever assigned here, so every ACTION_UP the
     * detector does not consume toggles the overlay.
     */
    private int mTouchAction = TOUCH_NONE;
    private static final int TOUCH_NONE = 0;
    /**
     * Focus owner captured when the overlay hides; the next showOverlayTimeout restores it once
     * and then clears it.
     */
    private View mObjectFocused;
    private TextView mInfo;
    private boolean mIsLocked = false;
    protected SeekBar mSeekbar;
    private View playerUiContainer;
    private boolean mShowing;
    /**
     * Current aspect-mode index, cycled by resizeVideo and stored separately for landscape and
     * portrait.
     */
    private int mCurrentSize;
    /**
     * Same object as vlcSurfacePresenter, reached through the interface for playback calls.
     */
    private ISurfaceViewImpuls player;
    /**
     * True while the user drags the seekbar; canShowProgress stops the refresh loop so it does not
     * move the thumb under the finger.
     */
    private boolean mDragging;
    /**
     * Requested orientation saved by lockScreen and given back by unlockScreen.
     */
    private int mScreenOrientationLock;
    protected View mOverlayProgress;
    private ImageView mLock;
    private ImageView mSize;
    private View mOverlayInfo;
    private boolean mDisplayRemainingTime = false;
    /**
     * mForcedTime is the target of the last seek in milliseconds and mLastTime is the player
     * position at that seek; both are -1 when no seek is pending.
     */
    protected long mForcedTime = -1;
    protected long mLastTime = -1;
    /**
     * Runs on the main looper, so every message may touch views. SHOW_PROGRESS reschedules itself
     * to land on the next whole second of position: at 2350 ms it waits 1000 - 350 = 650 ms. The
     * loop ends once canShowProgress fails, and showOverlayTimeout starts it again.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hideOverlay(false);
                    break;
                case FADE_OUT_INFO:
                    fadeOutInfo();
                    break;
                case SHOW_PROGRESS:
                    int pos = setOverlayProgress();
                    if (canShowProgress()) {
                        msg = mHandler.obtainMessage(SHOW_PROGRESS);
                        mHandler.sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * Orientation mode parsed from preferences; getScreenOrientation handles 99, 101 and 102, and
     * the lock methods leave orientation alone for 100.
     */
    private int mScreenOrientation;
    /**
     * Delay in milliseconds before the overlay auto-hides, or OVERLAY_INFINITE.
     */
    private int mOverlayTimeout = 0;
    private View mOverlayTips;
    /**
     * Set by setVodTime; resumePlayer returns to mPauseTime only when the program has not changed.
     */
    private boolean isProgramIdChanged = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view waits for fresh stream data before onResume prepares the player.
        isStreamUrlSpecified = false;

        View inflatedView = inflater.inflate(R.layout.player_vlc_layout, container, false);

        /* Services and miscellaneous */
        SharedPreferences mSettings = AppVariables.getAppSharedPreferences(getActivity());
        final boolean isOrientationLandscape;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isOrientationLandscape = true;
        } else {
            isOrientationLandscape = false;
        }

        if (isOrientationLandscape) {
            // Aspect modes 0..6 are saved separately for landscape and portrait; both default to
            // SURFACE_FILL.
            mCurrentSize = mSettings.getInt("screen_size_pref_land", VlcSurfacePresenter.SURFACE_FILL);
        } else {
            mCurrentSize = mSettings.getInt("screen_size_pref_vert", VlcSurfacePresenter.SURFACE_FILL);
        }

        // Weak fullscreen is derived from the layout, so it is dropped here and worked out again
        // below; a regular fullscreen chosen by double tap is kept.
        if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN) {
            setScreenModePreview();
        }

        // Normal and small size classes count as phone-sized; on those, a landscape preview
        // becomes weak fullscreen.
        int size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        boolean isSmallScreenLayout = (size == Configuration.SCREENLAYOUT_SIZE_NORMAL || size == Configuration.SCREENLAYOUT_SIZE_SMALL);

        if (isSmallScreenLayout && screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
            setScreenModeWeakFullscreen();
        }

        videoViewContainer = ((FrameLayout) inflatedView.findViewById(R.id.vlcContainer));
        shadow = (FrameLayout) inflatedView.findViewById(R.id.playerShadow);

        preview = (ImageView) inflatedView.findViewById(R.id.preview);

        /* Views and sizing */
        mRootView = inflatedView.findViewById(R.id.player_root);

        mInfo = (TextView) inflatedView.findViewById(R.id.player_overlay_textinfo);
        mOverlayProgress = inflatedView.findViewById(R.id.progress_overlay);

        /* all overlay views */
        playerUiContainer = inflatedView.findViewById(R.id.player_ui_container);


        mOverlayInfo = inflatedView.findViewById(R.id.player_overlay_info);
        mLock = (ImageView) inflatedView.findViewById(R.id.lock_overlay_button);
        mPlayPause = (ImageView) inflatedView.findViewById(R.id.player_overlay_play);
        mAdvOptions = (ImageView) inflatedView.findViewById(R.id.player_overlay_adv_function);
        mSize = (ImageView) inflatedView.findViewById(R.id.player_overlay_size);
        mSeekbar = (SeekBar) inflatedView.findViewById(R.id.player_overlay_seekbar);
        mTime = (TextView) inflatedView.findViewById(R.id.player_overlay_time);
        mLength = (TextView) inflatedView.findViewById(R.id.player_overlay_length);

        // While the screen is locked, each ACTION_DOWN toggles the overlay and false is returned,
        // so the gesture detector never sees locked touches. Otherwise the detector sees the event
        // first, and only an event it does not consume reaches the switch below.
        videoViewContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean evtProcessed = false;
                if (mIsLocked) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mShowing) {
                            showOverlay();
                        } else {
                            hideOverlay(true);
                        }
                    }
                    return false;
                }
                if (gd != null)
                    evtProcessed = gd.onTouchEvent(event);
                if (evtProcessed) {
                    // no more action required.
                } else {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            mTouchAction = TOUCH_NONE;

                            break;

                        case MotionEvent.ACTION_UP:
                            // A plain tap with no other touch action recorded flips the overlay
                            // between shown and hidden.
                            if (mTouchAction == TOUCH_NONE) {
                                if (!mShowing) {
                                    showOverlay();
                                } else {
                                    hideOverlay(true);
                                }
                            }
                            break;

                    }

                }
                return evtProcessed;
            }
        });

        // Every new view gets a fresh SurfaceView that fills the container and never takes key
        // focus, so focus stays with the overlay controls.
        vlcSurfacePresenter = new VlcSurfacePresenter<>(getActivity());
        SurfaceView surface = new SurfaceView(getActivity());
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surface.setLayoutParams(layout_params);

        surface.setFocusable(false);
        surface.setFocusableInTouchMode(false);
        vlcSurfacePresenter.setViews(surface, videoViewContainer);

        videoViewContainer.addView(surface);
        // player and vlcSurfacePresenter refer to the same object.
        this.player = vlcSurfacePresenter;
        if (vlcSurfacePresenter != null) {
            // The presenter is told the current static screen mode, which may carry over from an
            // earlier view.
            vlcSurfacePresenter.setFullScreenMode(isModeFullscreen());
        }

        /* Center the progress overlay on tablets with a navigation bar, otherwise stretch it */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverlayProgress.getLayoutParams();
        if (!AndroidDevices.isPhone() && AndroidDevices.hasNavBar()) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else {
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        mOverlayProgress.setLayoutParams(layoutParams);

        // The orientation preference is stored as a string and parsed here; a value that is not a
        // number throws NumberFormatException.
        mScreenOrientation = Integer.valueOf(mSettings.getString("screen_orientation_value",
                getString(R.string.default_vlc_screen_orientation_value)));
        getActivity().setRequestedOrientation(getScreenOrientation(mScreenOrientation));
        // The advanced-options button is hidden and its field cleared, so every later use of
        // mAdvOptions goes through a null check and the button can never be clicked.
        mAdvOptions.setVisibility(View.GONE);
        mAdvOptions.setOnClickListener(null);
        mAdvOptions = null;

        return inflatedView;
    }

    /**
     * update the overlay
     */
    private int setOverlayProgress() {
        // Returns the current position in milliseconds and writes it to the seekbar and labels.
        // The seekbar maximum is the program length, which is 0 while the bounds are unset. With
        // remaining time on, length 3600000 and time 600000, the length label shows a dash and the
        // string for 3000000 ms.
        int time = (int) getTime();
        int length = (int) getLength();
        // Update all view elements
        mSeekbar.setMax(length);
        mSeekbar.setProgress(time);
        if (time >= 0) mTime.setText(Strings.millisToString(time));
        if (length >= 0)
            mLength.setText(mDisplayRemainingTime && length > 0
                    ? "-\u00A0" + Strings.millisToString(length - time)
                    : Strings.millisToString(length));
        return time;

    }

    /**
     * The progress refresh continues only while the overlay shows, the user is not dragging and
     * the player is playing.
     */
    private boolean canShowProgress() {
        return !mDragging && mShowing && player != null && player.isPlaying();
    }

    /**
     * While a seek is pending, the player position is shifted by the seek target: a target of
     * 600000 and a position of 5000 give 605000. Once the player reports more than the target,
     * both markers go back to -1 and the raw position is returned.
     */
    protected long getTime() {
        long time = player.getCurrentPosition();
        if (mForcedTime != -1 && mLastTime != -1) {
            /* seek hasn't yet been processed */
            if (mLastTime > mForcedTime) {
                if ((time > mForcedTime && time <= mLastTime) || (time > mLastTime)) {
                    mForcedTime = -1;
                    mLastTime = -1;
                }
            } else {
                if (time > mForcedTime) {
                    mForcedTime = -1;
                    mLastTime = -1;
                }
            }
        }
        return mForcedTime != -1 ? time + mForcedTime : time;
    }

    /**
     * Only VOD streams can seek; live streams ignore seekbar moves.
     */
    private boolean isSeekable() {
        return isVodStream;
    }

    /**
     * Program length in milliseconds. abs keeps it non-negative if the bounds are reversed, and it
     * is 0 while both are unset.
     */
    private long getLength() {
        return (Math.abs(UTSEndTime - UTSBeginTime)) * 1000;
    }

    protected void seek(long time) {
        seek(time, getLength());
    }

    /**
     * time is an offset in milliseconds from program start. A target after now is pulled back to 5
     * s before now: with start 1000 s, now 1900000 ms and a request of 950000, seekTo is 1950000,
     * so time becomes 1900000 - 1000000 - 5000 = 895000.
     */
    protected void seek(long time, long length) {
        long seekTo = time + UTSBeginTime * 1000;
        long currentTime = System.currentTimeMillis();
        // Never seek past the current moment
        if (seekTo > currentTime)
            time = currentTime - UTSBeginTime * 1000 - 5000;
        // Position before the seek; getTime compares later positions with it to tell when the seek
        // has taken effect.
        mLastTime = player.getCurrentPosition();
        // With zero length the player seeks in place. Otherwise a new URL is fetched only when the
        // target moves more than 5000 ms from the previous one, and smaller moves just update
        // mForcedTime.
        if (length == 0)
            player.seekTo((int) time);
        else {
            // Seconds the demuxer reads ahead; this bounds the gap that triggers a fresh URL
            // request. Both times are in milliseconds.
            int demuxReadAheadSec = 5;
            long diff = mForcedTime - time;
            if (Math.abs(diff) > demuxReadAheadSec * 1000)
                getSeekedUrlFromMiddleware(time);
        }
        // Recorded even when no URL is requested, so getTime adds it to the position until the
        // player passes it.
        mForcedTime = time;
    }

    /**
     * The moment is sent in seconds: program start, minus the device offset, plus the seek offset.
     * With start 1000, offset 30 and time 120000 that gives 1000 - 30 + 120 = 1090. A non-null
     * reply stops the player and prepares it again with the new URL; a null reply leaves playback
     * as it was.
     */
    private void getSeekedUrlFromMiddleware(long time) {
        ProgramUrlLoader programUrlLoader = new ProgramUrlLoader(getActivity(), channelIdForReporting, authKey, programId, UTSBeginTime - deviceTimeOffsetSeconds + (time / 1000), new IOnProgramUrlRequestDoneListener() {
            @Override
            public void onProgramRequestDone(String streamURL) {
                if (streamURL != null) {
                    streamUrl = streamURL;
                    player.stop();
                    preparePlayer();
                }
            }
        });
        String apiUrl = AppVariables.getProgramUrl();
        programUrlLoader.execute(apiUrl);
        mOverlayProgress.setVisibility(View.VISIBLE);
    }

    /**
     * handle changes of the seekbar (slicer)
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Dragging keeps the overlay up with no timeout and pauses the refresh loop; on release,
        // showOverlay restores the normal timeout and restarts the loop.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlayTimeout(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(true);
        }

        // Only user moves in VOD mode seek. Each step of a drag calls seek, so a move of more than
        // 5 s from the last target requests a URL, and the target time shows for one second.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (getActivity() != null && !getActivity().isFinishing() && fromUser && isSeekable()) {
                navigateToProgramPosition(progress);
                showInfo(Strings.millisToString(progress), 1000);
            }
        }

    };

    /**
     * Seeks to an offset in milliseconds, then writes that offset to the time label over what
     * setOverlayProgress just took from getTime.
     */
    private void navigateToProgramPosition(int progress) {
        seek(progress);
        setOverlayProgress();
        mTime.setText(Strings.millisToString(progress));
    }

    /*
     * Double tap toggles fullscreen, long press resets the aspect ratio
     */
    private void initGestureDetector(Context context) {
        // Built at most once per resume; stopPlayback clears it through cleanUI, and onResume
        // builds a new one.
        if (gd == null) {
            gd =
                    new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // The mode changes only after a channel is set, but the bus event
                            // further down is posted in every case.
                            if (channelIdForReporting != -1) {
                                if (player instanceof VlcSurfacePresenter) {
                                    // The presenter gets the opposite of the current mode before
                                    // screenMode itself changes.
                                    boolean isFullscreenMode = !isModeFullscreen();
                                    ((VlcSurfacePresenter) player).setFullScreenMode(isFullscreenMode);
                                }
                                if (screenMode != SCREEN_MODE_PREVIEW) {
                                    if (player != null) {
                                        // Leaving fullscreen resets the aspect to SURFACE_FILL;
                                        // entering it applies the saved mCurrentSize both before
                                        // and after the mode switch.
                                        player.setVideoViewAspect(VlcSurfacePresenter.SURFACE_FILL);
                                    }
                                    setScreenModePreview();
                                    videoViewContainer.invalidate();
                                } else {
                                    showOverlay();
                                    if (player != null)
                                        player.setVideoViewAspect(mCurrentSize);
                                    setScreenModeRegularFullscreen();
                                    if (player != null)
                                        player.setVideoViewAspect(mCurrentSize);
                                    showOverlay();
                                }
                                // The size button shows its unlocked icon only in fullscreen, the
                                // only mode where resizeVideo is allowed.
                                updateOverlayPauseAspectRatio(isModeFullscreen());
                            }
                            // false is passed because each branch above has already set the aspect
                            // for its direction.
                            applyScreenModeChanges(false);
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Resets the surface aspect only; mCurrentSize and the saved
                            // preference stay as they were.
                            player.resetVideoViewAspect();
                            super.onLongPress(e);
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                    });
        }

    }

    /**
     * Finds getRotation by reflection on the display's own class; any failure, such as a missing
     * method, yields ROTATION_0.
     */
    private int getScreenRotation() {
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int result;
        try {
            Method m = display.getClass().getDeclaredMethod("getRotation");
            result = (Integer) m.invoke(display);
        } catch (Exception e) {
            result = Surface.ROTATION_0;
        }

        return result;
    }

    /**
     * getScreenOrientation
     *
     * @param mode The orientation mode from the preferences (99 sensor, 101 landscape, 102 portrait)
     * @return The orientation to request for the activity
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int getScreenOrientation(int mode) {
        // Landscape is the result unless a case below picks something else.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        switch (mode) {
            // 99 follows the sensor, using all four rotations on JELLY_BEAN_MR2 or later.
            case 99:
                orientation = AndroidUtil.isJellyBeanMR2OrLater() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            case 101:
                if (AndroidUtil.isGingerbreadOrLater())
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case 102:
                orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            // Any other mode, including the 100 that lockScreen passes below API 18, fixes the
            // current orientation. defaultWide tells whether the device's natural orientation is
            // wide; for example, a display that is naturally 1280 by 800 and turned by 90 reports
            // 800 by 1280, so the value flips back to true, and ROTATION_90 then gives portrait.
            default:
                WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                int screenRotation = getScreenRotation();
                boolean defaultWide = display.getWidth() > display.getHeight();
                if (screenRotation == Surface.ROTATION_90
                        || screenRotation == Surface.ROTATION_270)
                    defaultWide = !defaultWide;
                // Rotations not listed here keep the landscape default: ROTATION_0 for naturally
                // wide devices and ROTATION_90 for naturally tall ones.
                if (defaultWide) {
                    switch (screenRotation) {
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            if (AndroidUtil.isGingerbreadOrLater())
                                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (screenRotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = AndroidUtil.isGingerbreadOrLater() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        default:
                            break;
                    }
                }
        }
        return orientation;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.player_overlay_play) {
            doPlayPause();
        } else if (id == R.id.lock_overlay_button) {
            if (mIsLocked)
                unlockScreen();
            else
                lockScreen();
        } else if (id == R.id.player_overlay_length || id == R.id.player_overlay_time) {
            mDisplayRemainingTime = !mDisplayRemainingTime;
            showOverlay();
        } else if (id == R.id.player_overlay_size) {
            // Resizing is refused in preview, where a one-second notice shows instead; the overlay
            // is refreshed either way.
            if (screenMode != SCREEN_MODE_WEAK_FULLSCREEN && screenMode != SCREEN_MODE_REGULAR_FULLSCREEN)
                showInfo("Только в полноэкранном режиме", 1000);
            else
                resizeVideo();
            showOverlay();
        } else if (id == R.id.player_overlay_adv_function) {
            showAdvancedOptions();
        }
    }

    /**
     * Opens the dialog under a fixed tag and hides the overlay with its fade animation.
     */
    public void showAdvancedOptions() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        AdvOptionsDialog advOptionsDialog = new AdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");
        hideOverlay(false);
    }

    /**
     * Unless the mode is 100, saves the requested orientation for unlockScreen and pins the
     * current one; below API 18 getScreenOrientation(100) works it out through its default branch.
     * The controls are disabled and the overlay hides at once, before mIsLocked is set.
     */
    private void lockScreen() {
        if (mScreenOrientation != 100) {
            mScreenOrientationLock = getActivity().getRequestedOrientation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Lock the current orientation on API 18+
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                getActivity().setRequestedOrientation(getScreenOrientation(100));
            }
        }
        showInfo(R.string.locked, 1000);
        mLock.setImageResource(R.drawable.ic_locked_circle);
        mSize.setEnabled(false);
        mSeekbar.setEnabled(false);
        hideOverlay(true);
        mIsLocked = true;
    }

    /**
     * The seekbar is enabled again only in VOD mode. mShowing is cleared so that showOverlay runs
     * its full show path.
     */
    private void unlockScreen() {
        if (mScreenOrientation != 100)
            getActivity().setRequestedOrientation(mScreenOrientationLock);
        showInfo(R.string.unlocked, 1000);
        mLock.setImageResource(R.drawable.ic_lock_circle);
        mSeekbar.setEnabled(isSeekable());
        mSize.setEnabled(true);
        mShowing = false;
        mIsLocked = false;
        showOverlay();
    }


    /**
     * Pausing keeps the overlay up with no timeout, and resuming restores the 4 s timeout; focus
     * goes back to the play button in either case.
     */
    private void doPlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                pause();
                showOverlayTimeout(OVERLAY_INFINITE);
            } else {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            }
        }
        mPlayPause.requestFocus();
    }

    private void play() {
        player.start();
    }

    /**
     * Pause the player & Stop reporting
     */
    private void pause() {
        player.stop();
        stopReporting();
        if (mRootView != null) {
            mRootView.setKeepScreenOn(false);
        }
    }

    /**
     * Steps the aspect index up to SURFACE_ORIGINAL, then wraps to SURFACE_BEST_FIT. The new value
     * is saved under the key for the current orientation before it is applied.
     */
    private void resizeVideo() {
        if (mCurrentSize < VlcSurfacePresenter.SURFACE_ORIGINAL)
            mCurrentSize++;
        else
            mCurrentSize = VlcSurfacePresenter.SURFACE_BEST_FIT;

        SharedPreferences mSettings = AppVariables.getAppSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mSettings.edit();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            editor.putInt("screen_size_pref_land", mCurrentSize);
        else
            editor.putInt("screen_size_pref_vert", mCurrentSize);
        Util.commitPreferences(editor);
        if (player != null) {
            player.setVideoViewAspect(mCurrentSize);
        }

        // A one-second label names the new mode.
        switch (mCurrentSize) {
            case VlcSurfacePresenter.SURFACE_BEST_FIT:
                showInfo(R.string.surface_best_fit, 1000);
                break;
            case VlcSurfacePresenter.SURFACE_FIT_HORIZONTAL:
                showInfo(R.string.surface_fit_horizontal, 1000);
                break;
            case VlcSurfacePresenter.SURFACE_FIT_VERTICAL:
                showInfo(R.string.surface_fit_vertical, 1000);
                break;
            case VlcSurfacePresenter.SURFACE_FILL:
                showInfo(R.string.surface_fill, 1000);
                break;
            case VlcSurfacePresenter.SURFACE_16_9:
                showInfo("16:9", 1000);
                break;
            case VlcSurfacePresenter.SURFACE_4_3:
                showInfo("4:3", 1000);
                break;
            case VlcSurfacePresenter.SURFACE_ORIGINAL:
                showInfo(R.string.surface_original, 1000);
                break;
        }
        showOverlay();
    }


    /**
     * show the overlay
     */
    private void showOverlay(boolean forceCheck) {
        if (forceCheck)
            mOverlayTimeout = 0;
        showOverlayTimeout(0);
    }

    private void showOverlay() {
        showOverlayTimeout(0);
    }

    /**
     * A timeout of 0 means choose one: 4000 ms while playing and infinite while paused. The
     * refresh loop is kicked on every call, but views are made visible only on the change from
     * hidden to shown. Locking hides the buttons but not the progress area.
     */
    private void showOverlayTimeout(int timeout) {
        mOverlayTimeout = timeout;
        if (mOverlayTimeout == 0 && player != null)
            mOverlayTimeout = player.isPlaying() ? OVERLAY_TIMEOUT : OVERLAY_INFINITE;
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        if (!mShowing) {
            mShowing = true;
            if (playerUiContainer != null)
                playerUiContainer.setVisibility(View.VISIBLE);

            if (!mIsLocked) {
                mPlayPause.setVisibility(View.VISIBLE);
                if (mAdvOptions != null) {
                    mAdvOptions.setVisibility(View.VISIBLE);
                }
                mSize.setVisibility(View.VISIBLE);
            }
            mOverlayProgress.setVisibility(View.VISIBLE);

            // The seekbar and time labels appear only for VOD.
            if (isVodStream) {
                mSeekbar.setVisibility(View.VISIBLE);
                mTime.setVisibility(View.VISIBLE);
                mLength.setVisibility(View.VISIBLE);
            } else {
                mSeekbar.setVisibility(View.GONE);
                mTime.setVisibility(View.GONE);
                mLength.setVisibility(View.GONE);
            }

        }
        // An earlier FADE_OUT is dropped, so the new timeout, or none, is the one that counts.
        mHandler.removeMessages(FADE_OUT);
        if (mOverlayTimeout != OVERLAY_INFINITE)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), mOverlayTimeout);

        // Icons are refreshed on every call, even when the overlay is already showing.
        updateOverlayPausePlay();
        updateOverlayPauseAspectRatio(isModeFullscreen());
        // Focus saved by hideOverlay is restored once, and only if that view can still take focus.
        if (mObjectFocused != null) {
            if (mObjectFocused.isFocusable())
                mObjectFocused.requestFocus();
            mObjectFocused = null;
        }
    }

    private void updateOverlayPausePlay() {
        if (player == null) {
            return;
        }

        mPlayPause.setImageResource(
                player.isPlaying() ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
    }

    /**
     * The locked-style icon marks preview, where resizing is refused.
     */
    private void updateOverlayPauseAspectRatio(boolean isModeFullscreen) {
        if (mSize != null) {
            mSize.setImageResource(
                    isModeFullscreen ? R.drawable.ic_crop_circle_o
                            : R.drawable.ic_crop_circle_o_locked);
        }
    }

    /**
     * hide overlay
     */
    protected void hideOverlay(boolean fromUser) {
        // Does nothing when already hidden. Otherwise it cancels the pending fade and the refresh
        // loop and saves the current focus. The fade animation plays only for an automatic hide on
        // an unlocked screen; a user hide or a locked hide is instant. playerUiContainer itself
        // stays visible.
        if (mShowing) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            if (mOverlayTips != null)
                mOverlayTips.setVisibility(View.INVISIBLE);
            Context context = null;
            Activity activity = getActivity();
            if (activity != null) {
                context = activity.getApplicationContext();

                mObjectFocused = getActivity().getCurrentFocus();
            }

            if (!fromUser && !mIsLocked && context != null) {
                mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                mPlayPause.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                if (mAdvOptions != null) {
                    mAdvOptions.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                }
                mSize.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            }
            mOverlayProgress.setVisibility(View.INVISIBLE);
            mPlayPause.setVisibility(View.INVISIBLE);
            if (mAdvOptions != null) {
                mAdvOptions.setVisibility(View.INVISIBLE);
            }
            mSize.setVisibility(View.INVISIBLE);
            mShowing = false;
            if (!isVodStream) {
            }
        }
    }

    /**
     * Each call cancels the pending info fade, so the last message gets its full duration.
     */
    private void showInfo(String text, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(int textid, int duration) {
        mOverlayInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Skipped when detached, because the animation needs a context; the info text then stays
     * visible.
     */
    private void fadeOutInfo() {
        Activity activity = getActivity();

        if (mOverlayInfo.getVisibility() == View.VISIBLE && activity != null) {
            mOverlayInfo.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out));
            mOverlayInfo.setVisibility(View.INVISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopPlayback() {
        // Drops every pending handler message, so the overlay stops updating; the player is then
        // stopped if the activity is finishing and only paused otherwise.
        mHandler.removeCallbacksAndMessages(null);
        cleanUI();

        if (getActivity().isFinishing()) {
            player.stop();
        } else {
            player.pause();
        }
    }

    /**
     * Releases screen-on and discards the gesture detector; onResume builds a new one.
     */
    private void cleanUI() {
        if (mRootView != null) {
            mRootView.setKeepScreenOn(false);
        }

        if (gd != null) {
            gd.setOnDoubleTapListener(null);
            gd = null;
        }
    }

    public interface OnPlayerStateChangedListener {

        void onPlaybackFinished();
    }

    /**
     * forcePlaying is restored only when a channel is set and it matches the saved channel.
     */
    private void setChannelIdPlayingState(int lastPlayedChannelID, boolean lastPlayedChannelPlayingState) {
        if (channelIdForReporting != -1 && channelIdForReporting == lastPlayedChannelID) {
            forcePlaying = lastPlayedChannelPlayingState;
        }
    }

    private void preparePlayer() {
        // Installs the listeners and hands the current URL to the player. Playback starts only
        // when the fragment is resumed and autoplay or forcePlaying allows it. A player that is
        // already playing is started again only in VOD mode. player must be non-null here.
        player.setOnBufferingEventListener(new ISurfaceViewImpuls.OnBufferingEventListener() {
            @Override
            public void onBufferingStart() {

            }

            @Override
            public void onBufferingStop() {

            }
        });
        player.setOnErrorListener(new ISurfaceViewImpuls.OnErrorMessageListener() {

            @Override
            public boolean onErrorMessage(@Nullable String message) {
                // Errors end reporting and are logged.
                stopReporting();
                Logger.debugCapture("player fragment: Playback error");
                return false;
            }
        });
        player.setOnPlayingStartListener(new ISurfaceViewImpuls.OnPlayerStartListener() {

            @Override
            public void onPlayerStart(int videoHeight) {
                // The first frame hides the shadow and preview, keeps the screen on and starts
                // reporting, which itself requires isPlaying to be true.
                if (mRootView != null) {
                    mRootView.setKeepScreenOn(true);
                }
                if (shadow.getVisibility() != View.GONE) {
                    shadow.setVisibility(View.GONE);
                }
                if (preview.getVisibility() != View.GONE) {
                    preview.setVisibility(View.GONE);
                }
                startReporting();
            }
        });
        // With a null URL, setVideoPath is skipped.
        if (streamUrl != null) {
            player.setVideoPath(streamUrl);
        }
        if (fragmentResumed && (autoplayEnabled || forcePlaying)) {
            if (!player.isPlaying()) {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            } else if (isVodStream) {
                play();
                showOverlayTimeout(OVERLAY_TIMEOUT);
            }
        }
        // Tapping the shadow over the video starts playback through onPlayClick.
        shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick(v);
            }
        });
    }

    /**
     * Set when resumePlayer seeks back to the paused position and cleared by setVodTime.
     */
    @Deprecated
    boolean vodUrlRequested = false;

    @SuppressWarnings("all")
    private void downloadWithPicasso(final ImageView imageView, String imageString) {
        if (getActivity() != null && imageView != null) {
            Callback imageLoadCallback = new Callback() {
                @Override
                public void onSuccess() {
                    preview.setVisibility(View.VISIBLE);

                }

                @Override
                public void onError() {
                    preview.setVisibility(View.GONE);
                    Log.v("Picasso", "Could not fetch image");
                }
            };

            if (!TextUtils.isEmpty(imageString)) {
                Picasso.with(getActivity())
                        .load(imageString)
                        .into(imageView, imageLoadCallback);
            }
        }
    }

    /**
     * Both fullscreen modes count as fullscreen for the presenter, the size icon and resizing.
     */
    private boolean isModeFullscreen() {
        return screenMode == SCREEN_MODE_WEAK_FULLSCREEN || screenMode == SCREEN_MODE_REGULAR_FULLSCREEN;
    }

    private void setScreenModePreview() {
        screenMode = SCREEN_MODE_PREVIEW;
    }

    private void setScreenModeWeakFullscreen() {
        screenMode = SCREEN_MODE_WEAK_FULLSCREEN;
    }

    private void setScreenModeRegularFullscreen() {
        screenMode = SCREEN_MODE_REGULAR_FULLSCREEN;
    }

    /**
     * Posts a bus event telling subscribers to enter or leave fullscreen; with isResetAspectNeeded
     * it also applies mCurrentSize again.
     */
    private void applyScreenModeChanges(boolean isResetAspectNeeded) {
        switch (screenMode) {
            case SCREEN_MODE_PREVIEW:
                BusProvider.postDefault(new OutFullscreenEvent());
                break;
            case SCREEN_MODE_WEAK_FULLSCREEN:
            case SCREEN_MODE_REGULAR_FULLSCREEN:
                BusProvider.postDefault(new GoFullscreenEvent());
                break;
            default:
                BusProvider.postDefault(new OutFullscreenEvent());
        }
        if (player != null && isResetAspectNeeded) {
            player.setVideoViewAspect(mCurrentSize);
        }

    }

    /**
     * Touches the seek views, so it needs onCreateView to have run; showOverlayTimeout makes the
     * same visibility choice when the overlay opens.
     */
    public void setVodModeEnabled(boolean isVodEnabled) {
        isVodStream = isVodEnabled;
        if (isVodEnabled) {
            mSeekbar.setVisibility(View.VISIBLE);
            mTime.setVisibility(View.VISIBLE);
            mLength.setVisibility(View.VISIBLE);
        } else {
            mSeekbar.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
            mLength.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty URL is stored without loading anything.
     */
    public void setPreview(@Nullable String imageUrl) {
        previewUrl = imageUrl;
        if (!TextUtils.isEmpty(previewUrl)) {
            downloadWithPicasso(preview, previewUrl);
        }
    }

    /**
     * The URL always replaces the old one, but autoplay, the report id and reporting reset only
     * when the channel id changes, so repeating a channel keeps its earlier autoplay choice. When
     * resumed, playback restarts with the new data at once; otherwise onResume does it.
     */
    public void setStreamData(@Nullable String streamUrl, int channelId, boolean autoplay) {
        this.streamUrl = streamUrl;
        if (channelIdForReporting != channelId) {
            autoplayEnabled = autoplay;
            channelIdForReporting = channelId;
            // Math.random is below 1, so the product fits in a non-negative int.
            reportId = (int) (Math.random() * Integer.MAX_VALUE);
            // The previous channel's reports end; startReporting makes new ones for this channel.
            stopReporting();
            reportsPush = null;
            // A new channel recomputes weak fullscreen the same way onCreateView does.
            if (channelId != -1) {
                if (screenMode == SCREEN_MODE_WEAK_FULLSCREEN) {
                    setScreenModePreview();
                }
                int size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                boolean isSmallScreenLayout = (size == Configuration.SCREENLAYOUT_SIZE_NORMAL || size == Configuration.SCREENLAYOUT_SIZE_SMALL);
                if (isSmallScreenLayout) {
                    boolean isOrientationLandscape;
                    isOrientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if (screenMode == SCREEN_MODE_PREVIEW && isOrientationLandscape) {
                        setScreenModeWeakFullscreen();
                    }
                }
            }
        }

        if (fragmentResumed) {
            resumePlayer();
        }
        isStreamUrlSpecified = true;
    }

    @Deprecated
    public void setStreamData(@Nullable String streamUrl, int channelId, boolean autoplay, @Nullable String imageUrl) {
        previewUrl = imageUrl;
        setStreamData(streamUrl, channelId, autoplay);
    }

    /**
     * Stores the program bounds and the values sent with seek requests, which resumePlayer reads.
     * programId is static, so a recreated fragment given the same program keeps isProgramIdChanged
     * false and can return to mPauseTime.
     */
    public void setVodTime(long UTSBeginTime, long UTSEndTime, String authKey, long programId, int deviceTimeOffsetSeconds) {
        vodUrlRequested = false;
        this.authKey = authKey;
        this.deviceTimeOffsetSeconds = deviceTimeOffsetSeconds;
        this.UTSBeginTime = UTSBeginTime;
        this.UTSEndTime = UTSEndTime;
        if (PlayerFragment.programId == programId) {
            isProgramIdChanged = false;
        } else {
            isProgramIdChanged = true;
        }
        PlayerFragment.programId = programId;
    }

    /**
     * Also sets autoplayEnabled, so later calls to preparePlayer and onResume start playback by
     * themselves.
     */
    public void onPlayClick(View v) {
        shadow.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);

        if (fragmentResumed && !player.isPlaying()) {
            play();
        }
        autoplayEnabled = true;
    }

    private void startReporting() {
        if (player != null && player.isPlaying()) {
            // One ReportsPush is created per channel, with the channel and report id set with it.
            if (reportsPush == null)
                reportsPush = new ReportsPush(getActivity(), String.valueOf(channelIdForReporting), String.valueOf(reportId));
            // A pusher that already exists for this channel is started again rather than replaced.
            reportsPush.startReportsPush();
        }
    }

    private void stopReporting() {
        if (reportsPush != null)
            reportsPush.stopReportsPush();
    }

    /**
     * Live streams, and VOD without a usable pause point, go through preparePlayer with the
     * current URL. For the same program with a saved pause time and set bounds, the URL is cleared
     * and the saved position is sought; a URL is fetched only when that jump exceeds 5 s from the
     * last seek target.
     */
    public void resumePlayer() {
        if (!isVodStream) {
            preparePlayer();
        } else if (mPauseTime != -1 && (!isProgramIdChanged) && (UTSBeginTime > 0 && UTSEndTime > 0)) {
            // Resume the same program at the paused position
            vodUrlRequested = true;
            streamUrl = null;
            navigateToProgramPosition((int) mPauseTime);
        } else {
            preparePlayer();
        }
    }

    @Override
    public void onResume() {
        // resumePlayer runs while fragmentResumed is still false, so preparePlayer does not
        // autoplay there; the block further down starts playback once the saved state has been
        // restored.
        super.onResume();

        if (isStreamUrlSpecified) {
            resumePlayer();
        }

        initGestureDetector(getActivity());

        fragmentResumed = true;
        // Listeners are attached on each resume; onPause detaches the seek listener.
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);
        mLock.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mSize.setOnClickListener(this);
        if (mAdvOptions != null) {
            mAdvOptions.setOnClickListener(this);
        }

        // While locked in mode 99, the orientation saved by lockScreen is requested again.
        if (mIsLocked) {
            if (mScreenOrientation == 99) {
                getActivity().setRequestedOrientation(mScreenOrientationLock);
            }
        }

        SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());

        /* Restore the last playing state */
        int lastPlayedChannelID = sharedPrefs.getInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, -1);
        boolean lastPlayedChannelPlayingState = sharedPrefs.getBoolean(PLAYING_STATE, false);
        setChannelIdPlayingState(lastPlayedChannelID, lastPlayedChannelPlayingState);

        int orientation = getActivity().getResources().getConfiguration().orientation;
        // The overlay appears on resume only in fullscreen landscape, with the 4 s timeout.
        if (isModeFullscreen() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showOverlayTimeout(OVERLAY_TIMEOUT);
        }
        // Playback needs a channel and a URL; then autoplay or the restored forcePlaying starts
        // it.
        if (player != null && channelIdForReporting != -1 && streamUrl != null) {
            if (autoplayEnabled || forcePlaying) {
                if (!player.isPlaying()) {
                    play();
                }
            }
        }
        // Preview uses fixed aspect modes, best fit in landscape and horizontal fit in portrait;
        // fullscreen applies the saved mCurrentSize.
        if (player != null && screenMode == SCREEN_MODE_PREVIEW) {

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                player.setVideoViewAspect(VlcSurfacePresenter.SURFACE_BEST_FIT);
            } else {
                player.setVideoViewAspect(VlcSurfacePresenter.SURFACE_FIT_HORIZONTAL);
            }
            // false keeps the preview aspect just set; fullscreen applies mCurrentSize instead.
            applyScreenModeChanges(false);
        } else {
            applyScreenModeChanges(true);
        }
    }

    @Override
    public void onPause() {
        // The playing state is read before playback stops or pauses, so onResume plays again
        // what was playing.
        forcePlaying = player.isPlaying();
        // Playback is stopped or paused here when finishing or on Lollipop and later; otherwise
        // stopPlayback waits for onDestroyView.
        if (getActivity().isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopPlayback();
        }
        stopReporting();
        // Static pause point in milliseconds, including any pending seek offset from getTime;
        // resumePlayer seeks back to it.
        mPauseTime = getTime();
        // Detached so that seekbar changes made while paused do not seek.
        mSeekbar.setOnSeekBarChangeListener(null);
        savePlayingState();

        fragmentResumed = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bundle gets the live playing state, while preferences get forcePlaying from the last
        // onPause.
        outState.putBoolean(PLAYING_STATE, player.isPlaying());
        outState.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelIdForReporting);
        savePlayingState();
        super.onSaveInstanceState(outState);
    }

    private void savePlayingState() {
        SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The state read in onPause, before playback stopped.
        editor.putBoolean(PLAYING_STATE, forcePlaying);
        editor.putInt(FRAGMENT_PAUSED_AT_CHANNEL_ID, channelIdForReporting);
        // apply writes asynchronously, so the state is not guaranteed to be on disk when this
        // returns.
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter follows the fragment's start and stop; it is created in onCreateView,
        // which runs before onStart.
        vlcSurfacePresenter.onStart();
    }

    @Override
    public void onStop() {
        vlcSurfacePresenter.onStop();
        // Reporting is stopped at several teardown steps; stopReporting does nothing without a
        // pusher.
        stopReporting();

        super.onStop();
    }

    @Override
    public void onDetach() {
        stopReporting();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Runs with the view's teardown: it clears handler messages and the gesture detector, and
        // stops or pauses the player.
        stopPlayback();

        super.onDestroyView();
    }

}
