/*
 * Hosts CloudRestoreFragement as the whole content view, replacing any fragment already there with
 * a fade transition each time onCreate runs.
 */
package com.miui.milk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class CloudRestoreMain extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment f = new CloudRestoreFragement();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(android.R.id.content, f).commit();
    }
}
