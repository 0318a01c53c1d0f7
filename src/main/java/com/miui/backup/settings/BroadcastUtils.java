/*
 * Registers broadcast receivers in one place, logging and skipping the call when the context,
 * receiver or filter is null. The public entry always asks for an exported receiver.
 */
package com.miui.backup.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.miui.backup.Utils;
import com.miui.backup.utils.LogUtils;

public class BroadcastUtils {
    private static final String TAG = "BroadcastUtils";

    private static final int RECEIVER_EXPORTED = 0x2;
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        registerReceiver(context, receiver, intentFilter, true);
    }

    private static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, boolean exported) {
        if (context == null || receiver == null || intentFilter == null) {
            LogUtils.e(TAG, "invalid arguments");
            return;
        }

        // On Android T and later the flag form of registerReceiver is used, passing
        // RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. Older releases use the two-argument form
        // without flags.
        if (Utils.isAboveAndroidT()) {
            context.registerReceiver(receiver, intentFilter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

}
