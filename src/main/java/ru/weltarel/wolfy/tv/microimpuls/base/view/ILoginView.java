/*
 * Declares what a login screen must offer to the code that drives it: reading and setting the
 * entered login and password, showing the portal's login text and logo, and opening or closing
 * wait, connection-error, account-state, unsupported-device and toast messages. Several methods
 * take a DialogInterface.OnClickListener, so the caller rather than the view decides what a dialog
 * button press does.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.view;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

public interface ILoginView {

    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);

    /**
     * The portal's login screen text and logo address; either may be null.
     */
    void setLoginInfo(@Nullable String loginText, String loginLogoUrl);

    void closeDialogs();
    void showWaitLoginDialog();
    void showWaitPortalSettingsDialog();
    void showLongToast(String message);
    @Deprecated
    void displayImpulsTvFirstRunAlert();

    void showConnectionErrorDialog(String message, DialogInterface.OnClickListener reloadButtonListener);
    void showAccountDebtDialog();
    void showAccountBlockDialog();
    void showAccountWaitDialog();

    @Deprecated
    void showShortToast(@StringRes int errorMessageId);
    void showShortToast(String message);

    void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener dialogClickListener);

    void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onUnsupportedDeviceWarningListener);

}
