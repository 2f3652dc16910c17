/*
 * Logs in with a subscriber login and password. The request carries six parameters, including a
 * device id from DeviceIdGenerator that is built from the default shared preferences, and it uses
 * the short connect timeout. The parser builds an OnLoadedLoginEvent, which is posted on the
 * default bus only when it is not null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.DeviceIdGenerator;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;

public class LoginRequestLoader extends AsyncGetJsonInputStreamParse<String, Void, OnLoadedLoginEvent> {

    /**
     * Both values are sent exactly as given, without checks, and a null value is put into the map
     * unchanged.
     */
    private final String login;
    private final String password;

    public LoginRequestLoader(Context context, String login, String password) {
        super(context);
        this.login = login;
        this.password = password;
        // The connect timeout is set in the constructor to the base class's short-timeout
        // constant, so it is already in place when the task is executed.
        super.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS_SHORT);
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Map<String, String> nameValuePairs = new HashMap<String, String>(6);
        nameValuePairs.put(context.getString(R.string.abonementParamName), login);
        nameValuePairs.put(context.getString(R.string.passwordParamName), password);
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        // The generator receives the default SharedPreferences fetched above, which are used
        // nowhere else in this method.
        nameValuePairs.put(context.getString(R.string.deviceIdParamName), DeviceIdGenerator.getDeviceId(context, defaultSharedPreferences));
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return nameValuePairs;
    }

    @Override
    protected OnLoadedLoginEvent parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.loginResponseParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(OnLoadedLoginEvent result) {
        super.onPostExecute(result);
        // A null parse result posts nothing, so listeners get no event at all in that case.
        if (result != null) {
            BusProvider.postDefault(result);
        }
    }
}
