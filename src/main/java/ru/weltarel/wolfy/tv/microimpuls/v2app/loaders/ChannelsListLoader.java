/*
 * Loads the full channel list using only the basic API parameters, hands the JSON stream to the
 * parser and posts an OnChannelsListLoadedEvent with the success flag on the default bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;

public class ChannelsListLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {

    public ChannelsListLoader(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // Nothing is added to the base parameter set, unlike the category loader, which appends a
        // category id.
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.channelsListParseNewJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null result is reported as failure (false), so listeners never receive a null flag.
        if (result == null) result = false;
        BusProvider.postDefault(new OnChannelsListLoadedEvent(result));
    }
}
