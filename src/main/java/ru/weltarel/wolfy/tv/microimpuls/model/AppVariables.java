/*
 * Holds process-wide client state in static fields and in one in-memory Bundle. Session values
 * such as auth key, account and client ids, names, balances, IP addresses, login time, template
 * and portal settings go in and out of that Bundle through static getters and setters keyed by
 * private constants. Endpoint getters build each URL on every call by joining the current
 * urlDomain with a fixed path suffix, so a custom API URL stored by setPortalSettings changes
 * every endpoint URL built afterwards. The whole Bundle can be swapped in or read out through
 * setAppVariablesBundle and getAppVariablesBundle. A shared thread pool, an activity-visibility
 * flag and a player error counter sit beside it as plain static fields.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Хранилище различных параметров приложения.
 * Данный класс реализует получение/сохранение параметров в {@link Bundle}, хранимом в памяти приложения.
 */
public final class AppVariables extends Variables {

    /** Ключ для сохранения/извлечения необходимой информации из {@link Bundle}, используемых Android приложением. */
    public static final String APP_VARIABLES_BUNDLE_KEY = "Microimpuls_bundle_key";

    /** Значение ошибки в ответе настроек портала. */
    public static final String PORTAL_SETTINGS_ERROR_VALUE = "portal_error_response";
    /** Ключ, ассоциированный с картинкой-логотипом клиента. */
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_URL = "client_logo_url";
    /** Ключ, ассоциированный с логотипом клиента на экране входа. */
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_LOGIN_URL = "client_logo_login_url";
    /** Ключ, ассоциированный с шаблоном. */
    public static final String PORTAL_SETTINGS_TEMPLATE = "template";
    /** Ключ, ассоциированный с индивидуально заданным адресом API клиента. */
    public static final String PORTAL_SETTINGS_CUSTOM_API_URL = "custom_api_url";

    // Ключи в контейнере настроек портала.
    private static final String PORTAL_SETTINGS_BUNDLE_KEY = "Microimpuls_portal_settings_bundle_key";
    /**
     * These keys are looked up in the nested Bundle returned by getPortalSettings, not in the
     * top-level variables Bundle; of the portal-settings keys, this class reads only
     * PORTAL_SETTINGS_CUSTOM_API_URL, in setPortalSettings.
     */
    public static final String PORTAL_SETTINGS_LOGIN_TEXT = "login_text";
    public static final String PORTAL_SETTINGS_BACKEND_VERSION = "backend_version";
    public static final String PORTAL_SETTINGS_SHOW_TVCHANNEL = "show_tvchannels";
    public static final String PORTAL_SETTINGS_SHOW_CATEGORIZED_TV = "show_categorizedtv";
    public static final String PORTAL_SETTINGS_SHOW_VIDEOCATALOG = "show_videocatalog";
    public static final String PORTAL_SETTINGS_SHOW_GAMES = "show_games";
    public static final String PORTAL_SETTINGS_SHOW_RADIO = "show_radio";
    public static final String PORTAL_SETTINGS_SHOW_SETTINGS = "show_settings";
    public static final String PORTAL_SETTINGS_SHOW_EXIT = "show_exit";
    public static final String PORTAL_SETTINGS_SHOW_PAYMENT = "show_payment";
    public static final String PORTAL_SETTINGS_SHOW_BALANCE = "show_balance";
    public static final String PORTAL_SETTINGS_SHOW_INFO = "show_info";
    public static final String PORTAL_SETTINGS_STANDBY_TIMER = "standby_timer";
    public static final String PORTAL_SETTINGS_REPORTS_ENABLED = "reports_enabled";
    public static final String PORTAL_SETTINGS_DATA_AUTOREFRESH_ENABLED = "data_autorefresh_enabled";
    public static final String PORTAL_SETTINGS_HAS_CHILD_CLIENTS = "has_child_clients";
    public static final String PORTAL_SETTINGS_MEDIASCOPE_ENABLED = "mediascope_enabled";

    /** Код запроса активити выхода */
    public static final int ACTIVITY_REQUEST_CODE_LOGOUT = 300;
    /** Код запроса активити плеера */
    public static final int ACTIVITY_REQUEST_CODE_PLAYER = 777;

    @Deprecated
    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";
    public static final int DISPLAY_ALL_MENU_ENTRY = -1;
    /**
     * Public because it is also the top-level Bundle key used by setLogoutCalledFlag and
     * isLogoutCalled; isLogoutCalled yields false when the key is absent.
     */
    public static final String IS_LOGOUT_CALLED = "logout_state";
    public static final int NOT_INITIALIZED = -1;

