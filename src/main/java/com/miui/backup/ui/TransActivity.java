/*
 * Hosts the transfer fragment in the activity's content area and lets it handle the back key
 * first. A fragment found by tag is reused; otherwise a new one is created with the launching
 * intent's extras as its arguments.
 */
package com.miui.backup.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;

public class TransActivity extends Activity {

    private TransFragmentBase mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = (TransFragmentBase) getFragmentManager()
                .findFragmentByTag(TransFragmentBase.FRAG_TAG);
        if (mFragment == null) {
            mFragment = new TransFragmentBase();
            mFragment.setArguments(getIntent().getExtras());
        }


        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(android.R.id.content, mFragment, TransFragmentBase.FRAG_TAG).commit();
    }

    @Override
    public void onBackPressed() {
        boolean result = false;

        // A true result consumes the press; false, or a null fragment, falls through to the
        // default back handling.
        if (mFragment instanceof TransFragmentBase) {
            result = mFragment.onBackPressed();
        }

        if (!result) {
            super.onBackPressed();
        }
    }
}
