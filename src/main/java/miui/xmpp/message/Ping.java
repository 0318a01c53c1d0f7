/*
 * Represents a ping or pong with an id, encoded as JSON shaped as {"ping":{"type","id"}}.
 * create(byte[]) returns a loaded instance or null, and toString returns null while the type is
 * Undefined.
 */
package miui.xmpp.message;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Ping {

    public enum Type {

        Undefined,
        PING,
        PONG;

        public static String toString(Type t) {
            switch (t) {
                case PONG:
                    return "pong";
                case PING:
                    return "ping";
                default:
                    return "undefined";
            }
        }

        /**
         * Matching ignores case, so "PONG" gives PONG and any other word gives Undefined.
         */
        public static Type toType(String str) {
            Type t = Undefined;
            if (str.equalsIgnoreCase("ping")) {
                t = PING;
            } else if (str.equalsIgnoreCase("pong")) {
                t = PONG;
            }
            return t;
        }
    };

    /**
     * Only create, setType or a load that finds a non-empty type changes it from Undefined.
     */
    private Type mType = Type.Undefined;
    private String mId = null;

    public Ping() {
        mType = Type.Undefined;
    }

    public Ping(Type type, String id) {
        create(type, id);
    }

    public static Ping create(byte[] data) {
        if (null == data) {
            return null;
        }

        Ping ping = new Ping();
        if (!ping.load(data)) {
            return null;
        }

        return ping;
    }

    public void create(Type type, String id) {
        mType = type;
        mId = id;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Requires a "ping" object with a non-empty type; the id is optional and becomes "" when
     * missing. An unrecognised type string such as "echo" still loads successfully with type
     * Undefined, which then makes toString return null. Malformed JSON is logged and returns
     * false.
     */
    public boolean load(byte[] data) {
        boolean exc = false;
        if (data != null) {
            try {
                JSONObject jObjt = new JSONObject(new String(data));
                if (jObjt != null) {
                    JSONObject jIq = jObjt.optJSONObject("ping");
                    if (jIq != null) {
                        String t = jIq.optString("type");
                        if (!TextUtils.isEmpty(t)) {
                            mType = Type.toType(t);
                            mId = jIq.optString("id");

                            exc = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exc;
    }

    public String toString() {
        String str = null;
        if (mType != Type.Undefined) {
            JSONObject obj = new JSONObject();
            JSONObject jIq = new JSONObject();
            try {
                obj.put("type", Type.toString(mType));
                // A null id is left out of the output, since org.json's put removes a key given a
                // null value.
                obj.put("id", mId);

                jIq.put("ping", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            str = jIq.toString();
        }
        return str;
    }
}
