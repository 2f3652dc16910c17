/*
 * Sends channel viewing statistics as a GET with the channel id and session added to the basic API
 * parameters, reads the raw response as a string and hands it to an optional listener on the main
 * thread.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class StatisticSendRequest extends AsyncGetJsonInputStreamParse<String, Void, String> {
    private final String channelSession;
    private final String channelId;
    private IStatisticSendResultListener iStatisticSendResultListener;

    /**
     * Both ints are turned into strings once here, because the query map takes string values.
     */
    public StatisticSendRequest(Context context, int channelId, int channelSession) {
        super(context);
        this.channelSession = String.valueOf(channelSession);
        this.channelId = String.valueOf(channelId);
    }

    /**
     * May stay null; set it before execute, since onPostExecute reads it once the request ends.
     */
    public void setStatisticSendResultListener(IStatisticSendResultListener iResultSender ){
        iStatisticSendResultListener = iResultSender;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return buildStatisticRequestParams();
    }

    @Override
    protected String parseJsonResponseInBackground(Context impulsAppContext, InputStream stream) throws IOException {
        return TvMiddlewareRequestParser.convertStreamToString(stream);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener is skipped when no body was read, so failed requests never reach it.
        if (iStatisticSendResultListener != null && result != null) {
            iStatisticSendResultListener.onStatisticSendResultGet(result);
        }
    }
    private Map<String, String> buildStatisticRequestParams(){
        final Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.statisticChannelIdParamName), channelId);
        params.put(context.getString(R.string.statisticChannelSessionParamName), channelSession);
        return params;
    }
    public interface IStatisticSendResultListener {
        void onStatisticSendResultGet(String response);
    }
}
