// Stand-in for VLC's MediaWrapper: a media to play, its flags and its saved state.
package org.videolan.vlc.media;

import android.net.Uri;

/**
 * Only a URI, flags, a time and two track indexes are kept, while VLC's MediaWrapper also carries
 * a title, length and type.
 */
public class MediaWrapper {
    public static final int MEDIA_VIDEO = 0x01;
    public static final int MEDIA_NO_HWACCEL = 0x02;
    public static final int MEDIA_PAUSED = 0x04;
    public static final int MEDIA_FORCE_AUDIO = 0x08;

    private final Uri mUri;
    private int mFlags;
    private long mTime;
    private int mAudioTrack = -2;
    private int mSpuTrack = -2;

    public MediaWrapper(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void addFlags(int flags) {
        mFlags |= flags;
    }

    public void removeFlags(int flags) {
        mFlags &= ~flags;
    }

    public boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }
}
