/*
 * Builds and recognizes the status query, a JSON object whose "?" key holds "status". toString()
 * produces it, and parse() returns true only when the input carries that pair; any other keys are
 * ignored.
 */
package miui.ble.message;

import org.json.JSONException;
import org.json.JSONObject;

public class BleGetStatusRequest {
    private static final String NAME_QUERY = "?";

    private static final String STATUS = "status";

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(NAME_QUERY, STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Malformed JSON prints the stack trace and returns false. A missing "?" key also returns
     * false, because optString gives an empty string.
     */
    public boolean parse(String string) {
        boolean ret = false;

        JSONObject json;
        try {
            json = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return ret;
        }

        String status = json.optString(NAME_QUERY);
        if (status != null && status.equals(STATUS)) {
            ret = true;
        }

        return ret;
    }
}
