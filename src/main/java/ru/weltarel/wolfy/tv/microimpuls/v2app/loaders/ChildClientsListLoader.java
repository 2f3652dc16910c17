/*
 * Loads the list of child clients using the basic API parameters. The parser turns the JSON stream
 * into a ready OnChildClientsListLoadedEvent, which is posted unchanged.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;

/**
 * Загрузка списка дочерних клиентов.
 */

public class ChildClientsListLoader extends AsyncGetJsonInputStreamParse<String, Void, OnChildClientsListLoadedEvent> {

    public ChildClientsListLoader(Context appContext) {
        super(appContext);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected OnChildClientsListLoadedEvent parseJsonResponseInBackground(Context impulsAppContext, InputStream jsonStream) throws IOException {
        // Only the stream is passed to the parser, and the context argument goes unused here.
        return TvMiddlewareRequestParser.parseChildClientsList(jsonStream);
    }

    @Override
    protected void onPostExecute(OnChildClientsListLoadedEvent result) {
        // Unlike the Boolean loaders, the result is not checked for null and super.onPostExecute
        // is not called. The parsed event goes to the bus exactly as returned.
        BusProvider.postDefault(result);
    }
}
