/*
 * Sends viewing statistics for one channel session on two timers: a report to the statistics
 * collector every 15 seconds and, when enableMediascope has accepted both names, a GET to the
 * audience meter every 30 seconds. startReportsPush and stopReportsPush are guarded by isStarted,
 * so repeated calls do nothing. enableMediascope has to run before startReportsPush, because the
 * meter timer is created only when isMediascopeEnabled is already true. Each meter hit copies the
 * shared parameters, adds the time and device ids in buildQueryUrl, and reads only the response
 * code.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;

/**
 * Сбор статистики об активности пользователя, отправление её на сервер статистики
 * + сбор статистики для Медиаскопа
 */
public class ReportsPush {

    /**
     * Sent as "dvtp" in every meter URL.
     */
    private static final byte DEVICE_TYPE_ANDROID = 3;

    /** The meter's address: the system property "tv.mediascope.url", by default the Mediascope counter. */
    private static final String MEDIASCOPE_METER_URL = System.getProperty("tv.mediascope.url", "http://www.tns-counter.ru/V13a");

    /**
     * Makes start and stop idempotent; finalize reads it too.
     */
    private boolean isStarted = false;

    private Context context;
    /**
     * Set only in the constructor and copied into each ReportSend that the report timer creates.
     */
    private String channelId;
    private String channelSession;


    @Nullable
    private Timer reportsPushTimer = null;
    @Nullable
    private Timer mediascopePushTimer = null;

    // MEDIASCOPE PARAMS
    private boolean isMediascopeEnabled = false;
    private String mediascopeAccountName;
    private String mediascopeTmsecName;
    /**
     * Holds catid, vcid, vcver and evtp in that order; the LinkedHashMap's insertion order becomes
     * the order of the pairs in the URL. Null until enableMediascope accepts its arguments.
     */
    private LinkedHashMap<String, String> mediascopeParameters;


    public ReportsPush(Context context, String channelId, String channelSession) {
        this.context = context;
        this.channelId = channelId;
        this.channelSession = channelSession;
    }

    public void startReportsPush() {
        if (!isStarted) {
            startReportingSend();
            startMediascope();
            isStarted = true;
        }
    }

    public void stopReportsPush() {
        if (isStarted) {
            stopReportingSend();
            stopMediascope();
            isStarted = false;
        }
    }

