/*
 * Plays live and archived TV channels on top of the VLC player activity. loadMedia reads the
 * channel, archive window, program, auth key and clock offset from the launch intent, then sets up
 * the playback service, seekbar and reporting. In an archive, seeking requests a new stream URL
 * through ProgramUrlLoader; onProgramRequestDone puts that URL on the intent and calls loadMedia
 * again. A ReportsPush instance starts while playback runs and stops on pause, stop, destroy and
 * each reload. On exit, the result intent carries the position, the duration, a count of launches
 * that ended almost at once, and a hardware-acceleration flag.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.videolan.vlc.util.Util;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;

public class VideoPlayer extends VideoPlayerActivity implements IOnProgramUrlRequestDoneListener {
    public static final String PLAY_EXTRA_IS_ARCHIVE = "is_archive";
    public static final String PLAY_EXTRA_DEVICE_TIME_OFFSET = "extra_device_time_offset";
    public static final String PLAY_EXTRA_PROGRAM_ID = "program_id";
    public static final String PLAY_EXTRA_ERROR_LAUNCH_COUNT = "error_launch_count";
    public static final String PLAY_EXTRA_AUTH_KEY = "authkey";
    public static final String PLAY_EXTRA_CHANNEL_ID = "channel_id";
    public static final String PLAY_EXTRA_ARCHIVE_END_TIME = "archive_end_time";
    public static final String PLAY_EXTRA_ARCHIVE_BEGIN_TIME = "archive_begin_time";

    public static final String PLAY_EXTRA_MEDIASCOPE_ACCOUNT_NAME = "telemeter_account_name";
    public static final String PLAY_EXTRA_MEDIASCOPE_TMSEC_NAME = "telemeter_tmsec_name";
    /**
     * Starts at -1 and is overwritten from the intent on every loadMedia, so the caller carries
     * the count from one launch to the next.
     */
    private int errorLaunchCount = -1;
    private long startLoadingTime = 0;
    /**
     * A launch that exits sooner than this after loadMedia counts as failed.
     */
    private static final int minWorkTimeMSec = 1000;

    private int channelId = -1;
    /**
     * Random id sent with reports; a seek reload on the same channel keeps it.
     */
    private int reportId;
    /**
     * Set from onStart to onStop, so isFinishing reports true while stopped and exit then does
     * nothing.
     */
    private boolean activityStopped = false;

    //archive parameters
    private long UTSBeginTime, UTSEndTime;
    /**
     * Subtracted from the archive begin time when a seeked URL is requested.
     */
    private int deviceTimeOffsetSeconds;
    private long programId;
    private String authKey;
    private boolean hasArchive;

    private ReportsPush reportsPush = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle.setText("");
    }

    @Override
    protected void onStop() {
        activityStopped = true;
        if(reportsPush != null){
            reportsPush.stopReportsPush();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        activityStopped = false;
        super.onStart();
    }

    @Override
    public boolean isFinishing() {
        return activityStopped || super.isFinishing();
    }

    @Override
    protected void exit(int resultCode) {
        if(!isFinishing()){
            Intent resultIntent = new Intent(ACTION_RESULT);
            if (mUri != null && mService != null) {
                resultIntent.setData(mUri);
                resultIntent.putExtra("extra_position", mService.getTime());
                resultIntent.putExtra("extra_duration", mService.getLength());
            }

            // Example: the intent held 2 and the player exits 400 ms after loadMedia, so 3 is
            // returned. A run of one second or more resets any positive count to 0 but leaves -1
            // as it is.
            if(System.currentTimeMillis() - startLoadingTime < minWorkTimeMSec){
                errorLaunchCount++;
            } else if(errorLaunchCount > 0){
                errorLaunchCount = 0;
            }

            resultIntent.putExtra(PLAY_EXTRA_ERROR_LAUNCH_COUNT, errorLaunchCount);

            // Lets the caller relaunch without hardware decoding after a decoder error.
            if(mHardwareAccelerationError)
                resultIntent.putExtra("disable_hardware", true);

            setResult(resultCode,resultIntent);
            finish();
        }
    }

    @Override
    protected void handleHardwareAccelerationError() {
        super.handleHardwareAccelerationError();
        disableHardwareAcceleration();
        Log.wtf("hardware","accel disable");
    }

    /**
     * Storing "0" under this key makes later sessions that read these settings start without
     * hardware acceleration.
     */
    private void disableHardwareAcceleration(){
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("hardware_acceleration", "0");
        Util.commitPreferences(editor);
    }

    @Override
    public void switchToAudioMode(boolean showUI) {
        // Instead of switching to audio, the activity exits with an OK result.
        if (mService != null)
            exitOK();
    }

    @Override
    protected long getTime() {
        // mForcedTime holds the last seek target and mLastTime the service time just before that
        // seek. In both branches the pair is cleared once the raw service time passes mForcedTime.
        // Until then, the target is added to the raw time.
        long time = mService.getTime();
        if ((mForcedTime != -1L) && (mLastTime != -1L))
        {
            if (mLastTime > mForcedTime)
            {
                if (((time <= mLastTime) && (time > mForcedTime)) || (time > mLastTime))
                {
                    mForcedTime = -1L;
                    mLastTime = -1L;
                }
            }
            else if (time > mForcedTime)
            {
                mForcedTime = -1L;
                mLastTime = -1L;
            }
        }
        if (mForcedTime != -1L) {
            time += mForcedTime;
        }
        return time;
    }

    @Override
    protected void seek(long positionMilliseconds, long lengthMilliseconds)
    {
        // Absolute target in milliseconds. Example: begin 1,000 s and position 3,600,000 ms give
        // 4,600,000 ms. If that is later than now, the position is pulled back to now minus
        // 1,000,000 minus 5,000.
        long seekTo = positionMilliseconds + UTSBeginTime * 1000;
        long currentTms = System.currentTimeMillis();
        // never seek past the live point; stay 5 seconds behind it
        if(seekTo > currentTms){
            positionMilliseconds = currentTms - UTSBeginTime * 1000 - 5000;
        }
        // Recorded before the seek so getTime can tell when the service has moved past it.
        mLastTime = mService.getTime();

        // With a length of 0 the service seeks itself. Otherwise a new URL is fetched, but only
        // when the position differs from the previous mForcedTime by more than 5.
        if(lengthMilliseconds == 0){
            mService.setTime(positionMilliseconds);
        } else {
            int minValueSeconds = 5;
            boolean isValueChanged = Math.abs(mForcedTime - positionMilliseconds) > minValueSeconds;
            if (isValueChanged){
                getSeekedUrlFromMiddleware(positionMilliseconds);
            }
        }
        // Set in both branches, so getTime adds this target until the cleared condition is met.
        mForcedTime = positionMilliseconds;
    }

    private void getSeekedUrlFromMiddleware(long positionInMseconds){
        // The start is passed in seconds. Example: begin 1,000, offset 60 and position 90,500 ms
        // give 1000 - 60 + 90 = 1,030.
        ProgramUrlLoader programUrlLoader = new ProgramUrlLoader(this, channelId, authKey, programId, this.UTSBeginTime - this.deviceTimeOffsetSeconds + (positionInMseconds / 1000), this);
        String programUrl = AppVariables.getProgramUrl();
        programUrlLoader.execute(programUrl, "GET");
        // The spinner and overlay show until the reloaded media plays.
        startLoading();
        mOverlayProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgramRequestDone(String urlResult) {
        // A null result leaves the current stream playing. Otherwise loadMedia re-reads every
        // extra from the same intent, which now carries the new URL.
        if (urlResult != null) {
            getIntent().setData(Uri.parse(urlResult));
            loadMedia();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void loadMedia() {
        super.loadMedia();
        // super.loadMedia may leave no service bound, and every later step needs it.
        if(mService == null){
            Logger.debugCapture("VideoPlayer destroyed before program loaded", Logger.ErrorLevel.INFO);
            return;
        }

        Intent intent = getIntent();

        startLoadingTime = System.currentTimeMillis();
        String itemTitle = intent.getStringExtra("title");
        errorLaunchCount = intent.getIntExtra(PLAY_EXTRA_ERROR_LAUNCH_COUNT, -1);
        deviceTimeOffsetSeconds = intent.getIntExtra(PLAY_EXTRA_DEVICE_TIME_OFFSET, 0);

        UTSBeginTime = intent.getLongExtra(PLAY_EXTRA_ARCHIVE_BEGIN_TIME, -1L);
        UTSEndTime = intent.getLongExtra(PLAY_EXTRA_ARCHIVE_END_TIME, -1L);

        int newChannelId = intent.getIntExtra(PLAY_EXTRA_CHANNEL_ID, -1);
        boolean isArchive = intent.getBooleanExtra(PLAY_EXTRA_IS_ARCHIVE, false);

        // A new channel gets a new report id. A reload of the same channel keeps its id.
        if(newChannelId != channelId){
            reportId = (int)(Math.random() * Integer.MAX_VALUE);
        }
        channelId = newChannelId;

        // The instance is built only on the first load, with that load's channel and report ids.
        // Later loads only stop it, and startReporting restarts it once playback runs.
        if(reportsPush != null){
            reportsPush.stopReportsPush();
        } else {
            reportsPush = new ReportsPush(this, String.valueOf(channelId), String.valueOf(reportId));
        }

        Bundle portalSettings = AppVariables.getPortalSettings();
        if(portalSettings != null){
            // Extra telemetry is enabled only when the portal setting is positive and the channel
            // row's telemeter column names the expected service. The playback type is "pvr" for
            // archive and "live" otherwise.
            int mediascopeEnabled = portalSettings.getInt("mediascope_enabled", -1);
            if (mediascopeEnabled > 0) {
                String playbackType = isArchive ? "pvr" : "live";
                DBHelper dbInstance = DBHelper.getInstance();
                if (dbInstance != null){
                    Cursor cursor = dbInstance.getChannelRowCursorByChannelId(channelId);
                    if(cursor != null && cursor.getCount() > 0){
                        cursor.moveToFirst();
                        String telemeterName = cursor.getString(cursor.getColumnIndex("telemeter"));
                        if(telemeterName != null && telemeterName.equals("mediascope")){
                            String catId = cursor.getString(cursor.getColumnIndex("telemeterCatId"));
                            String vcId = cursor.getString(cursor.getColumnIndex("telemeterVcId"));
                            String vcVersion = cursor.getString(cursor.getColumnIndex("telemeterVcVersion"));
                            String accountName = cursor.getString(cursor.getColumnIndex("telemeter_account_name"));
                            String accountTme = cursor.getString(cursor.getColumnIndex("telemeter_tmsec_name"));

                            reportsPush.enableMediascope(accountName, accountTme, catId, vcId, vcVersion, playbackType);
                        }
                    }
                    // Closed whether or not a row matched.
                    if (cursor != null) cursor.close();
                }
            }
        }

        programId = intent.getLongExtra(PLAY_EXTRA_PROGRAM_ID, -1L);
        authKey = intent.getStringExtra(PLAY_EXTRA_AUTH_KEY);

        // Both bounds default to -1, so an archive needs both extras. Without them the session is
        // live only: the seekbar and time labels are hidden and the play button's long-press
        // action is removed.
        if(UTSBeginTime >= 0 && UTSEndTime >= 0){
            hasArchive = true;
            mService.setUTSBeginTime(UTSBeginTime);
            mService.setUTSEndTime(UTSEndTime);
            mSeekbar.setVisibility(View.VISIBLE);
        } else {
            hasArchive = false;
            mSeekbar.setVisibility(View.GONE);
            mPlayPause.setOnLongClickListener(null);
            mTime.setVisibility(View.INVISIBLE);
            mLength.setVisibility(View.INVISIBLE);
        }

        mService.setHasArchive(hasArchive);
        mTitle.setText(itemTitle);
    }

    private void startReporting(){
        // Reports run only while the service is playing. onPlaying and updateOverlayPausePlay both
        // call this, so resuming restarts them.
        if (mService != null && mService.isPlaying()) {
            if (reportsPush == null) {
                Logger.captureException(new NullPointerException("reportsPush not initialised"));
            } else {
                reportsPush.startReportsPush();
            }
        }
    }

    @Override
    protected void startLoading() {
        mIsLoading = true;

        AnimationSet anim = new AnimationSet(true);
        // Rotates the loading view about its own centre.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(10000);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        // The spinner rotates until the animation is cleared. Each turn lasts 10 seconds.
        rotate.setRepeatCount(Animation.INFINITE);
        anim.addAnimation(rotate);

        mLoading.startAnimation(anim);
    }

    @Override
    public void showAdvancedOptions() {
        FragmentManager fm = getSupportFragmentManager();
        // On dismiss the status bar is dimmed again, and the overlay is hidden as soon as the
        // dialog opens.
        ExtendedAdvOptionsDialog advOptionsDialog = new ExtendedAdvOptionsDialog();
        advOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dimStatusBar(true);
            }
        });
        advOptionsDialog.show(fm, "fragment_adv_options");
        hideOverlay(false);
    }

    @Override
    protected void updateOverlayPausePlay() {
        super.updateOverlayPausePlay();
        startReporting();
    }

    @Override
    protected void onPlaying() {
        super.onPlaying();
        startReporting();
    }


    @Override
    protected void onPause() {
        // Reports stop on pause, stop and destroy, each before the superclass handles the event.
        if(reportsPush != null){
            reportsPush.stopReportsPush();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(reportsPush != null){
            reportsPush.stopReportsPush();
        }
        super.onDestroy();
    }
}
