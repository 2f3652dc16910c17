package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The POST twin of {@link AsyncGetJsonInputStreamParse}: the same request, sent as POST with the
 * parameters from buildGetRequestParams() also written as a form-encoded body.
 */
public abstract class AsyncPostJsonInputStreamParse<Params, Progress, Result>
        extends AsyncGetJsonInputStreamParse<Params, Progress, Result> {

    protected AsyncPostJsonInputStreamParse(Context appContext) {
        super(appContext);
    }

    @Override
    protected HttpURLConnection getConnection(HttpURLConnection conn, Map<String, String> queryParams) throws IOException {
        // Method, output mode and headers must all be set before getOutputStream(), which opens
        // the connection.
        super.getConnection(conn, queryParams);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // key=value pairs joined by '&', each part URL-encoded in UTF-8
        Uri.Builder bodyBuilder = new Uri.Builder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            bodyBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Without parameters getEncodedQuery() returns null and an empty body is sent. {q: "a b"}
        // gives "q=a%20b".
        String body = bodyBuilder.build().getEncodedQuery();
        OutputStream outputStream = conn.getOutputStream();
        try {
            outputStream.write(body != null ? body.getBytes("UTF-8") : new byte[0]);
        } finally {
            // The body must be complete and the stream closed before the response is read.
            outputStream.close();
        }
        return conn;
    }
}