    /** Ключи данных для передачи в экран дочерних клиентов портала */
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES = "childClientsNames";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_IDS = "childClientsIds";

    /**
     * The only two values getDatabaseState returns.
     */
    public static final int DATABASE_OUTDATED = 0;
    public static final int DATABASE_UPDATED = 1;
    /**
     * Период считывания/проверки статуса аккаунта
     */
    public static final int ACCOUNT_CHECK_PERIOD_MILLISECONDS = 60*1000;
    /**
     * Период обновления прогресса телепрограммы канала
     */
    public static final int CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS = 20*1000;
    /**
     * Период отправки статистики на сервер
     */
    public static final int STATISTIC_SEND_PERIOD_MINUTES = 5;

    /**
     * A SharedPreferences key, separate from the BASE_TIME_OFFSET_DEVICE Bundle key that
     * getBaseDeviceTimeDiffSeconds reads.
     */
    public static final String PREFERENCE_DEVICE_TIME_OFFSET_SECONDS = "deviceTimeOffset";

    /**
     * Read once when the class initializes and returned unchanged by getApiKey; unlike urlDomain,
     * portal settings never replace it.
     */
    private static final String apiKey = ClientData.getClientApiKey();

    /**
     * Top-level Bundle keys for the money getters, each of which returns 0 when its key was never
     * set.
     */
    private static String BALANCE = "balance";
    private static String MONTHLY_PAYMENT = "monthly_payment";
    private static String ANNUAL_PAYMENT = "annual_payment";
    private static String CURRENT_DEBT_AMOUNT = "current_debt_amount";

    /**
     * Two core threads, up to four in total, and a 20-second keep-alive for threads above the core
     * count; because the LinkedBlockingQueue has no capacity bound, extra tasks wait in the queue,
     * and ThreadPoolExecutor adds threads above the core count only when the queue refuses a task.
     */
    private static final ThreadPoolExecutor appThreadPool = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static final String device = "android";
    /**
     * getUserAgent appends versionName straight after the trailing slash, with no space between
     * them.
     */
    private static final String USER_AGENT_BASE = "Microimpuls Android Client/";

    // Ключи данных внутри контейнера.
    private static final String ACCOUNT_ID = "accountId";
    private static final String ACTIVATION_DAY_LEFT = "activationDayLeft";
    private static final String AUTH_KEY = "authKey";
    /**
     * The key string differs from the constant name; a Bundle filled elsewhere must use this
     * string for getBaseDeviceTimeDiffSeconds to see the value.
     */
    private static final String BASE_TIME_OFFSET_DEVICE = "serverToDeviceTimeDiffSeconds";
    @Deprecated
    private static final String CATEGORIES_LIST_LOADED = "categoriesListLoaded";
    private static final String CATEGORIZED_CATEGORIES_LIST_LOADED = "categorizedCategoriesListLoaded";
    private static final String CATEGORIZED_CHANNELS_LIST_LOADED = "categorizedChannelsListLoaded";
    @Deprecated
    private static final String CHANNELS_LIST_LOADED = "channelsListLoaded";
    private static final String CLIENT_ID = "clientId";
    private static final String FIRST_NAME = "firstName";
    private static final String IP_ADDRESS = "ipAddress";
    private static final String LAST_IP_ADDRESS = "lastIpAddress";
    private static final String LAST_NAME = "lastName";
    private static final String LAST_VIEW_CHANNEL_ID = "lastViewChannelId";
    private static final String LOGIN_UTC_TIME = "loginUtcTime";
    private static final String PARENT_CODE = "parentCode";
    private static final String TEMPLATE = "template";

    /**
     * Each endpoint suffix begins with '/', so urlDomain is joined as is, and a domain that ends
     * in '/' yields a doubled slash.
     */
    private static final String accountStatusUrlPostfix = "/tvmiddleware/api/account/status/";

    /**
     * Returned as is by getSignUpAutoActivationDaysPeriod and not stored in the Bundle.
     */
    private static final int SIGN_UP_AUTO_ACTIVATION_PERIOD_IN_DAYS = 7;// семь дней автоматической активации.

