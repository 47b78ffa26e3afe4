/*
 * Opens HTTP connections with fixed connect and read timeouts and hands back the response stream
 * only for a 2xx status. GET uses the connection as it was opened. POST adds a User-Agent and a
 * UTF-8 form body before the status is read. Both paths share open and body, and both turn any
 * Throwable into a logged warning and a null.
 */
package com.rennenia.applib.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The transport of every server call: the body of a successful GET or form POST, or null on any
 * failure. It never throws, since some callers run outside any try.
 */
public class WebUtils {

    private static final String TAG = "WebUtils";
    /**
     * Milliseconds: 10 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public static InputStream getGETStream(String url) {
        try {
            return body(open(url));
        } catch (Throwable e) {
            Log.w(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    public static InputStream getPOSTStream(String url, String userAgent, Map<String, String> params) {
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An ampersand goes before every pair except the first, giving a=1&b=2.
                if (form.length() > 0) {
                    form.append('&');
                }
                // String.valueOf turns a null value into the text "null" instead of throwing.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            return body(connection);
        } catch (Throwable e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private static InputStream body(HttpURLConnection connection) throws Exception {
        // Integer division by 100 keeps only the status class. A 204 gives 2 and passes; a 302 or
        // a 404 gives 3 or 4, and the connection is dropped with a null result.
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            return null;
        }
        // This stream is not closed here; the caller must close it.
        return connection.getInputStream();
    }
}
