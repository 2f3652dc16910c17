/*
 * Deprecated loader that fetches the full channels list with the basic API parameters and parses
 * it with the app context. It reports success through the optional IChannelsListLoadedListener
 * given at construction, not through the bus. Subclasses can swap the parse step and keep this
 * request and callback path.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

@Deprecated
public class ChannelsListLoaderV2 extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {
    /**
     * Optional listener. When it is null, the result is computed but reported to no one.
     */
    private final IChannelsListLoadedListener iChannelsListLoadedListener;

    public ChannelsListLoaderV2(Context applicationContext, IChannelsListLoadedListener iChannelsListLoadedListener) {
        super(applicationContext);
        this.iChannelsListLoadedListener = iChannelsListLoadedListener;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.channelsListParseNewJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Boolean channelsListLoaded) {
        super.onPostExecute(channelsListLoaded);
        if (iChannelsListLoadedListener != null) {
            // A null parse result counts as failure, so the listener always receives a plain true
            // or false.
            channelsListLoaded = channelsListLoaded == null ? false: channelsListLoaded;
            // An exception thrown by the listener is caught and logged at ERROR level rather than
            // propagated, so a faulty callback cannot break the completion step.
            try {
                iChannelsListLoadedListener.onChannelsDataLoaded(channelsListLoaded);
            } catch (Exception e) {
                Logger.captureException(e, Logger.ErrorLevel.ERROR);
            }
        }
    }
}
