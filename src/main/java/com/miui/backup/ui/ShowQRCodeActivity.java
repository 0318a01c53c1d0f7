/*
 * Hosts one ShowQRCodeFragmentBase as the whole content view and lets that fragment see back
 * presses before the activity does.
 */
package com.miui.backup.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;

/**
 * This activity wraps ShowQRCodeFragmentBase into itself.
 */
public class ShowQRCodeActivity extends Activity {

    private ShowQRCodeFragmentBase mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored by the FragmentManager after recreation is reused.
        mFragment = (ShowQRCodeFragmentBase) getFragmentManager().findFragmentById(android.R.id.content);
        if (mFragment == null) {
            mFragment = new ShowQRCodeFragmentBase();
            // The launching intent's extras become the fragment arguments, so a caller configures
            // the fragment only through the intent.
            mFragment.setArguments(getIntent().getExtras());
            FragmentTransaction t = getFragmentManager().beginTransaction();
            t.replace(android.R.id.content, mFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; a true result means it consumed the press.
        if (mFragment.onBackPressed()) {
            return;
        }
        // Only when the fragment declines the press does the activity run its normal back
        // handling.
        super.onBackPressed();
    }
}
