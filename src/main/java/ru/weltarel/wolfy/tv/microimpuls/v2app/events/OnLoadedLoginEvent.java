/*
 * Carries the outcome of a login: an integer error code fixed at construction and an optional
 * status reason set afterwards. getLoginErrorText turns the code into a localized message through
 * getErrorText, which needs a Context to read string resources. Code 0 gives an empty message, and
 * any code outside 1 to 13 falls back to a generic message that includes the number.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.content.Context;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

public class OnLoadedLoginEvent {

    /**
     * Stays null unless setStatusReason is called.
     */
    @Nullable
    private String statusReason;
    private int loginErrorCode;

    public OnLoadedLoginEvent(int errorCode) {
        this.loginErrorCode = errorCode;
    }

    /**
     * Builds the text on each call from the current Context, so the message follows that Context's
     * resources.
     */
    public String getLoginErrorText(Context context) {
        return getErrorText(context, loginErrorCode);
    }
    public int getLoginErrorCode() {
        return loginErrorCode;
    }

    // Maps a login error code to its localized message; 0 means no error
    private String getErrorText(Context context, int errCode) {
        String response;
        // Codes 1 through 13 each map to their own string resource, LoginError1 through
        // LoginError13.
        switch (errCode) {
            // No error gives an empty string, not null.
            case 0:
                response = "";
                break;
            case 1:
                response = context.getString(R.string.LoginError1);
                break;
            case 2:
                response = context.getString(R.string.LoginError2);
                break;
            case 3:
                response = context.getString(R.string.LoginError3);
                break;
            case 4:
                response = context.getString(R.string.LoginError4);
                break;
            case 5:
                response = context.getString(R.string.LoginError5);
                break;
            case 6:
                response = context.getString(R.string.LoginError6);
                break;
            case 7:
                response = context.getString(R.string.LoginError7);
                break;
            case 8:
                response = context.getString(R.string.LoginError8);
                break;
            case 9:
                response = context.getString(R.string.LoginError9);
                break;
            case 10:
                response = context.getString(R.string.LoginError10);
                break;
            case 11:
                response = context.getString(R.string.LoginError11);
                break;
            case 12:
                response = context.getString(R.string.LoginError12);
                break;
            case 13:
                response = context.getString(R.string.LoginError13);
                break;
            // Every other code, including negative values, goes here; for example 42 is formatted
            // into LoginErrorUnknown as its argument.
            default:
                response = context.getString(R.string.LoginErrorUnknown, errCode);
                break;
        }
        return response;
    }

    public void setStatusReason(@Nullable String statusReason) {
        this.statusReason = statusReason;
    }
    @Nullable
    public String getStatusReason() {
        return statusReason;
    }
}
