/*
 * Tablet progress page: it reports the outcome by finishing its preference panel with RESULT_OK or
 * RESULT_CANCELED plus data. The result goes to the fragment that opened the panel, which
 * MainFragmentPad does with REQUEST_PROGRESS.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import miui.R;

public class ProgressPageFragmentPad extends ProgressPageFragmentBase {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_Settings);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResult(boolean succeed, Intent data) {
        int resultCode = succeed ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Activity pa = getActivity();
        if (pa instanceof PreferenceActivity) {
            ((PreferenceActivity) pa).finishPreferencePanel(this, resultCode, data);
        }
    }
}
