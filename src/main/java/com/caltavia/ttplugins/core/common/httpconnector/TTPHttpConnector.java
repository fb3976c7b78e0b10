/*
 * Performs one blocking HTTP GET per getData call and returns the status code with the body
 * decoded as UTF-8. A scheme is added to an address that has none, chosen by the HTTPS flag given
 * at construction. Network failures are logged and reported as null. Because the call blocks, it
 * must run off the main thread, where Android rejects network calls.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TTPHttpConnector {

    private static final String TAG = TTPHttpConnector.class.getSimpleName();
    private final boolean mWorkWithHttps;

    /**
     * Package-private, so instances come from TTPHttpConnectorFactory.
     */
    TTPHttpConnector(boolean workWithHttps) {
        mWorkWithHttps = workWithHttps;
    }

    /**
     * GETs the address (the scheme is added when it has none) and answers the response code and
     * body, or null when the server can't be reached.
     */
    public Pair<Integer, String> getData(String address, int timeoutMillis, boolean followRedirects) {
        if (!address.contains("://")) {
            address = (mWorkWithHttps ? "https://" : "http://") + address;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(followRedirects);
            int code = connection.getResponseCode();
            // Responses with code 400 and up carry their body on the error stream, and
            // getInputStream would throw for them. The error stream itself can be null, which
            // gives a null body while the code is kept.
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Pair<Integer, String>(code, body == null ? null : new String(body.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "getData:: " + address + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
