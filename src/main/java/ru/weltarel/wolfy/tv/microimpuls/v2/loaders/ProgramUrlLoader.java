/*
 * Requests the stream URL for one program on one channel at a given time. All request values are
 * fixed at construction. The task uses the application context rather than the caller's. Instead
 * of the basic API parameter map, it builds its own set: the supplied auth key, device name,
 * client id, API key, channel id, program id, time, and redirect "0". The response stream is
 * parsed into a URL string. onPostExecute hands that string, which may be null, to the optional
 * listener.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

public class ProgramUrlLoader extends AsyncGetJsonInputStreamParse<String, Void, String> {
    private final int channelId;
    private final String authKey;
    private final long pid;
    private final long time;
    private final IOnProgramUrlRequestDoneListener iOnProgramUrlRequestDoneListener;

    public ProgramUrlLoader(Context context, int channelId, String authKey, long pid, long time, IOnProgramUrlRequestDoneListener iOnProgramUrlRequestDoneListener) {
        // Holding the application context keeps the task from retaining a short-lived caller
        // context.
        super(context.getApplicationContext());
        this.channelId = channelId;
        this.authKey = authKey;
        this.pid = pid;
        this.time = time;

        this.iOnProgramUrlRequestDoneListener = iOnProgramUrlRequestDoneListener;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // A fresh map is built instead of the basic parameters, so only the keys put below are
        // sent.
        Map<String, String> nameValuePairs = new HashMap<>();

        ((ImpulsAppContext) context.getApplicationContext()).getAppVariables();

        // The auth key comes from the constructor argument, not from AppVariables as in the other
        // loaders.
        nameValuePairs.put(context.getString(R.string.authkey), this.authKey);
        nameValuePairs.put(context.getString(R.string.deviceParamName),
                AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        // The literal keys cid, pid and time carry the constructor values as decimal strings. For
        // example, channelId 7 is sent as "7".
        nameValuePairs.put("cid", String.valueOf(this.channelId));
        nameValuePairs.put("pid", String.valueOf(this.pid));
        nameValuePairs.put("time", String.valueOf(this.time));

        nameValuePairs.put("redirect", "0");

        return nameValuePairs;
    }

    @Override
    protected String parseJsonResponseInBackground(Context impulsAppContext, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.programUrlRequestParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(String urlResult) {
        super.onPostExecute(urlResult);

        // The result is passed on as is, including null when parsing failed, so the listener has
        // to handle a missing URL.
        if (iOnProgramUrlRequestDoneListener != null) {
            iOnProgramUrlRequestDoneListener.onProgramRequestDone(urlResult);
        }
    }
}
