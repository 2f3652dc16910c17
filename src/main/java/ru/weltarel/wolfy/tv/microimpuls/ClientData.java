package ru.weltarel.wolfy.tv.microimpuls;

import ru.weltarel.wolfy.tv.appcore.utils.IClientData;

/**
 * The operator's client data: middleware address, API key and client id. The middleware address
 * is a setting (system property "tv.middleware.url"), by default the middleware on this machine.
 */
public class ClientData extends IClientData {

    private static final String CLIENT_API_URL_PROPERTY = "tv.middleware.url";
    private static final String DEFAULT_CLIENT_API_URL = "http://127.0.0.1:8080";

    public static String getClientApiUrl() {
        // The property is read on every call, so setting it later changes all URLs built after
        // that.
        return System.getProperty(CLIENT_API_URL_PROPERTY, DEFAULT_CLIENT_API_URL);
    }

    public static String getClientApiKey() {
        return "dimm-api-key";
    }

    public static String getClientApiId() {
        return "1";
    }

    public static String getTariffSelectUrl() {
        return getClientApiUrl() + "/tariffs/";
    }

    public static String getIconsBaseUrl() {
        return getClientApiUrl();
    }
}
