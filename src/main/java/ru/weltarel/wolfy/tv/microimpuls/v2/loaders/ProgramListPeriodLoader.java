/*
 * Loads programs for one channel over a time range and reports the parse result as an integer
 * code. The code is posted on the default bus as a ProgramListPeriodLoaderEvent on every
 * completion. The constructor sets the channel id and the time bounds. doInBackground replaces
 * them with execute arguments 1 to 3 when all three are present. The request adds these values,
 * plus the auth key, client id and device name, to the basic API parameters. If the arguments are
 * incomplete, the task logs an exception and returns -1 without requesting anything, even though
 * the constructor values exist.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ProgramListPeriodLoaderEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ProgramListPeriodLoader extends AsyncGetJsonInputStreamParse<Integer, Void, Integer> {
    private String channelId;
    private String timeFrom;
    private String timeTo;
    public ProgramListPeriodLoader(Context context, String channelId, String timeFrom, String timeTo) {
        super(context);

        this.channelId = channelId;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // Starts from the shared basic parameter map and layers the time range, channel, auth key,
        // client id and device name on top. A key that is already present is overwritten.
        Map<String, String> nameValuePairs = AppUtils.getBasicApiGetRequestParams(context);
        nameValuePairs.put(context.getString(R.string.timeFromParamName), timeFrom);
        nameValuePairs.put(context.getString(R.string.timeToParamName), timeTo);
        nameValuePairs.put(context.getString(R.string.channelIdParamName), channelId);
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));

        nameValuePairs.put(context.getString(R.string.deviceParamName),
                AppVariables.getDeviceName());

        return nameValuePairs;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Index 0 is ignored. For example, arguments (x, "5", from, to) set channelId "5". Fewer
        // than four arguments, or any null among indexes 1 to 3, counts as unspecified.
        if (params.length>=4 && params[1] != null && params[2] != null && params[3] != null) {
            channelId = params[1];
            timeFrom = params[2];
            timeTo = params[3];
            return super.doInBackground(params);
        }
        Logger.captureException(new Exception("ProgramListPeriodLoader: parameter is not specified"));
        // -1 becomes the event's code in onPostExecute, just like a parsed result.
        return -1;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        // Unlike ProgramListLoader, the parser here gets only the stream, not the channel id or
        // the range.
        return TvMiddlewareRequestParser.programsListParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        super.onPostExecute(errorCode);
        // Posted on every completion, including a -1 from missing arguments and a null from a
        // failed request.
        BusProvider.postDefault(new ProgramListPeriodLoaderEvent(errorCode));
    }
}
