/*
 * Offers a static check of BLE advertisement support that looks up the BluetoothManager system
 * service only on API 21 (Lollipop) or later.
 */
package miui.utils;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class Miphone extends CommonMiPhone{
    private static final String TAG = Miphone.class.getName();

    public static boolean isBleAdvertisementSupported(Context context) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return ret;
    }

}
