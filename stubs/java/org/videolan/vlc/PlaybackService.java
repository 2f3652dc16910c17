// Stand-in for VLC's PlaybackService: the bound service that owns the player (the stand-in
// org.videolan.libvlc.MediaPlayer), relays its events to the registered callbacks on the main
// thread and keeps the archive bounds of the media being played. Client binds it through a
// Binder and hands the service to its Callback.
package org.videolan.vlc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.gui.DebugLogActivity;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.VLCInstance;

import java.util.ArrayList;

public class PlaybackService extends Service {
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;

    public static final int REPEAT_NONE = 0;

    private static final long PROGRESS_PERIOD_MS = 1000;

    public interface Callback {
        void update();

        void updateProgress();

        void onMediaEvent(Media.Event event);

        void onMediaPlayerEvent(MediaPlayer.Event event);
    }

    public class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Callback> mCallbacks = new ArrayList<>();
    private MediaPlayer mMediaPlayer;
    private MediaWrapper mMedia;
    private long mUTSBeginTime = -1;
    private long mUTSEndTime = -1;
    private boolean mHasArchive;

    private final MediaPlayer.EventListener mPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            DebugLogActivity.log("player event 0x" + Integer.toHexString(event.type)
                    + (mMedia != null ? " " + mMedia.getUri() : ""));
            mHandler.removeCallbacks(mProgressTick);
            if (event.type == MediaPlayer.Event.Playing)
                mHandler.postDelayed(mProgressTick, PROGRESS_PERIOD_MS);
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onMediaPlayerEvent(event);
                if (event.type != MediaPlayer.Event.Vout)
                    callback.update();
            }
        }
    };

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            for (Callback callback : new ArrayList<>(mCallbacks))
                callback.updateProgress();
            mHandler.postDelayed(this, PROGRESS_PERIOD_MS);
        }
    };

    private final Runnable mSleep = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = newMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored here and the service only asks to be restarted; VLC's service acts
        // on the commands sent in the start intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.stop();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private MediaPlayer newMediaPlayer() {
        MediaPlayer player = new MediaPlayer(VLCInstance.get());
        player.setEventListener(mPlayerListener);
        return player;
    }

    public static PlaybackService getService(IBinder binder) {
        return binder instanceof LocalBinder ? ((LocalBinder) binder).getService() : null;
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback))
            mCallbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** Stops what plays and opens the media; a media flagged MEDIA_PAUSED opens paused. */
    public void load(MediaWrapper media) {
        mMediaPlayer.stop();
        mMedia = media;
        mMediaPlayer.setMedia(media.getUri());
        mMediaPlayer.play();
        if (media.hasFlag(MediaWrapper.MEDIA_PAUSED))
            mMediaPlayer.pause();
    }

    /** Plays again the media loaded last, if any. */
    public void loadLastPlaylist(int type) {
        // The type argument is ignored in this stub; VLC's service restores the saved playlist of
        // that type.
        if (mMedia != null)
            load(mMedia);
    }

    /** Reopens the media that is playing, so that changed settings apply to it. */
    public void restartMediaPlayer() {
        boolean wasPlaying = mMediaPlayer.isPlaying();
        stop();
        if (wasPlaying && mMedia != null)
            load(mMedia);
    }

    /** Resumes, or reopens the media loaded last once it has stopped or ended. */
    public void play() {
        mMediaPlayer.play();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void stop() {
        mHandler.removeCallbacks(mSleep);
        mMediaPlayer.stop();
    }

    /** Ends playback and forgets the media, so play() no longer resumes it. */
    public void stopPlayback() {
        stop();
        mMedia = null;
        mMediaPlayer.setMedia(null);
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /** The stand-in has no popup player. */
    public boolean isPlayingPopup() {
        return false;
    }

    public long getTime() {
        return mMediaPlayer.getTime();
    }

    public void setTime(long time) {
        mMediaPlayer.setTime(time);
    }

    /** Only an archive has a known length: its bounds are in seconds. A live stream has none (0). */
    public long getLength() {
        if (mHasArchive && mUTSEndTime > mUTSBeginTime)
            return (mUTSEndTime - mUTSBeginTime) * 1000;
        return 0;
    }

    public void setPosition(float position) {
        mMediaPlayer.setTime((long) (position * getLength()));
    }

    public boolean isSeekable() {
        return getLength() > 0;
    }

    public void setRate(float rate) {
        mMediaPlayer.setRate(rate);
    }

    public IVLCVout getVLCVout() {
        return mMediaPlayer.getVLCVout();
    }

    public void setVideoTrackEnabled(boolean enabled) {
        mMediaPlayer.setVideoTrackEnabled(enabled);
    }

    public int getRepeatType() {
        // A fixed value in this stub; VLC's service returns the repeat mode that was last set.
        return REPEAT_NONE;
    }

    /** Expands a playlist item into its sub-items: a stream has none, so -1. */
    public int expand() {
        return -1;
    }

    public int getAudioTracksCount() {
        return mMediaPlayer.getAudioTracks().length;
    }

    public MediaPlayer.TrackDescription[] getAudioTracks() {
        return mMediaPlayer.getAudioTracks();
    }

    public int getAudioTrack() {
        return mMediaPlayer.getAudioTrack();
    }

    public void setAudioTrack(int id) {
        mMediaPlayer.setAudioTrack(id);
    }

    public void setSpuTrack(int id) {
        mMediaPlayer.setSpuTrack(id);
    }

    public long getAudioDelay() {
        return mMediaPlayer.getAudioDelay();
    }

    public void setAudioDelay(long delay) {
        mMediaPlayer.setAudioDelay(delay);
    }

    /** Stops playback at the given wall-clock time (the sleep timer); 0 cancels it. */
    public void setSleepTime(long timeMillis) {
        mHandler.removeCallbacks(mSleep);
        if (timeMillis > 0)
            mHandler.postDelayed(mSleep, Math.max(0, timeMillis - System.currentTimeMillis()));
    }

    public void setUTSBeginTime(long seconds) {
        mUTSBeginTime = seconds;
    }

    public void setUTSEndTime(long seconds) {
        mUTSEndTime = seconds;
    }

    public void setHasArchive(boolean hasArchive) {
        mHasArchive = hasArchive;
    }

    public static class Client {

        public interface Callback {
            void onConnected(PlaybackService service);

            void onDisconnected();
        }

        protected boolean mBound = false;
        protected final Context mContext;
        protected final Callback mCallback;

        protected final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (!mBound)
                    return;
                PlaybackService service = PlaybackService.getService(binder);
                if (service != null)
                    mCallback.onConnected(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBound = false;
                mCallback.onDisconnected();
            }
        };

        public Client(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
        }

        public void connect() {
            if (mBound)
                throw new IllegalStateException("already connected");
            startService(mContext);
            mBound = mContext.bindService(new Intent(mContext, PlaybackService.class), mServiceConnection, BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if (mBound) {
                mBound = false;
                mContext.unbindService(mServiceConnection);
            }
        }

        public static void startService(Context context) {
            context.startService(new Intent(context, PlaybackService.class));
        }
    }
}
