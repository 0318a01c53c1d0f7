/*
 * Base fragment for the local backup main screen, extended by a phone and a tablet subclass. On
 * creation it checks the preference that records whether the backup/restore service is working; if
 * it is, control goes straight to the transfer activity or to the progress page. Otherwise it
 * inflates the main layout, hosts a phone or tablet list fragment as a child, and wires a bottom
 * bar with a new-backup button and an encryption toggle. Two flags, mIsFirstStart and mDoFinish,
 * decide whether a later resume closes the page. Subclasses supply all navigation through four
 * abstract methods.
 */
package com.miui.backup.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.SmbMountManager;
import com.miui.backup.service.BRService;
import com.miui.backup.service.TransFileServiceUtils;
import com.miui.backup.winzipaes.EncryptPassword;

import miui.app.AlertDialog;
import miui.app.Fragment;
import miui.net.ConnectivityHelper;
import miui.os.Build;

public abstract class MainFragmentBase extends Fragment {

    /**
     * Request codes the subclasses pass when opening other screens; onActivityResult here acts
     * only on REQUEST_ENABLE_ENCRYPT.
     */
    protected static final int REQUEST_PROGRESS = 1;
    protected static final int REQUEST_ENABLE_ENCRYPT = 100;
    protected static final int REQUEST_START_BACKUP = 101;

