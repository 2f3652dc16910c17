/*
 * Runs an HTTP GET on an AsyncTask worker thread and hands the response body to a subclass parser.
 * The subclass supplies query parameters through buildGetRequestParams and turns the stream into
 * the result through parseJsonResponseInBackground, and the first execute argument is the base
 * URL. doInBackground calls doRequest, which opens the connection through openConnection and
 * getConnection, connects, and unwraps gzip or deflate bodies. The connection is kept in a field
 * so that the parsing step can disconnect it once the stream is read. Failures are logged, may
 * raise a toast, and leave the result null instead of throwing.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;

import im.micro.dimm.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusDataLoader;

public abstract class AsyncGetJsonInputStreamParse<Params, Progress, Result>
        extends AsyncTask<String, Progress, Result> {
    /**
     * Keeps the application-wide context, not the one passed in, and uses it for strings, toasts
     * and the account reload.
     */
    protected final Context context;
    public static final int CONNECT_TIMEOUT_MILLISECONDS_LONG = 12000;
    public static final int CONNECT_TIMEOUT_MILLISECONDS_SHORT = 5000;
    /**
     * Applies to connecting only, because the read timeout is always the long value in
     * getConnection; subclasses can lower it with setConnectTimeout before execution.
     */
    protected int connectTimeout = CONNECT_TIMEOUT_MILLISECONDS_LONG;
    /**
     * Set by downloadUrl and shared with doInBackground, which disconnects it after parsing; it
     * holds the last connection this task opened.
     */
    private HttpURLConnection conn = null;

    protected AsyncGetJsonInputStreamParse(Context appContext) {
        context = appContext.getApplicationContext();
    }
    protected void setConnectTimeout(int connectTimeoutMilliseconds){
        connectTimeout = connectTimeoutMilliseconds;
    }

    @Override
    protected Result doInBackground(String... params) {
        // Null when the request failed, returned a status other than 200, or returned 403; in
        // those cases nothing is parsed and the result stays null.
        final InputStream response = doRequest(params);
        Result result = null;
        if (response != null) {
            try {
                BufferedInputStream buffInputStream = new BufferedInputStream(response);
                result = parseJsonResponseInBackground(context, buffInputStream);
            } catch (JsonParseException e) {
                Logger.captureException(e, Logger.ErrorLevel.FATAL, "Json parser exception");
                showToast(R.string.asyncNetworkConnectionErrorToast);
            } catch (JsonGenerationException e) {
                Logger.captureException(e, Logger.ErrorLevel.ERROR, "Json generation exception");
                showToast(R.string.asyncNetworkConnectionErrorToast);
            } catch (InterruptedIOException e) {
                Logger.captureException(e, Logger.ErrorLevel.INFO, "Json getting interrupted");
            } catch (IOException e) {
                Logger.captureException(e, Logger.ErrorLevel.WARNING, "Stream exception");
                showToast(R.string.asyncNetworkConnectionErrorToast);
            } catch (SQLiteFullException e) {
                showToast(R.string.deviceMemoryIsFull, Toast.LENGTH_LONG);
            } catch (SQLiteException e) {
                if (params != null && params[0] != null) {
                    Logger.captureException(e, Logger.ErrorLevel.WARNING, params[0]);
                }
            } finally {
                // Reached only when a stream was returned, which means downloadUrl set conn, so
                // both the stream and the connection are released here.
                try {
                    response.close();
                    conn.disconnect();
                } catch (IOException conex) {
                    Logger.debugCapture("HttpError: conn.disconnect()");
                }
            }
        }
        return result;
    }

    protected abstract Result parseJsonResponseInBackground(Context impulsAppContext, InputStream stream)
            throws IOException;

    private void showToast(@StringRes int stringInt){
        showToast(stringInt, Toast.LENGTH_SHORT);
    }

    /**
     * Runs on the worker thread, so the message is passed to AppUtils.showMainLoopToast, and every
     * message shown is also logged at INFO level.
     */
    private void showToast(@StringRes int stringInt, int toastDuration){
        if (context != null){
            final String errorMessage = context.getString(stringInt);
            AppUtils.showMainLoopToast(context, errorMessage, toastDuration, null);
            Logger.captureException(new Exception(errorMessage), Logger.ErrorLevel.INFO);
        }
    }
    private InputStream doRequest(String[] params){
        InputStream response = null;
        // Subclass parameters are built here on the worker thread, before any connection is
        // opened, so any state they read must be set before super.doInBackground runs.
        Map<String, String> queryParams = buildGetRequestParams();
        try {
            String url = params[0];
            response = downloadUrl(url, queryParams);
        } catch (SocketTimeoutException | UnknownHostException e) {
            showToast(R.string.socketTimeoutExceptionWarning);
        } catch (MalformedURLException | URISyntaxException e) {
            Logger.captureException(e, Logger.ErrorLevel.FATAL);
        } catch (InterruptedIOException e) {
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
            e.printStackTrace();
            response = null;
        } catch (IOException io) {
            Logger.captureException(io, Logger.ErrorLevel.ERROR);
            io.printStackTrace();
        } catch (Exception e) {
            Logger.captureException(e, Logger.ErrorLevel.ERROR);
            e.printStackTrace();
            showToast(R.string.asyncNetworkConnectionErrorToast);
        }
        return response;
    }

    /**
     * Returns the body stream for a 200 response, decoded according to Content-Encoding, and
     * returns null for any other status after handling it; for example, a 200 with
     * Content-Encoding gzip returns a GZIPInputStream over the connection stream.
     */
    private InputStream downloadUrl(String baseUrl, Map<String, String> queryParams) throws IOException, URISyntaxException {
        InputStream is = null;
        conn = getConnection(openConnection(baseUrl, queryParams), queryParams);

        // Parsed from the base URL without the query parameters and used only in the error log for
        // codes other than 200 and 403.
        URI uri = new URI(baseUrl);
        URL url = uri.toURL();
        try {
            // Starts the query
            conn.connect();
        } catch (Exception e) {
             showToast(R.string.connectionEstablishingError, Toast.LENGTH_SHORT);
             // No second connect through getResponseCode: the request ends here.
             return null;
        }
        int responseCode = conn.getResponseCode();
        if (HttpURLConnection.HTTP_OK == responseCode) {
            is = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                is = new GZIPInputStream(is);
            } else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                is = new InflaterInputStream(is);
            }

        } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode){
            // A 403 starts an account status check and yields no stream.
            reInitAccount();
        } else {
            Logger.captureException(new ConnectException("Server response code: " + responseCode), Logger.ErrorLevel.ERROR, "On URL: " + url.toString());
        }
        // Without a stream to read, the caller never disconnects, so it is done here.
        if (is == null) conn.disconnect();
        return is;
    }

    /**
     * Appends each query parameter to the base URL with Android's Uri.Builder, which encodes keys
     * and values, then opens a connection only for http or https; any other scheme logs a FATAL
     * entry and returns null.
     */
    private HttpURLConnection openConnection(String baseUrl, Map<String, String> queryParams) throws IOException, URISyntaxException {
        HttpURLConnection conn = null;
        // Building the request URL with its query parameters
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            uriBuilder.appendQueryParameter(key, value);
        }
        URI uri = new URI(uriBuilder.build().toString());
        URL url = uri.toURL();
        String protocol = url.getProtocol();
        Logger.debugCapture(url.toString());
        if ("https".equals(protocol)) {
            conn = (HttpsURLConnection) url.openConnection();
        } else if ("http".equals(protocol)) {
            conn = (HttpURLConnection) url.openConnection();
        }
        if (conn == null){
            Logger.captureException(new Exception("Http connection initialize failed"), Logger.ErrorLevel.FATAL);
            conn = null;
        }
        return conn;
    }
    /**
     * Protected so subclasses can change headers or timeouts; it configures the connection it is
     * given and returns that same object.
     */
    protected HttpURLConnection getConnection(HttpURLConnection conn, Map<String, String> queryParams) throws IOException {
        // Method
        conn.setRequestMethod("GET");
        // Set input true
        conn.setDoInput(true);
        // Accept-Encoding
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        // User-Agent
        conn.setRequestProperty("User-Agent", AppVariables.getUserAgent());

        // The read timeout is fixed at the long value while the connect timeout follows the
        // connectTimeout field, so after setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS_SHORT) a
        // request waits up to 5000 ms to connect and 12000 ms for each read.
        conn.setReadTimeout(CONNECT_TIMEOUT_MILLISECONDS_LONG);
        conn.setConnectTimeout(connectTimeout);
        conn.setUseCaches(false);

        return conn;
    }
    /**
     * Does nothing without a context; otherwise the loader is started on the shared app executor
     * against the account status URL, so it runs apart from this task.
     */
    private void reInitAccount() {
        if (context != null) {
            final String url = AppVariables.getAccountStatusUrl();
            ExecutorService executor = AppVariables.getAppExecutor();

            AccountStatusDataLoader accountCheckTaskGetRequest =
                    new AccountStatusDataLoader(context, true);
            accountCheckTaskGetRequest.executeOnExecutor(executor, url);
        }
    }

    /**
     * Query parameters for the request, called once per execution from doRequest on the worker
     * thread.
     */
    protected abstract Map<String, String> buildGetRequestParams();
}