    public static final String PREFERENCE_PARENT_PASSWORD_ENTERED_TIME = "parentPasswordEnteredTimeMillis";
    private static final String logoutUrlPostfix = "/tvmiddleware/api/logout/";
    private static final String portalSettingsUrlPostfix = "/tvmiddleware/api/portal/settings/list/";
    private static final String categoriesListUrlPostfix = "/tvmiddleware/api/categories/list/";
    private static final String customerInfoUrlPostfix = "/tvmiddleware/api/customer/info/";
    private static final String channelsListUrlPostfix = "/tvmiddleware/api/channels/list/";
    private static final String channelUrlPostfix = "/tvmiddleware/api/channel/url/";
    private static final String programsListUrlPostfix = "/tvmiddleware/api/programs/list/";
    private static final String programUrlPostfix = "/tvmiddleware/api/program/url/";
    private static final String genresListUrlPostfix = "/tvmiddleware/api/genres/list/";
    private static final String videosListUrlPostfix = "/tvmiddleware/api/videos/list/";
    private static final String PaymentCreatePostfix = "/tvmiddleware/api/payment/create/";
    private static final String programCategoryListPostfix = "/tvmiddleware/api/program/category/list/";
    private static final String paymentMerchantUrlPostfix = "/tvmiddleware/api/payment/merchant_url/";
    private static final String loginUrlPostfix = "/tvmiddleware/api/login/";
    private static final String accountRegisterUrlPostfix = "/tvmiddleware/api/account/register/";
    /**
     * This endpoint sits under /reports, unlike the others, which sit under /tvmiddleware, but it
     * is still joined to the same urlDomain.
     */
    private static final String statisticCollectorUrlPostfix = "/reports/api/stat/push/";
    private static final String settingsSaveUrlPostfix = "/tvmiddleware/api/settings/save/";
    private static final String programCategoryChannelsListPostfix = "/tvmiddleware/api/program/category/channel/list/";
    private static final String portalClientsListUrlPostfix = "/tvmiddleware/api/portal/client/list/";

    /**
     * Not final: it starts from ClientData and is replaced whenever setPortalSettings receives a
     * non-empty custom API URL; removePortalSettings does not restore it.
     */
    private static String urlDomain = ClientData.getClientApiUrl();
    /**
     * Final and read once when the class initializes, so a custom API URL does not affect it.
     */
    private static final String tariffSelectUrl = ClientData.getTariffSelectUrl();

    /** Кэширование иконок каналов включено по умолчанию. */
    private static boolean settingsChannelsIconsCacheEnabled = true;
    /**
     * False until activityResumed is first called; activityResumed and activityPaused overwrite it
     * without counting, so the last call wins.
     */
    private static boolean activityVisible;

    @Deprecated
    private static boolean settingsFirstRun = false;

    /**
     * Kept outside the Bundle, so swapping the Bundle does not reset it; callers read it and write
     * it back, since no increment method exists.
     */
    private static int playerLaunchErrorCount = 0;

    // текущий набор параметров во время исполнения приложения
    private static Bundle variablesBundle = new Bundle();



    /**
     * @param appVersionName    системная версия запущенного приложения
     */
    public AppVariables(final String appVersionName){
        // getVersionName and getUserAgent read versionName, which this class does not declare and
        // inherits from Variables.
        super(appVersionName);
    }


    /**
     * Возвращает общий экземпляр ThreadPoolExecutor для всех задач приложения.
     */
    public static synchronized ExecutorService getAppExecutor() {
        return appThreadPool;
    }


    /**
     * Определяет, видима ли сейчас активити приложения.
     * @return  true - видима / false - не видима
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Приложение видимо в данный момент.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * Приложение невидимо в данный момент.
     */
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Возвращает версию приложения.
     */
    public static String getVersionName() {
        return versionName;
    }

    /**
     * @return строка User-Agent клиента с версией приложения
     */
    public static String getUserAgent() {
        // The result is the USER_AGENT_BASE string followed directly by the running version name.
        return USER_AGENT_BASE + versionName;
    }

    /**
     * Сдвиг временной зоны.
     * @return всегда 0.
     */
    public static long getTimezoneOffsetMilliseconds() {
        return 0;
    }

    /**
     * Возвращаем ссылку проверки статуса аккаунта.
     */
    public static String getAccountStatusUrl()
    {
        // Built on each call, so it reflects whatever urlDomain holds at that moment; the other
        // endpoint getters work the same way.
        return urlDomain + accountStatusUrlPostfix;
    }

    /** Возвращаем ссылку дочерних клиентов. */
    public static String getPortalClientsListUrl()
    {
        return urlDomain + portalClientsListUrlPostfix;
    }

