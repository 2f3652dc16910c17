package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

/**
 * Facts about the device: its API level, its MAC address and an id of this app installation.
 */
public class Phone {

    /**
     * Renaming this file or the key below makes every existing installation get a new id.
     */
    private static final String INSTANCE_PREFERENCES_FILE = "application_instance.xml";
    private static final String INSTANCE_UUID_KEY = "application_instance_uuid";

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The hardware address of the first network interface that has one, as AA:BB:CC:DD:EE:FF;
     * "" when none can be read.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                // Interfaces without a readable hardware address are skipped.
                if (hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }
                StringBuilder macBuilder = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // The separator goes only between bytes, so there is no leading colon.
                    if (macBuilder.length() > 0) {
                        macBuilder.append(':');
                    }
                    // Formatter treats a negative byte as unsigned, so byte -85 gives "AB" and
                    // byte 5 gives "05".
                    macBuilder.append(String.format("%02X", b));
                }
                return macBuilder.toString();
            }
        } catch (SocketException e) {
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
        }
        return "";
    }

    /**
     * A random UUID made on the first call and kept in the app's preferences, so it lasts as long
     * as this installation.
     */
    public static String getApplicationInstanceUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INSTANCE_PREFERENCES_FILE, Context.MODE_PRIVATE);
        String uuid = prefs.getString(INSTANCE_UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes in the background; the in-memory preferences already hold the new
            // value for later calls.
            prefs.edit().putString(INSTANCE_UUID_KEY, uuid).apply();
        }
        return uuid;
    }
}
