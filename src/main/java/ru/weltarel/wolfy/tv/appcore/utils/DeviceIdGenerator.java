/*
 * Produces a device identifier and caches it in the caller's SharedPreferences, rebuilding it when
 * the stored scheme version key is absent. Rebuilding tries a telephony or serial id joined with
 * ANDROID_ID, then a staged search of system serial properties, Build serial, ANDROID_ID and
 * telephony id, and finally a random UUID persisted in its own preferences store.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceIdGenerator {

    /**
     * Returns the cached id when both the id and its version key are stored; otherwise resolves
     * one and saves it under deviceIdPreference. Example: on first run there is no version key, so
     * 1 is written, any old id is dropped and a fresh id is stored.
     */
    public static String getDeviceId(Context context, SharedPreferences appSettings) {
        String deviceIdentifier = null;

        Context appContext = context.getApplicationContext();

        String deviceIdentifierName = "deviceIdPreference";
        String deviceIdentifierVersionName = "deviceIdPreferenceVersion";
        // Selects the resolution strategy in the switch below; only value 1 has one.
        int currentPrefVerValue = 1;

        deviceIdentifier = appSettings.getString(deviceIdentifierName, null);

        // reset data, deprecate old version
        int deviceIdentifierSavedVersion = appSettings.getInt(deviceIdentifierVersionName, -1);
        // A missing version key reads as -1, so ids saved before the key existed are discarded and
        // regenerated.
        if (deviceIdentifierSavedVersion < 0) {
            SharedPreferences.Editor e = appSettings.edit();
            e.putInt(deviceIdentifierVersionName, currentPrefVerValue);
            e.apply();
            deviceIdentifier = null;
        }

        // update (or create new)
        if (deviceIdentifier == null) {
            switch (currentPrefVerValue) {
                case 1:
                    deviceIdentifier = resolveDeviceId(appContext);
                    break;
                default:
                    break;
            }

            // save updates to settings
            SharedPreferences.Editor e = appSettings.edit();
            e.putString(deviceIdentifierName, deviceIdentifier);
            e.apply();
        }
        return deviceIdentifier;
    }

    /**
     * Tries three sources in order, accepting the first result that is neither empty nor "unknown"
     * in any letter case; an exception from the hardware read is logged as a warning and treated
     * as no result.
     */
    private static String resolveDeviceId(Context appContext) {
        String deviceIdentifier = null;

        // Try real
        try {
            deviceIdentifier = readHardwareDeviceId(appContext);
        } catch (Exception ex) {
            Logger.captureException(ex, Logger.ErrorLevel.WARNING);
        }

        // rollback soft (serial number)
        if (TextUtils.isEmpty(deviceIdentifier) || "unknown".equalsIgnoreCase(deviceIdentifier)) {
            deviceIdentifier = readSerialNumber(appContext);
        }

        // rollback hard (uuid)
        if (TextUtils.isEmpty(deviceIdentifier) || "unknown".equalsIgnoreCase(deviceIdentifier)) {
            // Last resort: a stored random UUID, so an id is produced even when every device
            // source fails.
            deviceIdentifier = getOrCreateRandomUuid(appContext);
        }
        return deviceIdentifier;
    }

    /**
     * Returns "device_id android_id", for example "ABC123 9f1e" from device id ABC123 and
     * ANDROID_ID 9f1e, or null when ANDROID_ID is null or both the telephony id and the serial are
     * null or "unknown".
     */
    private static String readHardwareDeviceId(Context appContext) {
        String deviceIdentifier = null;

        // несколько попыток чтения deviceId

        String android_id = null;
        String device_id = null;

        try {
            android_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
            device_id = telephonyManager != null ? telephonyManager.getDeviceId() : "unknown";
        } catch (Exception e) {
            //nothing to do
        }
        if (android_id != null) {
            if (device_id == null || "unknown".equals(device_id)) {
                // Build.getSerial is used from API 26 on and may throw, which is logged and leaves
                // device_id unchanged; older releases read the Build.SERIAL field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        device_id = Build.getSerial();
                    } catch (Exception e) {
                        Logger.debugCapture("Get serial error : " + e.getMessage());
                    }
                } else {
                    device_id = Build.SERIAL;
                }
                if (device_id == null || "unknown".equals(device_id)) {
                    device_id = null;
                } else {
                    deviceIdentifier = device_id + " " + android_id;
                }
            } else {
                deviceIdentifier = device_id + " " + android_id;
            }
        }

        return deviceIdentifier;
    }

    /**
     * Walks stages 0 to 3 in order, returning at the first value that is non-empty and not
     * "unknown"; once code reaches 4 the default case returns "unknown". A stage that fails or
     * yields nothing keeps the previous stage's value, which the same check then rejects.
     */
    @SuppressLint("HardwareIds")
    private static String readSerialNumber(Context appContext) {
        String deviceIdentifier = null;

        // algorithm stage
        int code = 0;

        // search by signes
        while (code >= 0) {
            switch (code) {
                // 1 - спец. запрос на получение системных значений
                case 0:
                    try {
                        @SuppressLint("PrivateApi")
                        Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");

                        Method getMethod = systemPropertiesClass.getMethod("get", String.class);

                        final String serialnoProductProperty = "ro.product.serialno";
                        // The first invoke argument is ignored because get is static;
                        // ro.product.serialno is preferred and ro.serialno is read only when it is
                        // empty or "unknown".
                        deviceIdentifier = (String) getMethod.invoke(systemPropertiesClass, serialnoProductProperty);

                        // if is defined && initial code correct
                        if (!TextUtils.isEmpty(deviceIdentifier) && !"unknown".equalsIgnoreCase(deviceIdentifier)) {
                            return deviceIdentifier;
                        }

                        final String serialnoProperty = "ro.serialno";
                        deviceIdentifier = (String) getMethod.invoke(systemPropertiesClass, serialnoProperty);
                    } catch (Exception e) {
                        Logger.infoCapture("DeviceId read error : " + e.getMessage());
                    }
                    break;
                //  2 - альтернативный способ
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            deviceIdentifier = Build.getSerial();
                        } catch (Exception e) {
                            Logger.debugCapture("Get serial error : " + e.getMessage());
                        }
                    } else {
                        deviceIdentifier = Build.SERIAL;
                    }
                    break;
                // 3 - android id
                case 2:
                    deviceIdentifier = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                //  4 - если нет не одного способа... использует imei как последня. надежда
                case 3:
                    try {
                        // A null manager causes an exception that is caught and logged, leaving
                        // the earlier value to be rejected.
                        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

                        deviceIdentifier = manager.getDeviceId();
                    } catch (Exception e) {
                        Logger.infoCapture("Telephony DeviceId read error : " + e.getMessage());
                    }
                    break;
                default:
                    return "unknown";
            }

            // if is defined && initial code correct
            if (!TextUtils.isEmpty(deviceIdentifier) && !"unknown".equalsIgnoreCase(deviceIdentifier)) {
                return deviceIdentifier;
            }

            code++;
        }

        // empty or not valid
        return "unknown";
    }

    /**
     * Возвращает случайный UUID, сохранённый в настройках приложения
     * (создаёт и сохраняет его при первом вызове)
     */
    private static String getOrCreateRandomUuid(Context appContext) {
        final String identifierFile = "device_id.xml";
        final String identifierField = "device_id";

        SharedPreferences prefs = appContext.getSharedPreferences(identifierFile, Context.MODE_PRIVATE);
        String id = prefs.getString(identifierField, null);

        // Only the first call generates and saves a UUID; apply writes asynchronously, but the
        // in-memory value is returned at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(identifierField, id).apply();
        }
        return id;
    }

}
