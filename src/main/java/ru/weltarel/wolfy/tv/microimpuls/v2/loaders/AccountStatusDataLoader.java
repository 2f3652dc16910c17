/*
 * Requests the account status with the basic API parameters and parses the response stream into an
 * AccountStatusReceivedEvent. When the result arrives, onPostExecute posts that event on the
 * default bus. If the loader was built with the drop flag and the parsed status is 0, it also
 * posts a request to invalidate the database and reload the channels list. A null result posts
 * nothing at all, so subscribers get no event for a failed request or parse.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public final class AccountStatusDataLoader extends AsyncGetJsonInputStreamParse<String, Void, AccountStatusReceivedEvent> {

    /**
     * Set once by the constructor. When true, a status of 0 also posts the invalidate-and-reload
     * request.
     */
    private boolean dropIfAccountActive = false;

    /**
     *
     * @param context
     * @param dropDatabaseDataAfterPositveCheck will drop channels database and category cache after CHECK ACTIVE result
     */
    public AccountStatusDataLoader(Context context, boolean dropDatabaseDataAfterPositveCheck) {
        super(context);
        this.dropIfAccountActive = dropDatabaseDataAfterPositveCheck;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    @Override
    protected AccountStatusReceivedEvent parseJsonResponseInBackground(Context impulsAppContext, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.accountStatusResultParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(AccountStatusReceivedEvent statusReceivedEvent) {
        super.onPostExecute(statusReceivedEvent);
        // A null event, from a failed request or parse, is dropped silently: neither the status
        // event nor the invalidation request is posted.
        if (statusReceivedEvent != null) {
            BusProvider.postDefault(statusReceivedEvent);
            // The status event is posted first, so its subscribers run before the invalidation
            // request goes out. With the flag false, or with any status other than 0, the
            // invalidation is skipped.
            if (dropIfAccountActive && statusReceivedEvent.getStatus()==0) {
                // we need to delete current localdatabase and cache
                BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
            }
        }
    }
}
