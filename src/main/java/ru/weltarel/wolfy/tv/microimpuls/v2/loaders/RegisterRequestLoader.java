package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.DeviceIdGenerator;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * Sends a registration request and posts an OnRegisterResponseEvent on the default bus on every
 * completion. With no phone number, the request is an autoregistration: sendSms is forced to 0 and
 * no phone parameter is sent. With a number, the number is included. Every request also carries
 * the device UID from DeviceIdGenerator, a comment, the sign-up auto-activation period, the
 * sendSms flag, the client id and the API key. Because buildGetRequestParams can rewrite sendSms,
 * the parser and the fallback event read the adjusted value.
 */
public class RegisterRequestLoader extends AsyncGetJsonInputStreamParse<String, Void, OnRegisterResponseEvent> {

    @Nullable
    private final Long phoneNumber;
    /**
     * Not final. buildGetRequestParams resets it to 0 for autoregistration, and the parser and
     * onPostExecute read the updated field.
     */
    private byte sendSms;

    public RegisterRequestLoader(Context context, byte sendSms, @Nullable Long phoneNumber) {
        super(context);
        this.phoneNumber = phoneNumber;
        this.sendSms = sendSms;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        // Sized for the usual parameter count. A HashMap grows on its own if more entries are
        // added.
        Map<String, String> nameValuePairs = new HashMap<>(6);
        String comment;
        // No number means autoregistration. For example, new RegisterRequestLoader(ctx, (byte) 1,
        // null) still sends sendSms "0".
        if (phoneNumber == null) {
            sendSms = 0;
            comment = "Autoregistration from android_mobile";
        } else {
            comment = "Registration from android_mobile";
            nameValuePairs.put(context.getString(R.string.phoneNumber), String.valueOf(phoneNumber));
        }

        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(context);

        // The device UID is produced with the app's shared preferences.
        nameValuePairs.put(context.getString(R.string.deviceUidParam),
                DeviceIdGenerator.getDeviceId(context, sharedPreferences));
        nameValuePairs.put(context.getString(R.string.comment), comment);

        // set signup auto-activation period
        nameValuePairs.put(context.getString(R.string.signupAutoActivationPeriod),
                String.valueOf(AppVariables.getSignUpAutoActivationDaysPeriod()));
        nameValuePairs.put(context.getString(R.string.sendSms), String.valueOf(sendSms));
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return nameValuePairs;
    }

    @Override
    protected OnRegisterResponseEvent parseJsonResponseInBackground(Context impulsAppContext, InputStream jsonStream) throws IOException {
        // sendSms is passed so the parsed event reflects the flag actually sent.
        return TvMiddlewareRequestParser.accountRegisterResultParse(jsonStream, sendSms);
    }

    @Override
    protected void onPostExecute(OnRegisterResponseEvent authResponseEvent) {
        super.onPostExecute(authResponseEvent);
        // When parsing yields null, a fallback event built from sendSms is posted, so subscribers
        // always receive a response event.
        BusProvider.postDefault(authResponseEvent == null ? new OnRegisterResponseEvent(sendSms)
                : authResponseEvent);
    }
}
