/*
 * Loads portal settings using the device name, client id and API key, with no auth key. It parses
 * the reply into a Bundle and always posts an OnLoadedPortalSettingsEvent wrapping that Bundle on
 * the default bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;

/**
 * Загрузка настроек портала.
 */
public final class PortalSettingsLoader extends AsyncGetJsonInputStreamParse<String, Void, Bundle> {

    public PortalSettingsLoader(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // No auth key is included here, unlike the customer, favorite and payment loaders.
        final Map<String, String> nameValuePairs = new HashMap<String, String>(3);
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return nameValuePairs;
    }

    /**
     * As the annotation marks, the parser may return null.
     */
    @Nullable
    @Override
    protected Bundle parseJsonResponseInBackground(Context impulsAppContext, InputStream jsonStream) throws IOException {
        // Only the JSON stream is used, and the context parameter is ignored.
        return TvMiddlewareRequestParser.portalSettingsParseJackson(jsonStream);
    }

    @Override
    protected void onPostExecute(final Bundle portalSettings) {
        super.onPostExecute(portalSettings);
        // There is no null check, so a null Bundle is wrapped and posted as is, and subscribers
        // have to handle an event without settings.
        BusProvider.postDefault(new OnLoadedPortalSettingsEvent(portalSettings));
    }
}
