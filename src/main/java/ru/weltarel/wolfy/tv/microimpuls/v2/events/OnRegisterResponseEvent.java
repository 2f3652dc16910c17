/*
 * Holds the result of a registration request. That is an error code that starts at -1, a password
 * and abonement filled in by setters, and a sendSms byte fixed at construction. getErrorString
 * maps the code to a localized message from string resources, using the Context it is given.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

import android.content.Context;

import im.micro.dimm.R;

public class OnRegisterResponseEvent {
    /**
     * The default -1 maps to the connection error text in getErrorString. So an event whose code
     * is never set reads as a connection failure.
     */
    private int errorCode = -1;
    private String password;
    private String abonement;
    private byte sendSms;

    public OnRegisterResponseEvent(byte sendSms) {
        this.sendSms = sendSms;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString(Context context) {
        String errorString;
        switch (errorCode) {
            case 0:
                // For code 0, a sendSms of 0 gives the auto-registration text. Any other value
                // gives the regular completion text, with the STB note added after a blank line
                // when the boolean resource is true.
                if (sendSms == 0) {
                    errorString = context.getString(R.string.registrationAutoRegistrationCompleteMessage);
                } else {
                    errorString = context.getString(R.string.registrationCompleteMessage);

                    if (context.getResources().getBoolean(R.bool.isAccountAllowedToUseForBothMobileAndSTB))
                        errorString += " \n\n" + context.getString(R.string.registrationMessageThisAccountAllowedForSTB);
                }
                break;

            case 1:
                errorString = context.getString(R.string.registrationErrorCode1);
                break;

            case 2:
                errorString = context.getString(R.string.registrationErrorCode2);
                break;

            case 3:
                errorString = context.getString(R.string.registrationErrorCode3);
                break;

            case 4:
                errorString = context.getString(R.string.registrationErrorCode4);
                break;

            case 5:
                errorString = context.getString(R.string.registrationErrorCode5);
                break;

            case 6:
                errorString = context.getString(R.string.registrationErrorCode6);
                break;

            case 7:
                errorString = context.getString(R.string.registrationErrorCode7);
                break;

            // connection error
            case -1:
                errorString = context.getString(R.string.connectionEstablishingError);
                break;

            // Any code outside -1 to 7 falls here, for example 8 or -2.
            default:
                errorString = context.getString(R.string.registrationErrorCodeUndefined);
                break;
        }

        return errorString;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setAbonement(String abonement) {
        this.abonement = abonement;
    }

    public String getAbonement() {
        return abonement;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
