/*
 * Builds request URLs for the backup file service, signs and sends form-encoded GET and POST
 * requests that return JSON, reports the kind of the active network, and derives a device uuid
 * from IMEI and MAC. Every URL starts from sfsUrl, so the host property changes all endpoints
 * together. Device.init must run before getUuid returns anything other than null.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.kss.KssDef;

import com.miui.backup.Coder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.net.ExtendedAuthToken;
import miui.net.exception.MiCloudServerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUtils {

    // The system property "com.miui.backup.cloud.host" (e.g. "http://127.0.0.1:8080") replaces the file service host.
    private static String sfsUrl() {
        return System.getProperty("com.miui.backup.cloud.host", "http://sfsapi.backup.example") + "/mic/sfs/v2";
    }

    /**
     * Each endpoint is the base, then "/user/" with the account name, then the "backup" namespace,
     * then an action path.
     */
    public static String createFileURL(Account account) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/file";
    }
    
    public static String createDirURL(Account account) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/dir";
    }

    public static String commitFileURL(Account account) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/file/storage";
    }
    
    /**
     * The file id is placed into the path as given, with no encoding.
     */
    public static String downloadFileURL(Account account, String id) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/file/" + id + "/storage";
    }

    public static String deleteFileURL(Account account, String id) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/file/" + id + "/delete";
    }

    public static String deleteDirURL(Account account, String id) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/dir/" + id + "/delete";
    }
    
    public static String listDirURL(Account account, String id) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/dir/" + id + "/list";
    }

    public static String getInfoURL(Account account) {
        return sfsUrl() + "/user/"+ account.name + "/ns/" +
            "backup" + "/info";
    }

    /**
     * The given parameter list is modified in place: "data" and "signature" are appended to it.
     */
    public static JSONObject postToXiaomi(String url, 
            ArrayList<NameValuePair> parameters, 
            JSONObject data,
            Account account,
            ExtendedAuthToken token) 
            throws IllegalBlockSizeException, BadPaddingException, JSONException,
            IOException, MiCloudServerException  {

        Header cookie = null;

        // A null list is replaced, so callers may pass no extra parameters.
        if(parameters == null) {
            parameters = new ArrayList<NameValuePair>();
        }

        /**
         * 1)put data to parameters, encrypted when a token is given<br>
         * 2)request httpClient with cookie and method<br>
         * 3)parse return data as json object
         */
        if(data != null) {
            String sdata = data.toString();
            if(token != null) {
                // With a token, the JSON body is encrypted with token.security before it is added;
                // without one it is sent as plain text.
                sdata = NetworkUtils.encodeData(token.security, sdata);
            }
            parameters.add(new BasicNameValuePair("data", sdata));
        }

        // The signature is computed after "data" has been added, so it covers the body; it and the
        // cookie are added only when both account and token are present.
        if(account != null && token != null) {
            String signature = NetworkUtils.getSignature(NetworkUtils.HttpMethod.POST, url, parameters,
                    token.security);
            parameters.add(new BasicNameValuePair("signature", signature));
            cookie = NetworkUtils.getCookies(account, token);
        }

        // Parameters are sent as a UTF-8 form body.
        HttpEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");

        String jsonString;
        // The response is decoded with the same token security used for encryption, then parsed as
        // JSON; a non-JSON reply throws JSONException.
        if(token != null) {
             jsonString = NetworkUtils.httpPostRequestWithDecodeData(url, 
                     entity, cookie, token.security);
        }else {
            jsonString = NetworkUtils.httpPostRequestForString(url,
                    entity, cookie);
        }
        return new JSONObject(jsonString);
    }

    public static JSONObject getFromXiaomi( String url,
            ArrayList<NameValuePair> parameters,
            Account account,
            ExtendedAuthToken token) 
            throws IllegalBlockSizeException, BadPaddingException, JSONException,
            IOException, URISyntaxException, MiCloudServerException {
        if(parameters == null) {
            parameters = new ArrayList<NameValuePair>();
        }

        // token is read without a null check, so this method needs a token; the signature covers
        // the parameters before "signature" is appended.
        String signature = NetworkUtils.getSignature(NetworkUtils.HttpMethod.GET, url, parameters, token.security);
        parameters.add(new BasicNameValuePair("signature", signature));

        // The signed parameters, signature included, go in the query string rather than a body.
        String requestURL = NetworkUtils.appendUrl(url, parameters);

        Header cookie = NetworkUtils.getCookies(account, token);
        String jsonString = NetworkUtils.httpGetRequestWithDecodeData(requestURL, cookie, token.security);
        return new JSONObject(jsonString);
    }

    /**
     * Returns null when there is no connected active network.
     */
    public static KssDef.NetState getNetState(Context context) {
        KssDef.NetState state = null;
        ConnectivityManager manager = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager != null && manager.getActiveNetworkInfo() != null
                && manager.getActiveNetworkInfo().isConnected()) {
            // Any unmetered network counts as Wifi; a metered network is classed by its radio
            // type.
            if(!manager.isActiveNetworkMetered()) {
                state = KssDef.NetState.Wifi;
            }else {
                TelephonyManager tm = TelephonyManager.getDefault();
                int networkType = tm.getNetworkType();
                // A network type in the 3G or 4G class maps to MN3G; every other metered type,
                // unknown included, maps to MN2G.
                long networkClass = TelephonyManager.getBitMaskForNetworkType(networkType);
                if ((networkClass & (TelephonyManager.NETWORK_CLASS_BITMASK_3G
                        | TelephonyManager.NETWORK_CLASS_BITMASK_4G)) != 0) {
                    state = KssDef.NetState.MN3G;
                } else {
                    state = KssDef.NetState.MN2G;
                }
            }
        }
        return state;
    }

    public static class Device {
        private static String IMEI;
        private static String MAC;
        private static String UUID;

        /**
         * Holds ids that the uuid would have if the IMEI or the MAC part had been missing when it
         * was built; it is filled on each successful init and never cleared.
         */
        public static Set<String> invaildUuidSet;

        static {
            invaildUuidSet = new HashSet<String>();
        }

        /**
         * Returns false and keeps the previous values when either input is null; empty strings are
         * accepted.
         */
        public static boolean init(String imei, String mac) {
            if(imei == null || mac == null) {
                return false;
            }
            IMEI = imei;
            MAC = mac;

            generateUuid();
            return true;
        }

        public static String getUuid() {
            return UUID;
        }

        /**
         * Joins IMEI and MAC as "IMEI_MAC" and hashes the result. An empty MAC leaves just the
         * IMEI, and an empty IMEI gives "_MAC".
         */
        private static void generateUuid() {
            StringBuffer sb = new StringBuffer();
            if(!TextUtils.isEmpty(IMEI)) {
                sb.append(IMEI);
            }
            if(!TextUtils.isEmpty(MAC)) {
                sb.append("_");
                sb.append(MAC);
            }
            UUID = Coder.encodeMD5(sb.toString());

            generatePossibleInvaildUuidSet();

            Log.i("DEVICE", "device uuid generated");
        }

        /**
         * These match the forms from generateUuid: the raw IMEI, the hash when MAC is empty, and
         * the hash when IMEI is empty.
         */
        private static void generatePossibleInvaildUuidSet() {
            invaildUuidSet.add(IMEI);
            invaildUuidSet.add(Coder.encodeMD5(IMEI));
            invaildUuidSet.add(Coder.encodeMD5("_" + MAC));
        }
    }

    enum RetryIntervalLevel {
        LEVEL1,
        LEVEL2
    }

    /**
     * Returns a wait in milliseconds: LEVEL1 waits are longer than LEVEL2 waits, for example
     * 180000 (three minutes) against 5000 for the first group of codes.
     */
    public static int getRetryInterval(int errorCode, RetryIntervalLevel level) {
        switch(errorCode) {
            case -1000:
            case -206:
            case -202:
            case -200:
                switch(level) {
                    case LEVEL1:
                        return 180000;
                    case LEVEL2:
                        return 5000;
                }

            case 400:
            case 503:
                switch(level) {
                    case LEVEL1:
                        return 300000;
                    case LEVEL2:
                        return 10000;
                }

            case -204:
                switch(level) {
                    case LEVEL1:
                        return 60000;
                    case LEVEL2:
                        return 2000;
                }
        }
        // Any error code not listed gets -1.
        return -1;
    }
}
