/*
 * Backs the local backup settings screen: the auto-backup switch with its time, weekdays and item
 * choice, the encryption toggle, backup management, turning the local backup service off or on,
 * and the broken-screen and privacy entries. onCreatePreferences binds each preference to a
 * listener and reopens whichever dialog was showing, and onResume calls refreshUI to sync the
 * widgets with the values stored through AutoBackup and EncryptPassword. mDisableBackup, loaded
 * from AutoBackup, blocks most clicks and changes. The disable-service dialog flips that flag and,
 * when disabling, deletes local backups and resets settings on a worker thread, while mLock stops
 * the dialog from reopening until that work ends. onSaveInstanceState records at most one open
 * dialog, and creation checks the flags in the same order.
 */
package com.miui.backup.settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.backup.AccountUtils;
import com.miui.backup.BackupLoader;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.auto.AutoBackup;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRService;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.widget.ValuePreference;
import com.miui.backup.winzipaes.EncryptPassword;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import miui.media.MiuiMediaScannerUtil;
import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ProgressDialog;
import miuix.appcompat.app.TimePickerDialog;
import miuix.net.ConnectivityHelper;
import miuix.pickerwidget.widget.TimePicker;
import miuix.preference.PreferenceFragment;

public class MoreSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    private static final String TAG = "MoreSettingsFragment";

    private static final String PREF_KEY_AUTO_BACKUP_CHOOSE = "local_auto_backup_choose";

    private static final String PREF_BACKUP_DISABLE_SERVICE = "backup_disable_service";
    private static final String PREF_BACKUP_MANAGE = "backup_manager";
    private static final String PREF_ENCRYPT_BACKUP = "encrypt_backup";
    private static final String KEY_PRIVACY_SETTINGS = "key_privacy_settings";
    /**
     * Saved-state flags that onSaveInstanceState writes so onCreatePreferences can reopen the time
     * picker or the disable-service dialog after recreation.
     */
    private static final String IS_SHOW_TIME_PICKER = "is_show_time_picker";
    private static final String SHOW_DIALOG_SERVICE_DIALOG = "show_Disable_Service_Dialog";
    private static final String KEY_BROKEN_SCREEN = "key_broken_screen";

    /**
     * Request codes matched in onActivityResult: one for returning from the item chooser page, one
     * for the lock-screen password confirmation.
     */
    public static final int REQUEST_AUTOBACKUP_CHOOSE = 1;
    private static final int REQUEST_CODE_CONFIRM_PASSWORD = 2;

    private Context mContext;
    /**
     * Mirrors AutoBackup.getLocalBackupDisabled. It is read once in onCreatePreferences and
     * flipped only by the disable-service dialog, and while true most listeners reject changes and
     * clicks.
     */
    private boolean mDisableBackup;

    private CheckBoxPreference mAutoBackup;
    private Preference mAutoBackupChoose;
    private SettingsWeekdayPreference mDatePref;
    private ValuePreference mAutoBackupTime;
    private CheckBoxPreference mPrefEncryptBackup;
    private ValuePreference mPrefBackupManage;
    private ValuePreference mPrefBackupDisableService;
    private ValuePreference mBrokenScreenPreference;

    /**
     * When true, the privacy and broken-screen entries are hidden.
     */
    private static boolean IS_INTERNATIONAL = Build.IS_INTERNATIONAL_BUILD;

    /**
     * Both dialogs are kept in fields so onSaveInstanceState can check whether they are showing.
     * encryptAlertDialog is built once and then reused.
     */
    private TimePickerDialog timePickerDialog;
    private AlertDialog encryptAlertDialog;

    /**
     * Set only from saved state. It records that the encryption confirmation was open before
     * recreation.
     */
    private boolean isShowEncryptDialog;
    private static final String IS_SHOW_ENCRYPT_DIALOG = "is_show_encrypt_dialog";

    /**
     * Patterns for updateTimeUI: a 24-hour pattern with a two-digit hour, and a 12-hour pattern
     * with an am/pm marker, padded with spaces.
     */
    private static final String M24 = "kk:mm";
    private static final String M12 = " h:mm aa ";

    private Preference privacyPreference;

    /**
     * Set once the disable work finishes on the UI thread. The disable dialog's dismiss listener
     * then finishes the activity.
     */
    private boolean mNeedFinishActivity = false;
    /**
     * Reset to null on dismiss, so the next open rebuilds the title and message from the current
     * mDisableBackup.
     */
    private AlertDialog showDisableServiceDialog;
    private ProgressDialog mAbortingDialg;
    /**
     * Counts disable/enable operations still running. While it is above zero,
     * showDisableServiceDialog returns without showing anything.
     */
    private AtomicInteger mLock = new AtomicInteger();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole lifetime of the fragment. The worker thread and the backup loader
        // callback also use it, even after getActivity() may return null.
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        LogUtils.d(TAG, "onCreatePreferences");
        setPreferencesFromResource(R.xml.new_more_settings, rootKey);
        mAutoBackup = findPreference("local_auto_backup");
        // Returning false rejects the change, so the checkbox keeps its old state.
        mAutoBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MiStatUtils.recordCountEvent("backup_settings_automatically");
                // Above Android R, if the storage permission can still be requested and the helper
                // shows its go-to-settings dialog (returns true), the toggle is rejected until the
                // permission is granted.
                PermissionUtils.getStoragePermissions();
                if (PermissionUtils
                        .canRequestPermission(mContext)) {
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                        if (PermissionUtils.showGotoPermissionPageDialogIfNeed(getActivity(),
                                "android.permission.MANAGE_EXTERNAL_STORAGE",
                                mContext.getResources().getString(R.string.permission_read_write_storage),
                                1006)) {
                            return false;
                        }
                    }
                }

                if (mDisableBackup) {
                    return false;
                }
                // Turning on has three paths. If a backup password exists, a dialog explains the
                // conflict and the switch stays off. If the lock screen is secure, the
                // confirm-password activity opens and the switch stays off until onActivityResult
                // sees RESULT_OK. Otherwise auto backup is enabled at once.
                if ((boolean) newValue) {
                    if (AppUtils.hasBackupPassword()) {
                        AppUtils.showCancelBackupPasswordDialog(mContext, R.string.dialog_backup_password_auto_backup_tips);
                        mAutoBackup.setChecked(false);
                        return false;
                    } else if (Utils.isLockscreenSecure(getActivity())){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.MiuiConfirmCommonPassword"));
                        startActivityForResult(intent, REQUEST_CODE_CONFIRM_PASSWORD);
                        mAutoBackup.setChecked(false);
                        return false;
                    } else {
                        updateAutoBackup(true);
                    }
                } else {
                    updateAutoBackup(false);
                }
                return true;
            }
        });
        mAutoBackupTime = findPreference("local_auto_backup_time");
        mAutoBackupTime.setShowRightArrow(true);
        mAutoBackupTime.setOnPreferenceClickListener(this);

        mAutoBackupChoose = (Preference) findPreference(PREF_KEY_AUTO_BACKUP_CHOOSE);
        mAutoBackupChoose.setOnPreferenceClickListener(this);

        mDatePref = (SettingsWeekdayPreference) findPreference("local_auto_backup_date");
        // Built from the coded weekday value that AutoBackup stores.
        SettingsWeekdayPreference.DaysOfWeek mDaysOfWeek =
                new SettingsWeekdayPreference.DaysOfWeek(AutoBackup.getAutoBackupDate(mContext));
        // If the weekday dialog was open, the in-dialog selection is rebuilt from the "check_day"
        // array, where index i sets day i. A null array leaves every day unset. Both the stored
        // selection and the pending one go to the preference.
        if (savedInstanceState != null && savedInstanceState.getBoolean("is_show_day_dialog")) {
            boolean[] checkDay = savedInstanceState.getBooleanArray("check_day");
            SettingsWeekdayPreference.DaysOfWeek absoluteDaysOfWeek = new SettingsWeekdayPreference.DaysOfWeek(0);
            if (checkDay != null) {
                for (int i = 0; i < checkDay.length; i++) {
                    absoluteDaysOfWeek.set(i, checkDay[i]);
                }
            }
            mDatePref.setDaysOfWeek(mDaysOfWeek, absoluteDaysOfWeek);
        } else {
            mDatePref.setDaysOfWeek(mDaysOfWeek);
        }
        mDatePref.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
        mDatePref.setShowRightArrow(true);

        mPrefEncryptBackup = (CheckBoxPreference) findPreference(PREF_ENCRYPT_BACKUP);
        mPrefEncryptBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MiStatUtils.recordCountEvent("backup_settings_encrypt");
                if (mDisableBackup) {
                    return false;
                }
                // Passes the current encryption state. If it is on, encryption is switched off at
                // once. If it is off, the confirmation dialog opens and decides. Returning true
                // lets the box toggle, and updateEncryptIndicator later resets it to the stored
                // state.
                enableEncryptBackup(mContext.getApplicationContext(), EncryptPassword.isEnableEncrypt(mContext));
                return true;
            }
        });

        mPrefBackupManage = (ValuePreference) findPreference(PREF_BACKUP_MANAGE);
        mPrefBackupManage.setShowRightArrow(true);
        mPrefBackupManage.setOnPreferenceClickListener(this);

        mPrefBackupDisableService = (ValuePreference) findPreference(PREF_BACKUP_DISABLE_SERVICE);
        // The disable-service entry is hidden on Android Q and below, and gets a click listener
        // only above Q.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
            mPrefBackupDisableService.setVisible(false);
        } else {
            mPrefBackupDisableService.setVisible(true);
            mPrefBackupDisableService.setShowRightArrow(true);
            mPrefBackupDisableService.setOnPreferenceClickListener(this);
        }
        // Read only here. The state applied to the widgets comes from refreshUI in onResume, which
        // runs after this.
        mDisableBackup = AutoBackup.getLocalBackupDisabled(mContext);

        privacyPreference = findPreference(KEY_PRIVACY_SETTINGS);
        if (IS_INTERNATIONAL) {
            privacyPreference.setVisible(false);
        }

        mBrokenScreenPreference = (ValuePreference) findPreference(KEY_BROKEN_SCREEN);
        mBrokenScreenPreference.setOnPreferenceClickListener(this);
        mBrokenScreenPreference.setShowRightArrow(true);
        if (IS_INTERNATIONAL) {
            mBrokenScreenPreference.setVisible(false);
        }

        // This can hide the broken-screen entry on non-international builds too.
        if (AppUtils.needHideBrokenScreen(mContext)) {
            mBrokenScreenPreference.setVisible(false);
        }

        // Reopens at most one dialog, in the same priority order that onSaveInstanceState uses
        // when writing the flags.
        if (savedInstanceState != null) {
            isShowEncryptDialog = savedInstanceState.getBoolean(IS_SHOW_ENCRYPT_DIALOG);
            if (savedInstanceState.getBoolean(IS_SHOW_TIME_PICKER)) {
                showTimePicker(savedInstanceState);
            } else if (isShowEncryptDialog) {
                // Restores the checked state the box showed while the confirmation was open.
                // refreshUI skips the encryption indicator while that dialog is showing, so this
                // state survives onResume.
                mPrefEncryptBackup.setChecked(true);
                showEncryptDialog(mContext);
            } else if (savedInstanceState.getBoolean("is_show_day_dialog")) {
                mDatePref.onRestoreInstance(savedInstanceState);
            } else if (savedInstanceState.getBoolean(SHOW_DIALOG_SERVICE_DIALOG)){
                showDisableServiceDialog();
            }
        }
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in other screens show up here: the chooser page,
        // the password confirmation, and the manager.
        refreshUI();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The disable-service entry is handled before the mDisableBackup check, because it is also
        // the way to turn backup back on.
        if (preference == mPrefBackupDisableService) {
           if (!AppUtils.isFastClick()) {
               showDisableServiceDialog();
           }
        } else {
            // The broken-screen activity opens whatever mDisableBackup is, but only if the intent
            // resolves to an activity.
            if (preference == mBrokenScreenPreference) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.miui.backup", "com.miui.backup.brokenscreenservice.BrokenScreenRescueServiceActivity"));
                if (AppUtils.isIntentActivityExist(mContext, intent)) {
                    startActivity(intent);
                }
            }
            if (mDisableBackup) {
                return false;
            }
            if (preference == mAutoBackupTime) {
                MiStatUtils.recordCountEvent("backup_settings_time");
                showTimePicker(null);
            } else if (preference == mAutoBackupChoose) {
                MiStatUtils.recordCountEvent("backup_settings_items");
                startAutoBackupChoosePage();
            } else if (preference == mPrefBackupManage) {
                MiStatUtils.recordCountEvent("backup_settings_manage");
                Intent intent = new Intent(getActivity(), LocalBackupManagerActivity.class);
                // Brings an existing manager instance to the front instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
        return true;
    }

    /**
     * enable is the current stored encryption state, so true means the user is turning encryption
     * off.
     */
    private void enableEncryptBackup(Context context, boolean enable) {
        LogUtils.d(TAG, "enableEncryptBackup");
        if (enable) {
            EncryptPassword.enableEncrypt(context, false);
            updateEncryptIndicator();
        } else {
            showEncryptDialog(context);
        }
    }

    private void showEncryptDialog(Context context) {
        // The dialog is created on the first call only, so its button lambda keeps the context
        // passed on that first call.
        if (encryptAlertDialog == null) {
            encryptAlertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.new_confirm_enable_encrypt_title)
                    .setMessage(R.string.new_confirm_enable_encrypt_content)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        // Without a network, a toast is shown and nothing changes. Without an
                        // account, the add-account flow starts and encryption stays off. Only with
                        // an account is its name stored and encryption enabled. Every path ends by
                        // resyncing the checkbox, and cancel does the same.
                        if (!ConnectivityHelper.getInstance(context).isNetworkConnected()) {
                            Toast.makeText(mContext.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                        } else {
                            Context appContext = context;
                            Account ac = AccountUtils.getXiaomiAccount(appContext);
                            if (ac == null) {
                                if (getActivity() != null) {
                                    AccountUtils.addAccount(getActivity(), null);
                                }
                            } else {
                                EncryptPassword.setXiaomiAccount(appContext, ac.name);
                                EncryptPassword.enableEncrypt(appContext, true);
                                showEnableEncryptDialog();
                            }
                        }
                        updateEncryptIndicator();
                    })
                    .setCancelable(false)
                    .setNegativeButton(R.string.button_cancel, (dialog, which) -> updateEncryptIndicator())
                    .create();
        }
        encryptAlertDialog.show();
    }


    /**
     * A weekday change stores the coded selection and reschedules. It still returns true when the
     * fragment is detached, so the preference shows the new value even though nothing was saved.
     */
    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("local_auto_backup_date".equals(preference.getKey())) {
                SettingsWeekdayPreference.DaysOfWeek newWeek = (SettingsWeekdayPreference.DaysOfWeek) newValue;
                final Activity activity = getActivity();
                if (activity != null) {
                    AutoBackup.setAutoBackupDate(activity, newWeek.getCoded());
                    AutoBackup.updateBackupSettings(activity);
                }
            }
            return true;
        }
    };

    /**
     * The title offers the opposite of the current state: enable when disabled, disable when
     * enabled.
     */
    private void updateDisableLocalBackupTitle() {
        mPrefBackupDisableService.setTitle(mDisableBackup
                ? R.string.enable_local_backup_and_restore : R.string.disable_local_backup_and_restore);
    }

    private void updateLocalBackupManager() {
        mPrefBackupManage.setEnabled(!mDisableBackup);
    }

    /**
     * When backup is disabled, this also writes auto backup as off to storage, not just to the
     * widgets.
     */
    private void updateAutoBackupAndDependency() {
        if (mDisableBackup) {
            mAutoBackup.setEnabled(false);
            setAutoBackupDependencyEnable(false);
            AutoBackup.setAutoBackupEnabled(mContext, false);
        } else {
            mAutoBackup.setEnabled(true);
            boolean enable = AutoBackup.getAutoBackupEnabled(mContext);
            mAutoBackup.setChecked(enable);
            setAutoBackupDependencyEnable(enable);
        }
    }

    /**
     * Like the auto-backup path, the disabled state forces encryption off in storage. Otherwise
     * the checkbox follows EncryptPassword.
     */
    private void updateEncryptIndicator() {
        if (mDisableBackup) {
            mPrefEncryptBackup.setEnabled(false);
            EncryptPassword.enableEncrypt(mContext, false);
        } else {
            mPrefEncryptBackup.setEnabled(true);
            if (EncryptPassword.isEnableEncrypt(mContext)) {
                mPrefEncryptBackup.setChecked(true);
            } else {
                mPrefEncryptBackup.setChecked(false);
            }
        }
    }

    private void showEnableEncryptDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.already_enable_encrypt)
                .setMessage(R.string.enable_encrypt_summery2)
                .setNeutralButton(R.string.button_got_it, null)
                .create()
                .show();
    }

    /**
     * Order matters: the flag is stored before updateBackupSettings so the reschedule reads the
     * new value. The dependent entries are then enabled or disabled to match.
     */
    private void updateAutoBackup(boolean isEnable) {
        AutoBackup.setAutoBackupEnabled(mContext, isEnable);
        AutoBackup.updateBackupSettings(mContext);
        setAutoBackupDependencyEnable(isEnable);
    }

    /**
     * The time, weekday and item-choice entries are usable only while auto backup is on.
     */
    private void setAutoBackupDependencyEnable(boolean enable) {
        mAutoBackupTime.setEnabled(enable);
        mDatePref.setEnabled(enable);
        mAutoBackupChoose.setEnabled(enable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser may have changed the backup items, so the schedule is refreshed whatever the
        // result. For password confirmation, only RESULT_OK turns auto backup on. Any other result
        // writes it off.
        switch (requestCode) {
            case REQUEST_AUTOBACKUP_CHOOSE:
                AutoBackup.updateBackupSettings(mContext);
                break;
            case REQUEST_CODE_CONFIRM_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    mAutoBackup.setChecked(true);
                    updateAutoBackup(true);
                } else {
                    mAutoBackup.setChecked(false);
                    updateAutoBackup(false);
                    LogUtils.i(TAG, "failed to confirm password. keep switch off.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the chooser for a result so onActivityResult can reschedule. The bundle attached is
     * empty.
     */
    private void startAutoBackupChoosePage() {
        Intent intent = new Intent(getActivity(), AutoBackupChooseActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_AUTOBACKUP_CHOOSE);
    }

    /**
     * Takes hour and minute from the saved state copied in onSaveInstanceState, or else from the
     * stored schedule. A new dialog is built on every call and replaces the field.
     */
    private void showTimePicker(Bundle savedInstanceState) {
        int hour;
        int minute;
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt(HOUR);
            minute = savedInstanceState.getInt(MINUTE);
        } else {
            hour = AutoBackup.getAutoBackupHour(mContext);
            minute = AutoBackup.getAutoBackupMinute(mContext);
        }
        timePickerDialog = new TimePickerDialog(mContext, mOnTimeSetListener, hour, minute,
                DateFormat.is24HourFormat(mContext));
        timePickerDialog.show();
    }

    /**
     * Stores the chosen time, updates the summary and reschedules. Nothing happens if the fragment
     * is detached.
     */
    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final Activity activity = getActivity();
            if (activity != null) {
                AutoBackup.setAutoBackupHour(activity, hourOfDay);
                AutoBackup.setAutoBackupMinute(activity, minute);
                updateTimeUI(hourOfDay, minute);
                AutoBackup.updateBackupSettings(activity);
            }
        }
    };

    /**
     * These keys must match the ones TimePickerDialog.onSaveInstanceState writes, because
     * onSaveInstanceState reads the picker's bundle with them and showTimePicker reads them back.
     */
    private static final String HOUR = "miuix:hour";
    private static final String MINUTE = "miuix:minute";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An else-if chain, so only the first showing dialog in this order is recorded: time
        // picker, encryption, weekdays, disable-service.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            outState.putBoolean(IS_SHOW_TIME_PICKER, true);
            Bundle bundle = timePickerDialog.onSaveInstanceState();
            outState.putInt(HOUR, bundle.getInt(HOUR));
            outState.putInt(MINUTE, bundle.getInt(MINUTE));
        } else if (encryptAlertDialog != null && encryptAlertDialog.isShowing()){
            outState.putBoolean(IS_SHOW_ENCRYPT_DIALOG, true);
        } else if (mDatePref.alertDialog != null && mDatePref.alertDialog.isShowing()) {
            mDatePref.saveInstance(outState);
        } else if (showDisableServiceDialog != null && showDisableServiceDialog.isShowing()) {
            outState.putBoolean(SHOW_DIALOG_SERVICE_DIALOG, true);
        }
    }

    private void showDisableServiceDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Refuses to open while an earlier toggle's work is still counted in mLock.
        if (mLock.get() > 0) {
            return;
        }

        if (showDisableServiceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(mDisableBackup
                    ? R.string.enable_local_backup : R.string.disable_local_backup);

            if (mDisableBackup) {
                builder.setMessage(IS_INTERNATIONAL
                        ? R.string.enable_local_backup_tips_global : R.string.enable_local_backup_tips);
            } else {
                // Only the exact zh_CN locale gets a coloured span, over characters 4 to 16 of the
                // tip. The string in that locale must be at least 16 characters long. Other
                // locales get the plain text.
                final Locale locale = Locale.getDefault();
                if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                    String wholeText = activity.getString(R.string.disable_local_backup_tips);
                    SpannableString styledText = new SpannableString(wholeText);
                    ForegroundColorSpan span = new ForegroundColorSpan(activity.getResources().getColor(R.color.summary_progress_color_failure));
                    styledText.setSpan(span, 4, 16, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setMessage(styledText);
                } else {
                    builder.setMessage(R.string.disable_local_backup_tips);
                }
            }

            // The flag is flipped and stored first, and the lock is taken before branching.
            // Disabling hands deletion and the service stop to a worker thread, then hops to the
            // UI thread to reset the defaults, mark the activity for finishing and hide the
            // progress dialog. The lock is released at the end of the thread even if the fragment
            // is detached. Enabling just refreshes the UI and releases the lock at once.
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                mDisableBackup = !mDisableBackup;
                AutoBackup.setLocalBackupDisabled(activity, mDisableBackup);
                mLock.incrementAndGet();
                if (mDisableBackup) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "stop BackupApp, start clean Backup data");
                            clearLocalRestoreData();
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                stopService(activity);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setDefaultBackupSettings();
                                        mNeedFinishActivity = true;
                                        showAbortingDialog(false);
                                    }
                                });
                            }
                            mLock.decrementAndGet();
                        }
                    }).start();
                    showAbortingDialog(true);
                    getActivity().finishAffinity();
                } else {
                    LogUtils.d(TAG, "open BackupApp function");
                    refreshUI();
                    mNeedFinishActivity = false;
                    mLock.decrementAndGet();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            // Finishes the activity only after the disable work has set mNeedFinishActivity.
            // Clearing the field makes the next open rebuild the dialog with the flipped title and
            // message.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mNeedFinishActivity) {
                        activity.finish();
                    }
                    showDisableServiceDialog = null;
                }
            });
            showDisableServiceDialog = builder.create();
        }
        showDisableServiceDialog.show();
    }

    /**
     * Runs on the worker thread. BRService is stopped and all of the app's notifications are
     * cancelled only when the stored flags say BRService is working and the NAS transfer service
     * is not.
     */
    private void stopService(final FragmentActivity activity) {
        boolean nasServiceWorking =
                NASTransferService.isNASServiceWorkingFromPreference(mContext);
        boolean brServiceWorking =
                BRService.isServiceWorkingFromPreference(mContext);

        if (!nasServiceWorking && brServiceWorking) {
            activity.stopService(new Intent(getContext(), BRService.class));
            NotificationManager nm = (NotificationManager) activity.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
            LogUtils.d(TAG, "stop BRService");
        }
    }

    /**
     * true shows the progress dialog, creating it once and making it non-cancelable. false cancels
     * it if it exists.
     */
    private void showAbortingDialog(boolean flag) {
        if (flag) {
            if (mAbortingDialg == null) {
                mAbortingDialg = new ProgressDialog(getActivity());
                mAbortingDialg.setCancelable(false);
                mAbortingDialg.setMessage(
                        getString(R.string.task_restore_cancel_progress));
            }
            mAbortingDialg.show();
        } else {
            if (mAbortingDialg != null) {
                mAbortingDialg.cancel();
            }
        }
    }

    /**
     * Hour and minute are read from storage for the summary. The encryption indicator is skipped
     * while its dialog is open, so the restored checked state is not overwritten.
     */
    private void refreshUI() {
        int hour = AutoBackup.getAutoBackupHour(mContext);
        int minute = AutoBackup.getAutoBackupMinute(mContext);
        updateAutoBackupAndDependency();
        if (encryptAlertDialog == null || !encryptAlertDialog.isShowing()) {
            updateEncryptIndicator();
        }
        updateLocalBackupManager();
        updateDisableLocalBackupTitle();
        updateTimeUI(hour, minute);
    }

    private void clearLocalRestoreData() {
        // The loader callback gets the list of local backups. A null or empty list returns early,
        // which also skips the media rescan.
        BackupLoader.getInstance(mContext).loadLocalBackups(true, list -> {
            if (list == null || list.isEmpty()) {
                return;
            }
            for (BackupDescriptor backupDescriptor : list) {
                // Each descriptor's folder and zip are deleted separately. An exception is logged
                // per item, so one failure does not stop the rest.
                try {
                    if (backupDescriptor == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(backupDescriptor.path)) {
                        Utils.deleteFile(new File(backupDescriptor.path));
                    }
                    if(!TextUtils.isEmpty(backupDescriptor.zipPath)) {
                        Utils.deleteFile(new File(backupDescriptor.zipPath));
                    }
                } catch (Exception e) {
                    LogUtils.d(TAG, "delete zip file error", e);
                }
            }

            // Rescans every backup path so the media store drops the deleted files.
            for (String backupPath : Customization.getBackupPathList(mContext)) {
                MiuiMediaScannerUtil.scanFolder(mContext, backupPath);
            }
        });
    }


    /**
     * Resets the schedule to auto backup off, coded date 0, time 2:30, no user apps and system
     * apps cleared, and also turns encryption off. Only the two checkboxes are updated here, so
     * the weekday and time summaries refresh on the next refreshUI.
     */
    private void setDefaultBackupSettings() {
        mAutoBackup.setChecked(false);
        AutoBackup.setAutoBackupEnabled(mContext, false);
        AutoBackup.setAutoBackupDate(mContext, 0);
        AutoBackup.setAutoBackupHour(mContext, 2);
        AutoBackup.setAutoBackupMinute(mContext, 30);
        AutoBackup.setAutoBackupAllUserApp(mContext, false);
        AutoBackup.clearAutoBackupSystemApp(mContext);
        EncryptPassword.enableEncrypt(mContext, false);
        mPrefEncryptBackup.setChecked(false);
    }

    /**
     * Only hour and minute matter, applied to today's date. For example, hour 14 and minute 5 show
     * "14:05" in 24-hour mode and " 2:05 PM " in 12-hour mode.
     */
    private void updateTimeUI(int hour, int minute) {
        LogUtils.d(TAG, "updateTimeUI");
        String format = DateFormat.is24HourFormat(mContext) ? M24 : M12;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        mAutoBackupTime.setValue((String) DateFormat.format(format, c));
    }
}