    public static int getPlayerLaunchErrorCount () { return playerLaunchErrorCount; }

    public static void setPlayerLaunchErrorCount(int errorCount) { playerLaunchErrorCount = errorCount; }

    /** Возвращаем ссылку отправки статистики. */
    public static String getStatisticCollectorUrl()
    {
        return urlDomain + statisticCollectorUrlPostfix;
    }

    /**
     * Возвращаем ссылку сохранения пользовательских настроек.
     */
    public static String getSettingsSaveUrl()
    {
        return urlDomain + settingsSaveUrlPostfix;
    }


    public static String getParentCode() {
        // Returns null until setParentCode has stored a value in the current Bundle.
        return variablesBundle.getString(PARENT_CODE);
    }


    public static String getIpAddress() {
        return variablesBundle.getString(IP_ADDRESS);
    }

    public static void setIpAddress(String ipAddress) {
        // Writes both to the Variables base class and to the Bundle, while getIpAddress reads only
        // the Bundle, so after setAppVariablesBundle the two copies can differ.
        Variables.setIp(ipAddress);
        variablesBundle.putString(IP_ADDRESS, ipAddress);
    }

    public static void setAccountId(int accountId) {
        // Like setIpAddress, this stores the value in two places; getAccountId reads only the
        // Bundle copy.
        Variables.setAccId(accountId);
        variablesBundle.putInt(ACCOUNT_ID, accountId);
    }

    public static int getAccountId() {
        // Yields -1 when no account id is stored, which differs from the 0 default of the other
        // int getters here.
        return variablesBundle.getInt(ACCOUNT_ID, -1);
    }

    public static void setParentCode(String value) { variablesBundle.putString(PARENT_CODE, value);    }


    public static String getFirstName() {
        return variablesBundle.getString(FIRST_NAME);
    }

    public static void setFirstName(String value) {
        variablesBundle.putString(FIRST_NAME, value);
    }


    public static String getLastName() {
        return variablesBundle.getString(LAST_NAME);
    }

    public static void setLastName(String value) {
        variablesBundle.putString(LAST_NAME, value);
    }

    public static double getBalance() {
        // Returns 0 when no balance is stored, so an unset balance cannot be told apart from a
        // real zero.
        return variablesBundle.getDouble(BALANCE, 0);
    }

    public static void setBalance(double value) {
        variablesBundle.putDouble(BALANCE, value);
    }



    public static double getMonthlyPayment() {
        return variablesBundle.getDouble(MONTHLY_PAYMENT, 0);
    }

    public static void setMonthlyPayment(double value) {
        variablesBundle.putDouble(MONTHLY_PAYMENT, value);
    }



    public static double getAnnualPayment() {
        return variablesBundle.getDouble(ANNUAL_PAYMENT, 0);
    }

    public static void setAnnualPayment(double value) {
        variablesBundle.putDouble(ANNUAL_PAYMENT, value);
    }


    public static double getCurrentDebtAmount() {
        return variablesBundle.getDouble(CURRENT_DEBT_AMOUNT, 0);
    }

    public static void setCurrentDebtAmount(double value) {
        variablesBundle.putDouble(CURRENT_DEBT_AMOUNT, value);
    }



    /**
     * Returns null before login or once a new Bundle without the key replaces the current one.
     */
    public static synchronized String getAuthKey() {
        return variablesBundle.getString(AUTH_KEY);
    }

    public static void setAuthKey(String authKey) {
        variablesBundle.putString(AUTH_KEY, authKey);
    }


    public static long getLoginUtcTime() {
        // Returns 0 when none is stored; setLoginUtcTime stores milliseconds, so the value is in
        // milliseconds.
        return variablesBundle.getLong(LOGIN_UTC_TIME, 0);
    }


    public static int getSignUpAutoActivationDaysPeriod() {
        return SIGN_UP_AUTO_ACTIVATION_PERIOD_IN_DAYS;
    }

    public static void setLoginUtcTime(long timeInMillis) {
        variablesBundle.putLong(LOGIN_UTC_TIME, timeInMillis);
    }


    @Nullable
    public static String getLastIpAddress() {
        // Null until setCurrentIpAddressAsLast has run against the current Bundle.
        return variablesBundle.getString(LAST_IP_ADDRESS);
    }


