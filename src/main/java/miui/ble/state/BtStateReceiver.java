/*
 * Broadcast receiver that passes each adapter state change to its listener as the new state value.
 * register() and unregister() are guarded by isRegistered, so repeated calls register or
 * unregister with the context only once each. The listener is called only between these two calls,
 * for ACTION_STATE_CHANGED broadcasts.
 */
package miui.ble.state;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BtStateReceiver extends BroadcastReceiver {
    private Context context;
    private Listener listener;
    private boolean isRegistered;

    public interface Listener {
        void onBtStateChanged(int state);
    }

    public BtStateReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.isRegistered = false;
    }

    public void register() {
        if (isRegistered == false) {
            isRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(this, intentFilter);
        }
    }

    public void unregister() {
        if (isRegistered == true) {
            isRegistered = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE gives 0, which matches none of the adapter's state constants;
            // BtState would show it as "undefined: 0".
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            listener.onBtStateChanged(state);
        }
    }
}
