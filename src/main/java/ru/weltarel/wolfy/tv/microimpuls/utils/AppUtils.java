/*
 * Static helpers that read and write the app's shared preferences: device id, saved login and
 * password, the first-run flag, and a per-client client id and autoregistration flag. They also
 * build the common API request parameters, show custom toasts from any thread, and turn channel
 * list clicks into bus events. A single static handler drives a repeating account-status check.
 * restartAccountCheck stops any running loop, creates a handler bound to the calling thread's
 * looper and sends a first delayed message; each handled message starts an AccountStatusDataLoader
 * on the shared executor and schedules the next one. Client id and autoregistration keys carry
 * ClientData.getClientApiId() as a suffix, so each client API id keeps its own values.
 */
package ru.weltarel.wolfy.tv.microimpuls.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import ru.weltarel.wolfy.tv.microimpuls.ClientData;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusDataLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.PortalSettingsLoader;

public class AppUtils {

    /**
     * Builds a new map of the four common query parameters, keyed by names taken from string
     * resources. If two resource names are equal, the later put replaces the earlier value.
     */
    public static Map<String, String> getBasicApiGetRequestParams(Context context){
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return nameValuePairs;
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(context.getString(R.string.preferenceKeyDeviceId), deviceId);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new id.
        ed.apply();
    }

