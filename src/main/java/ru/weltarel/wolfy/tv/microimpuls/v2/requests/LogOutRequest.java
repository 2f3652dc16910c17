/*
 * Sends a logout GET request with the basic API parameters and ignores the response body, so its
 * result is always null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class LogOutRequest extends AsyncGetJsonInputStreamParse<String, Void, Void> {
    public LogOutRequest(Context context) {
        super(context);
    }

    @Override
    protected Void parseJsonResponseInBackground(Context impulsAppContext, InputStream stream) throws IOException {
        return null;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return buildLogOutRequestParams();
    }
    /**
     * Clearing happens while the parameters are built, before the connection is opened, so the
     * local portal settings and client id are reset even when the request fails; the basic
     * parameters are read before the clearing.
     */
    private Map<String, String> buildLogOutRequestParams(){
        final Map<String, String> queryParams = AppUtils.getBasicApiGetRequestParams(context);
        AppVariables.removePortalSettings();
        AppVariables.setClientId(null);
        AppUtils.resetClientIdPrefs(context);
        return queryParams;
    }
}
