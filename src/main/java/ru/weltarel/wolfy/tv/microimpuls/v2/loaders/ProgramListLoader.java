/*
 * Loads the program list for one channel and one date. The channel id and date arrive as execute
 * parameters at indexes 1 and 2. doInBackground stores them in fields before delegating to the
 * parent. buildGetRequestParams then adds them to the basic API parameters, and the parser
 * receives them along with the stream, returning an item count. onPostExecute passes that count to
 * the optional listener unless cancelLoading was called. Missing parameters short-circuit to -1,
 * which reaches the listener the same way.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

public class ProgramListLoader extends AsyncGetJsonInputStreamParse<String, Void, Integer> {

    @Nullable
    private IProgramsListLoader iProgramsListLoader;
    /**
     * Filled in by doInBackground from the execute arguments, not by the constructor. It stays
     * null until execution starts.
     */
    private String channelId;
    private String date;

    /**
     * Set by cancelLoading and checked in onPostExecute, so the listener hears nothing after a
     * cancel, even if a result was still delivered.
     */
    private boolean cancelled = false;

    public ProgramListLoader(Context context, @Nullable IProgramsListLoader iProgramsListLoader) {
        super(context);
        this.iProgramsListLoader = iProgramsListLoader;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Index 0 is ignored here. For example, execute(x, "12", d) sets channelId "12" and date
        // d. Fewer than three arguments, or a null channel or date, skips the request entirely.
        if (params.length>=3 && params[1] != null && params[2] != null) {
            // Both fields are read later by buildGetRequestParams and
            // parseJsonResponseInBackground, so they are assigned before delegating.
            channelId = params[1];
            date = params[2];
            return super.doInBackground(params);
        }
        Logger.captureException(new Exception("ProgramListLoader: parameter is not specified"));
        // -1 marks missing arguments. It still flows to onPostExecute and on to the listener.
        return -1;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        Map<String, String> nameValuePairs = AppUtils.getBasicApiGetRequestParams(context);
        nameValuePairs.put(context.getString(R.string.channelIdParamName), channelId);
        nameValuePairs.put(context.getString(R.string.dateParamName), date);
        return nameValuePairs;
    }

    public void cancelLoading() {
        // Interrupts the running task and records the cancel. The flag is what onPostExecute
        // actually checks.
        this.cancel(true);
        this.cancelled = true;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context impulsAppContext, InputStream inputStream)
            throws IOException {
        return TvMiddlewareRequestParser.programsListParseJackson(
                impulsAppContext, channelId, date, inputStream);
    }

    @Override
    protected void onPostExecute(Integer programListItemsCount) {
        super.onPostExecute(programListItemsCount);
        if (!cancelled) {
            if (iProgramsListLoader != null)
                iProgramsListLoader.onProgramsListLoaded(programListItemsCount);
        }
    }
}
