/*
 * Drives the login flow as a state machine over Status and DialogType. Public calls such as
 * loadPortalSettings, loginLoad and performAutoregistration start background loaders on the app
 * executor, and the matching event-bus handlers, run on the main thread, receive their results and
 * move the status on or raise a dialog. While a request runs, loadingLock is held: getStatus
 * reports LOADING and setStatus ignores changes, so each handler calls unlockLoading before
 * anything else. Status changes reach the UI through the callback, and the login logo URL and
 * message are cached in shared preferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import im.micro.dimm.R;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterRequestLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChildClientsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.LoginRequestLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ServiceModuleLogin extends ServiceModule<ServiceModuleLogin.ServiceModuleLoginCallback> {

	/** Состояния диалога **/
	public static enum DialogType { NONE,
        /**
         * Still handled in onDialogFinished, where dismissing it leaves the status unchanged.
         */
        @Deprecated LOGIN,
        @Deprecated NO_CONNECTION,
        NETWORK_UNREACHABLE,
        DEVICE_NOT_SUPPORTED,
        @Deprecated LOAD_PORTAL_SETTINGS,
        CHILD_CLIENTS_GETTING_ERROR,
        IMPULS_TV_ALERT,
        ACCOUNT_STATUS_WAIT,
        ACCOUNT_STATUS_DEBT,
        ACCOUNT_STATUS_BLOCK }

	/** Состояния модели **/
	public enum Status { LOADING,
        INIT,
        CHILD_CLIENTS_LOADED,
        SETTINGS_LOADED,
        /**
         * onEvent(OnLoadedLoginEvent) reads this value: a failed login while in it falls back to
         * WAIT_FOR_INPUT, otherwise the model moves into it.
         */
        READY_TO_AUTOLOGIN,
        WAIT_FOR_INPUT,
        DIALOG,
        LOGIN_SUCCESS }

	/** Текущее состояние диалога **/
	private DialogType dialogState = DialogType.NONE;
	/** текущий статус модели процесса аутентификации **/
	private Status status = Status.INIT;
	/** Флаг блокировки процессов загрузки **/
	private boolean loadingLock = false;
	/** Список ID абонентов, вложенных в портал **/
	@Nullable
	private LinkedHashMap<Integer,String> childClients = null;
	/** Общие настройки приложения **/
	private final SharedPreferences sharedPrefs;

	/** Внешний интерфейс **/
	public interface ServiceModuleLoginCallback {
		/**
		 * Receives LOADING from lockLoading without it being stored, and every other status only
		 * when setStatus actually changes it.
		 */
		void onModelStatusUpdated(@NonNull ServiceModuleLogin source, Status status);
		/**
		 * Gets the credentials produced by autoregistration, before the status becomes
		 * SETTINGS_LOADED.
		 */
		void onLoginPasswordReceived(String abonement, String password);
		void onLogoInfoChanged(String messageText, String logoUrl);
		void infoMessage(String text);
		void infoMessageLongShowing(String text);
	}

	// -------------- Model Logic --------------
	public ServiceModuleLogin(TvService tvService) {
		super(tvService);
		// Holds the cached login logo URL and message read by getLogoUrl and getLogoMessage.
		sharedPrefs = AppVariables.getAppSharedPreferences(tvService);
	}
	
	// переинициализировать строку подключения
	public void loadPortalSettings () {
		// если не инет
		if (!Connectivity.isConnected(tvService)) {
			// покажем ошибку
			setDialogState(DialogType.NETWORK_UNREACHABLE);
		// если не заблокировано другим процессом загрузки
		} else if (!loadingLock) {
			// если cохранённые настройки подключения есть
			if (AppVariables.getPortalSettings() != null) {
				// пропустим загрузку
				setStatus(Status.SETTINGS_LOADED);
				
			// если сохранённых настроек подключения нет
			} else {
				// активируем блокировущий процесс
				lockLoading();
				// запустим получение настроек подключения
				AppUtils.loadPortalSettings(tvService);
			}
		}
	}
	
	/**
	 * Like every setStatus caller, this has no effect while a load holds loadingLock.
	 */
	public void skipIpAuthorisation () {
		// пропускаем авторизацию по IP, переходим к автологину
		setStatus(Status.READY_TO_AUTOLOGIN);
	}
	
	public void skipAutologin () {
		// нужно переходить в режим логина по паролю клиента
		setStatus(Status.WAIT_FOR_INPUT);
	}
	
	/**
	 * Writes the field directly, so no callback fires and loadingLock is not checked.
	 */
	public void resetStatus () {
		// нет ошибок, но и продолжить работу тоже не можем
		status = Status.INIT;
	}
	
	/**
	 * Same test loadPortalSettings uses to skip the network request.
	 */
	public boolean isPortalSettingsLoaded () {
		return AppVariables.getPortalSettings() != null;
	}
	
	/**
	 * Unlike loadPortalSettings, loadingLock is not checked first, so callers must ensure no load
	 * is running or lockLoading throws IllegalStateException. The result arrives in
	 * onEvent(OnRegisterResponseEvent).
	 */
	public void performAutoregistration () {
		if(!Connectivity.isConnected(tvService)) {
			setDialogState(DialogType.NETWORK_UNREACHABLE);
		} else {
			lockLoading();
			String url = AppVariables.getAccountRegisterUrl();
			ExecutorService executor = AppVariables.getAppExecutor();
			RegisterRequestLoader task =
					new RegisterRequestLoader(tvService.getApplicationContext(),
							(byte) 0, null);
			task.executeOnExecutor(executor, url);
		}
	}
	
	/**
	 * Reports LOADING but keeps status untouched, so once unlocked getStatus returns the status
	 * held before the request.
	 */
	private void lockLoading () {
		if (loadingLock)
			throw new IllegalStateException("login loading already in process");
		loadingLock = true;
		if (callback != null)
			callback.onModelStatusUpdated(this, Status.LOADING);
	}
	
	/**
	 * Sends no callback; handlers follow it with setStatus or a dialog to report the outcome.
	 */
	private void unlockLoading () {
		if (loadingLock)
			loadingLock = false;
	}

	public Status getStatus() {
		// For example, status SETTINGS_LOADED during a child-clients request reads as LOADING.
		return loadingLock ? Status.LOADING : status;
	}

	public DialogType getDialogType() {
		return dialogState;
	}

	/**
	 * NONE only clears the stored dialog; any other type also moves the status to DIALOG.
	 */
	private void setDialogState(DialogType newDialogState) {
		dialogState = newDialogState;
		// если диалог был показан, статус соответствующий
		if( !newDialogState.equals(DialogType.NONE) )
			setStatus(Status.DIALOG);
	}

	/**
	 * Used for account-status dialogs, which always force DIALOG.
	 */
	private void setDialogStateForced(DialogType newDialogState) {
		dialogState = newDialogState;
		setStatus(Status.DIALOG);
	}

	/**
	 * Maps the dismissed dialog to the next step, then clears dialogState to NONE.
	 */
	public void onDialogFinished () {
		switch (dialogState) {
		case NONE:
			// фикация маразма. не должно это сюда попасть
			setStatus(Status.INIT);
			break;
		case LOGIN:
			// обычный вход пользователем
			break;
		case NO_CONNECTION:
			// пользователь продолжил работу без сети
			break;
		case LOAD_PORTAL_SETTINGS:
			// не используется
			break;
		case NETWORK_UNREACHABLE:
			// пользователь согласился с тем что сеть недоступна
			setStatus(Status.INIT);
			break;
		case DEVICE_NOT_SUPPORTED:
			// повод взять сам портал попробовать?
			if (childClients != null && childClients.size() > 0) {
				setStatus(Status.INIT); // логин
			} else {
				resetStatus(); // просто дизейбл
			}
			break;
		case CHILD_CLIENTS_GETTING_ERROR:
			// повтор запроса
			loadChildClientsInfo();
			break;
		case IMPULS_TV_ALERT:
			// модалка Микроимпульса
			setStatus(Status.INIT);
			break;
		// Account problems reset to INIT silently so no further login step is triggered through
		// the callback.
		case ACCOUNT_STATUS_DEBT:
		case ACCOUNT_STATUS_WAIT:
		case ACCOUNT_STATUS_BLOCK:
			resetStatus();
			break;
		default: setStatus(Status.INIT);
		}
		dialogState = DialogType.NONE;
	}

	/**
	 * Changes made while loadingLock is held are dropped and logged as a warning; the callback
	 * fires only on a real change, so setting SETTINGS_LOADED twice notifies once.
	 */
	private void setStatus(Status newStatus) {
		if (loadingLock) {
			Logger.captureException(
					new IllegalStateException("Attempt to change login model status during login"),
					Logger.ErrorLevel.WARNING);
			return;
		}
		if (!status.equals((newStatus))) {
			status = newStatus;
			if (callback != null)
				callback.onModelStatusUpdated(this, newStatus);
		}
	}

	/**
	 * Autoregistration result: a nonzero error code or an empty account or password sends the user
	 * to manual input; otherwise the credentials go to the callback and the flow continues as if
	 * settings were loaded. The error string is shown in both cases.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnRegisterResponseEvent event) {
		unlockLoading();
		String abonement, password;
		abonement = event.getAbonement();
		password = event.getPassword();
		if (event.getErrorCode() != 0
			|| TextUtils.isEmpty(abonement) || TextUtils.isEmpty(password)) {
			// все поля должны быть в ответе, иначе считаем что сгенерировали опять фуфло
			setStatus(Status.WAIT_FOR_INPUT);
		} else {
			if (callback != null)
				callback.onLoginPasswordReceived ( abonement, password);
			setStatus(Status.SETTINGS_LOADED);
		}
		if (callback != null)
			callback.infoMessageLongShowing(event.getErrorString(tvService));
	}
	
	/**
	 * Login result: a WAIT, DEBT or BLOCK status reason stops here with a dialog. Code 0 is
	 * success and clears the logout flag, a negative code means a network failure, and a positive
	 * code first moves to READY_TO_AUTOLOGIN, then on a second failure shows the error text and
	 * waits for input.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnLoadedLoginEvent event) {
		unlockLoading();
		if (abortLoginByStatusReason(event.getStatusReason()))
			return;
		if (event.getLoginErrorCode() == 0) { // Вошли по паролю сразу
			AppVariables.setLogoutCalledFlag(false);
			setStatus(Status.LOGIN_SUCCESS);
		} else {
			if (event.getLoginErrorCode() < 0) // ошибка сети
			{
				setDialogState(DialogType.NETWORK_UNREACHABLE);
			} else
			{
				// если это пропуск автовхода по IP
				if(Status.READY_TO_AUTOLOGIN.equals(getStatus())) {
					// переводим в обычный режим, нужно получить логин и пароль от пользователя
					if (tvService != null) {
						String errText = event.getLoginErrorText(tvService);
						if (callback != null)
							callback.infoMessageLongShowing (errText);
					}
					setStatus(Status.WAIT_FOR_INPUT);
				} else {
					setStatus(Status.READY_TO_AUTOLOGIN);
				}
			}
		}

	}

	/**
	 * Checked only when the isCheckStatusReasonEnabled resource is true; any reason other than
	 * WAIT, DEBT or BLOCK returns false and the login continues.
	 */
	private boolean abortLoginByStatusReason(String reason) {
		//В случае если статус клиента не соответствует требованиям: «Долг», «Ожидает подключения» или «Заблокирован»
		if (!TextUtils.isEmpty(reason)) {
			boolean isCheckStatusReasonEnabled = tvService.getResources().getBoolean(R.bool.isCheckStatusReasonEnabled);
			if (isCheckStatusReasonEnabled) {
				switch(reason) {
				case "WAIT": {
					setDialogStateForced (DialogType.ACCOUNT_STATUS_WAIT);
					return true;
				}
				case "DEBT": {
					setDialogStateForced (DialogType.ACCOUNT_STATUS_DEBT);
					return true;
				}
				case "BLOCK": {
					setDialogStateForced (DialogType.ACCOUNT_STATUS_BLOCK);
					return true;
				}
				default:
				}
			}
		}
		return false;
	}

	/**
	 * Shows a short message through infoMessage, with no status change.
	 */
	private void showErrorMessage(String errorText) {
		if (callback != null)
			callback.infoMessage(errorText);
	}

	/**
	 * Portal settings result: on success the bundle is stored and applied to the logo, and portals
	 * with child clients go on to load them, which takes the lock again. When the device or its
	 * settings are not found, the cached settings are removed so the next loadPortalSettings
	 * fetches them again; other codes show the network dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnLoadedPortalSettingsEvent event) {
		unlockLoading();
		switch (event.getPortalSettingsErrorCode()) {
		case OnLoadedPortalSettingsEvent.STATUS_OK: // - Успех
			Bundle params = event.getPortalSettingsBundle();
			// A bundle without the key counts as having no child clients.
			int hasChildClients = params.getInt("has_child_clients", 0);
			AppVariables.setPortalSettings(params);
			applyPortalSettingsToLoginScreen();

			if (hasChildClients > 0) {
				// Портал имеет вложенных клиентов, загрузить их список
				loadChildClientsInfo();
			} else if (tvService != null) {
				// - Переход к логину
				setStatus(Status.SETTINGS_LOADED);
			}

			break;
		case OnLoadedPortalSettingsEvent.STATUS_DEVICE_NOT_FOUND:
		case OnLoadedPortalSettingsEvent.STATUS_DEVICE_SETTINGS_NOT_FOUND:
			AppVariables.removePortalSettings();
			setDialogState(DialogType.DEVICE_NOT_SUPPORTED);
			break;
		default:
			setDialogState(DialogType.NETWORK_UNREACHABLE);
			break;
		}
	}

	/**
	 * An empty or missing list raises CHILD_CLIENTS_GETTING_ERROR, and dismissing that dialog
	 * retries the request through onDialogFinished.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(OnChildClientsListLoadedEvent event) {
		unlockLoading();
		childClients = event.getChildClients();
		// если не пришло вложенных
		if (childClients == null || childClients.size() <= 0 ) {
			// показать ошибку
			setDialogState(DialogType.CHILD_CLIENTS_GETTING_ERROR);
		} else {
			setStatus(Status.CHILD_CLIENTS_LOADED);
		}
	}

	@Nullable
	public LinkedHashMap<Integer,String> getChildClients() {
		return childClients;
	}

	/**
	 * The same test onDialogFinished uses for DEVICE_NOT_SUPPORTED.
	 */
	public boolean hasChildClients() {
		return childClients != null && childClients.size() > 0;
	}

	@Nullable
	public String getLogoUrl() {
		// This key is the plain resource string, while the message key is prefixed with the
		// package name; setLogoUrlAndMessage writes with the same two keys.
		return sharedPrefs.getString(tvService.getString(R.string.preferenceKeyLoginLogoUrl), null);
	}

	@Nullable
	public String getLogoMessage() {
		return sharedPrefs.getString(tvService.getPackageName() +
				tvService.getString(R.string.preferenceKeyLoginMessageText), null);
	}

	// аутентификация
	public void loginLoad(String login, String password) {

		// если просят залогиниться ещё раз, когда иходили. предполагается что этого не будет
		if(AppVariables.isLogoutCalled())
			return;

		// попробуем онлайн
		if (Connectivity.isConnected(tvService)) {
			// подписать модуль на события
			BusProvider.registerIfNotExists(this);
			// Registered on the bus before the request starts so that the OnLoadedLoginEvent
			// reaches this module.
			lockLoading();

			String strLoginUrl = AppVariables.getLoginUrl(false);
			ExecutorService executor = AppVariables.getAppExecutor();
			LoginRequestLoader task =
					new LoginRequestLoader(tvService.getApplicationContext(), login, password);
			task.executeOnExecutor(executor, strLoginUrl);

		} else {
			setDialogState(DialogType.NETWORK_UNREACHABLE);
		}
	}


	/**
	 * Called after portal settings arrive and as a retry from the error dialog; the list arrives
	 * in onEvent(OnChildClientsListLoadedEvent).
	 */
	private void loadChildClientsInfo() {

		if (!Connectivity.isConnected(tvService)) {
			// login model: показать ошибку
			setDialogState(DialogType.NETWORK_UNREACHABLE);
		} else {
			lockLoading();

			ExecutorService executor = AppVariables.getAppExecutor();
			ChildClientsListLoader task =
					new ChildClientsListLoader(tvService.getApplicationContext());
			task.executeOnExecutor(executor, AppVariables.getPortalClientsListUrl());
		}
	}

	/**
	 * Writes and notifies only when the URL or the text differs from the cache. A missing logo URL
	 * becomes "", so a cached null URL counts as a change because TextUtils.equals(null, "") is
	 * false.
	 */
	private void applyPortalSettingsToLoginScreen() {
		Bundle portalSettings = AppVariables.getPortalSettings();
		if (portalSettings != null) {
			// После загрузки настроек, нужно обновить тексты
			String message = portalSettings.getString("login_text");
			String imageUrl = portalSettings.getString("client_logo_login_url", "");

			// если изменилось что-то
			if(!(TextUtils.equals(getLogoUrl(), imageUrl) && TextUtils.equals(getLogoMessage(), message))) {
				setLogoUrlAndMessage(message, imageUrl);
				if (callback != null)
					callback.onLogoInfoChanged(message, imageUrl);
			}
		}
	}

	/**
	 * apply() writes to disk in the background; the new values are visible to the getters at once.
	 */
	private void setLogoUrlAndMessage(String message, String logoUrl) {
		SharedPreferences.Editor settings = sharedPrefs.edit();
		settings.putString(tvService.getPackageName() +
				tvService.getString(R.string.preferenceKeyLoginMessageText), message);
		settings.putString(tvService.getString(R.string.preferenceKeyLoginLogoUrl), logoUrl);
		settings.apply();
	}

}
