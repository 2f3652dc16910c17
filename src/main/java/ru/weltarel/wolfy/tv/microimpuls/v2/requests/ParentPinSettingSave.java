/*
 * Saves a new parent PIN on the server. Execute takes the URL and the new code, the code is sent
 * as an extra query parameter, and the parsed reply decides the outcome. Only a reply parsed as 0
 * stores the code locally and shows the confirmation toast.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class ParentPinSettingSave extends AsyncGetJsonInputStreamParse<String, Void, Integer> {
    /**
     * Set in doInBackground before the base class builds the parameters, then read again in
     * onPostExecute to store it.
     */
    private String parentCode;

    public ParentPinSettingSave(Context appContext) {
        super(appContext);
    }


    @Override
    protected Integer doInBackground(String... params) {
        Integer result = null;
        // Without a second argument the request is skipped, and the null result leads to the error
        // toast.
        if (params.length < 2 || params[1] == null){
            Logger.debugCapture("ParentPinSetter: parameter is not specified", Logger.ErrorLevel.WARNING);
        } else {
            parentCode = params[1];
            result = super.doInBackground(params);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer answerSettingSave) {
        super.onPostExecute(answerSettingSave);
        // A null result from any failed request and any nonzero parsed value both lead to the
        // error toast.
        if (answerSettingSave != null && answerSettingSave == 0) {
            AppVariables.setParentCode(parentCode);
            Toast.makeText(context, context.getString(R.string.parentCodeWasChange),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.asyncNetworkConnectionErrorToast),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        return buildGetRequestParamsChangeParentPin();
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context impulsAppContext, InputStream stream) throws IOException {
        return TvMiddlewareRequestParser.settingSaveParseJackson(impulsAppContext, stream);
    }
    private Map<String, String> buildGetRequestParamsChangeParentPin(){
        Map<String, String> queryParams = AppUtils.getBasicApiGetRequestParams(context);
        queryParams.put(context.getString(R.string.parentCodeParamName), parentCode);
        return queryParams;
    }
}
