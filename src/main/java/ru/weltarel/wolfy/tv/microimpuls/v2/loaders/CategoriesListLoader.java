/*
 * Loads the channel categories list with the basic API parameters and hands the response stream to
 * the categories parser together with the app context. The parser returns a success flag.
 * onPostExecute posts that flag on the default bus as an OnLoadedCategoriesListEvent. An event is
 * posted for every completion, including a failed one.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;

public class CategoriesListLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {

    public CategoriesListLoader(Context appContext) {
        super(appContext);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context impulsAppContext, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.channelCategoriesListParseJackson(
                impulsAppContext, inputStream);
    }

    @Override
    protected void onPostExecute(Boolean categoriesListLoaded) {
        super.onPostExecute(categoriesListLoaded);
        // A null result, for example when the request or the parse failed, is reported as false.
        // This way the posted event always carries a definite success value.
        categoriesListLoaded = categoriesListLoaded == null ? false: categoriesListLoaded;
        BusProvider.postDefault(new OnLoadedCategoriesListEvent(categoriesListLoaded));
    }
}
