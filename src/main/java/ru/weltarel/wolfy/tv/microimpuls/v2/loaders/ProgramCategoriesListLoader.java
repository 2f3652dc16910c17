/*
 * Loads the categorized TV categories with the basic API parameters and parses the stream with the
 * app context into a success flag. onPostExecute posts that flag on the default bus as an
 * OnLoadedCategorizedTvCategoriesEvent on every completion, whether or not the load succeeded.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;

public class ProgramCategoriesListLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {

    public ProgramCategoriesListLoader(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.categorizedCategoriesListParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Boolean categorizedCategoriesListLoaded) {
        super.onPostExecute(categorizedCategoriesListLoaded);
        // A null result, from a failed request or parse, is posted as false, so subscribers always
        // see a definite outcome.
        categorizedCategoriesListLoaded = categorizedCategoriesListLoaded == null ? false : categorizedCategoriesListLoaded;
        BusProvider.postDefault(new OnLoadedCategorizedTvCategoriesEvent(categorizedCategoriesListLoaded));
    }
}
