/*
 * Declares static accessors for a client API url, key and id; each one only throws a checked
 * Exception with the same message, so callers must catch or declare it.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

public class IClientData {

    public static String getClientApiUrl() throws Exception {
        throw new Exception("You must use override of this class");
    }

    public static String getClientApiKey() throws Exception {
        throw new Exception("You must use override of this class");
    }

    public static String getClientApiId() throws Exception {
        throw new Exception("You must use override of this class");
    }
}
