/*
 * Converts an IQ request or reply between an object and JSON text shaped as
 * {"iq":{"type","id","xmlns","action","param","from"}}. create(byte[]) builds an empty instance
 * and fills it through load, which accepts input only when type and action are non-empty. toString
 * goes the other way and returns null while the type is Undefined. The param value is URI-decoded
 * on load and URI-encoded on output, so reserved characters travel escaped inside the JSON string.
 */
package miui.xmpp.message;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Iq {

    /**
     * Wire names are the lowercase constant names; toType matches them ignoring case and toString
     * maps them back.
     */
    public enum Type {

        Undefined,
        Set,
        Get,
        Result,
        Error;

        public static String toString(Type t) {
            switch (t) {
                case Get:
                    return "get";
                case Set:
                    return "set";
                case Result:
                    return "result";
                case Error:
                    return "error";
                default:
                    return "undefined";
            }
        }

        /**
         * Comparison ignores case, so "RESULT" gives Result, while an unknown word such as "query"
         * gives Undefined rather than failing.
         */
        public static Type toType(String str) {
            Type t = Undefined;
            if (str.equalsIgnoreCase("set")) {
                t = Set;
            } else if (str.equalsIgnoreCase("get")) {
                t = Get;
            } else if (str.equalsIgnoreCase("result")) {
                t = Result;
            } else if (str.equalsIgnoreCase("error")) {
                t = Error;
            }
            return t;
        }
    };

    /**
     * Stays Undefined until create, setType or a load that reaches a non-empty type; toString
     * emits nothing in that state.
     */
    private Type mType = Type.Undefined;
    private String mId = null;
    private String mXmlns = null;
    private String mAction = null;
    private String mParam = null;
    private String mFrom = null;

    public Iq() {
        mType = Type.Undefined;
    }

    /**
     * The numeric id is formatted in decimal, so 42 becomes the id "42".
     */
    public Iq(Type type, int intId, String xmlns, String action, String param) {
        String id = String.format("%d", intId);
        create(type, id, xmlns, action, param);
    }

    public Iq(Type type, String id, String xmlns, String action, String param) {
        create(type, id, xmlns, action, param);
    }

    /**
     * Returns null both for null data and for input that load rejects, so callers get either a
     * loaded instance or nothing.
     */
    public static Iq create(byte[] data) {
        if (null == data) {
            return null;
        }

        Iq iq = new Iq();
        if (!iq.load(data)) {
            return null;
        }

        return iq;
    }

    /**
     * Overwrites every field except the sender, which keeps whatever load or setFrom put there.
     */
    public void create(Type type, String id, String xmlns, String action, String param) {
        mType = type;
        mId = id;
        mXmlns = xmlns;
        mAction = action;
        mParam = param;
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

    public String getXmlns() {
        return mXmlns;
    }

    public void setXmlns(String xmlns) {
        mXmlns = xmlns;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    /**
     * Returns true only when the text parses, holds an "iq" object, and has non-empty type and
     * action; malformed JSON is logged and reported as false. Fields are assigned as parsing
     * proceeds, so a rejected input can still have changed type, id, xmlns and action on this
     * instance.
     */
    public boolean load(byte[] data) {
        boolean exc = false;
        if (data != null) {
            try {
                JSONObject jObjt = new JSONObject(new String(data));
                if (jObjt != null) {
                    JSONObject jIq = jObjt.optJSONObject("iq");
                    if (jIq != null) {
                        String t = jIq.optString("type");
                        if (!TextUtils.isEmpty(t)) {
                            mType = Type.toType(t);
                            // optString yields an empty string for a missing key, so an absent id,
                            // xmlns or from becomes "" rather than null.
                            mId = jIq.optString("id");
                            mXmlns = jIq.optString("xmlns");
                            if (mXmlns != null) {
                                mAction = jIq.optString("action");
                                if (!TextUtils.isEmpty(mAction)) {
                                    mFrom = jIq.optString("from");
                                    String param = jIq.optString("param");
                                    // A missing or empty param leaves the previous mParam in place
                                    // instead of clearing it.
                                    if (!TextUtils.isEmpty(param)) {
                                        mParam = Uri.decode(param);
                                    }

                                    exc = true;
                                }
                            }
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
        // org.json drops a key whose value is null, so a null id, xmlns or action is simply absent
        // from the output.
        if (mType != Type.Undefined) {
            JSONObject obj = new JSONObject();
            JSONObject jIq = new JSONObject();
            try {
                obj.put("type", Type.toString(mType));
                obj.put("id", mId);
                obj.put("xmlns", mXmlns);
                obj.put("action", mAction);
                // Empty param and from are omitted; load treats an absent and an empty param the
                // same way.
                if (!TextUtils.isEmpty(mParam)) {
                    String param = Uri.encode(mParam);
                    obj.put("param", param);
                }
                if (!TextUtils.isEmpty(mFrom)) {
                    obj.put("from", mFrom);
                }

                jIq.put("iq", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            str = jIq.toString();
        }
        return str;
    }
}
