/*
 * Drives the login screen by turning each status reported by the login module into the next action
 * on the module or the view. The module reports status through onModelStatusUpdated, and the
 * presenter also calls that method itself from initView, performLogin and handleBackPressed to
 * replay or restart the flow. A normal run goes INIT, then portal settings loading, then
 * SETTINGS_LOADED, then IP login or READY_TO_AUTOLOGIN, and finally LOGIN_SUCCESS, with DIALOG
 * statuses shown along the way. Credentials, the child client id and portal settings persist
 * across bindings through AppUtils, AppVariables and the app SharedPreferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import im.micro.dimm.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.TimeDiffPreference;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

/**
 * Presenter for ILoginView over ServiceModuleLogin; it also serves as the module's callback, so
 * model events and view events meet in the same status switch.
 */
public class LoginViewPresenter
        extends BasePresenter<ServiceModuleLogin, ILoginView>
        implements ServiceModuleLogin.ServiceModuleLoginCallback {

    /**
     * Used for resources, shared preferences and starting activities, since the presenter holds no
     * Activity context.
     */
    private final Application application;
    /**
     * Activity started by showMainActivityScreen after a successful login.
     */
    private Class<?>  intentRunClass;

    /**
     * Protected; instances come from LoginViewPresenterHelper, which supplies the application
     * taken from TvService.
     */
    protected LoginViewPresenter(Application application, Class<?> runClass) {
        super();
        this.application = application;
        this.intentRunClass = runClass;
    }

    /**
     * Fills the view with the stored credentials and logo, then re-dispatches the model's current
     * status so a rebound view shows the right dialog or resumes the pending step.
     */
    @Override
    protected void initView() {
        ILoginView loginView = view();
        if (loginView != null) {
            restoreTextFieldsValues(loginView);
            setLoginInfo(loginView);
        }
        if (model != null) {
            ServiceModuleLogin.Status status = model.getStatus();
            onModelStatusUpdated(model, status);
        }
        zeroingGridViewPosition();
    }

    /**
     * Writes -1 only when the key already exists, so a key that was never set stays absent.
     */
    private void zeroingGridViewPosition() {
        SharedPreferences preferences = AppVariables.getAppSharedPreferences(application);
        if (preferences.contains("grid_view_position")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("grid_view_position", -1);
            editor.apply();
        }
    }

    private void restoreTextFieldsValues(@NonNull ILoginView loginView) {
        SharedPreferences preferences = AppVariables.getAppSharedPreferences(application);
        loginView.setLogin(AppUtils.restoreLogin(application, preferences));
        loginView.setPassword(AppUtils.restorePassword(application, preferences));
    }

    /**
     * Saves the fields before anything else. With an empty password and IP login disabled, it also
     * drops the child client choice and the module status, so the next bind starts the flow from
     * the beginning.
     */
    @Override
    protected void unbindView() {
        ILoginView loginView = view();
        saveViewTextFieldsValues(loginView);
        if (loginView != null) {
            String password = loginView.getPassword();
            boolean isAuthByIpEnabled =
                    application.getResources().getBoolean(R.bool.isAuthorisationByIPEnabled);
            if (TextUtils.isEmpty(password) && !isAuthByIpEnabled) {
                //не взведен флаг авторизации по ip и не введен пароль - сброс отборанного ребёнка
                resetChildClientIdSelection();
                if (model != null) {
                    model.resetStatus();
                }
            }
        }
        super.unbindView();
    }

    /**
     * Проверяем на корректность два поля логина и пароля. Если оба поля не пустые, то
     * сохраняем их и передаём текущий статус модели на обработку.
     */
    public void performLogin() {
        // Cleared before validation, so it is reset even when a field turns out to be empty.
        AppVariables.setLogoutCalledFlag(false);
        ILoginView loginView = view();
        if (loginView != null) {
            String login = loginView.getLogin();
            String password = loginView.getPassword();
            if (TextUtils.isEmpty(login)) {
                loginView.showShortToast(application.getString(R.string.loginFieldAreEmpty));
            } else if (TextUtils.isEmpty(password))
                loginView.showShortToast(application.getString(R.string.passwordIsEmpty));
            else {
                saveViewTextFieldsValues(loginView);
                if (model != null) {
                    // WAIT_FOR_INPUT is swapped for INIT so the chain restarts at loading portal
                    // settings; any other status is re-dispatched as it is.
                    if (ServiceModuleLogin.Status.WAIT_FOR_INPUT.equals(model.getStatus())) {
                        onModelStatusUpdated(model, ServiceModuleLogin.Status.INIT);
                    } else {
                        //вызываем текущий статус на исполнение
                        onModelStatusUpdated(model, model.getStatus());
                    }
                }
            }
        }

    }

    /**
     * Обработка нажатия "назад".
     *
     * @return true - если выбор дочернего клиента сброшен. Что бы вышестоящее событие в обработчике
     * не пыталось ещё что-то сделать, например закрыть само приложение
     */
    public boolean handleBackPressed() {
        // Returns true only when the model has child clients. In that case the selection is
        // cleared and the flow restarts at INIT, so the caller should not close the app.
        boolean isDialogClosed = false;
        if (model != null) {
            if (model.hasChildClients()) {
                resetChildClientIdSelection();
                onModelStatusUpdated(model, ServiceModuleLogin.Status.INIT);
                isDialogClosed = true;
            }
        }
        return isDialogClosed;
    }

    /**
     * Saves only when a login is present; the password is stored even if it is empty.
     */
    private void saveViewTextFieldsValues(@Nullable ILoginView loginView) {
        if (loginView != null) {
            String login = loginView.getLogin();
            if (!TextUtils.isEmpty(login)) {
                String password = loginView.getPassword();
                AppUtils.storeLoginAndPassword(application, login, password);
            }
        }
    }

    /**
     * The logo message and URL are both null when no model is bound.
     */
    private void setLoginInfo(@NonNull ILoginView loginActivity) {
        String logoUrl = null;
        if (model != null) {
            logoUrl = model.getLogoUrl();
        }
        loginActivity.setLoginInfo(model != null ? model.getLogoMessage() : null, logoUrl);
    }


    /**
     * Does nothing without both model and view. Dialogs that need a tap (connection errors,
     * unsupported device, child client error) call onDialogFinished from their listener. NONE, the
     * account status dialogs and the default case call it right away. LOGIN, LOAD_PORTAL_SETTINGS
     * and IMPULS_TV_ALERT leave the model waiting.
     */
    private void handleDialogMode() {
        ILoginView loginActivity = view();
        if(model != null && loginActivity != null) {
            switch (model.getDialogType()) {
                case LOGIN:
                    loginActivity.showWaitLoginDialog();
                    break;
                case NO_CONNECTION:
                    loginActivity.showConnectionErrorDialog(
                            application.getString(R.string.noConnection),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The model field is read again at click time, because the
                                    // dialog can outlive the binding.
                                    if(model != null)
                                        model.onDialogFinished();
                                }
                            }
                    );
                    break;
                case NONE:
                    loginActivity.closeDialogs();
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
                case NETWORK_UNREACHABLE:
                    loginActivity.showConnectionErrorDialog(
                            application.getString(R.string.noConnection),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (model != null) {
                                        model.onDialogFinished();
                                    }
                                }
                            }
                    );
                    break;
                case DEVICE_NOT_SUPPORTED:
                    loginActivity.showDeviceNotSupportedDialog(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (model != null) {
                                        // Besides finishing the dialog, an unsupported device also
                                        // drops the child client choice when the account has
                                        // children.
                                        if (model.hasChildClients())
                                            resetChildClientIdSelection();
                                        model.onDialogFinished();
                                    }
                                }
                            }
                    );
                    break;
                case LOAD_PORTAL_SETTINGS:
                    loginActivity.showWaitPortalSettingsDialog();
                    break;
                case CHILD_CLIENTS_GETTING_ERROR:
                    loginActivity.showChildClientsGettingErrorMessage(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (model != null) {
                                model.onDialogFinished();
                            }
                        }
                    });
                    break;
                case IMPULS_TV_ALERT:
                    loginActivity.displayImpulsTvFirstRunAlert();
                    break;
                // The account status dialogs are shown and reported finished in the same step,
                // without waiting for the user.
                case ACCOUNT_STATUS_WAIT:
                    loginActivity.showAccountWaitDialog();
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
                case ACCOUNT_STATUS_DEBT:
                    loginActivity.showAccountDebtDialog();
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
                case ACCOUNT_STATUS_BLOCK:
                    loginActivity.showAccountBlockDialog();
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
                default:
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
            }
        }
    }

    @Override
    public void infoMessage(String message) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.showShortToast(message);
        }
    }

    @Override
    public void infoMessageLongShowing(String message) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.showLongToast(message);
        }
    }

    @Override
    public void onLogoInfoChanged(String loginText, String loginLogoUrl) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.setLoginInfo(loginText, loginLogoUrl);
        }
    }

    /**
     * Closes any open dialog first so each status starts from a clean view. Steps that only touch
     * the model (INIT, CHILD_CLIENTS_LOADED, SETTINGS_LOADED) still run with no view bound.
     */
    @Override
    public void onModelStatusUpdated(@NonNull ServiceModuleLogin loginModel, ServiceModuleLogin.Status newStatus) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.closeDialogs();
        }
        switch (newStatus) {
            case INIT:
                loginModel.loadPortalSettings();
                break;
            case LOADING:
                if (loginActivity != null) {
                    loginActivity.showWaitPortalSettingsDialog();
                }
                break;
            case CHILD_CLIENTS_LOADED:
                //вызываем окно выбора детских клиентов, если настройки клиента  уже загружены
                if(loginModel.isPortalSettingsLoaded()) {
                    startClientSelectorActivity(loginModel);
                } else {
                    loginModel.resetStatus();
                    loginModel.loadPortalSettings();
                }
                break;
            case SETTINGS_LOADED:
                boolean isAuthByIpEnabled =
                        application.getResources().getBoolean(R.bool.isAuthorisationByIPEnabled);
                if (isAuthByIpEnabled) {
                    // IP login is requested with empty login and password.
                    loginModel.loginLoad("", "");
                } else {
                    loginModel.skipIpAuthorisation();
                }
                break;
            // With no view bound, nothing happens here until the status is dispatched again, for
            // example by initView.
            case READY_TO_AUTOLOGIN:
                //при каждом статусе готовности к логину проверяем по новой состояние контролов во вьюхе,
                //так как если что-то введено, нужен принудительный логин
                if (loginActivity != null) {
                    String login = loginActivity.getLogin();
                    if (TextUtils.isEmpty(login)) {
                        //если логин пуст, то возможно что разрешена включена автогенерация
                        boolean isAutoregistrationEnabled =
                                application.getResources().getBoolean(R.bool.isAutoRegistrationEnabled);
                        // Autoregistration runs only when the resource flag is on and it has not
                        // been blocked, which happens after the first successful login.
                        if (isAutoregistrationEnabled && !AppUtils.isAutoregistrationBlocked(application)) {
                            loginModel.performAutoregistration();
                        } else {
                            loginModel.skipAutologin();
                        }
                    } else {
                        //если логин не пуст и не пуст пароль, то только в этом случае пробуем логиниться
                        //иначе даём возможность просто ввести их в поля
                        String password = loginActivity.getPassword();
                        if (TextUtils.isEmpty(password)) {
                            loginModel.skipAutologin();
                        } else {
                            loginModel.loginLoad(login, password);
                        }
                    }
                }
                break;
            case DIALOG:
                handleDialogMode();
                break;
            // Order matters: the module leaves the bus, autoregistration is blocked, the main
            // screen starts, and only then is the status reset.
            case LOGIN_SUCCESS:
                //!--- После удачной авторизации отключаем подписки модуля
                BusProvider.unregister(loginModel);
                //сохранение сработки автогенерации в локальном хранилище
                AppUtils.blockAutoregistration(application);
                showMainActivityScreen(application);
                loginModel.resetStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Model-supplied credentials are put into the fields and stored right away, the same way typed
     * ones are.
     */
    @Override
    public void onLoginPasswordReceived(String login, String password) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.setLogin(login);
            loginActivity.setPassword(password);
            saveViewTextFieldsValues(loginActivity);
        }
    }


    /**
     * Сброс выбранного дочернего клиента и сохраненных настроек портала.
     */
    private void resetChildClientIdSelection() {
        AppVariables.setClientId(null);
        AppVariables.removePortalSettings();
    }

    /**
     * Stores the client id and last IP address, then computes the clock offset, which may show
     * toasts, before starting the main activity. Last, it posts OnHandledLoginCompleteEvent.
     */
    private void showMainActivityScreen(@NonNull Context ctx) {
        AppUtils.setClientIdPrefs(ctx, AppVariables.getClientId(ctx));
        //сохраняем данные об адресе последней удачной авторизации
        AppVariables.setCurrentIpAddressAsLast();
        //определяем расхождение времени устройства с временем сервера
        getHoursTimeDifference(ctx);
        Intent intent = new Intent(application, intentRunClass);
        // A new task is needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //запуск из контекста приложения требует нового задания
        application.startActivity(intent);
        //оповещаем о завершении обработки логина
        BusProvider.postDefault(new OnHandledLoginCompleteEvent());
    }

    /**
     * Computes the device clock offset from the server login time in seconds, rounded to a
     * 10-minute step, and stores it in AppVariables.
     */
    private void getHoursTimeDifference(Context ctx) {
        int timeDiffOffset = 0;
        long utcTime = AppVariables.getLoginUtcTime();
        // A zero login time means there is no server time, so the offset stays 0.
        if (utcTime != 0) {
            long deviceTime = System.currentTimeMillis() / 1000;  //время устройства в секундах
            //разница округляется до опорного интервала в 10 минут
            final long correctionTimeInterval = 10 * 60;
            long correction = deviceTime - utcTime;
            timeDiffOffset = Math.round(correction);
            // The offset is moved half a step away from zero, then cut to a whole multiple of 600.
            // For example, 1000 becomes 1300 and then 1200; -1000 becomes -1200; 10800 (3 hours)
            // becomes 11100 and then 10800; 0 becomes -300 and then 0.
            if (timeDiffOffset > 0) {
                timeDiffOffset = (int) (timeDiffOffset + correctionTimeInterval / 2);
            } else {
                timeDiffOffset = (int) (timeDiffOffset - correctionTimeInterval / 2);
            }
            if (timeDiffOffset % correctionTimeInterval != 0) {
                timeDiffOffset = (int) ((timeDiffOffset / correctionTimeInterval) * correctionTimeInterval);
            }
        }
        AppVariables.setBaseDeviceTimeDiffSeconds(timeDiffOffset);
        // On first run the computed offset becomes the user setting directly; later runs only
        // compare against it.
        if (AppUtils.isAppFirstRun(ctx)) {
            //прикидываем часовую разницу в автоматическом режиме лишь один раз при первом запуске
            TimeDiffPreference.setDeviceTimeOffset(ctx, timeDiffOffset);
        } else {
            // toHours truncates, so 12 h 59 min counts as 12. The saved setting is compared only
            // within 12 hours, and a gap over 600 seconds shows the suggested whole hours.
            if (Math.abs(TimeUnit.SECONDS.toHours(timeDiffOffset)) <= 12) {
                //проверять лишь если промежуток 12 часов и менее
                //если не первый запуск проверяем, что бы если сохраненное в настройках оффсет не сильно расходился
                //с получаемым сейчас с сервера, что бы ежели чё попросить пользователя установить значение
                SharedPreferences prefs = AppVariables.getAppSharedPreferences(ctx);
                int savedOffsetSettings = prefs.getInt("deviceTimeOffset", 0);
                final int notifyRangeSeconds = 10 * 60; //10 минут
                if (Math.abs(savedOffsetSettings - timeDiffOffset) > notifyRangeSeconds) {
                    infoMessageLongShowing(ctx.getString(
                            R.string.recommendToSetTimeDiff, TimeUnit.SECONDS.toHours(timeDiffOffset)));
                }
            }
        }
        //если сдвиг 12 часов и больше, уведомляем пользователя, что он забыл установить тайм-зону
        if (Math.abs(TimeUnit.SECONDS.toHours(timeDiffOffset)) >= 12) {
            infoMessageLongShowing(ctx.getString(R.string.incorrectTimeZoneInDeviceSettings));
        }
    }

    //показать окно выбора ребёнка
    private void startClientSelectorActivity(ServiceModuleLogin loginModel) {
        LinkedHashMap<Integer, String> childClients = loginModel.getChildClients();
        if (childClients == null || childClients.size() <= 0) {
            Logger.captureException(new IllegalArgumentException("Trying to get not loaded childClients"));
        }
        if (childClients != null) {
            String[] names = new String[childClients.size()];
            int[] ids = new int[childClients.size()];
            int i = 0;
            for (Map.Entry<Integer, String> client : childClients.entrySet()) {
                ids[i] = client.getKey();
                names[i] = client.getValue();
                i += 1;
            }

            Class<?> selectorActivity = null;
            try {
                // The selector is loaded by class name; if it is missing, the error is logged and
                // no activity starts.
                selectorActivity = Class.forName("ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity");
            } catch (ClassNotFoundException ex) {
                Logger.captureException(ex, Logger.ErrorLevel.FATAL);
            }
            if (selectorActivity != null) {
                Intent selectorIntent = new Intent(application, selectorActivity);
                selectorIntent.putExtra("childClientsIds", ids);
                selectorIntent.putExtra("childClientsNames", names);
                selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // удаляем настройки портала родительского клиента
                AppVariables.removePortalSettings();
                application.startActivity(selectorIntent);
            }
        }
    }
}
