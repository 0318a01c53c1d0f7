/*
 * Sends one market request and keeps its JSON answer. A caller makes the connection with a URL,
 * creates a Parameter through it (which registers itself), sets the method and the base and
 * identity flags, calls requestJSON, and reads getResponse after OK. buildQuery merges Client's
 * device fields with the caller's pairs into one sorted, URL-encoded string, sent in the URL for
 * GET or in the body for POST.
 */
package com.miui.backup.cloud;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.market.sdk.MarketClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON request to the app market. The parameters come from the connection's Parameter, plus
 * the device's description (base parameters) and identity when asked for; Client holds both.
 */
class Connection {
    private static final String TAG = "Connection";
    private static final int TIMEOUT_MS = 10000;

    /** Client.init(context) gathers the device fields the base and identity parameters send. */
    static class Client extends MarketClient {
    }

    /**
     * URL_ERROR means the URL could not be opened, NETWORK_ERROR an I/O failure, SERVER_ERROR a
     * status other than 200, and RESULT_ERROR a body that is not a JSON object.
     */
    enum NetworkError {
        OK, URL_ERROR, NETWORK_ERROR, SERVER_ERROR, RESULT_ERROR
    }

    /** Creating one makes it this connection's parameters. */
    class Parameter {
        private final Map<String, String> mParams = new TreeMap<String, String>();

        Parameter() {
            // A second Parameter replaces the first, whose pairs are then no longer sent.
            mParameter = this;
        }

        void add(String key, String value) {
            mParams.put(key, value);
        }
    }

    private final String mUrl;
    private Parameter mParameter;
    /**
     * This is false by default, so a request is a POST unless setUseGet(true) was called.
     */
    private boolean mUseGet;
    private boolean mNeedBaseParameter;
    private boolean mNeedId;
    private JSONObject mResponse;

    Connection(String url) {
        mUrl = url;
    }

    void setUseGet(boolean useGet) {
        mUseGet = useGet;
    }

    void setNeedBaseParameter(boolean need) {
        mNeedBaseParameter = need;
    }

    void setNeedId(boolean need) {
        mNeedId = need;
    }

    /** The answer of the last requestJSON that returned OK. */
    JSONObject getResponse() {
        return mResponse;
    }

    NetworkError requestJSON() {
        // Cleared first, so a failed request leaves getResponse null rather than holding an
        // earlier answer.
        mResponse = null;
        String query = buildQuery();
        HttpURLConnection conn;
        try {
            // GET appends "?" and the query only when there is a query; POST keeps the bare URL
            // and sends the query as the body.
            URL url = new URL(mUseGet && query.length() > 0 ? mUrl + "?" + query : mUrl);
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "bad url " + mUrl, e);
            return NetworkError.URL_ERROR;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (!mUseGet) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "server answered " + conn.getResponseCode() + " for " + mUrl);
                return NetworkError.SERVER_ERROR;
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = Utils.toByteArrayOutputStream(in).toString("UTF-8");
            }
            // A body that is JSON but not an object, such as an array, also throws JSONException
            // and becomes RESULT_ERROR.
            mResponse = new JSONObject(body);
            return NetworkError.OK;
        } catch (IOException e) {
            Log.e(TAG, "request failed for " + mUrl, e);
            return NetworkError.NETWORK_ERROR;
        } catch (JSONException e) {
            Log.e(TAG, "answer is no JSON object for " + mUrl, e);
            return NetworkError.RESULT_ERROR;
        } finally {
            conn.disconnect();
        }
    }

    private String buildQuery() {
        // A TreeMap sorts by key and keeps the last put, so a caller pair with the same key as a
        // device field replaces it.
        Map<String, String> params = new TreeMap<String, String>();
        if (mNeedBaseParameter) {
            params.put("sdk", String.valueOf(Client.SDK_VERSION));
            params.put("os", Client.SYSTEM_VERSION);
            params.put("model", Client.MODEL);
            params.put("device", Client.DEVICE);
            params.put("la", Client.LANGUAGE);
            params.put("co", Client.COUNTRY);
            params.put("region", Client.REGION);
        }
        if (mNeedId) {
            // The identity fields are filled on the client's background thread.
            synchronized (Client.mLoadLock) {
                // The loop waits again on wakeups that come before loading is done. An interrupt
                // stops the wait and sends the identity fields as they are; null ones are dropped
                // below.
                while (!Client.mIsClientLoaded) {
                    try {
                        Client.mLoadLock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            params.put("imei", Client.IMEI_MD5);
            params.put("clientId", Client.CLIENT_ID);
        }
        if (mParameter != null) {
            params.putAll(mParameter.mParams);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null and empty values are left out, so {b=2, a=1, c=""} gives a=1&b=2.
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Form encoding turns a space into + and & into %26, so q = "a b&c" is sent as
            // q=a+b%26c.
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
