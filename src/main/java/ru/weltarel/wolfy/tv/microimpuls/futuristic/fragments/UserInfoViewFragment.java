/*
 * Shows the signed-in customer's account details, balances and a prefilled payment amount, and
 * offers payment and logout. onCreateView fills the views from AppVariables, starts a
 * customer-info reload at most once every five minutes across all instances, and wires the
 * buttons. Payment runs through the event bus: a pay tap starts PaymentMerchantUrlLoader, a
 * PaymentMerchantUrlEvent stores the returned URL template, and a later PaymentCreateEvent fills
 * in its placeholders and opens it. Subscriptions exist only between onStart and onStop, so events
 * posted while the fragment is stopped do not reach it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCustomerInfoLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.CustomerInfoLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.PaymentMerchantUrlLoader;

public class UserInfoViewFragment extends Fragment {

    /**
     * URL template from the latest PaymentMerchantUrlEvent. Each pay tap resets it to null, so a
     * template from an earlier tap is not reused, and PaymentCreateEvent overwrites it with the
     * filled-in URL.
     */
    String merchantUrl;
    /**
     * Set on each pay tap; the timer callback re-enables the button only while this is still true
     * and then clears it.
     */
    private boolean buttonPayment = false;
    private TextView balance;
    private TextView monthlyAmount;
    private TextView currentDebtAmount;
    private EditText paymentAmount;
    private AlertDialog dialog;
    private Application application;
    private Button payButton;
    /**
     * Static, so the five-minute throttle is shared by every instance of the fragment; holds
     * seconds since the epoch, and the starting 0 makes the first creation always trigger a load.
     */
    private static long recentTimeLoadedCustomerInfo = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.user_info, container, false);


        TextView number = (TextView) inflatedView.findViewById(R.id.textViewNumber);
        TextView name = (TextView) inflatedView.findViewById(R.id.textNameUser);
        TextView Login = (TextView) inflatedView.findViewById(R.id.textViewLogin);
        TextView version = (TextView) inflatedView.findViewById(R.id.textViewVersion);
        Button logoutButton = (Button) inflatedView.findViewById(R.id.logoutButton);
        payButton = (Button) inflatedView.findViewById(R.id.payButton);
        paymentAmount = (EditText) inflatedView.findViewById(R.id.paymentAmount);
        balance = (TextView) inflatedView.findViewById(R.id.textViewBalance);
        monthlyAmount = (TextView) inflatedView.findViewById(R.id.textViewMonthlyPayment);
        currentDebtAmount = (TextView) inflatedView.findViewById(R.id.textViewCurrentDebtAmount);
        TextView activationDay = (TextView) inflatedView.findViewById(R.id.textViewActivationDay);
        LinearLayout mainLinearLayout = (LinearLayout) inflatedView.findViewById(R.id.mainLinearLayout);


        int accountId = AppVariables.getAccountId();
        SharedPreferences setting = AppVariables.getAppSharedPreferences(getActivity());
        Spanned accountNumberString;
        Spanned loginInfoStringString;
        Spanned activationDayString;
        String versionString;
        String nameString;
        String login = AppUtils.restoreLogin(getActivity(), setting);

        String revision = getString(R.string.build_revision);
        versionString = String.format("%s: %s (%s %s)", getString(R.string.version), "2.4.6",
                getString(R.string.revision), revision);
        nameString = String.format("%s: %s %s", getString(R.string.name), AppVariables
                .getFirstName(), AppVariables.getLastName());

        // The formatted label strings are passed through Html.fromHtml, so any markup they contain
        // is rendered as styling instead of shown as text.
        accountNumberString = Html.fromHtml(getString(R.string.userInfoScreenAccountNumberLabel,
                accountId));
        loginInfoStringString = Html.fromHtml(getString(R.string.userInfoScreenLoginLabel, login));
        activationDayString = Html.fromHtml(getString(R.string.userInfoScreenActivationDay,
                AppVariables.getActivationDayLeft()));


        number.setText(accountNumberString);
        Login.setText(loginInfoStringString);
        version.setText(versionString);
        name.setText(nameString);

        activationDay.setText(activationDayString);
        // Shows the amounts already cached in AppVariables at once; they are redrawn when
        // OnCustomerInfoLoadedEvent arrives.
        fillMonetaryVariables();

        long currentTimeInSeconds = getCurrentTimeInSeconds();
        // Example: last load at 1000 s, now 1250 gives 250, not above 300, so no reload; at 1301
        // the gap is 301 and a load starts. The timestamp is stored before loading, so a failed
        // load also blocks retries for five minutes.
        if (currentTimeInSeconds - recentTimeLoadedCustomerInfo > 5 * 60L) {
            recentTimeLoadedCustomerInfo = currentTimeInSeconds;
            loadCustomerInfoInBackground();
        }

        // A missing show_payment key yields -1; any value but 1 hides the payment section.
        int showPayment = AppVariables.getPortalSettings().getInt("show_payment", -1);
        if (showPayment != 1){
            LinearLayout showPaymentLinerLayout = (LinearLayout) inflatedView.findViewById(R.id.paymentLinerLayout);
            showPaymentLinerLayout.setVisibility(View.GONE);
        }


        // Kept so the logout confirmation can clear the password through the application context.
        application = getActivity().getApplication();

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayExitDialog();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is locked before the request starts; PaymentCreateEvent or the
                // five-second timer unlocks it. On an empty or unparsable amount the toast shows
                // and the button stays locked until the timer fires.
                payButton.setClickable(false);
                buttonPayment = true;
                UnblockButtonPay();

                String userPaymentAmountString = String.valueOf(paymentAmount.getText());
                if (userPaymentAmountString != null && !userPaymentAmountString.isEmpty()) {
                    // The text is parsed as a plain int. A non-numeric value or one larger than
                    // Integer.MAX_VALUE gets the same toast as an empty field.
                    int userPaymentAmountInt;
                    try {
                        userPaymentAmountInt = Integer.parseInt(userPaymentAmountString);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), R.string.PaymentAmountError, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // The loader runs on the shared app executor with the amount from the field
                    // and the merchant URL endpoint from AppVariables.
                    String url = AppVariables.getPaymentMerchantUrl();
                    PaymentMerchantUrlLoader paymentMerchantUrlLoader = new PaymentMerchantUrlLoader(
                            getContext(), userPaymentAmountInt);
                    paymentMerchantUrlLoader.executeOnExecutor(AppVariables.getAppExecutor(),
                            url);
                    // Safe to clear after starting the loader: this click runs on the main thread,
                    // and the PaymentMerchantUrlEvent subscriber also runs there, so the new URL
                    // cannot be stored before this line.
                    merchantUrl = null;
                    hideKeyboard();
                } else {
                    Toast.makeText(getContext(), R.string.PaymentAmountError, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        mainLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
        return inflatedView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the three subscribers below only fire
        // while the fragment is started.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnCustomerInfoLoadedEvent event) {
        fillMonetaryVariables();
    }


    /**
     * Formats balance, monthly payment and debt with the currency label, then prefills the payment
     * field. When debt is exactly 0 the monthly payment is used, otherwise the debt, truncated
     * toward zero: debt 0 and monthly 350.75 gives "350"; debt 120.5 gives "120". Because this
     * also runs on OnCustomerInfoLoadedEvent, it replaces whatever amount the user had typed.
     */
    private void fillMonetaryVariables(){
        double currentDebtAmountDouble = AppVariables.getCurrentDebtAmount();
        double monthlyAmountDouble = AppVariables.getMonthlyPayment();

        String balanceString = String.format("%s %s", getString(
                R.string.userInfoScreenBalance, AppVariables.getBalance()), getString(R.string.userInfoScreenCurrency));

        balance.setText(balanceString);

        String monthlyAmountString = String.format("%s %s", getString(
                R.string.userInfoScreenMonthlyPayment, monthlyAmountDouble), getString(R.string.userInfoScreenCurrency));

        monthlyAmount.setText(monthlyAmountString);

        String currentDebtAmountString = String.format("%s %s", getString(
                R.string.userInfoScreenCurrentDebtAmount, currentDebtAmountDouble), getString(R.string.userInfoScreenCurrency));
        currentDebtAmount.setText(currentDebtAmountString);

        if (currentDebtAmountDouble == 0D){
            paymentAmount.setText(Integer.toString((int) monthlyAmountDouble));
        } else {
            paymentAmount.setText(Integer.toString((int) currentDebtAmountDouble));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentMerchantUrlEvent event) {
        merchantUrl = event.getMerchantUrl();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentCreateEvent event) {
        // replace substitutes every occurrence of each placeholder and leaves the URL unchanged if
        // a placeholder is absent. Since merchantUrl is overwritten, a second PaymentCreateEvent
        // reuses the already filled URL.
        if (null != merchantUrl && !merchantUrl.isEmpty()) {
            merchantUrl = merchantUrl.replace("%transaction_id%", event.getTransactionId());
            merchantUrl = merchantUrl.replace("%session_id%", event.getSessionId());
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(merchantUrl));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), R.string.noPaymentLink, Toast.LENGTH_SHORT).show();
        }
        // Unlocked in both branches, so the user can retry after the "no payment link" toast.
        payButton.setClickable(true);
    }

    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        // Relies on the fragment being attached; only a missing service or a view without focus
        // skips hiding.
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (imm != null && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void loadCustomerInfoInBackground() {
        String url = AppVariables.getCustomerInfoUrl();
        CustomerInfoLoader customerInfoLoader = new CustomerInfoLoader(getContext());
        // Unlike the payment loader, this one uses execute with the AsyncTask default executor;
        // the result is expected back as OnCustomerInfoLoadedEvent.
        customerInfoLoader.execute(url);
    }

    private long getCurrentTimeInSeconds() {
        // Whole seconds, matching the units of recentTimeLoadedCustomerInfo and the 5 * 60
        // threshold.
        return Calendar.getInstance().getTimeInMillis() / 1000L;
    }

    private void displayExitDialog() {
        // Any dialog still referenced is closed first, so a second tap on logout does not stack
        // dialogs.
        dismissDialog();
        LinearLayout logoutDialogLayout = (LinearLayout) LayoutInflater.from(
                getActivity()).inflate(R.layout.dialog_account_logout, null);
        dialog = new AlertDialog.Builder(getActivity())
                .setView(logoutDialogLayout)
                .create();
        dialog.show();

        Window appWindow = dialog.getWindow();
        if (appWindow != null) {
            // Made transparent so only the custom logout layout is visible, not the default dialog
            // frame.
            appWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button buttonNo = (Button) dialog.findViewById(R.id.button_logout_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_logout_yes);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Null and isShowing checks cover a dialog already closed by another path;
                // clearing the field lets dismissDialog skip it later.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored password is cleared before the dialog closes and before
                // RequestLogoutEvent is posted for whichever subscriber performs the logout.
                AppUtils.clearPassword(application);
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                BusProvider.postDefault(new RequestLogoutEvent());
            }
        });
    }

    private void dismissDialog() {
        if (null != dialog) {
            // Exceptions from dismiss are swallowed; if one is thrown the field is not cleared and
            // the same dialog is tried again next time.
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception ex) {
            }
        }
    }

    private void UnblockButtonPay() {
        final Timer trialTime = new Timer();
        // Re-enables the pay button after 5000 ms even if no PaymentCreateEvent arrives, so a lost
        // response cannot leave it locked. A new Timer thread is created on every tap and ended
        // by its single task.
        trialTime.schedule(new TimerTask() {

            @Override
            public void run() {
                // Cancelling from inside its own task stops the Timer's thread once this one run
                // has begun.
                trialTime.cancel();
                //отрисовка на UI потоке
                Activity activity = UserInfoViewFragment.this.getActivity();
                // getActivity returns null once the fragment is detached; the UI update is then
                // skipped.
                if (activity != null) {
                    activity.runOnUiThread
                            (new Runnable() {
                                public void run() {
                                    // The button is touched on the UI thread only, as Android
                                    // views require; buttonPayment is not reset by
                                    // PaymentCreateEvent, so this still runs after a successful
                                    // response.
                                    if (buttonPayment) {
                                        payButton.setClickable(true);
                                        buttonPayment = false;
                                    }
                                }
                            });
                }
            }
        }, 5000);//5 сек.
    }

}
