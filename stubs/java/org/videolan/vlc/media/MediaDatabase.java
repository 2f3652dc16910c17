// Stand-in for VLC's MediaDatabase (the media library): the media known by URI with their saved
// time. The project only reads and updates entries; none is added, as it plays no local library.
package org.videolan.vlc.media;

import android.net.Uri;

import java.util.HashMap;

public class MediaDatabase {
    public static final int INDEX_MEDIA_TIME = 2;

    private static MediaDatabase sInstance;

    private final HashMap<Uri, MediaWrapper> mMedia = new HashMap<>();

    public static synchronized MediaDatabase getInstance() {
        if (sInstance == null)
            sInstance = new MediaDatabase();
        return sInstance;
    }

    public synchronized MediaWrapper getMedia(Uri uri) {
        return mMedia.get(uri);
    }

    public synchronized boolean mediaItemExists(Uri uri) {
        return mMedia.containsKey(uri);
    }

    /** Only the time column is kept. */
    public synchronized void updateMedia(Uri uri, int column, long value) {
        MediaWrapper media = mMedia.get(uri);
        if (media != null && column == INDEX_MEDIA_TIME)
            media.setTime(value);
    }
}
