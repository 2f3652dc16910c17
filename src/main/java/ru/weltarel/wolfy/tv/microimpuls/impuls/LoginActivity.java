/*
 * Android login screen that reads a login and password, passes login requests to a presenter, and
 * shows the dialogs, toasts, text and logo that the presenter requests through the ILoginView
 * methods. onCreate builds helpers and views and wires the buttons and keys. onResume attaches the
 * view to the presenter through the helper, and the connected presenter arrives later through
 * onViewBounded. onPause detaches it and closes dialogs. Shared AppVariables are written into the
 * saved-instance bundle and restored from it when the activity is recreated.
 */
package ru.weltarel.wolfy.tv.microimpuls.impuls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenter;
import ru.weltarel.wolfy.tv.microimpuls.base.presenter.LoginViewPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.activities.ActivityTvHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class LoginActivity extends Activity implements ILoginView, PresenterHelper.PresenterConnectedCallback {
    @Nullable
    LoginViewPresenter presenter;
    LoginViewPresenterHelper presenterHelper;
    ActivityTvHelper activityTvHelper = new ActivityTvHelper();
    private Dialogs dialogs;
    protected ImageView imageViewLogo;
    private SharedPreferences sharedPrefs;
    private EditText loginField;
    private EditText passwordField;
    private TextView companyLink;
    private TextView helloText;
    /**
     * Kept because initClassGlobalVariables reads it during onCreate and onResume later passes it
     * to the presenter helper.
     */
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be stored before initClassGlobalVariables runs two lines below, which reads this
        // field to restore AppVariables.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the presenter helper, restored AppVariables and Dialogs
        // already exist when the views are looked up.
        initClassGlobalVariables();
        setContentView(R.layout.layout_login);
        sharedPrefs = AppVariables.getAppSharedPreferences(getApplicationContext());
        loginField = findViewById(R.id.editTextLogin);
        passwordField = findViewById(R.id.editTextPassword);
        companyLink = findViewById(R.id.textViewLink);
        helloText = findViewById(R.id.textViewHelloText);
        imageViewLogo = findViewById(R.id.imageViewLogo);
        Button registerButton = findViewById(R.id.buttonRegister);
        Button loginButton = findViewById(R.id.button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });
        // ******** Проверяем нужно ли показывать кнопку регистрации
        boolean isRegistrationAvailable = getResources().getBoolean(R.bool.isRegistrationAvailable);
        // With the resource flag false the button gets no listener and keeps whatever visibility
        // the layout gives it.
        if (isRegistrationAvailable) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterButtonPress();
                }
            });
            registerButton.setVisibility(View.VISIBLE);
        }
        // Lets links in the HTML set by setLoginInfo respond to clicks.
        companyLink.setMovementMethod(LinkMovementMethod.getInstance());
        // On key down, Enter or D-pad centre moves focus to the password field and consumes the
        // event. Other keys, and key-up events, return false so normal typing still works.
        loginField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Действие на кнопку Go/Enter
                            if (passwordField != null) {
                                passwordField.requestFocus();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // The same keys on the password field submit the login instead of moving focus.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Действие на кнопку Go/Enter
                            onLoginButtonClicked();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter) {
        // The cast assumes the helper connects a LoginViewPresenter, and any other BasePresenter
        // subtype would throw ClassCastException here.
        this.presenter = (LoginViewPresenter) connectedPresenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTvHelper.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityTvHelper.onActivityResume();
        // The field is cleared only when the stored password equals the empty string. A null
        // result does not match, so the typed text stays.
        if ("".equals(AppUtils.restorePassword(this, sharedPrefs))) {
            passwordField.setText("");
        }
        // Присоединяем View к presenter'у
        presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    protected void onPause() {
        // Отключаем View от presenter'а
        presenterHelper.onPause();
        activityTvHelper.onActivityPause();
        // Закрываем все активные диалоги
        closeDialogs();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityTvHelper.onActivityStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        presenterHelper.onSaveInstanceState(outState);
        // The key must match the one read in initClassGlobalVariables, or AppVariables would not
        // be restored after recreation.
        outState.putBundle("Microimpuls_bundle_key", AppVariables.getAppVariablesBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // View references are dropped here, so ILoginView methods that touch fields must not be
        // called after destruction.
        unbindViewElements();
        super.onDestroy();
        // Убиваем оставшиеся ссылки
        presenter = null;
        presenterHelper = null;
        dialogs = null;
        savedInstanceState = null;
    }

    @Override
    public String getLogin() {
        return loginField.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    public void setLoginInfo(String loginText, String loginLogoUrl) {
        // Non-empty text hides the hello text and is shown as HTML in the link view. API 24 and
        // later use the flagged fromHtml overload, and older versions use the single-argument one.
        if (loginText != null && !TextUtils.isEmpty(loginText)) {
            helloText.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                companyLink.setText(Html.fromHtml(loginText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                companyLink.setText(Html.fromHtml(loginText));
            }
        }
        // An empty or null URL leaves the current logo untouched.
        if (loginLogoUrl != null && !TextUtils.isEmpty(loginLogoUrl)) {
            setLoginLogoImage(loginLogoUrl);
        }
    }

    @Override
    public void showWaitPortalSettingsDialog() {
        dialogs.showWaitDialog(R.string.loadingPortalSettingsMessage);
    }

    @Override
    public void showWaitLoginDialog() {
        dialogs.showWaitDialog(R.string.loginInProgress);
    }

    public void onLoginButtonClicked() {
        if (presenter != null) {
            presenter.performLogin();
        }
    }

    @Override
    public void closeDialogs() {
        if (dialogs != null) {
            dialogs.dismissDialog();
        }
    }

    @Override
    public void showConnectionErrorDialog(String message, final DialogInterface.OnClickListener onClickListener) {
        // The caller's listener runs first, then the login is retried. For example, pressing the
        // dialog button after a timeout calls performLogin again if a presenter is bound.
        dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickListener.onClick(dialog, which);
                onLoginButtonClicked();
            }
        }, message);
    }

    @Override
    public void showDeviceNotSupportedDialog(DialogInterface.OnClickListener onClickListener) {
        dialogs.showMessageDialog(getString(R.string.alert),
                getString(R.string.deviceNotSupportedByOperator), onClickListener);
    }

    @Override
    public void showShortToast(@StringRes int messageId) {
        // Resolves the resource to text and delegates to the String overload, so both toasts share
        // the same duration and vertical centring.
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
        // The field is made visible whenever a login is set, even an empty one.
        loginField.setVisibility(View.VISIBLE);
        loginField.setText(loginString);
    }

    @Override
    public void setPassword(String passwordString) {
        passwordField.setText(passwordString);
    }

    private void initClassGlobalVariables() {
        // The helper is built once per instance and receives MainActivity.class. A second call
        // keeps the existing helper.
        if (presenterHelper == null) {
            presenterHelper = new LoginViewPresenterHelper(this, MainActivity.class);
        }
        if (this.savedInstanceState != null) {
            Bundle appVariablesBundle = this.savedInstanceState.getBundle("Microimpuls_bundle_key");
            // A missing bundle under the key leaves AppVariables as they are.
            if (appVariablesBundle != null) {
                // При повороте экрана сохраняем все переменные и загружаем их обратно.
                AppVariables.setAppVariablesBundle(appVariablesBundle);
            }
        }
        // A new Dialogs is created on every call, replacing any earlier one.
        dialogs = new Dialogs(this);
    }

    private void unbindViewElements() {
        loginField = null;
        passwordField = null;
        companyLink = null;
        helloText = null;
        imageViewLogo = null;
    }

    protected void setLoginLogoImage(String loginLogoUrl) {
        boolean updateLogoFromPortal = getResources().getBoolean(R.bool.useLogoFromPortal);
        // With the useLogoFromPortal flag false the portal URL is ignored and the layout's logo
        // stays.
        if (updateLogoFromPortal) {
            // Только если это предусмотрено (useLogoFromPortal истинно)
            new IconViewWorker(this, true)
                    .setDefaultImage(R.drawable.logo)
                    .setIconFromCacheOrReload(imageViewLogo, loginLogoUrl);
        }
    }

    @Override
    public void showChildClientsGettingErrorMessage(DialogInterface.OnClickListener onClickListener) {
        // Uses the same error dialog as showConnectionErrorDialog but passes the listener through
        // unwrapped, so no login retry follows the click.
        dialogs.showConnectionErrorDialog(onClickListener, getString(R.string.dialogMessageChildClientsGettingError));
    }

    @Override
    public void displayImpulsTvFirstRunAlert() {
        dialogs.displayImpulsTvFirstRunAlert();
    }

    public void onRegisterButtonPress() {
        // Starts registration on top of this screen without finishing it, so returning shows the
        // login form again.
        Intent registerActivityIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerActivityIntent);
    }
}
