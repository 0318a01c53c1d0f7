/*
 * Tablet version of the main backup screen: each navigation opens a panel in the hosting
 * PreferenceActivity, with this fragment as the result target and one of the base request codes.
 * If the host is not a PreferenceActivity, these methods do nothing. finishPage runs the back
 * action later instead of inside the lifecycle callback.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;

import com.miui.backup.winzipaes.EnableEncryptPad;

import miui.R;

public class MainFragmentPad extends MainFragmentBase {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_Settings);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean switchToBackupSelectPage(Bundle data) {
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(
                    BackupSelectFragmentPad.class.getName(), data, 0, null, this, REQUEST_START_BACKUP);
        }
        // The return value is not used by any caller shown here.
        return false;
    }

    @SuppressWarnings("deprecation")
    protected void enableEncrypt() {
        Bundle b = new Bundle();
        b.putBoolean("enable_encrypt", true);
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(
                    EnableEncryptPad.class.getName(), b, 0, null, this, REQUEST_ENABLE_ENCRYPT);
        }
    }

    @SuppressWarnings("deprecation")
    protected void switchToProgressPage() {
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).startPreferencePanel(
                    ProgressPageFragmentPad.class.getName(), null, 0, null, this, REQUEST_PROGRESS);
        }
    }

    @Override
    protected void finishPage() {
        // The back press runs from a later message on the current thread's looper, after the
        // calling lifecycle method has returned; if the fragment has detached by then, nothing
        // happens.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
