/*
 * Runs the restore selection screen for one backup. onViewCreated fetches the descriptor, and
 * initUI wires the list and the action button. initUI also starts a worker thread that turns the
 * descriptor's package entries into groups, which onGroupInfosLoaded hands to the adapter on the
 * UI thread. A tap on the button passes through onAction (password and chat-app checks), the
 * optional showTipsDialog countdown, and doAction (permission and busy checks) before
 * switchToProgressPage starts the restore. Selection and expanded state survive recreation through
 * the saved bundle plus LargeDataHolder, and mSavedState carries that bundle across the
 * asynchronous load.
 */
package com.miui.backup.local;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.adapter.DataAdapter;
import com.miui.backup.adapter.RestoreDataAdapter;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.widget.OnMultiClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.Fragment;
import miuix.appcompat.app.ProgressDialog;
import miuix.recyclerview.widget.RecyclerView;

/**
 * The restore picker of a backup on this device: lists what the chosen backup holds, grouped
 * like the backup picker, all selected at first, and starts the restore on the progress page.
 * The backup is named by "extra_descriptor_dir"; its descriptor is handed over in
 * LargeDataHolder under that path.
 */
public class LocalRestoreSelectFragment extends Fragment {
    private static final String TAG = "LocalRestoreSelectFragment";
    private static final String KEY_IS_SHOW_TIPS_DIALOG = "isShowTipsDialog";
    /**
     * One request code serves both the start-up permission request and the one made from doAction.
     */
    private static final int REQUEST_PERMISSION_CODE = 1008;

