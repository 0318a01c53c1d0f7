/*
 * Receives account broadcasts. For the post-changed login-accounts action it first clears the NAS
 * device info cache. Then, for any non-null action, it calls every registered
 * AccountChangeCallBack in registration order. The callback list is static, so registrations are
 * shared by all receiver instances and last as long as the process.
 */
package com.miui.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.backup.provider.BackupNasDeviceProvider;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;

public class AccountChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "AccountChangedReceiver";
    public static final String ACTION_POST_CHANGED = "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED";

    /**
     * ArrayList semantics apply here: adding the same callback twice makes it run twice, and
     * remove drops only one occurrence.
     */
    private static ArrayList<AccountChangeCallBack> mAccountChangeCallBack = new ArrayList<AccountChangeCallBack>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "onReceive: " + action);
        if (action == null) {
            LogUtils.d(TAG, "action is null, return");
            return;
        }
        if (action.equals(ACTION_POST_CHANGED)) {
            BackupNasDeviceProvider.clearDeviceInfoCache();
        }
        notifyAccountChanged();
    }

    public static interface AccountChangeCallBack {
        public void onAccountChanged();
    }

    public static void setAccountChangeCallBackup(AccountChangeCallBack callBack) {
        mAccountChangeCallBack.add(callBack);
    }

    public static void removeAccountChangeCallBack(AccountChangeCallBack callBack) {
        mAccountChangeCallBack.remove(callBack);
    }

    /**
     * Callbacks run one after another inside onReceive, so a slow callback delays the end of the
     * broadcast handling.
     */
    private void notifyAccountChanged() {
        for (int i = 0; i < mAccountChangeCallBack.size(); i++) {
            mAccountChangeCallBack.get(i).onAccountChanged();
        }
    }
}
