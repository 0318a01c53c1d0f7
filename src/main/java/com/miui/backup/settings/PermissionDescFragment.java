/*
 * Lists five phone permissions (SMS, call log read and write, contacts read and write) and shows
 * for each whether the app holds it. onCreatePreferences binds the preferences, maps each key to
 * its Manifest permission and hides the rows the device cannot use; onResume then fills in each
 * visible row's status, so returning from a system page refreshes it. When PermissionUtils
 * supports permission instructions, tapping a row either requests that permission or opens the
 * permission management page, depending on the status PermissionUtils reports.
 */
package com.miui.backup.settings;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.PermissionUtils;
import com.miui.backup.widget.ValuePreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.preference.PreferenceFragment;

public class PermissionDescFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String KEY_READ_SMS = "key_read_sms";   //短信
    private static final String KEY_READ_CALL_LOG = "key_read_call_log";   //通话记录读
    private static final String KEY_WRITE_CALL_LOG = "key_write_call_log";   //通话记录写
    private static final String KEY_READ_CONTACTS = "key_read_contacts";  //联系人读
    private static final String KEY_WRITE_CONTACTS = "key_write_contacts";  //联系人写

    private Context mContext;

    private ValuePreference readSmsPreference;
    private ValuePreference readCallLogPreference;  //读通话记录
    private ValuePreference writeCallLogPreference; //写通话记录
    private ValuePreference readContactsPreference;  //读联系人
    private ValuePreference writeContactsPreference;  //写联系人
    /**
     * Holds the same five preferences in a fixed order; updatePermissionStatus iterates over it
     * and compares its size with ALL_PERMISSIONS.
     */
    private List<ValuePreference> listPrefence;

    /**
     * Maps each preference key to its Manifest permission; filled in onCreatePreferences and read
     * in updatePermissionStatus.
     */
    private Map<String, String> permissionsMap = new HashMap<>();
    /**
     * Only its length is used, as a check that all five preferences were collected.
     */
    private String[] ALL_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    private static final String TAG = "PermissionDescFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.permission_desc, rootKey);

        readSmsPreference = (ValuePreference) findPreference(KEY_READ_SMS);
        readCallLogPreference = (ValuePreference) findPreference(KEY_READ_CALL_LOG);
        writeCallLogPreference = (ValuePreference) findPreference(KEY_WRITE_CALL_LOG);
        readContactsPreference = (ValuePreference) findPreference(KEY_READ_CONTACTS);
        writeContactsPreference = (ValuePreference) findPreference(KEY_WRITE_CONTACTS);

        permissionsMap.put(readSmsPreference.getKey(), Manifest.permission.READ_SMS);
        permissionsMap.put(readCallLogPreference.getKey(), Manifest.permission.READ_CALL_LOG);
        permissionsMap.put(writeCallLogPreference.getKey(), Manifest.permission.WRITE_CALL_LOG);
        permissionsMap.put(readContactsPreference.getKey(), Manifest.permission.READ_CONTACTS);
        permissionsMap.put(writeContactsPreference.getKey(), Manifest.permission.WRITE_CONTACTS);

        listPrefence = new ArrayList<>();
        listPrefence.add(readSmsPreference);
        listPrefence.add(readCallLogPreference);
        listPrefence.add(writeCallLogPreference);
        listPrefence.add(readContactsPreference);
        listPrefence.add(writeContactsPreference);

        // Rows become clickable only when permission instructions are supported; otherwise they
        // stay display-only, and updatePermissionStatus does not set their values either.
        if (PermissionUtils.supportPermissionInstruction(mContext)) {
            readSmsPreference.setOnPreferenceClickListener(this);
            readCallLogPreference.setOnPreferenceClickListener(this);
            writeCallLogPreference.setOnPreferenceClickListener(this);
            readContactsPreference.setOnPreferenceClickListener(this);
            writeContactsPreference.setOnPreferenceClickListener(this);
        }

        // The SMS row is hidden when the com.android.mms package is absent, and the call-log rows
        // when the device is not voice capable; updatePermissionStatus repeats these tests to skip
        // the hidden rows.
        if (!Utils.isPkgExist(mContext.getPackageManager(), "com.android.mms")) {
            readSmsPreference.setVisible(false);
        }
        if (!AppUtils.isVoiceCapable(mContext)) {
            readCallLogPreference.setVisible(false);
            writeCallLogPreference.setVisible(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a grant or revoke made elsewhere shows when the user comes
        // back.
        updatePermissionStatus();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (KEY_READ_SMS.equals(preference.getKey())) {
            checkItemPermission(Manifest.permission.READ_SMS, 1001);
        } else if (KEY_READ_CALL_LOG.equals(preference.getKey())) {
            checkItemPermission(Manifest.permission.READ_CALL_LOG, 1002);
        } else if (KEY_WRITE_CALL_LOG.equals(preference.getKey())) {
            checkItemPermission(Manifest.permission.WRITE_CALL_LOG, 1003);
        } else if (KEY_READ_CONTACTS.equals(preference.getKey())) {
            checkItemPermission(Manifest.permission.READ_CONTACTS, 1004);
        } else if (KEY_WRITE_CONTACTS.equals(preference.getKey())) {
            checkItemPermission(Manifest.permission.WRITE_CONTACTS, 1005);
        }
        return true;
    }

    /**
     * A status of 1 from PermissionUtils.getPermissionSatus sends a runtime request with
     * requestCode; any other status opens the permission management page instead.
     */
    private void checkItemPermission(String permission, int requestCode) {
        int status = PermissionUtils.getPermissionSatus(getActivity(), permission);
        if (status == 1) {
            PermissionUtils.requestPermissions(getActivity(), permission, requestCode);
        } else {
            PermissionUtils.gotoPermissionManagePage(mContext);
        }
    }

    private void updatePermissionStatus() {
        // Before onCreatePreferences the list is null, and a size other than five skips the
        // update.
        if (listPrefence != null && ALL_PERMISSIONS.length == listPrefence.size()) {
            if (PermissionUtils.supportPermissionInstruction(mContext)) {
                for (int i = 0; i < listPrefence.size(); i++) {
                    ValuePreference item = listPrefence.get(i);
                    String key = item.getKey();
                    if (KEY_READ_SMS.equals(key) &&
                            !Utils.isPkgExist(mContext.getPackageManager(), "com.android.mms"))
                        continue;
                    if ((KEY_READ_CALL_LOG.equals(key) || KEY_WRITE_CALL_LOG.equals(key))
                            && !AppUtils.isVoiceCapable(mContext))
                        continue;
                    // The row reads as admitted when PermissionUtils.checkSelfPermission returns
                    // false for the mapped permission.
                    boolean permitted = !PermissionUtils.checkSelfPermission(getActivity()
                            , permissionsMap.get(key));
                    // Each visible row gets the arrow and an admitted or not-admitted label from
                    // resources.
                    item.setShowRightArrow(true);
                    item.setValue(
                            permitted ? mContext.getResources().getString(R.string.permission_admitted)
                                    : mContext.getResources().getString(R.string.permission_not_admit));
                }
            }
        }
    }
}
