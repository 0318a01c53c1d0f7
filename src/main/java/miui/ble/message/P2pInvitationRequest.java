/*
 * Encodes and decodes an invitation message: a JSON object with "request" set to "invite" and an
 * optional "address". toString() leaves out the address while it is null. parse() fills request
 * and address from the input and reports whether the request value was "invite".
 */
package miui.ble.message;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pInvitationRequest {
    private static final String REQUEST_INVITE = "invite";
    private static final String NAME_REQUEST = "request";
    private static final String NAME_ADDRESS = "address";
    private String request;
    private String address;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(NAME_REQUEST, REQUEST_INVITE);
            if (address != null) {
                json.put(NAME_ADDRESS, address);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Malformed JSON returns false and leaves both fields as they were. A request other than
     * "invite" still overwrites the request field but not the address. A missing "address" becomes
     * an empty string rather than null, so a later toString() writes an empty address.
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

        request = json.optString(NAME_REQUEST);
        if (request != null) {
            if (request.equals(REQUEST_INVITE)) {
                address = json.optString(NAME_ADDRESS);
                ret = true;
            }
        }

        return ret;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
