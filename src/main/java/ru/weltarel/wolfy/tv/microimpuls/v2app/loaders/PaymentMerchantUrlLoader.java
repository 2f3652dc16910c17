/*
 * Requests a merchant payment URL for an amount through the POST base class and, on success,
 * chains a PaymentCreateLoader. With a merchant error of 0 and a non-empty payment template
 * resource, it starts payment creation for the same amount and then posts the
 * PaymentMerchantUrlEvent on the default bus. A null result or an empty template shows a
 * no-payment-link toast, and a non-zero error shows the server message.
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
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncPostJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class PaymentMerchantUrlLoader extends AsyncPostJsonInputStreamParse<String, Void, PaymentMerchantUrlEvent> {
    /**
     * This amount is reused for the chained payment creation, so both requests carry the same
     * value.
     */
    private final int amount;

    public PaymentMerchantUrlLoader(Context context, int amount) {
        super(context);
        this.amount = amount;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        final Map<String, String> paymentMerchantUrlLoader = new HashMap<String, String>(4);
        paymentMerchantUrlLoader.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        paymentMerchantUrlLoader.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        paymentMerchantUrlLoader.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        paymentMerchantUrlLoader.put(context.getString(R.string.amount), String.valueOf(amount));
        return paymentMerchantUrlLoader;
    }

    @Override
    protected PaymentMerchantUrlEvent parseJsonResponseInBackground(
            Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.paymentMerchantUrlParseJackson(inputStream);
    }

    @Override
    protected void onPostExecute(PaymentMerchantUrlEvent result) {
        super.onPostExecute(result);
        if (result == null) {
            Toast.makeText(context, R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
        } else if (result.getMerchantError() == 0) {
            final String paymentTemplate = context.getResources().getString(R.string.namePaymentTemplate);
            // An empty template stops the chain, so no payment is created and the merchant event
            // is not posted either.
            if (paymentTemplate != null && !paymentTemplate.isEmpty()) {
                final PaymentCreateLoader paymentCreateLoader = new PaymentCreateLoader(context, amount, paymentTemplate);
                // The create request is started before the event is posted. Its own outcome is
                // reported separately by PaymentCreateLoader through its toasts or its bus event.
                paymentCreateLoader.execute(AppVariables.getPaymentCreate());
                BusProvider.postDefault(result);
            } else {
                Toast.makeText(context, R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
            }
        } else {
            // This uses the same "prefix: message" format as the create loader, but takes its text
            // from getErrorMessage.
            Toast.makeText(context,
                    String.format("%s: %s", context.getString(R.string.serverNotReturnJsonAlert),
                            result.getErrorMessage()), Toast.LENGTH_SHORT).show();
        }
    }
}