    public static void setCurrentIpAddressAsLast() {
        // Takes the device's address at call time from Connectivity rather than the value stored
        // by setIpAddress.
        variablesBundle.putString(LAST_IP_ADDRESS, Connectivity.getIPAddress(true));
    }

    public static String getLoginUrl(boolean useHttps) {
        // The domain and suffix are joined first, and the scheme change below then acts on the
        // whole URL.
        String url = urlDomain + loginUrlPostfix;

        if (useHttps) {
            url = url.replaceFirst("^http://", "https://");
        }

        return url;
    }


    public static String getApiKey() {
        return apiKey;
    }

    /**
     * @return название устройства для сервера
     */
    public static String getDeviceName() {
        return device;
    }


    public static String getClientId(Context context) {
        // The Bundle acts as a cache in front of the stored preferences, so later calls skip the
        // preferences lookup.
        String clientIdVar = variablesBundle.getString(CLIENT_ID);
        if (clientIdVar == null) {
            // Runs only on a cache miss; if it returns null, null is stored, and the next call
            // repeats the lookup because getString returns null again.
            clientIdVar = AppUtils.getClientIdPrefs(context, ClientData.getClientApiId());
            variablesBundle.putString(CLIENT_ID, clientIdVar);
        }
        return clientIdVar;
    }

    public static void setClientId(String clientId) {
        // Writes only the Bundle cache; the preferences value that getClientId falls back to is
        // not touched.
        variablesBundle.putString(CLIENT_ID, clientId);
    }

    public static String getLogoutUrl()
    {
        return urlDomain + logoutUrlPostfix;
    }

    public static String getPortalSettingsUrl()
    {
        return urlDomain + portalSettingsUrlPostfix;
    }

    public static String getCategoriesListUrl()
    {
        return urlDomain + categoriesListUrlPostfix;
    }

    public static String getCustomerInfoUrl() { return urlDomain + customerInfoUrlPostfix; }
    public static String getChannelsListUrl()
    {
        return urlDomain + channelsListUrlPostfix;
    }

    public static String getChannelUrl()
    {
        return urlDomain + channelUrlPostfix;
    }

    public static String getProgramsListUrl()
    {
        return urlDomain + programsListUrlPostfix;
    }

    public static String getProgramUrl()
    {
        return urlDomain + programUrlPostfix;
    }

    public static String getGenresListUrl()
    {
        return urlDomain + genresListUrlPostfix;
    }


    public static String getVideosListUrl() {
        return urlDomain + videosListUrlPostfix;
    }



    public static int getActivationDayLeft() {
        // Returns 0 when never set.
        return variablesBundle.getInt(ACTIVATION_DAY_LEFT);
    }
    public static void setActivationDayLeft(int value) {
        variablesBundle.putInt(ACTIVATION_DAY_LEFT, value);
    }

    public static String getProgramCategoryListUrl() {
        return urlDomain + programCategoryListPostfix;
    }


    public static String getPaymentMerchantUrl() {
        return urlDomain + paymentMerchantUrlPostfix;
    }



    public static String getPaymentCreate() {
        return urlDomain + PaymentCreatePostfix;
    }

    public static String getProgramCategoryChannelsListUrl() { return urlDomain + programCategoryChannelsListPostfix; }

    public static String getAccountRegisterUrl() {
        return urlDomain + accountRegisterUrlPostfix;
    }

    public static boolean isSettingsChannelsIconsCacheEnabled() {
        return settingsChannelsIconsCacheEnabled;
    }

    public static void setSettingsChannelsIconsCacheEnabled(boolean isEnabled) {
        settingsChannelsIconsCacheEnabled = isEnabled;
    }

    public static int getLastViewChannelId() {
        // Returns 0 when no channel has been stored, unlike getAccountId, which yields -1.
        return variablesBundle.getInt(LAST_VIEW_CHANNEL_ID);
    }

    public static void setLastViewChannelId(int value) {
        variablesBundle.putInt(LAST_VIEW_CHANNEL_ID, value);
    }

    public static void setLogoutCalledFlag(boolean logoutStatus) {
        variablesBundle.putBoolean(IS_LOGOUT_CALLED, logoutStatus);
    }

    public static boolean isLogoutCalled() {
        return variablesBundle.getBoolean(IS_LOGOUT_CALLED, false);
    }

    @Deprecated
    private void setChannelsListDatabaseOutdated() {
        variablesBundle.putBoolean(CHANNELS_LIST_LOADED, false);
        variablesBundle.putBoolean(CATEGORIES_LIST_LOADED, false);
    }