    public static void showImpulseToastCenterLong(final Context context, final String text) {
        // Gravity.CENTER_VERTICAL centres the toast vertically, with zero offsets.
        showMainLoopToast(context, text, Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
    }

    public static void showImpulseToastLong(final Context context, final String text) {
        showMainLoopToast(context, text, Toast.LENGTH_LONG, null);
    }

    /**
     * Posts the work to the main looper, so this may be called from any thread; the toast is built
     * later on the UI thread. The application context is used for inflating and for the toast, so
     * the posted runnable does not hold the caller's activity.
     */
    public static void showMainLoopToast(Context context, final String text, final int duration, @Nullable final Integer gravity) {
        final Context applicationContext = context.getApplicationContext();
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Do something in UI thread
                LayoutInflater inflater = LayoutInflater.from(applicationContext);
                View layout = inflater.inflate(R.layout.custom_toast, null);
                TextView tv = (TextView) layout.findViewById(R.id.text);
                tv.setText(text);
                Toast toast = new Toast(applicationContext);
                // A null gravity keeps the toast's default position.
                if (gravity != null) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.setDuration(duration);
                toast.setView(layout);
                toast.show();
            }
        });
    }





    /**
     * Writes only when the stored login differs. String.equals with a null newLogin is false, so
     * null is always written, and putString with null removes the key, making later reads return
     * the empty default.
     */
    public static void updateLogin(@NonNull Context context, @Nullable String newLogin) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context.getApplicationContext());
        String lastLogin = sPref.getString(context.getString(R.string.preferenceKeyUserLastLogin), "");
        if (!lastLogin.equals(newLogin)) {
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(context.getString(R.string.preferenceKeyUserLastLogin), newLogin);
            ed.apply();
        }
    }

    /**
     * Overwrites both values in one edit and one apply; null for either removes that key.
     */
    public static void storeLoginAndPassword(@NonNull Context context, @Nullable String login, @Nullable String password) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(context.getString(R.string.preferenceKeyUserLastLogin), login);
        ed.putString(context.getString(R.string.preferenceKeyUserLastPassword), password);
        ed.apply();
    }

    public static void clearLogin(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        // Stores an empty string rather than removing the key; restoreLogin returns "" in both
        // cases.
        ed.putString(context.getString(R.string.preferenceKeyUserLastLogin), "");
        ed.apply();
    }

    public static void clearPassword(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(context.getString(R.string.preferenceKeyUserLastPassword), "");
        ed.apply();
    }

    /**
     * Reads from the preferences passed in, not from AppVariables, and returns an empty string
     * when nothing is stored.
     */
    public static String restoreLogin(Context context, SharedPreferences sPref) {
        return sPref.getString(context.getString(R.string.preferenceKeyUserLastLogin), "");
    }

    public static String restorePassword(Context context, SharedPreferences sPref) {
        return sPref.getString(context.getString(R.string.preferenceKeyUserLastPassword), "");
    }



    public static boolean isAppFirstRun(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        // Defaults to true, so a fresh install or cleared data counts as a first run until
        // setAppNotFirstRun stores false.
        return sPref.getBoolean(context.getString(R.string.firstRunSharedPrefs), true);
    }

    public static String getClientIdPrefs(Context context, @NonNull String defaultClientId) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        // The key is the base resource string plus defaultClientId, and the default value is that
        // same id. setClientIdPrefs writes under the base plus ClientData.getClientApiId(), so a
        // stored value is found only when defaultClientId equals that id. For example, with
        // default "abc" and nothing stored, "abc" is returned.
        String clientId = sPref.getString(context.getString(R.string.preferenceKeyClientId) + defaultClientId, defaultClientId);
        return clientId;
    }

    public static void resetClientIdPrefs(Context context) {
        // Stores the client API id under its own key, so getClientIdPrefs called with that id as
        // default returns it.
        setClientIdPrefs(context, ClientData.getClientApiId());
    }

    public static void setClientIdPrefs(Context context, @NonNull String newClientId) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(context.getString(R.string.preferenceKeyClientId) + ClientData.getClientApiId(), newClientId);
        ed.apply();
    }


    public static void setAppNotFirstRun(Context context) {
        // Skips the write when the flag is already false.
        if (isAppFirstRun(context)) {
            SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean(context.getString(R.string.firstRunSharedPrefs), false);
            ed.apply();
        }
    }


    /**
     * The handler of the running check loop; null when no loop is running.
     */
    private static Handler accountStatusCheckHandler;

    private static class AccountStatusCheckHandler extends Handler {
        private final WeakReference<Context> contextWeakReference;

        AccountStatusCheckHandler(Context context) {
            // The no-argument Handler constructor binds to the calling thread's looper, so the
            // restart methods must run on a thread that has one, such as the main thread;
            // otherwise construction throws.
            super();
            // Only the application context is kept, and weakly, so the loop never pins an
            // activity.
            this.contextWeakReference = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextWeakReference.get();
            // If the context has been collected, nothing is loaded and no further message is sent,
            // which ends the loop.
            if (context != null) {
                String mLoadUrl = AppVariables.getAccountStatusUrl();
                ExecutorService appExecutor = AppVariables.getAppExecutor();
                AccountStatusDataLoader accountCheckTaskGetRequest = new AccountStatusDataLoader(context, false);
                accountCheckTaskGetRequest.executeOnExecutor(appExecutor, mLoadUrl);
                // Next check is scheduled after a random delay between one and two minutes
                long delay = (long) (60000.0 * (Math.random() + 1));
                // Reschedules itself until stopAccountCheckFunction ends the loop.
                sendMessageDelayed(obtainMessage(), delay);
            }
        }
    }

    public static void loadPortalSettings(Context context) {
        Executor appExecutor = AppVariables.getAppExecutor();
        // The executor and URL are read even for a null context, in which case no loader is
        // started.
        String mLoadUrl = AppVariables.getPortalSettingsUrl();
        if (context != null) {
            PortalSettingsLoader portalSettingsLoader = new PortalSettingsLoader(context.getApplicationContext());
            portalSettingsLoader.executeOnExecutor(appExecutor, mLoadUrl);
        }
    }

    public static void startAccountCheckFunctionImmediately(Context context) {
        // The first check runs after 500 ms; later ones follow the random delay in handleMessage.
        restartAccountCheck(context, 500);
    }


    public static void startAccountCheckFunction(Context context) {
        // The first check runs after 60000 ms, one minute.
        restartAccountCheck(context, 60000);
    }

    public static void stopAccountCheckFunction() {
        if (accountStatusCheckHandler != null) {
            // A null token removes every pending message and callback of this handler, so an
            // already scheduled check does not fire.
            accountStatusCheckHandler.removeCallbacksAndMessages(null);
        }
        accountStatusCheckHandler = null;
    }

    public static void onChannelsListViewItemClick(AdapterView<?> adapterView, int position) {
        // Only cursor-backed adapters are handled; any other item type is ignored.
        if (adapterView.getItemAtPosition(position) instanceof Cursor) {
            Cursor c = (Cursor) adapterView.getItemAtPosition(position);
            if (c != null && c.getCount() > 0) {
                // Reads the cursor's first row, then closes the cursor before posting the event.
                c.moveToFirst();
                String sUrl = c.getString(c.getColumnIndex("url"));
                int channelId = c.getInt(c.getColumnIndex("channelId"));
                int parentControl = c.getInt(c.getColumnIndex("parentControl"));
                String programTitle = c.getString(c.getColumnIndex("programName"));
                final String telemeterName = c.getString(c.getColumnIndex("telemeter_account_name"));
                final String telemeterTmsecName = c.getString(c.getColumnIndex("telemeter_tmsec_name"));
                c.close();

                // Carries the parent-control flag, channel id, URL and program title in a
                // player-start request on the default bus.
                BusProvider.postDefault(
                        new RequestStartPlayerEvent(parentControl, channelId, sUrl, programTitle)
                );

            }
        }
    }

    public static void onChannelsListViewItemLongClick(AdapterView<?> adapterView, int position) {
        if (adapterView.getItemAtPosition(position) instanceof Cursor) {
            Cursor c = (Cursor) adapterView.getItemAtPosition(position);
            if (c != null) {
                // Reads channelId from the cursor's first row and closes the cursor before posting
                // the context-menu event.
                c.moveToFirst();
                int channelId = c.getInt(c.getColumnIndex("channelId"));
                c.close();
                BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelId));
            }
        }
    }

    @Deprecated
    public static void setTemporarilyDisableAutoregistrationFlag(Context context, boolean isEnabled) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();
        // The value is stored as given under the disabled key, so true has the same effect as
        // blockAutoregistration and false the same as allowAutoregistration.
        ed.putBoolean(context.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientData.getClientApiId(), isEnabled);
        ed.apply();
    }


    public static void allowAutoregistration(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(context.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientData.getClientApiId(), false);
        ed.apply();
    }

    public static void blockAutoregistration(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(context.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientData.getClientApiId(), true);
        ed.apply();
    }


    public static boolean isAutoregistrationBlocked(Context context) {
        SharedPreferences sPref = AppVariables.getAppSharedPreferences(context);
        // Defaults to false, so autoregistration counts as allowed until blockAutoregistration
        // runs for the current client API id.
        return sPref.getBoolean(context.getString(R.string.preferenceKeyAutoregistrationDisabled) + ClientData.getClientApiId(), false);
    }

    private static void restartAccountCheck(Context context, int delayMillis) {
        // Stopping first leaves only one handler's message chain pending, since each handler
        // reschedules only itself.
        AppUtils.stopAccountCheckFunction();
        accountStatusCheckHandler = new AccountStatusCheckHandler(context);
        // obtainMessage with no arguments gives a what of 0; handleMessage ignores the message
        // contents.
        accountStatusCheckHandler.sendMessageDelayed(accountStatusCheckHandler.obtainMessage(), delayMillis);
    }
}
