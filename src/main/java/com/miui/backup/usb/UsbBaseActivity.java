/*
 * Guards USB backup screens built on it against removal of the USB volume. onCreate reads the
 * initial mount state from the shared StorageHelper and starts the tracker. Each tracker callback
 * re-reads that state and acts only when it differs from the stored one: it shows or cancels a
 * blocking dialog. In fragment view pager mode it also passes the new state to each tab fragment
 * that implements IUsbStatusControl. Whether the dialog was showing is saved across recreation,
 * and tracking stops in onDestroy.
 */
package com.miui.backup.usb;

import android.content.DialogInterface;
import android.os.Bundle;

import com.miui.backup.R;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.storage.StorageHelper;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;

public abstract class UsbBaseActivity extends BaseActivity {
    private static final String IS_SHOW_USB_CONNECTED_DIALOG = "isShowUsbConnectedDialog";
    private AlertDialog mAlertDialog;
    protected boolean isShowUsbConnectedDialog = false;
    private boolean mIsUsbConnected;
    private StorageHelper mStorageHelper;

    private UsbStatusTracker mUsbStatusTracker = new UsbStatusTracker(this) {

        @Override
        public void onStatusChanged() {
            // The storage refresh runs before the mount query, in the same order as in onCreate,
            // so the query works on freshly updated storage.
            mStorageHelper.updateCurrentUsbStorage();
            boolean isUsbConnected = mStorageHelper.isUsbVolumeMounted();
            // Skipping unchanged states matters: without it, each repeated disconnect callback
            // would build and show another dialog and overwrite mAlertDialog.
            if (mIsUsbConnected != isUsbConnected) {
                mIsUsbConnected = isUsbConnected;
                updateDialogTip(isUsbConnected);
                ActionBar actionBar = UsbBaseActivity.this.getAppCompatActionBar();
                // Outside fragment view pager mode no fragment is notified; only the dialog
                // reacts.
                if (actionBar != null && actionBar.isFragmentViewPagerMode()) {
                    int tabCount = actionBar.getFragmentTabCount();
                    for (int itemIndex = 0; itemIndex < tabCount; itemIndex++) {
                        if (actionBar.getFragmentAt(itemIndex) instanceof IUsbStatusControl) {
                            ((IUsbStatusControl) actionBar.getFragmentAt(itemIndex)).onUsbStatusChanged(isUsbConnected);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStorageHelper = StorageHelper.getInstance();
        mStorageHelper.updateCurrentUsbStorage();
        mIsUsbConnected = mStorageHelper.isUsbVolumeMounted();
        // Tracking starts only after mIsUsbConnected holds the real state, so the first callback
        // compares against it.
        mUsbStatusTracker.startTracking();
        if (savedInstanceState != null) {
            // The key is only written while the dialog was showing. Passing false rebuilds the
            // disconnect dialog whatever the current mount state is.
            if (savedInstanceState.getBoolean(IS_SHOW_USB_CONNECTED_DIALOG, false)) {
                isShowUsbConnectedDialog = true;
                updateDialogTip(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }
        mUsbStatusTracker.stopTracking();
    }

    /**
     * A true argument cancels any existing dialog but keeps the reference. A false argument builds
     * a fresh dialog each time. The dialog cannot be cancelled, so its single button, which calls
     * finishAffinity and closes this activity and those below it in the task, is the only way out.
     */
    private void updateDialogTip(boolean isUsbConnected) {
        if (isUsbConnected) {
            if (mAlertDialog != null) {
                mAlertDialog.cancel();
            }
        } else {
            mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.new_usb_disconnect_dialog_title)
                .setMessage(R.string.new_usb_disconnect_dialog_message)
                .setNegativeButton(R.string.button_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UsbBaseActivity.this.finishAffinity();
                    }
                }).setCancelable(false)
                .create();
            mAlertDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            outState.putBoolean(IS_SHOW_USB_CONNECTED_DIALOG, true);
        }
    }
}
