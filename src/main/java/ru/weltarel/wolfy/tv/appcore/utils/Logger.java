/*
 * Logs through Android's Log class and keeps static state for a remote error-reporting path. init
 * must run first: it turns a DSN into a base URL and port, turns the remote path on, reads the app
 * label and version, and builds the release name. debugCapture maps an ErrorLevel to a Log call
 * tagged with the app name. captureException chooses by level whether to print the stack trace,
 * call sendToSentry and log the message. isServerReachable is separate and touches none of this
 * state.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import ru.weltarel.wolfy.tv.appcore.R;
import ru.weltarel.wolfy.tv.appcore.model.Variables;

/**
 * Wrapper class for Sentry and Android logging
 */
public class Logger {
    /**
     * Holds the application context, not the caller's, so a static field does not keep an Activity
     * alive.
     */
    private static Context appContext;
    /**
     * Becomes true only when the DSN parses in init. captureException uses it to choose between a
     * single log line and the per-level switch.
     */
    private static boolean sentryEnabled = false;
    private static boolean consoleLoggingEnabled = true;
    private static boolean extrasEnabled = false;
    private static String gitRevision = null;
    private static String releaseName = "";
    private static String versionName = "";
    private static String appName = "";
    private static String serverBaseUrl = null;
    /**
     * Stays 80 unless the DSN gives an explicit port.
     */
    private static int serverPort = 80;

    private Logger() { }

