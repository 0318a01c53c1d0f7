/*
 * Builds and reads the JSON body of a status message. The factory methods fill exactly one of
 * reception or downloading and set the matching type. toString writes the type's wire string and
 * the constant's name, and parse reverses that. Reception and Downloading values travel by
 * constant name, so renaming a constant changes the wire format. CONNECTION has a wire string but
 * no factory or value field here, so parse treats it like an unknown type.
 */
package rensafen.typedef.xmpp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receiving host's status report, sent to the sender as an XMPP message body of the form
 * {"type":"ReceptionStatus","value":"Accept"}. The type strings are the sender-side property names
 * and the values are the strings the receiver's status enums read back.
 */
public class HostStatus {
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_VALUE = "value";

    public enum Type {
        UNDEFINED("undefined"),
        CONNECTION("ConnectionStatus"),
        RECEPTION("ReceptionStatus"),
        DOWNLOADING("DownloadStatus");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public static Type retrieveType(String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return UNDEFINED;
        }
    }

    public enum Reception {
        Ready,
        Accept,
        Reject,
        RejectKickOff,
        InsufficientStorage
    }

    public enum Downloading {
        Ready,
        Downloading,
        DownloadPerFileFinished,
        DownloadFinished,
        DownloadFailed,
        DownloadCancelled
    }

    /**
     * A plain new HostStatus stays UNDEFINED with both values null; only create or parse give it a
     * type.
     */
    private Type type = Type.UNDEFINED;
    private Reception reception;
    private Downloading downloading;

    public static HostStatus create(Reception reception) {
        HostStatus status = new HostStatus();
        status.type = Type.RECEPTION;
        status.reception = reception;
        return status;
    }

    public static HostStatus create(Downloading downloading) {
        HostStatus status = new HostStatus();
        status.type = Type.DOWNLOADING;
        status.downloading = downloading;
        return status;
    }

    public Reception getReception() {
        return reception;
    }

    public Downloading getDownloading() {
        return downloading;
    }

    /**
     * Reads a body written by toString into this object and returns its type; text that is not
     * such a body, or has an unknown value, gives UNDEFINED.
     */
    public Type parse(String body) {
        // All three fields are reset first, so a failed parse keeps nothing from an earlier body.
        type = Type.UNDEFINED;
        reception = null;
        downloading = null;
        try {
            JSONObject json = new JSONObject(body);
            // getString throws JSONException when a key is missing, which lands in the catch with
            // type still UNDEFINED.
            Type t = Type.retrieveType(json.getString(FIELD_TYPE));
            String value = json.getString(FIELD_VALUE);
            if (t == Type.RECEPTION) {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name such as "accept", which is also caught.
                reception = Reception.valueOf(value);
            } else if (t == Type.DOWNLOADING) {
                downloading = Downloading.valueOf(value);
            } else {
                // For CONNECTION or UNDEFINED the type stays UNDEFINED, even though the body
                // parsed.
                return type;
            }
            // The type is set only after its value was read, so it never names a kind whose value
            // is null.
            type = t;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return type;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(FIELD_TYPE, type.toString());
            // For an UNDEFINED status the value is null. JSONObject.put with null removes the key,
            // so the body carries only the type, and parse reads such a body back as UNDEFINED.
            json.put(FIELD_VALUE, type == Type.RECEPTION ? reception.name()
                    : type == Type.DOWNLOADING ? downloading.name() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
