/*
 * Holds process-wide values in static fields shared by every caller: the app version name, an IP
 * address and an account id, each read and replaced through static accessors.
 */
package ru.weltarel.wolfy.tv.appcore.model;

import android.annotation.SuppressLint;

public abstract class Variables {

    public static final String EMPTY_STRING = "";
    public static final String REQUEST_POST = "POST";
    @Deprecated()
    public static final String REQUEST_GET = "GET";

    private static String ipAddress = "";
    /**
     * Starts at -1 until setAccId replaces it.
     */
    private static int accountId = -1;
    protected static String versionName = "not defined";

    @SuppressLint("unused")
    private Variables() {
    }

    /**
     * Writes the static field, so each new instance replaces the version name that getVersionName
     * returns for the whole process.
     */
    public Variables(String appVersionName) {
        Variables.versionName = appVersionName;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getIpAddressVariable() {
        return ipAddress;
    }

    public static void setIp(String ip) {
        Variables.ipAddress = ip;
    }

    public static int getAccountIdVariable() {
        return accountId;
    }

    public static void setAccId(int accId) {
        Variables.accountId = accId;
    }
}
