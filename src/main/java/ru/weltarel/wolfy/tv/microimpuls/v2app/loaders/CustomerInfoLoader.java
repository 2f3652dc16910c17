/*
 * Requests the customer's account information with its own three parameters (auth key, client id,
 * device name) rather than the basic API set. It parses the reply into a success flag and posts an
 * OnCustomerInfoLoadedEvent on the default bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCustomerInfoLoadedEvent;

public class CustomerInfoLoader extends AsyncGetJsonInputStreamParse<String, Void, Boolean> {

    public CustomerInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // The capacity of 3 matches the three entries put below. Each key name comes from a string
        // resource, so renaming a parameter means changing the resource, not this code.
        final Map<String, String> customerInfoRequestParams = new HashMap<String, String>(3);
        customerInfoRequestParams.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        customerInfoRequestParams.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        customerInfoRequestParams.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        return customerInfoRequestParams;
    }

    @Override
    protected Boolean parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        // Only the stream is needed, and the parser is not given the context.
        return TvMiddlewareRequestParser.customerInfoParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Null is mapped to false so the event always carries a definite outcome.
        if (result == null) result = false;
        BusProvider.postDefault(new OnCustomerInfoLoadedEvent(result));
    }
}
