/*
 * Loads the channels of one TV category and reports the outcome on the default bus. The request
 * uses the basic API parameters and adds the category id unless it is -1. The parser receives the
 * same id, and the posted event carries both the success flag and that id.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvChannelsEvent;

public class CategorizedChannelsListLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {
    private final int categoryId;

    public CategorizedChannelsListLoader(Context context, int categoryId) {
        super(context);
        this.categoryId = categoryId;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        final Map<String, String> requestParams = AppUtils.getBasicApiGetRequestParams(context);
        // With -1 no category parameter is added, while an id such as 7 is sent as the string "7".
        if (categoryId != -1) {
            requestParams.put(context.getString(R.string.categorizedTvCategoryId), String.valueOf(categoryId));
        }
        return requestParams;
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.categorizedChannelsListParseJackson(context, inputStream, categoryId);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null result becomes false, so the event always holds a definite flag.
        if (result == null) result = false;
        BusProvider.postDefault(new OnLoadedCategorizedTvChannelsEvent(result, categoryId));
    }
}
