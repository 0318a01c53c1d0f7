/*
 * Holds one status string and builds a new one-key JSON object from it on every toString call.
 */
package miui.ble.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's P2P status as a BLE characteristic carries it: {"status":"ready"}. BleGetStatusResponse
 * reads it back.
 */
public class BleStatusMessage {
    private static final String NAME_STATUS = "status";

    private String status;

    public BleStatusMessage(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // A null status makes put drop the key, giving {}, which BleGetStatusResponse.parse
            // rejects.
            json.put(NAME_STATUS, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
