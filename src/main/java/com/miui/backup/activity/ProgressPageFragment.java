/*
 * Closes the backup or restore progress screen. When the base fragment reports a result, onResult
 * stops the transfer service on success and clears the shared service state. It then sends the
 * user to the USB, NAS or local home screen and finishes the activity. startPrivacySettings opens
 * the system backup privacy page.
 */
package com.miui.backup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRService;
import com.miui.backup.storage.StorageHelper;
import com.miui.backup.usb.UsbHomeActivity;
import com.miui.backup.utils.LogUtils;

public class ProgressPageFragment extends ProgressPageFragmentBase {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onResult(boolean status, Intent resultData) {
        // The fragment may already be detached when the result arrives, leaving no activity to
        // stop services from or finish.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (status) {
            if (mIsNasBackup) {
                activity.stopService(new Intent(getContext(), NASTransferService.class));
                LogUtils.d("Backup:", "stop NASTransferService");
            } else {
                activity.stopService(new Intent(getContext(), BRService.class));
                LogUtils.d("Backup:", "stop BRService");
            }
            // The shared holder is cleared after the service stops so the next session starts
            // without this run's state; -1 is the value of Activity.RESULT_OK.
            BRServiceDataHolder.getInstance().clearState();
            activity.setResult(-1, resultData);
        }

        StorageHelper sh = StorageHelper.getInstance();
        sh.updateCurrentUsbStorage();
        // A home screen is opened whether or not the run succeeded; a mounted USB volume decides
        // only for runs that were neither local nor NAS.
        if (sh.isUsbVolumeMounted() && !mIsLocalBackup && !mIsNasBackup) {
            startActivity(new Intent(getActivity(), UsbHomeActivity.class));
        } else if (mIsNasBackup) {
            startActivity(new Intent(getActivity(), NASHomeActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LocalHomeActivity.class));
        }

        activity.finish();

    }

    public void startPrivacySettings(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
        // The PrivacySettings fragment sits in a different settings package on Android 9 and below
        // than on later releases.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { //android9
            intent.putExtra(":settings:show_fragment", "com.android.settings.PrivacySettings");
        } else {
            intent.putExtra(":settings:show_fragment", "com.android.settings.backup.PrivacySettings");
        }
        context.startActivity(intent);
    }
}