    /**
     * @return  статус загрузки списков каналов и категорий.
     */
    @Deprecated
    public int getDatabaseState() {
        boolean categoriesListLoaded = variablesBundle.getBoolean(CATEGORIES_LIST_LOADED);
        boolean channelsListLoaded = variablesBundle.getBoolean(CHANNELS_LIST_LOADED);

        // Both flags must be true to yield DATABASE_UPDATED; an absent key reads as false, so a
        // fresh Bundle yields DATABASE_OUTDATED.
        return (categoriesListLoaded && channelsListLoaded) ? DATABASE_UPDATED : DATABASE_OUTDATED;
    }

    @Deprecated
    public void setChannelsListLoaded(boolean channelsListLoaded) {
        variablesBundle.putBoolean(CHANNELS_LIST_LOADED, channelsListLoaded);
    }

    @Deprecated
    public void setCategoriesListLoaded(boolean categoriesListLoaded) {
        variablesBundle.putBoolean(CATEGORIES_LIST_LOADED, categoriesListLoaded);
    }

    @Deprecated
    public boolean isSettingsFirstRun() {
        return settingsFirstRun;
    }

    @Deprecated
    public void setSettingsFirstRun(boolean settingsFirstRunFlag) {
        settingsFirstRun = settingsFirstRunFlag;
    }




    public static String getTariffSelectUrl() {
        return tariffSelectUrl;
    }


    public static void setTemplate(String template) {
        // The key string equals PORTAL_SETTINGS_TEMPLATE, but this one is used in the top-level
        // Bundle and that one in the nested portal-settings Bundle, so the two do not collide.
        variablesBundle.putString(TEMPLATE, template);
    }


    public static String getTemplate() {
        return variablesBundle.getString(TEMPLATE);
    }


    @Nullable
    public static Bundle getPortalSettings() {
        // Null until setPortalSettings receives a non-null Bundle, and again after
        // removePortalSettings.
        return variablesBundle.getBundle(PORTAL_SETTINGS_BUNDLE_KEY);
    }

    public static void setPortalSettings(Bundle portalSettings) {
        // A null argument is ignored, so the portal settings and urlDomain stored earlier stay in
        // place.
        if (portalSettings != null) {
            variablesBundle.putBundle(PORTAL_SETTINGS_BUNDLE_KEY, portalSettings);

            // Сохраняем ссылку на апи, если задана
            final String customApiUrl = portalSettings.getString(AppVariables.PORTAL_SETTINGS_CUSTOM_API_URL, "");
            // A missing or empty custom URL leaves urlDomain as it was, so a custom domain set
            // earlier stays in effect even when newer settings omit it.
            if (!"".equals(customApiUrl))
                urlDomain = customApiUrl;
        }
    }

    public static void removePortalSettings() {
        // Removes only the nested portal settings; urlDomain keeps any custom value taken from
        // them.
        if (variablesBundle != null)
            variablesBundle.remove(PORTAL_SETTINGS_BUNDLE_KEY);
    }

    public static void setAppVariablesBundle(@NonNull Bundle bundle) {
        // Replaces the whole container at once, so every Bundle-backed getter then reads the new
        // one; urlDomain and the values copied into Variables are not rebuilt from it.
        variablesBundle = bundle;
    }

    @NonNull
    public static Bundle getAppVariablesBundle() {
        // Returns the live container itself, so changes made through the returned reference show
        // up in every getter.
        return variablesBundle;
    }

    public static long getBaseDeviceTimeDiffSeconds() {
        // Returns 0 seconds when no difference has been stored.
        return variablesBundle.getLong(BASE_TIME_OFFSET_DEVICE, 0);
    }

    @Deprecated
    private void setCategorizedDatabaseOutdated() {
        variablesBundle.putBoolean(CATEGORIZED_CHANNELS_LIST_LOADED, false);
        variablesBundle.putBoolean(CATEGORIZED_CATEGORIES_LIST_LOADED, false);
    }

    public static void setBaseDeviceTimeDiffSeconds(long baseDeviceTimeDiffSeconds) {
        variablesBundle.putLong(BASE_TIME_OFFSET_DEVICE, baseDeviceTimeDiffSeconds);
    }

    /**
     * Получаем shared preferences для этого приложения
     */
    public static SharedPreferences getAppSharedPreferences(Context context) {
        // The application context gives the same default preferences as any other context of the
        // app.
        context = context.getApplicationContext();
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
