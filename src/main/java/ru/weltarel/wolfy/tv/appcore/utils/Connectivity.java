package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state of the device: whether a network is connected, its type and the device's own
 * address.
 */
public class Connectivity {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, as a missing active network does.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The type of the active network, e.g. "WIFI" or "MOBILE LTE"; "NONE" without a network.
     */
    public static String getConnectionTypeString(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        // Mobile networks report a subtype such as "LTE", which is appended to the type; an empty
        // subtype gives the type name alone.
        String subtypeName = networkInfo.getSubtypeName();
        if (subtypeName == null || subtypeName.isEmpty()) {
            return networkInfo.getTypeName();
        }
        return networkInfo.getTypeName() + " " + subtypeName;
    }

    /**
     * The first address of a non-loopback interface, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are taken in the order the system lists them, and the
            // first match is returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    // Any address that is not Inet4Address is treated as IPv6.
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && !isIPv4) {
                        // drop the zone suffix, e.g. fe80::1%wlan0
                        String hostAddress = address.getHostAddress();
                        int zoneIndex = hostAddress.indexOf('%');
                        return zoneIndex < 0 ? hostAddress : hostAddress.substring(0, zoneIndex);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is logged and ends in "".
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
        }
        return "";
    }
}
