/*
 * Login screen that collects a login and password, hands the login action to a presenter, and
 * shows dialogs, toasts and a logo when that presenter asks through the ILoginView methods. The
 * presenter is not built here: presenterHelper, created in onCreate, is handed the current
 * presenter and saved state on every onResume, and the presenter arrives through onViewBounded.
 * The button, and Enter or D-pad centre on the password field, all end in doLogin, which does
 * nothing until a presenter is bound. The single Dialogs instance is shared by every dialog method
 * and released in onDestroy.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginViewActivity extends Activity implements ILoginView, PresenterHelper.PresenterConnectedCallback {
    private EditText loginField;
    private EditText passwordField;
    private Button loginButton;
    private Dialogs dialogs;
    /**
     * Bound through onViewBounded, so it is null before the first binding and again after
     * onDestroy; every use checks for null.
     */
    @Nullable
    private LoginViewPresenter presenter;
    /**
     * Kept so each onResume can pass the creation state on to presenterHelper, not just the first
     * one.
     */
    private Bundle savedInstanceState;
    /**
     * Driven in step with the activity's start, resume, pause and stop callbacks below.
     */
    private ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    private LoginViewPresenterHelper presenterHelper;
    private ScrollView scrollView;
    /**
     * Nullable because the layout may lack this view, so both logo methods check it before use.
     */
    @Nullable
    private ImageView imageViewLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);

        // Created once per activity instance and given this view and the MainScreenActivity class.
        if (presenterHelper == null) presenterHelper = new LoginViewPresenterHelper(this, MainScreenActivity.class);
        setContentView(R.layout.layout_login_futuristic);
        loginField = (EditText) findViewById(R.id.editTextLogin);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        loginButton = (Button) findViewById(R.id.button);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        dialogs = new Dialogs(this);
        this.loginField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so each key press is handled once and the
                // matching key-up is ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Enter or the D-pad centre key moves focus from the login field to the
                        // password field, which lets a remote control move through the form.
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if (passwordField != null) passwordField.requestFocus();
                            return true;
                    }
                }
                return false;
            }
        });
        this.passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // On the password field the same keys submit the form instead of
                            // moving focus.
                            doLogin();
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Scrolls so the bottom edge of the login button is the target: its y offset plus its height.
     * For a button at y 400 that is 60 high, the scroll goes to y 460.
     */
    private void scrollLoginFormDown() {
        if (loginButton != null) {
            scrollView.setSmoothScrollingEnabled(true);
            scrollView.smoothScrollTo(0,
                    (int) (loginButton.getY() + loginButton.getHeight()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();
        // presenter is null on the first resume, before any binding, and presenterHelper receives
        // it as it is.
        presenterHelper.onResume(this, savedInstanceState, presenter);
        delayedScrollLoginForm();
    }

    @Override
    protected void onPause() {
        // The presenter helper is paused first, then the TV helper, and only then is the TV helper
        // taken off the event bus.
        presenterHelper.onPause();
        activityTvHelper.onActivityPause();
        BusProvider.unregister(activityTvHelper);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTvHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast means a bound presenter of any other type throws ClassCastException here.
        this.presenter = (LoginViewPresenter) boundedPresenter;
    }

    /**
     * Интерфейс ILoginView
     */
    @Override
    public void setLoginInfo(@Nullable String loginHelloMessage, String loginLogoUrl) {
        Logger.debugCapture("LogoURL: " + loginLogoUrl);
        // The hello text is parsed as HTML, so markup in it is rendered and not shown literally.
        if (loginHelloMessage != null && !TextUtils.isEmpty(loginHelloMessage)) {
            ((TextView) findViewById(R.id.textViewHelloText)).setText(Html.fromHtml(loginHelloMessage));
        }

        // A null or empty URL hides the logo, while any other URL makes it visible and may load
        // it.
        if (loginLogoUrl == null || TextUtils.isEmpty(loginLogoUrl)) {
            hideLoginLogoImage();
        } else {
            setLoginLogoImage(loginLogoUrl);
        }
    }

    @Override
    public String getLogin() {
        return loginField.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    private void hideLoginLogoImage() {
        if (imageViewLogo != null) {
            imageViewLogo.setVisibility(View.GONE);
        }
    }

    protected void setLoginLogoImage(String loginLogoUrl) {
        if (imageViewLogo != null) {
            imageViewLogo.setVisibility(View.VISIBLE);
            // When this flag is false the logo is made visible but never loaded, so it shows
            // whatever image the layout gives it.
            boolean updateLogoFromPortal = getResources().getBoolean(R.bool.useLogoFromPortal);
            if (updateLogoFromPortal) {
                IconViewWorker worker = new IconViewWorker(this, true);
                // R.drawable.logo stands in until the image at the URL is available from cache or
                // download.
                worker.setDefaultImage(R.drawable.logo).setIconFromCacheOrReload(imageViewLogo, loginLogoUrl);
            }
        }
    }

    @Override
    public void displayImpulsTvFirstRunAlert() {
        dialogs.displayImpulsTvFirstRunAlert();
    }

    @Override
    public void showShortToast(@StringRes int messageId) {
        // Resolves the string resource, then goes through the String overload so both show toasts
        // the same way.
        showShortToast(getString(messageId));
    }

    @Override
    public void showShortToast(String message) {
        AppUtils.showMainLoopToast(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
    }

    @Override
    public void showLongToast(String message) {
        AppUtils.showImpulseToastLong(this, message);
    }

    @Override
    public void showAccountWaitDialog() {
        dialogs.showAccountWaitDialog();
    }

    @Override
    public void showAccountDebtDialog() {
        dialogs.showAccountDebtDialog();
    }

    @Override
    public void showAccountBlockDialog() {
        dialogs.showAccountBlockDialog();
    }

    @Override
    public void setLogin(String loginString) {
        this.loginField.setText(loginString);
    }

    @Override
    public void setPassword(String passwordString) {
        this.passwordField.setText(passwordString);
    }

    @Override
    public void closeDialogs() {
        // dialogs is null after onDestroy, so a late call from the presenter does nothing instead
        // of failing.
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    @Override
    public void showConnectionErrorDialog(String message, final DialogInterface.OnClickListener onClickListener) {
        // Wraps the caller's listener: the caller's handler runs first, then the login is retried
        // through doLogin.
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, which);
                doLogin();
            }
        }, message);
    }

    @Override
    public void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener) {
        dialogs.showMessageDialog(
                getString(R.string.alert),
                getString(R.string.deviceNotSupportedByOperator),
                onClickListener
        );
    }

    @Override
    public void showWaitLoginDialog() {
        this.dialogs.showWaitDialog(R.string.loginInProgress);
    }

    @Override
    public void showWaitPortalSettingsDialog() {
        this.dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    @Override
    public void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener) {
        // Uses the same connection error dialog but passes the listener straight through, so no
        // login retry follows.
        dialogs.showConnectionErrorDialog(onClickListener, getString(R.string.dialogMessageChildClientsGettingError));
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed while dialogs is still set; after the next line nulls it,
        // closeDialogs would skip them.
        closeDialogs();
        loginField = null;
        passwordField = null;
        loginButton = null;
        dialogs = null;
        presenter = null;
        savedInstanceState = null;
        super.onDestroy();
    }

    /**
     * A new Timer is created on every resume and ended by its single task. The task hops to the UI
     * thread because a Timer runs its tasks on a background thread.
     */
    private void delayedScrollLoginForm() {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    public void run() {
                        scrollLoginFormDown();
                    }
                });
            }
        };
        // The 700 ms delay lets the scroll read the button after layout; before layout getY and
        // getHeight both return 0.
        timer.schedule(timerTask, 700);
    }

    private void doLogin() {
        // With no bound presenter a click or key press is ignored, with no feedback.
        if (presenter != null) presenter.performLogin();
    }

    @Override
    public void onBackPressed() {
        // The presenter gets first claim on Back; only when it returns false does the default
        // handling run.
        boolean isHandled = false;

        if (presenter != null) {
            isHandled = presenter.handleBackPressed();
        }

        if (!isHandled) {
            super.onBackPressed();
        }
    }
}