    public static void init(Context context, String dsn){
        // A null context throws here, before the try block is reached.
        appContext = context.getApplicationContext();
        try{
            Uri uri = Uri.parse(dsn);
            String port = "";
            if (uri.getPort() >= 0){
                port = ":"+uri.getPort();
                serverPort = uri.getPort();
            }
            serverBaseUrl = uri.getScheme()+"://"+uri.getHost() + port;
            sentryEnabled = true;

        }
        catch(Exception err){
            Log.e("Sentry", "init err", err);
        }

        if (null != appContext){
            try {
                String packageName = appContext.getApplicationInfo().packageName;
                appName = getAppLabel(appContext, packageName);
                // If this lookup throws, the version comes from Variables. appName keeps whatever
                // getAppLabel had already set.
                versionName =  appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (Exception exc) {
                versionName = Variables.getVersionName();
            }
        }

        versionName = trimVersionSuffix(versionName);
        // With appName "Player" and versionName "2.3.1" this gives "Player 2.3".
        releaseName = appName + " " + versionName;

        resetExtrasFlag();
    }

    private static void resetExtrasFlag(){
        if (null!=serverBaseUrl) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try{
                        extrasEnabled = false;
                    }
                    catch(Exception exc){

                    }
                }
            });
            // run() runs the Runnable on the calling thread and starts no new one, so
            // extrasEnabled is already false when this returns.
            thread.run();
        }
    }

    /**
     * Cuts off the text after the last dot: "2.3.1" gives "2.3", "1." gives "1", and "5" stays
     * "5".
     */
    private static String trimVersionSuffix(String appVersion){
        int lastDotIndex = appVersion.lastIndexOf(".");
        if (lastDotIndex >= 0){
            return appVersion.substring(0, lastDotIndex);
        }

        return appVersion;
    }

    /**
     * Enables Sentry functionality.
     */
    public static void init(Context context, String dsn, String gitRevision) {
        init(context, dsn);
        // Set after init, so the revision stays null until this three-argument init has run;
        // sendToSentry only tags it when it is not null.
        Logger.gitRevision = gitRevision;
    }

    public static void setConsoleLoggingEnabled(boolean isEnabled){
        consoleLoggingEnabled = isEnabled;
    }

    public static boolean isConsoleLoggingEnabled(){
        return consoleLoggingEnabled;
    }

    public static void infoCapture(String message){
        debugCapture(message, ErrorLevel.INFO);
    }

    public static void debugCapture(String message, ErrorLevel errorLevel){
        // INFO messages always reach logcat, while other levels need console logging on. A null
        // message is logged as the text "null".
        if (consoleLoggingEnabled || ErrorLevel.INFO == errorLevel){
            if (null == message) {
                message = "null";
            }
            switch(errorLevel){
                case FATAL:
                    Log.wtf(appName, message);
                    break;
                case ERROR:
                    Log.e(appName, message);
                    break;
                case WARNING:
                    Log.w(appName, message);
                    break;
                case INFO:
                    Log.i(appName, message);
                    break;
                default:
                    // DEBUG falls through to this default and is logged with Log.d.
                    Log.d(appName, message);
                    break;
            }
        }
    }

    public static void debugCapture(String message){
        // Defaults to ERROR. captureException's DEBUG case and its path after sending therefore
        // log at error priority.
        debugCapture(message, ErrorLevel.ERROR);
    }

    public static void captureException(Throwable exception){
        // Overloads without a level use FATAL, and those without a message use "Critical error".
        captureException(exception, ErrorLevel.FATAL, "Critical error");
    }

    public static void captureException(Throwable exception, String message){
        captureException(exception, ErrorLevel.FATAL, message);
    }

    public static void captureException(Throwable exception, ErrorLevel errorLevel){
        captureException(exception, errorLevel, "Critical error");
    }

    /**
     * Captures Exception and logs it
     * @param exception Exception to capture
     */
    public static void captureException(Throwable exception, ErrorLevel sentryEventLevel, String message) {
        // A null exception is ignored completely.
        if (null != exception){
            String exMessage = exception.getMessage();
            // With the remote path off, the level is ignored and one error line is written. A null
            // exception message with message "load" gives "Critical error:Critical error ; load".
            if (!sentryEnabled){
                exMessage = exMessage!=null?exMessage:"Critical error";
                Log.e(appName, "Critical error:" +  exMessage + " ; " + message);
            }
            else{
                // FATAL and ERROR print the stack trace if console logging is on, then reach
                // sendToSentry. WARNING reaches it with no local trace. INFO and DEBUG only log
                // locally and return before sending.
                switch (sentryEventLevel){
                    case FATAL:
                    case ERROR:
                        if (consoleLoggingEnabled){
                            exception.printStackTrace();
                        }
                        break;
                    case WARNING:
                        break;
                    case INFO:
                        // Passing INFO makes this line log even when console logging is off.
                        debugCapture(message + ":" + exMessage, ErrorLevel.INFO);
                        return;
                    case DEBUG:
                        debugCapture(message + ":" + exMessage);
                        if (consoleLoggingEnabled){
                            exception.printStackTrace();
                        }
                        return;
                    default:
                        debugCapture(message + ":" + exMessage);
                        return;
                }
                sendToSentry(exception, sentryEventLevel, message);
                // Logged as ERROR, so this line is dropped while console logging is off.
                debugCapture(message + ":" + exMessage);
            }
        }
    }

    /**
     * Each constant stores a lowercase label of its own name.
     */
    public enum ErrorLevel {
        FATAL("fatal"),
        ERROR("error"),
        WARNING("warning"),
        INFO("info"),
        DEBUG("debug");

        private final String label;

        ErrorLevel(String value){ label = value; }
    }

    /**
     * If the package lookup fails, the string resource is used as the label instead.
     */
    private static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {}
        return (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : context.getString(R.string.sentryExtraLoggerName));
    }

    /**
     * Returns true only with a connected active network and a response code of 200 or 302. It
     * waits up to 3000 ms to connect, and a malformed URL or any IOException gives false.
     */
    public static boolean isServerReachable(Context context, String serverUrl) {

        boolean bRet = false;
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMan.getActiveNetworkInfo();
        if ((netInfo != null) && (netInfo.isConnected())) {
            try {
                URL urlServer = new URL(serverUrl);
                HttpURLConnection urlConn = (HttpURLConnection) urlServer.openConnection();
                urlConn.setConnectTimeout(3000);
                urlConn.connect();

                if ((urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) || (urlConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                urlConn.disconnect();
            } catch (MalformedURLException e1) {
                bRet = false;
            } catch (IOException e) {
                bRet = false;
            }
        }
        return bRet;
    }

    private static void sendToSentry(Throwable exception, ErrorLevel sentryEventLevel, String message){
        // Calls resetExtrasFlag before reading extrasEnabled, so the flag is read just after that
        // reset.
        resetExtrasFlag();
        if (extrasEnabled) {
            HashMap<String, String> extra = new HashMap<String, String>();
            // Build.SUPPORTED_ABIS exists from Lollipop (API 21) on. Older devices report the
            // single CPU_ABI.
            final String cpuAbi = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? Arrays.toString(android.os.Build.SUPPORTED_ABIS) : String.valueOf(android.os.Build.CPU_ABI);
            // Map keys come from string resources, so renaming a key means editing the resource.
            extra.put(appContext.getString(R.string.sentryExtraCpuAbi), cpuAbi);
            extra.put(appContext.getString(R.string.sentryExtraDevice), String.valueOf(android.os.Build.DEVICE));
            extra.put(appContext.getString(R.string.sentryExtraProductName), Build.MANUFACTURER+" "+android.os.Build.PRODUCT);
            extra.put(appContext.getString(R.string.sentryExtraModelName), String.valueOf(Build.MODEL));
            HashMap<String, String> tags = new HashMap<String, String>();
            String userId = null;
            if (null!=appContext){
                String connectionTypeString = Connectivity.getConnectionTypeString(appContext);
                extra.put(appContext.getString(R.string.sentryExtraConnectionType), connectionTypeString);
                extra.put(appContext.getString(R.string.sentryExtraAppName), appName);
                try {
                    tags.put(appContext.getString(R.string.sentryExtraPackageName), appContext.getPackageName());
                    int accountId = Variables.getAccountIdVariable();
                    // An account id of -1 adds no client id. userId then stays null, and the user
                    // tag becomes "id:null".
                    if (accountId != -1){
                        userId = String.valueOf(accountId);
                        extra.put(appContext.getString(R.string.sentryExtraClientId), userId);
                    }
                    tags.put("sentry:user", "id:"+userId);
                    extra.put(appContext.getString(R.string.sentryExtraIp), Variables.getIpAddressVariable());
                }catch (Exception exc){

                }
                tags.put(appContext.getString(R.string.sentryExtraAppVersion), versionName);
                tags.put(appContext.getString(R.string.sentryExtraAndroidApiLevel), String.valueOf(android.os.Build.VERSION.SDK_INT));
                extra.put(appContext.getString(R.string.sentryExtraAndroidReleaseVersion), String.valueOf(android.os.Build.VERSION.RELEASE));
                if (null !=gitRevision){
                    tags.put(appContext.getString(R.string.sentryExtraAppRevision), gitRevision);
                }
            }
        }
    }
}
