/*
 * Turns a BluetoothAdapter state constant into its constant name for logging; any other value
 * gives "undefined: " followed by the number, so 99 gives "undefined: 99".
 */
package miui.ble.state;

import android.bluetooth.BluetoothAdapter;

public class BtState {
    public static String getBtStateString(int state) {
        String ret = "undefined: " + state;

        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                ret = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                ret = "STATE_TURNING_ON";
                break;
            case BluetoothAdapter.STATE_ON:
                ret = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                ret = "STATE_TURNING_OFF";
                break;
            default:
                break;
        }

        return ret;
    }
}
