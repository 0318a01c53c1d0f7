/*
 * Holds the reply to an invitation: a response type, network details (ssid, bssid, password), an
 * ip and a port, converted to and from JSON. toString() writes the type's string form and only the
 * network fields that are non-null, and it always puts ip and port. parse() overwrites the fields
 * from a JSON string and succeeds only when "response" maps to a known type. Type converts between
 * the enum and its wire strings in both directions.
 */
package miui.ble.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pInvitationResponse {
    private static final String TAG = P2pInvitationResponse.class.getSimpleName();

    private static final String NAME_RESPONSE = "response";
    private static final String NAME_SSID = "ssid";
    private static final String NAME_BSSID = "bssid";
    private static final String NAME_PASSWORD = "pw";
    private static final String NAME_IP = "ip";
    private static final String NAME_PORT = "port";

    public enum Type {
        UNDEFINED,
        ACCEPT,
        REJECT,
        REJECT_KICK_OFF,
        INSUFFICIENT_STORAGE;

        private static final String RESPONSE_ACCEPT = "accept";
        private static final String RESPONSE_REJECT = "reject";
        private static final String RESPONSE_REJECT_KICK_OFF = "reject_kick_off";
        private static final String RESPONSE_INSUFFICIENT_STORAGE =
                "insufficient_storage";

        /**
         * Matching is exact and case-sensitive, and any other string, including an empty one, maps
         * to UNDEFINED. A null argument throws NullPointerException from equals.
         */
        public static Type retrieveType(String stringType) {
            Type type = UNDEFINED;

            if (stringType.equals(RESPONSE_ACCEPT)) {
                type = ACCEPT;
            } else if (stringType.equals(RESPONSE_REJECT)) {
                type = REJECT;
            } else if (stringType.equals(RESPONSE_INSUFFICIENT_STORAGE)) {
                type = INSUFFICIENT_STORAGE;
            } else if (stringType.equals(RESPONSE_REJECT_KICK_OFF)) {
                type = REJECT_KICK_OFF;
            }

            return type;
        }

        // UNDEFINED has no string form and yields null
        @Override
        public String toString() {
            String value = null;
            switch (this) {
                case ACCEPT:
                    value = RESPONSE_ACCEPT;
                    break;
                case REJECT:
                    value = RESPONSE_REJECT;
                    break;
                case REJECT_KICK_OFF:
                    value = RESPONSE_REJECT_KICK_OFF;
                    break;
                case INSUFFICIENT_STORAGE:
                    value = RESPONSE_INSUFFICIENT_STORAGE;
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    /**
     * Until a setter, the full constructor or parse() runs, the type is UNDEFINED, the strings are
     * null and the port is 0.
     */
    private Type type = Type.UNDEFINED;
    private String ssid = null;
    private String bssid = null;
    private String password = null;
    private String ip = null;
    private int port = 0;

    public P2pInvitationResponse() {

    }

    /**
     * This constructor leaves ip null and port 0.
     */
    public P2pInvitationResponse(Type type, String ssid, String bssid, String password) {
        this.type = type;
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // For UNDEFINED, type.toString() is null, and org.json's put with a null value removes
            // the key, so the output has no "response" key. A null ip is dropped the same way
            // below.
            json.put(NAME_RESPONSE, type.toString());
            if (ssid != null) {
                json.put(NAME_SSID, ssid);
            }
            if (bssid != null) {
                json.put(NAME_BSSID, bssid);
            }
            if (password != null) {
                json.put(NAME_PASSWORD, password);
            }
            json.put(NAME_IP, ip);
            // The port is always written, and it is 0 when it was never set.
            json.put(NAME_PORT, port);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Returns false for malformed JSON or an unknown response type. In the unknown case, type has
     * already been overwritten with UNDEFINED while the other fields keep their old values. For
     * example, {"response":"reject"} yields REJECT, with ssid, bssid, password and ip set to empty
     * strings and port 0.
     */
    public boolean parse(String string) {
        Log.d(TAG, String.format("parse: %s", string));

        boolean ret = false;

        JSONObject json = null;
        try {
            json = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            Log.d(TAG, "json is null");
            return ret;
        }

        String response = json.optString(NAME_RESPONSE);

        if (response == null) {
            Log.d(TAG, "response is null");
            return ret;
        }

        type = Type.retrieveType(response);
        if (type == Type.UNDEFINED) {
            Log.d(TAG, "response type invalid");
            return ret;
        }

        // missing fields are read as empty strings
        ssid = json.optString(NAME_SSID);
        bssid = json.optString(NAME_BSSID);
        password = json.optString(NAME_PASSWORD);

        ip = json.optString(NAME_IP);

        // optInt gives 0 when "port" is missing or cannot be read as a number.
        port = json.optInt(NAME_PORT);

        ret = true;
        return ret;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