    /**
     * Подготавливает к отправке статистики для Медиаскопа
     */
    public void enableMediascope(String mediascopeAccountName, String mediascopeTmsecName, @Nullable String telemeterCatId,
                                 @Nullable String telemeterVcId, @Nullable String telemeterVcVersion, String mode) {
        // If either name is empty, the whole call is ignored: the meter stays off and any earlier
        // parameters are kept.
        if (!TextUtils.isEmpty(mediascopeAccountName) && !TextUtils.isEmpty(mediascopeTmsecName)) {
            this.mediascopeAccountName = mediascopeAccountName;
            this.mediascopeTmsecName = mediascopeTmsecName;
            this.isMediascopeEnabled = true;

            // EVTP - тип просмотра, зависит от режима
            byte evtp = 0;
            // Any mode other than "live", "vod" or "pvr" leaves evtp at 0; for example "pvr" gives
            // evtp "3".
            switch (mode) {
                case "live":
                    evtp = 1;
                    break;
                case "vod":
                    evtp = 2;
                    break;
                case "pvr":
                    evtp = 3;
                    break;
            }

            // Обновляемые параметры запроса
            mediascopeParameters = new LinkedHashMap<>();
            // Null ids are stored as they are; buildQueryUrl turns them into empty values.
            mediascopeParameters.put("catid", telemeterCatId);
            mediascopeParameters.put("vcid", telemeterVcId);
            mediascopeParameters.put("vcver", telemeterVcVersion);
            mediascopeParameters.put("evtp", String.valueOf(evtp));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops both timers if the object is collected while still started.
        if (isStarted) {
            stopReportsPush();
        }
        super.finalize();
    }

    /**
     * Запуск отправки статистики по активности пользователя
     */
    private void startReportingSend() {
        // Cancelling any previous timer first stops two report loops from running at once.
        stopReportingSend();
        reportsPushTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread. If context is null, the task cancels itself and no
                // further reports are sent.
                if (context != null) {
                    final String statisticCollectorUrl = AppVariables.getStatisticCollectorUrl();
                    ReportSend reportSend = new ReportSend(context, channelId, channelSession);
                    reportSend.execute(statisticCollectorUrl);
                } else {
                    this.cancel();
                }
            }
        };
        // The first report goes after 10 ms, then one every 15,000 ms.
        reportsPushTimer.schedule(timerTask, 10L, 15000L);
    }

    private void stopReportingSend() {
        if (reportsPushTimer != null) {
            reportsPushTimer.cancel();
            reportsPushTimer.purge();
        }
    }


    /**
     * Формирование телеметрических запросов
     */
    private String buildQueryUrl(LinkedHashMap<String, String> parameters, String accountName, String tmsecName) {
        // Whole seconds since the epoch; for example 12345678 ms gives 12345. vts and fts are
        // always equal here.
        long vts = (int) Math.floor(Calendar.getInstance().getTimeInMillis() / 1000);
        long fts = vts;

        parameters.put("vts", String.valueOf(vts)); // [vts]=vts -> текущее время в секундах
        parameters.put("fts", String.valueOf(fts)); // [fts]=fts -> текущее время в секундах
        parameters.put("dvtp", String.valueOf(DEVICE_TYPE_ANDROID)); // [dvtp]=dvtp -> тип устройства
        // These lookups run on every hit on the timer thread. getAdvertisingIdInfo blocks, so it
        // must not be called from the main thread.
        parameters.put("advid", getAdvertisingId()); // [advid]=Advertising ID
        parameters.put("adid", getAndroidDeviceId()); // [adid]=Android device ID
        // Separators are removed, so "aa:bb:cc" becomes "aabbcc".
        parameters.put("mac", Phone.getMacAddress().replaceAll("[:-]", "")); // [mac]=MAC-адрес
        parameters.put("app", context.getPackageName()); // [app]=app -> android application name

        StringBuilder urlOptionsBuilder = new StringBuilder();
        boolean isFirstParam = true;
        // Joins the pairs with ":" both between key and value and between pairs. For example,
        // catid "7", vcid null and evtp "1" give "catid:7:vcid::evtp:1", followed by the pairs
        // added above.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (isFirstParam) {
                isFirstParam = false;
            } else {
                urlOptionsBuilder.append(":");
            }

            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            // Removes colons and slashes so that a value cannot split a pair or the URL path; for
            // example "a/b:c" becomes "abc".
            value = value.replaceAll(":|/*", "");
            urlOptionsBuilder.append(key + ":" + value);
        }
        String urlOptions = urlOptionsBuilder.toString();
        // For account "acc" and tmsec "sec" the result is the meter address, then
        // "**catid:7:…**acc/ru/UTF-8/tmsec=sec/".
        return MEDIASCOPE_METER_URL + "**" + urlOptions + "**" + accountName + "/ru/UTF-8/tmsec=" + tmsecName + "/";
    }

    /**
     * Получение параметра для медиаскопа - AdvertisingID
     */
    private String getAdvertisingId() {
        // Returns a fixed id when the user has limited ad tracking, or when an I/O or Play
        // Services error prevents reading the id. Otherwise it returns the real advertising id.
        AdvertisingIdClient.Info adinfo = null;
        try {
            adinfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (adinfo.isLimitAdTrackingEnabled()) {
                return "00000000-0000-0000-0000-000000000000";
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return (adinfo != null) ? adinfo.getId() : "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Получение параметра для медиаскопа - Android Device ID
     */
    private String getAndroidDeviceId() {
        // Order of choice: ANDROID_ID when it is non-empty and not one specific value; otherwise a
        // name-based UUID from the telephony device id; otherwise, including when either lookup
        // throws, the app-instance UUID from Phone.
        String id = null;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
                //Ошибка с андроидом, берём этот вариант
                String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null) {
                    // nameUUIDFromBytes gives the same UUID for the same device id, so the value
                    // stays stable across runs.
                    id = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
                }
            } else id = androidId;
        } catch (Exception ignored) {
        }

        if (id == null) {
            id = Phone.getApplicationInstanceUUID(context);
        }

        return id;
    }


    private void startMediascope() {
        // Does nothing unless enableMediascope accepted its arguments before this call.
        if (isMediascopeEnabled) {
            stopMediascope();
            // stopMediascope has already cancelled the timer, so this repeat has no further
            // effect.
            if (mediascopePushTimer != null) {
                mediascopePushTimer.cancel();
                mediascopePushTimer.purge();
            }
            mediascopePushTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Copying leaves the shared map unchanged; the time and device entries are
                    // added only to this copy.
                    LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>(mediascopeParameters);
                    String mediascopeUrl = buildQueryUrl(parameters, mediascopeAccountName, mediascopeTmsecName);
                    // A malformed URI or a failed connection is printed, and the next scheduled
                    // run tries again.
                    try {
                        URI uri = new URI(mediascopeUrl);
                        URL url = uri.toURL();
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Only the response code is read and logged; the connection is then closed.
                        conn.connect();
                        final int responseCode = conn.getResponseCode();
                        Logger.debugCapture("mediascope response code: " + String.valueOf(responseCode));
                        conn.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            };
            // The first hit goes after 20 ms, then one every 30,000 ms.
            mediascopePushTimer.schedule(timerTask, 20L, 30000L);
        }
    }

    private void stopMediascope() {
        // With the meter disabled, no timer was ever created, so there is nothing to cancel.
        if (isMediascopeEnabled && mediascopePushTimer != null) {
            mediascopePushTimer.cancel();
            mediascopePushTimer.purge();
        }
    }


    /**
     * Класс, отсылающий статистику
     */
    private static class ReportSend extends AsyncGetJsonInputStreamParse<String, Void, String> {

        private final String channelId;
        private final String channelSession;

        ReportSend(Context context, String channelId, String channelSession) {
            super(context);
            this.channelId = channelId;
            this.channelSession = channelSession;
        }

        @Override
        protected Map<String, String> buildGetRequestParams() {
            // Adds the channel id, the session and a zero timeshift offset to the app's basic API
            // parameters.
            Map<String, String> nameValuePairs = AppUtils.getBasicApiGetRequestParams(context);
            nameValuePairs.put("channel_id", channelId);
            nameValuePairs.put("channel_session", channelSession);
            nameValuePairs.put("timeshift_offset", "0");
            return nameValuePairs;
        }

        @Override
        protected String parseJsonResponseInBackground(Context impulsAppContext, InputStream jsonStream) throws IOException {
            // Returns the response body as plain text without parsing it; onPostExecute only logs
            // it.
            return TvMiddlewareRequestParser.convertStreamToString(jsonStream);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Logger.debugCapture("Reports result: " + result);
        }
    }

}
