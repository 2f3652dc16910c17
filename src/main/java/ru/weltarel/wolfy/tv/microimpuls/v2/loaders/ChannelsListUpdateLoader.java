/*
 * Variant of the deprecated channels-list loader that keeps its request parameters and listener
 * callback. It replaces only the parse step, using the parser's update routine instead of the
 * full-list one.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;

public class ChannelsListUpdateLoader extends ChannelsListLoaderV2 {

    public ChannelsListUpdateLoader(Context applicationContext, IChannelsListLoadedListener iChannelsListLoadedListener) {
        super(applicationContext, iChannelsListLoadedListener);
    }

    /**
     * This is the only difference from the parent: the same success flag is produced by
     * channelsListParseUpdateWithJackson.
     */
    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.channelsListParseUpdateWithJackson(context, inputStream);
    }
}
