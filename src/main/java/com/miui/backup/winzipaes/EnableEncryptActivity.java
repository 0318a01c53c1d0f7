/*
 * Hosts the encryption-enabling screen on a phone. It passes its launch intent's extras to an
 * EnableEncryptPhone fragment as arguments, then swaps that fragment into the content view with a
 * fade.
 */
package com.miui.backup.winzipaes;

import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;
import miui.app.Fragment;

public class EnableEncryptActivity extends Activity {
    /**
     * Argument key read by EnableEncryptBase; when true, enabling encryption also makes a new
     * primary password.
     */
    public static final String GENERATE_PASSWORD = "generate_password";
    public static final String ENABLE_ENCRYPT = "enable_encrypt";
    public static final String BASE_DIR = "base_dir";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment f = new EnableEncryptPhone();
        f.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(android.R.id.content, f).commit();
    }
}
