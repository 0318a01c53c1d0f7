/*
 * Reads a status reply from its JSON text. parse fills status, which getStatus returns. status is
 * null before any successful parse, and a failed parse keeps the last good value.
 */
package miui.ble.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to BleGetStatusRequest, in BleStatusMessage's form {"status":"..."}.
 */
public class BleGetStatusResponse {
    private static final String NAME_STATUS = "status";

    private String status;

    /**
     * True only when the text is JSON with a "status" string.
     */
    public boolean parse(String string) {
        JSONObject json;
        try {
            // Text that is not a JSON object, such as an empty or truncated reply, lands in the
            // catch and yields false.
            json = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (!json.has(NAME_STATUS)) {
            return false;
        }
        // A present but non-string value is still accepted, converted to text by optString.
        status = json.optString(NAME_STATUS);
        return true;
    }

    public String getStatus() {
        return status;
    }
}