    /**
     * Either taken from the inflated layout or created and attached by initUi; the action-mode
     * listener hides it while the child list is in action mode.
     */
    private LinearLayout mBottomView;
    private ImageButton mEncryptIndicator;
    /**
     * Set by onInflateView when the service was already working as the view was built, outside a
     * first start; in that case no UI is built and onResume finishes the page.
     */
    private boolean mDoFinish = false;
    /**
     * True from onCreate until the first onStop when the service was working at creation. While
     * true, onInflateView and onResume do not finish the page, so the redirect made in onCreate is
     * not undone.
     */
    private boolean mIsFirstStart = false;
    private SmbMountManager mSmbMountManager;
    protected LocalBackupFragmentBase mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFirstStart = BRService.isServiceWorkingFromPreference(getActivity());
        mSmbMountManager = SmbMountManager.getInstance(getActivity());
        // If a file transfer is also in progress, the transfer screen is shown instead of the
        // progress page.
        if (mIsFirstStart) {
            if (TransFileServiceUtils.isServiceWorkingFromPreference(getActivity())) {
                Intent intent = new Intent(getActivity(), TransActivity.class);
                startActivity(intent);
            } else {
                switchToProgressPage();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A non-zero user id means a secondary user; the dialog's OK button or Back key finishes
        // the activity, so backup is not reachable there.
        if (UserHandle.myUserId() != 0) {
            PrivacyModeDialog multiUserDialog = new PrivacyModeDialog(
                    getString(R.string.multi_user_mode_dialog_title),
                    getString(R.string.multi_user_mode_backup_message));
            multiUserDialog.show(getFragmentManager(), PrivacyModeDialog.FRAG_TAG);
        }
        setUpActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEncryptIndicator();
        // A return to this screen while the service is working closes it, except during the first
        // start that already redirected to the progress page.
        if (!mIsFirstStart && (mDoFinish || BRService.isServiceWorkingFromPreference(getActivity()))) {
            finishPage();
        }
        // Paired with recordPageEnd in onPause, so each visible period is counted once.
        MiStatHelper.recordPageStart(getActivity(), "BackupActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here so later resumes and view inflations can finish the page again.
        mIsFirstStart = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Returns null instead of a view when the page is about to finish. It also removes any child
     * list fragment and hides the bottom bar left from an earlier view.
     */
    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        if (mIsFirstStart) {
            mDoFinish = false;
        } else {
            mDoFinish = BRService.isServiceWorkingFromPreference(getActivity());
        }
        if (mDoFinish) {
            if (mFragment != null)
                getChildFragmentManager().beginTransaction().remove(mFragment).commit();
            if (mBottomView != null)
                mBottomView.setVisibility(View.GONE);
        } else
            view = inflater.inflate(R.layout.backup_main, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null view (mDoFinish true) must not reach initUi, which looks up child views.
        if (!mDoFinish) {
            initUi(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_ENCRYPT:
                // Only a successful enable shows the confirmation and refreshes the lock icon; a
                // cancel leaves the indicator as it was.
                if (resultCode == Activity.RESULT_OK) {
                    showEnableEncryptDialog();
                    updateEncryptIndicator();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setUpActionBar() {
        Bundle args = getArguments();
        if (args != null) {
            // The hosting settings screen passes a title resource under this key; a missing key
            // gives 0, which leaves the title unchanged.
            int titleRes = args.getInt(":android:show_fragment_title");
            ActionBar actionBar = getActionBar();
            if (actionBar != null && titleRes > 0) {
                actionBar.setTitle(titleRes);
            }
        }
    }

    protected void initUi(View parent) {
        final Activity activity = getActivity();
        if (activity != null) {
            // A child already restored under this tag is reused, so recreating the screen does not
            // stack a second list fragment; the replace is committed either way.
            mFragment = (LocalBackupFragmentBase) getChildFragmentManager().findFragmentByTag(
                    LocalBackupFragmentBase.class.toString());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (mFragment == null) {
                mFragment = Build.IS_TABLET ? new LocalBackupFragmentPad()
                        : new LocalBackupFragmentPhone();
            }
            transaction.replace(R.id.main_content, mFragment,
                    LocalBackupFragmentBase.class.toString()).commit();
            // Set on every call so a new or restored child reports action-mode changes to this
            // fragment's bottom bar.
            mFragment.setActionModeListener(mActionModeListener);
            mBottomView = (LinearLayout) parent.findViewById(R.id.bottom_backup_button);
            if (mBottomView == null) {
                // Layout has no bottom bar: attach one at the bottom of the content's parent
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                mBottomView = (LinearLayout) activity.getLayoutInflater().inflate(
                        R.layout.local_backup_main_bottom, null);
                // Requires parent to contain android.R.id.content; the bar is added to that view's
                // parent so it overlays the bottom of the screen.
                ViewGroup viewGroup = (ViewGroup) ((ViewGroup) parent
                        .findViewById(android.R.id.content)).getParent();
                viewGroup.addView(mBottomView, params);
            }
            Button newBackup = (Button) parent.findViewById(R.id.bakcup_new_backup);
            newBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiStatHelper.recordCountEvent("category_local_backup", "click_new_backup");
                    // With a router connected and its share mounted, the user picks a storage
                    // location first; otherwise the backup is local (type 1) right away.
                    if (mSmbMountManager.isXiaoMiRouterConnected()
                            && mSmbMountManager.isSmbMounted()) {
                        showStorageLocationDialog(mSmbMountManager.getRouterName());
                    } else {
                        switchToBackupSelectPage(1);
                    }
                }
            });
            mEncryptIndicator = (ImageButton) parent.findViewById(R.id.backup_start_encrypt);
            mEncryptIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = activity.getApplicationContext();
                    // Disabling takes effect at once. Enabling needs a network and runs the
                    // subclass's flow, whose result arrives in onActivityResult under
                    // REQUEST_ENABLE_ENCRYPT.
                    if (EncryptPassword.isEnableEncrypt(context)) {
                        EncryptPassword.enableEncrypt(context, false);
                        updateEncryptIndicator();
                        MiStatHelper.recordCountEvent("encrypt_setting", "click_disable_encrypt");
                    } else {
                        if (!ConnectivityHelper.getInstance().isNetworkConnected()) {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            enableEncrypt();
                        }
                        MiStatHelper.recordCountEvent("encrypt_setting", "click_choose_encrypt");
                    }
                }
            });
        }
    }

    /**
     * The icon mirrors the stored setting and is refreshed on resume and after each toggle.
     */
    private void updateEncryptIndicator() {
        if (EncryptPassword.isEnableEncrypt(getActivity())) {
            mEncryptIndicator.setImageResource(R.drawable.backup_lock);
        } else {
            mEncryptIndicator.setImageResource(R.drawable.backup_unlock);
        }
    }

    private void showStorageLocationDialog(String routerName) {
        StorageLocationDialog dialog = new StorageLocationDialog(routerName);
        // The dialog finds this fragment again through getTargetFragment to start the chosen
        // backup.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), StorageLocationDialog.FRAG_TAG);
    }

    private void showEnableEncryptDialog() {
        EnableEncryptDialog dialog = new EnableEncryptDialog();
        dialog.show(getFragmentManager(), EnableEncryptDialog.FRAG_TAG);
    }

    /**
     * Keeps the bottom bar out of the way while the child list is in action mode and restores it
     * afterwards.
     */
    private LocalBackupFragmentBase.ActionModeListener mActionModeListener = new LocalBackupFragmentBase.ActionModeListener() {
        @Override
        public void onActionModeChanged(boolean enter) {
            if (enter) {
                mBottomView.setVisibility(View.GONE);
            } else
                mBottomView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Delegates to the child list fragment, which exists only after initUi has run.
     */
    public ListView getListView() {
        return mFragment.getListView();
    }

    public TextView getSummaryText() {
        return mFragment.getSummaryText();
    }

    /**
     * Type 1 is local and type 2 is the router, as mapped in StorageLocationDialog. For type 2 the
     * router connection is checked again when OK is pressed, and its BSSID is stored before
     * navigating; if the router is gone, a toast is shown and the screen stays.
     */
    private void switchToBackupSelectPage(int bakFilesType) {
        if (bakFilesType == 2) {
            if (mSmbMountManager.isXiaoMiRouterConnected()) {
                BRService.setRouterBSSIDPreference(getActivity(), mSmbMountManager.getBSSID());
                Bundle data = new Bundle();
                data.putInt("extra_bakfiles_type", bakFilesType);
                switchToBackupSelectPage(data);
            } else {
                Toast.makeText(getActivity(), R.string.err_router_disconnected, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Bundle data = new Bundle();
            data.putInt("extra_bakfiles_type", bakFilesType);
            switchToBackupSelectPage(data);
        }
    }

    /**
     * Navigation hooks each subclass implements: an activity launch on phones, a preference panel
     * on tablets.
     */
    protected abstract void enableEncrypt();

    protected abstract void switchToProgressPage();

    protected abstract boolean switchToBackupSelectPage(Bundle data);

    protected abstract void finishPage();

    /**
     * Asks whether a new backup goes to the router share or to this device. The chosen index
     * becomes a backup type, which is passed to the target fragment.
     */
    public static class StorageLocationDialog extends DialogFragment {
        public static final String FRAG_TAG = StorageLocationDialog.class.getName();

        private static final int LOCATION_ROUTER_INDEX = 0;
        private static final int LOCATION_LOCAL_INDEX = 1;
        private static final String KEY_ROUTER_NAME = "router_name";
        /**
         * Defaults to 0, matching the item checked at start, so pressing OK without tapping gives
         * the router; tapping the device entry (1) and then OK gives type 1.
         */
        private int mChoosenIndex;

        /**
         * Needed when the framework recreates the dialog; the router name comes back from the
         * arguments.
         */
        public StorageLocationDialog() {
        }

        /**
         * The router name is kept in the arguments, so the label can be rebuilt when the framework
         * recreates the dialog.
         */
        public StorageLocationDialog(String routerName) {
            Bundle args = new Bundle();
            args.putString(KEY_ROUTER_NAME, routerName);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] choices = new String[2];
            choices[LOCATION_ROUTER_INDEX] = getString(R.string.xiaomi_router_location,
                    getArguments().getString(KEY_ROUTER_NAME));
            choices[LOCATION_LOCAL_INDEX] = Build.IS_TABLET ? getString(R.string.current_pad_location)
                    : getString(R.string.current_phone_location);
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.select_storage_location)
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mChoosenIndex = which;
                        }
                    })
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int bakFilesType = 1;
                            switch (mChoosenIndex) {
                                case LOCATION_ROUTER_INDEX:
                                    bakFilesType = 2;
                                    break;
                                case LOCATION_LOCAL_INDEX:
                                    bakFilesType = 1;
                                    break;
                            }
                            android.app.Fragment fragment = getTargetFragment();
                            // If the target is missing or of another type, OK only dismisses the
                            // dialog.
                            if (fragment instanceof MainFragmentBase) {
                                ((MainFragmentBase) fragment).switchToBackupSelectPage(bakFilesType);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            return dialog;
        }
    }

    /**
     * Confirmation shown after encryption was turned on; its only button dismisses it.
     */
    public static class EnableEncryptDialog extends DialogFragment {

        public static final String FRAG_TAG = EnableEncryptDialog.class.getName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.already_enable_encrypt)
                    .setMessage(R.string.enable_encrypt_summery2)
                    .setNeutralButton(R.string.enable_encrypt_ok, null)
                    .create();
        }
    }
}
