/*
 * Hosts AutoBackupFragment as the whole content of a plain activity and closes the activity when
 * the action bar's home button is pressed.
 */
package com.miui.milk.auto;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

public class AutoBackupPreference extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
        AutoBackupFragment f = new AutoBackupFragment();
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace swaps out any fragment already in the content view, such as one restored after
        // recreation, rather than stacking a second one.
        transaction.replace(android.R.id.content, f)
                .commit();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval;
        switch (item.getItemId()) {
            // The home button ends this activity instead of navigating up, returning to whatever
            // started it.
            case android.R.id.home:
                finish();
                rval = true;
                break;
            default:
                rval = super.onOptionsItemSelected(item);
        }
        return rval;
    }
}
