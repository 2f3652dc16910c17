/*
 * Creates a payment for a given amount and template through the POST base class. The parameters
 * are the auth key, client id, template, device name and amount, and the reply is parsed into a
 * PaymentCreateEvent. On completion, a null result shows a no-payment-link toast and a payment
 * error code of zero posts the event on the default bus. Any other code shows a toast with the
 * server's error message.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncPostJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class PaymentCreateLoader extends AsyncPostJsonInputStreamParse<String, Void, PaymentCreateEvent> {
    private final int amount;
    private final String paymentTemplate;

    public PaymentCreateLoader(Context context, int amount, String paymentTemplate) {
        super(context);
        this.amount = amount;
        this.paymentTemplate = paymentTemplate;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // The capacity of 5 matches the five entries put below.
        final Map<String, String> paymentCreateLoader = new HashMap<String, String>(5);
        paymentCreateLoader.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        paymentCreateLoader.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        paymentCreateLoader.put(context.getString(R.string.paymentTemplate), paymentTemplate);
        paymentCreateLoader.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        // The amount is sent as its decimal string, so for example 500 becomes "500".
        paymentCreateLoader.put(context.getString(R.string.amount), String.valueOf(amount));
        return paymentCreateLoader;
    }

    @Override
    protected PaymentCreateEvent parseJsonResponseInBackground(
            Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.paymentCreateParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(PaymentCreateEvent result) {
        super.onPostExecute(result);
        if (result == null) {
            Toast.makeText(context, R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
        } else if (result.getPaymentError() == 0) {
            BusProvider.postDefault(result);
        } else {
            // The toast text joins a resource prefix and the server text in the form "prefix:
            // message".
            Toast.makeText(context,
                    String.format("%s: %s", context.getString(R.string.serverNotReturnJsonAlert),
                            result.getErrorPaymentCreateMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
