/*
 * Shows ScanQRCodeFragmentBase as the activity's whole content and gives it the first chance to
 * handle the back key.
 */
package com.miui.backup.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;

/**
 * This activity wraps ScanQRCodeFragmentBase into itself.
 */
public class ScanQRCodeActivity extends Activity {

    private ScanQRCodeFragmentBase mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored by the FragmentManager after recreation is reused.
        mFragment = (ScanQRCodeFragmentBase) getFragmentManager().findFragmentById(android.R.id.content);
        if (mFragment == null) {
            mFragment = new ScanQRCodeFragmentBase();
            // The launch intent's extras become the fragment's arguments, which the fragment keeps
            // across recreation.
            mFragment.setArguments(getIntent().getExtras());
            FragmentTransaction t = getFragmentManager().beginTransaction();
            // Placed in android.R.id.content, the same id looked up above, so the next onCreate
            // finds it again.
            t.replace(android.R.id.content, mFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; a true result means it consumed the press.
        if (mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