    private Context mContext;
    private Button mActionButton;
    private RestoreDataAdapter mAdapter;
    /**
     * The list the adapter reads; it is changed only on the UI thread, because the worker thread
     * fills a separate list.
     */
    private final ArrayList<GroupInfo> mGroupInfos = new ArrayList<>();
    private BackupDescriptor mDescriptor;
    private ProgressDialog mReadingDialog;
    private AlertDialog mTipsAlertDialog;
    /**
     * Exists only while the tips dialog counts down; showTipsDialog cancels it both before
     * building a new dialog and when hiding.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * The bundle given to onViewCreated, held until the groups finish loading so setSelectData can
     * apply it, then cleared so it is applied only once.
     */
    private Bundle mSavedState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_select_restore_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        String[] requestPermissions = PermissionUtils.getRestorePermissions(mContext.getApplicationContext());
        // The start-up request is made only when requesting is allowed and checkSelfPermission
        // reports true for the restore permission set; the list loads either way.
        if (PermissionUtils.canRequestPermission(mContext.getApplicationContext())
                && PermissionUtils.checkSelfPermission(activity, requestPermissions)) {
            PermissionUtils.requestPermissions(activity, requestPermissions, REQUEST_PERMISSION_CODE);
        }
        // Without extras the descriptor stays null and the list stays empty.
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            String dir = activity.getIntent().getExtras().getString("extra_descriptor_dir", null);
            // The descriptor comes from LargeDataHolder under the directory key, so the page that
            // opened this one must have stored it there under the same path.
            mDescriptor = (BackupDescriptor) LargeDataHolder.getInstance().getData(dir);
        }
        mSavedState = savedInstanceState;
        initUI(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hiding the tips dialog also cancels its countdown, whose ticks call getResources and
        // would otherwise keep running after the fragment is gone.
        showTipsDialog(false);
        showReadingDialog(false);
    }

    /**
     * True for the restore of a backup on a USB drive.
     */
    protected boolean isUsbRestore() {
        // Returns false here; an override that returns true switches extra_type, localBackup and
        // the page title in switchToProgressPage to the USB values.
        return false;
    }

    private void initUI(View view, Bundle savedInstanceState) {
        mActionButton = view.findViewById(R.id.action_button);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new RestoreDataAdapter(mContext, mGroupInfos);
        // Every selection change in the adapter re-evaluates whether the action button may be
        // pressed.
        mAdapter.setCallback(new DataAdapter.Callback() {
            @Override
            public void onSelectStateChange() {
                updateActionButtonEnable();
            }

            @Override
            public void onRequestUsageStatePermission() {
            }
        });
        mAdapter.setHasStableIds(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        // Called before loading, so the button starts out in the state of the still-empty list.
        updateActionButtonEnable();
        // The reading dialog appears only on first creation; after recreation the list reloads
        // without it.
        if (savedInstanceState == null) {
            showReadingDialog(true);
        }
        // The groups are read from the descriptor off the UI thread, and handed to the adapter
        // on it.
        final ArrayList<GroupInfo> groupInfos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // generateInfoItems writes only to this local list, so mGroupInfos, which the
                // adapter reads, is never changed off the UI thread.
                generateInfoItems(groupInfos);
                Activity activity = getActivity();
                // The fragment may have been detached while the descriptor was read; in that case
                // the result is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the fragment can be detached
                        // between posting and running.
                        if (!isAdded()) {
                            return;
                        }
                        onGroupInfosLoaded(groupInfos);
                    }
                });
            }
        }).start();
    }

    private void onGroupInfosLoaded(ArrayList<GroupInfo> groupInfos) {
        mGroupInfos.clear();
        mGroupInfos.addAll(groupInfos);
        if (mSavedState != null) {
            // Saved child lists replace the freshly built ones before the adapter sees them, so
            // choices made before recreation are kept.
            setSelectData(mSavedState, mGroupInfos);
        }
        mAdapter.setGroupInfos(mGroupInfos);
        // Everything is selected at first; groups restored from saved state keep their
        // children's choices.
        mAdapter.selectAllGroup();
        mAdapter.notifyDataSetChanged();
        updateActionButtonEnable();
        showReadingDialog(false);
        // The tips dialog reopens only if it was showing when state was saved.
        if (mSavedState != null && mSavedState.getBoolean(KEY_IS_SHOW_TIPS_DIALOG, false)) {
            showTipsDialog(true);
        }
        mSavedState = null;
    }

    /**
     * Puts back the child lists and expanded flags saved in onSaveInstanceState, keyed by
     * category.
     */
    private void setSelectData(Bundle savedInstanceState, ArrayList<GroupInfo> infos) {
        for (GroupInfo info : infos) {
            // The bundle maps each category string to itself; for example, category 13 stores "13"
            // under "13", and that value is the LargeDataHolder key for its children.
            String key = savedInstanceState.getString(String.valueOf(info.category));
            ArrayList<ChildInfo> childInfos = LargeDataHolder.getInstance().getChildInfo(key);
            // Groups with no saved list keep the children and expanded flag that generateInfoItems
            // gave them.
            if (childInfos != null) {
                info.setChildInfos(childInfos);
                // The expanded flag's key is the category followed by "restore", for example
                // "13restore".
                info.isExpanded = savedInstanceState.getBoolean(info.category + "restore", false);
                info.isSaveInstanceState = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written only while the dialog shows; an absent key reads back as false.
        if (mTipsAlertDialog != null && mTipsAlertDialog.isShowing()) {
            outState.putBoolean(KEY_IS_SHOW_TIPS_DIALOG, true);
        }
        for (GroupInfo info : mGroupInfos) {
            outState.putString(String.valueOf(info.category), String.valueOf(info.category));
            // Child lists are kept in LargeDataHolder rather than in the bundle; the bundle only
            // holds the category key needed to find them again.
            LargeDataHolder.getInstance().putChildInfo(String.valueOf(info.category), info.getItems());
            outState.putBoolean(info.category + "restore", info.isExpanded);
        }
    }

    private void showReadingDialog(boolean show) {
        if (show) {
            // Created once and reused. It is not cancelable, so the user cannot dismiss it while
            // the worker thread reads the descriptor.
            if (mReadingDialog == null) {
                mReadingDialog = new ProgressDialog(mContext);
                mReadingDialog.setCancelable(false);
                mReadingDialog.setMessage(getString(R.string.prompt_reading));
            }
            mReadingDialog.show();
        } else if (mReadingDialog != null) {
            mReadingDialog.dismiss();
        }
    }

    /**
     * Fills groupInfos from the descriptor's package list, in the display order files,
     * messages/contacts, system files, apps, chat apps, other apps. Empty groups are left out.
     */
    private void generateInfoItems(ArrayList<GroupInfo> groupInfos) {
        // With no descriptor or package list no groups are built; onGroupInfosLoaded then shows an
        // empty list and dismisses the reading dialog.
        if (mDescriptor == null || mDescriptor.packages == null) {
            return;
        }
        Context appContext = mContext.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        ArrayList<ChildInfo> mmsContactsList = new ArrayList<>();
        ArrayList<ChildInfo> appList = new ArrayList<>();
        ArrayList<ChildInfo> otherAppList = new ArrayList<>();
        ArrayList<ChildInfo> chatAppList = new ArrayList<>();
        ArrayList<ChildInfo> filesList = new ArrayList<>();
        ArrayList<ChildInfo> systemFilesList = new ArrayList<>();

        for (BackupDescriptor.PkgInfo pi : mDescriptor.packages) {
            // Null entries, and entries Customization blacklists by package and feature, are
            // skipped.
            if (pi == null || Customization.isInBlackList(pi.packageName, pi.feature)) {
                continue;
            }
            // An entry with no backup files is never listed.
            if (pi.bakFiles == null || pi.bakFiles.isEmpty()) {
                LogUtils.i(TAG, "pi.bakFiles is empty." + pi.packageName);
                continue;
            }
            // On tablets, contacts with feature 1 are hidden when the device cannot place calls,
            // and SMS is hidden when the messaging app is not installed.
            if (Build.IS_TABLET && !AppUtils.isVoiceCapable(appContext)
                    && "com.android.contacts".equals(pi.packageName) && 1 == pi.feature) {
                continue;
            }
            if (Build.IS_TABLET && "com.android.mms".equals(pi.packageName)
                    && !Utils.isPkgExist(pm, "com.android.mms")) {
                continue;
            }
            ChildInfo cf;
            if ("files_for_backup".equals(pi.packageName)) {
                // A files entry takes its type straight from the feature and points at a zip named
                // from the suffix type, in the form <path>/backup_<suffix>.zip.
                cf = new ChildInfo(pi.feature);
                String type = Utils.getZipSuffixType("files_for_backup", cf.type);
                cf.bakFilePath = mDescriptor.path + File.separator + "backup_" + type + ".zip";
            } else {
                cf = new ChildInfo(Utils.getBRItemType(pi.packageName, pi.feature));
            }
            cf.packageName = pi.packageName;
            cf.feature = pi.feature;
            // When Utils.needChangePkgAndFeature says so, the entry is listed under the security
            // center package with feature 2, and the grouping below uses the rewritten name.
            if (Utils.needChangePkgAndFeature(pm, cf.packageName)) {
                cf.packageName = "com.miui.securitycenter";
                cf.feature = 2;
            }
            cf.totalSize = pi.size;
            cf.splitApkPath = pi.splitApkFile;
            cf.splitFileSize = pi.splitApkSize;

            // Entries that are neither files nor of type 1 or 2 still get a size but are added to
            // no group.
            if ("files_for_backup".equals(cf.packageName)) {
                cf.localFileList.addAll(pi.bakFiles);
                // Only features 5 to 8 reach a group; a files entry with any other feature is
                // built but shown nowhere.
                switch (cf.feature) {
                    case 5:
                        filesList.add(cf);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        systemFilesList.add(cf);
                        break;
                    default:
                        break;
                }
            } else if (cf.type == 1 || cf.type == 2) {
                // App entries point at the last file in bakFiles under the backup folder.
                cf.bakFilePath = mDescriptor.path + File.separator + pi.bakFiles.get(pi.bakFiles.size() - 1);
                // All backup files go into localFileList; with bakFiles ["a", "b"], the path set
                // above is <path>/b.
                cf.localFileList.addAll(pi.bakFiles);
                cf.appName = AppUtils.getBRItemAppName(appContext, cf);
                // Type 1 entries recognized as messaging or contacts are retyped to 9 and grouped
                // apart from ordinary apps. Type 2 entries go to the chat group only for WeChat
                // and QQ on non-international builds.
                if (cf.type == 1) {
                    if (AppUtils.isMmsContactsApp(cf.packageName, cf.feature)) {
                        cf.type = 9;
                        mmsContactsList.add(cf);
                    } else {
                        appList.add(cf);
                    }
                } else if (!Build.IS_INTERNATIONAL_BUILD
                        && (Customization.WECHAT_PKG_NAME.equals(cf.packageName)
                        || Customization.QQ_PKG_NAME.equals(cf.packageName))) {
                    chatAppList.add(cf);
                } else {
                    otherAppList.add(cf);
                }
            }
            // The size of the file actually on disk is preferred, and the size recorded in the
            // descriptor is used when the file is absent.
            File temp = cf.bakFilePath == null ? null : new File(cf.bakFilePath);
            cf.bakFileSize = temp != null && temp.exists() ? temp.length() : pi.bakFileSize;
        }

        // The order of these adds is the display order. Each number is the GroupInfo category,
        // which onSaveInstanceState also uses as its state key.
        if (!filesList.isEmpty()) {
            groupInfos.add(new GroupInfo(0, filesList));
        }
        if (!mmsContactsList.isEmpty()) {
            groupInfos.add(new GroupInfo(13, mmsContactsList));
        }
        if (!systemFilesList.isEmpty()) {
            groupInfos.add(new GroupInfo(3, systemFilesList));
        }
        if (!appList.isEmpty()) {
            groupInfos.add(new GroupInfo(1, appList));
        }
        if (!chatAppList.isEmpty()) {
            groupInfos.add(new GroupInfo(2, chatAppList));
        }
        if (!otherAppList.isEmpty()) {
            groupInfos.add(new GroupInfo(6, otherAppList));
        }
    }

    private void updateActionButtonEnable() {
        // The button is enabled only while the adapter reports something selected.
        mActionButton.setEnabled(mAdapter.hasDataSelected());
    }

    /**
     * A backup password on the device blocks the restore. Restoring WeChat or QQ over an
     * installed, used copy asks first.
     */
    private void onAction() {
        // The selection is scanned for WeChat and QQ, so the installed-and-used check looks only
        // at chat apps that are actually being restored.
        boolean qq = false;
        boolean wx = false;
        for (BRItem i : mAdapter.getSelectedBRItems()) {
            if (Customization.WECHAT_PKG_NAME.equals(i.packageName)) {
                wx = true;
            } else if (Customization.QQ_PKG_NAME.equals(i.packageName)) {
                qq = true;
            }
        }
        // The password check comes first: with a password set, only its dialog is shown and no
        // restore starts.
        if (AppUtils.hasBackupPassword()) {
            AppUtils.showCancelBackupPasswordDialog(mContext, R.string.dialog_backup_password_restore_tips);
        } else if (AppUtils.wechatQQhasInstalledAndUsed(mContext, qq, wx)) {
            showTipsDialog(true);
        } else {
            doAction();
        }
    }

    /**
     * The tips dialog keeps its continue button disabled for a 5 second countdown.
     */
    private void showTipsDialog(boolean isShow) {
        // The earlier dialog and countdown are torn down first, so repeated calls never stack
        // dialogs or timers; a call with false does only this.
        if (mTipsAlertDialog != null) {
            mTipsAlertDialog.dismiss();
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        // Without a descriptor there is no backup date for the message, so nothing is shown.
        if (!isShow || mDescriptor == null) {
            return;
        }
        String message = getString(R.string.restore_tips_dialog_summary,
                Utils.generateTipsSummaryDate(mContext, mDescriptor.date));
        mTipsAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.restore_tips_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.button_cancel, new OnMultiClickListener() {
                    // Cancel starts no restore.
                    @Override
                    public void onMultiClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.continue_restore_button, new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(DialogInterface dialog, int which) {
                        doAction();
                    }
                }).create();
        mTipsAlertDialog.show();
        // The original text color and both backgrounds are captured before the countdown restyles
        // the button, so onFinish can put them back.
        final Button positiveButton = mTipsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final int currentTextColor = positiveButton.getCurrentTextColor();
        final Drawable positiveBackground = positiveButton.getBackground();
        final Drawable negativeBackground = mTipsAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getBackground();
        positiveButton.setEnabled(false);
        // Runs five seconds with one tick per second; the continue button stays disabled until
        // onFinish.
        mCountDownTimer = new CountDownTimer(5 * 1000, 1000) {
            @Override
            public void onTick(long millis) {
                // Rounded up, so the label never reads 0 while the button is disabled.
                int seconds = (int) (millis / 1000 + 1);
                // With 4,300 ms left the label shows 5, and with 300 ms it shows 1; while
                // counting, the button wears the cancel button's background and the failure color.
                positiveButton.setText(getResources().getQuantityString(
                        R.plurals.continue_restore_timer_button, seconds, seconds));
                positiveButton.setBackground(negativeBackground);
                positiveButton.setTextColor(getResources().getColor(R.color.number_progress_color_failure));
            }

            @Override
            public void onFinish() {
                // Puts back the label, color and background captured before the countdown and
                // enables the button.
                positiveButton.setText(R.string.continue_restore_button);
                positiveButton.setTextColor(currentTextColor);
                positiveButton.setBackground(positiveBackground);
                positiveButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Each check returns early, so the user taps again once the permission or busy-service
     * condition is cleared.
     */
    private void doAction() {
        // The activity is needed for the dialogs, the permission request and finishing the task.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The permissions to check are derived from the selected items, so the set depends on what
        // is being restored.
        ArrayList<BRItem> items = mAdapter.getSelectedBRItems();
        List<String> permission = new ArrayList<>(PermissionUtils.getAppRelatedPermission(items));
        // If a grant dialog was shown, the restore stops here.
        if (PermissionUtils.showGrantPermissionDialogIfNeed(activity, permission)) {
            return;
        }
        String[] permissions = permission.toArray(new String[0]);
        // When checkSelfPermission reports true for the item permissions, they are requested and
        // the restore waits for another tap.
        if (PermissionUtils.checkSelfPermission(activity, permissions)) {
            PermissionUtils.requestPermissions(activity, permissions, REQUEST_PERMISSION_CODE);
            return;
        }
        // Stops when the helper reports the service as not idle.
        if (AppUtils.serviceNotIdleDialog(activity)) {
            return;
        }
        // No restore starts while the NAS app runs the transfer service; the dialog only informs
        // the user.
        if (NASTransferService.isNASTransferServiceRunningByNASApp(activity)) {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.cannot_use_backup_title)
                    .setMessage(R.string.cannot_use_mi_backup_summary)
                    .setNeutralButton(R.string.user_know_button_text, null)
                    .create().show();
            return;
        }
        switchToProgressPage(activity, items);
        // The progress page leads back home, so the pages under it are closed.
        activity.finishAffinity();
    }

    private void switchToProgressPage(Activity activity, ArrayList<BRItem> items) {
        // Marks the coming task as a restore, and clears the items held in LargeDataHolder before
        // the new list travels in the intent.
        BackupApp.mIsBackupTask = false;
        LargeDataHolder.getInstance().clearItems();
        boolean usb = isUsbRestore();
        Intent intent = new Intent(activity, ProgressPageActivity.class);
        // Lets the receiver unmarshal the BRItem parcelables in "extra_items".
        intent.setExtrasClassLoader(BRItem.class.getClassLoader());
        intent.putExtra("extra_from_select_page", true);
        // The selected items travel in the intent; mDescriptor must be non-null here, because its
        // path is read on the next line.
        intent.putExtra("extra_items", items);
        intent.putExtra("extra_descriptor_dir", mDescriptor.path);
        intent.putExtra("isNasBackup", false);
        // localBackup, extra_type and the title all follow isUsbRestore.
        intent.putExtra("localBackup", !usb);
        // Restore type: 1 local, 5 USB
        intent.putExtra("extra_type", usb ? 5 : 1);
        intent.putExtra("extra_is_backup", false);
        intent.putExtra("extra_title", usb ? R.string.new_usb_tab_restore
                : (Build.IS_TABLET ? R.string.new_local_tab_restore_pad : R.string.new_local_tab_restore));
        startActivity(intent);
        // Tablets switch pages without animation; phones use the system default enter animation
        // pair.
        if (Build.IS_TABLET) {
            activity.overridePendingTransition(0, 0);
        } else {
            Pair<Integer, Integer> res = AppUtils.getSystemDefaultEnterAnim(activity);
            activity.overridePendingTransition(res.first, res.second);
        }
    }
}
