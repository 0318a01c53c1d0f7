/*
 * Shows a TransSelectFragmentBase as the whole screen, hands it the intent extras as arguments,
 * and lets it handle Back first.
 */
package com.miui.backup.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;

/**
 * This activity wraps TransSelectFragmentBase into itself.
 */
public class TransSelectActivity extends Activity {

    // the wrapped selection fragment
    private TransSelectFragmentBase mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = new TransSelectFragmentBase();
        mFragment.setArguments(getIntent().getExtras());
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(android.R.id.content, mFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // True means the fragment consumed Back; otherwise the default behavior applies.
        if (mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
