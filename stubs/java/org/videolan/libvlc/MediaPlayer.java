// Stand-in for libVLC's MediaPlayer: a renderer without picture or sound. play() opens the
// media's URI over HTTP on a background thread and reads the body to its end; the events
// (Opening, Playing once the stream answers 200, EncounteredError on failure or another status,
// EndReached at the end of the body, Paused, Stopped) are posted on the main thread, and a clock
// gives the time while playing. Its IVLCVout keeps the attached view as plain state.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;
        private final int mVoutCount;

        Event(int type, int voutCount) {
            this.type = type;
            mVoutCount = voutCount;
        }

        public int getVoutCount() {
            return mVoutCount;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** Size reported to the views once they are attached: there is no decoded picture. */
    private static final int NOMINAL_WIDTH = 1280;
    private static final int NOMINAL_HEIGHT = 720;

    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private EventListener mListener;
    private Uri mUri;
    private Stream mStream;
    private int mState = STATE_IDLE;
    private boolean mPauseRequested;
    private long mTime;
    private long mClockStart = -1;
    private float mRate = 1.0f;
    private boolean mVideoTrackEnabled = true;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private long mAudioDelay;

    /**
     * The LibVLC argument is ignored in this stub, unlike libVLC, where the player is created on
     * that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Uri uri) {
        mUri = uri;
    }

    public void play() {
        if (mState == STATE_PAUSED) {
            mState = STATE_PLAYING;
            mStream.setPaused(false);
            startClock();
            report(Event.Playing);
        } else if (mState == STATE_OPENING) {
            mPauseRequested = false;
        } else if (mState == STATE_IDLE && mUri != null) {
            mState = STATE_OPENING;
            mPauseRequested = false;
            mTime = 0;
            mStream = new Stream(mUri);
            report(Event.Opening);
            new Thread(mStream, "MediaPlayer stream").start();
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            stopClock();
            mState = STATE_PAUSED;
            mStream.setPaused(true);
            report(Event.Paused);
        } else if (mState == STATE_OPENING) {
            mPauseRequested = true;
        }
    }

    public void stop() {
        if (mState == STATE_IDLE)
            return;
        mStream.cancel();
        mStream = null;
        stopClock();
        mState = STATE_IDLE;
        report(Event.Stopped);
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public long getTime() {
        if (mClockStart < 0)
            return mTime;
        return mTime + (long) ((SystemClock.elapsedRealtime() - mClockStart) * mRate);
    }

    /**
     * Here this only moves the stub's clock, and the HTTP read goes on from where it was; libVLC
     * seeks the media itself to the given time.
     */
    public void setTime(long time) {
        mTime = time;
        if (mClockStart >= 0)
            mClockStart = SystemClock.elapsedRealtime();
    }

    /**
     * Only the clock is scaled in this stub, after the time so far is banked; libVLC changes the
     * speed at which the media itself plays.
     */
    public void setRate(float rate) {
        setTime(getTime());
        mRate = rate;
    }

    /**
     * In this stub the flag only decides whether a Vout event follows Playing; libVLC turns the
     * video track of the media on or off.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        mVideoTrackEnabled = enabled;
    }

    /** The stream is not demuxed, so it offers no audio track to choose. */
    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(int id) {
        // Only stored and read back by getAudioTrack in this stub; libVLC switches the audio of
        // the playing media to that track.
        mAudioTrack = id;
    }

    public void setSpuTrack(int id) {
        // Only stored in this stub and read nowhere; libVLC switches the subtitle track of the
        // playing media.
        mSpuTrack = id;
    }

    public long getAudioDelay() {
        return mAudioDelay;
    }

    public void setAudioDelay(long delay) {
        // Only stored and read back in this stub; libVLC shifts the audio of the playing media by
        // this delay.
        mAudioDelay = delay;
    }

    private void startClock() {
        mClockStart = SystemClock.elapsedRealtime();
    }

    private void stopClock() {
        mTime = getTime();
        mClockStart = -1;
    }

    private void report(int type) {
        int voutCount = type == Event.Vout ? 1 : 0;
        final Event event = new Event(type, voutCount);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onEvent(event);
            }
        });
    }

    /** Runs on the main thread with what the stream thread found; results of a closed stream are dropped. */
    private void onStreamResult(Stream stream, int type) {
        if (stream != mStream)
            return;
        if (type == Event.Playing) {
            if (mPauseRequested) {
                mState = STATE_PAUSED;
                stream.setPaused(true);
                report(Event.Paused);
            } else {
                mState = STATE_PLAYING;
                startClock();
                report(Event.Playing);
                if (mVout.mAttached && mVideoTrackEnabled)
                    report(Event.Vout);
            }
        } else {
            stopClock();
            mState = STATE_IDLE;
            mStream = null;
            report(type);
        }
    }

    /** One opening of the media: connects, then reads the body until its end or a cancel. */
    private class Stream implements Runnable {
        private final Uri mStreamUri;
        private boolean mCancelled;
        private boolean mPaused;
        private HttpURLConnection mConnection;

        Stream(Uri uri) {
            mStreamUri = uri;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mStreamUri.toString()).openConnection();
                synchronized (this) {
                    if (mCancelled)
                        return;
                    mConnection = connection;
                }
                connection.setConnectTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    deliver(Event.EncounteredError);
                    return;
                }
                deliver(Event.Playing);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                while (waitWhilePaused() && in.read(buffer) != -1) {
                    // the picture is not decoded: the body is only read through
                }
                in.close();
                deliver(Event.EndReached);
            } catch (IOException e) {
                deliver(Event.EncounteredError);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /** Returns false once the stream is cancelled. */
        private synchronized boolean waitWhilePaused() throws InterruptedException {
            while (mPaused && !mCancelled)
                wait();
            return !mCancelled;
        }

        synchronized void setPaused(boolean paused) {
            mPaused = paused;
            notifyAll();
        }

        void cancel() {
            final HttpURLConnection connection;
            synchronized (this) {
                mCancelled = true;
                notifyAll();
                connection = mConnection;
            }
            if (connection != null) {
                // closing the socket ends a blocked read; done off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }, "MediaPlayer close").start();
            }
        }

        private void deliver(final int type) {
            synchronized (this) {
                if (mCancelled)
                    return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStreamResult(Stream.this, type);
                }
            });
        }
    }

    private class VideoOutput implements IVLCVout {
        private final ArrayList<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mView;
        private boolean mAttached;
        private int mWindowWidth;
        private int mWindowHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mView = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            mWindowWidth = width;
            mWindowHeight = height;
        }

        @Override
        public void attachViews() {
            mAttached = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mAttached)
                        return;
                    for (Callback callback : new ArrayList<>(mCallbacks)) {
                        callback.onSurfacesCreated(VideoOutput.this);
                        callback.onNewLayout(VideoOutput.this, NOMINAL_WIDTH, NOMINAL_HEIGHT,
                                NOMINAL_WIDTH, NOMINAL_HEIGHT, 1, 1);
                    }
                }
            });
        }

        @Override
        public void detachViews() {
            mAttached = false;
            mView = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : new ArrayList<>(mCallbacks))
                        callback.onSurfacesDestroyed(VideoOutput.this);
                }
            });
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback))
                mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }
    }
}
