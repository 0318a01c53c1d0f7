/*
 * Phone chooser: starts DetailActivity with the bundle as extras and request code 101, so its
 * result reaches the base class's onActivityResult.
 */
package com.miui.backup.auto;

import android.content.Intent;
import android.os.Bundle;

import com.miui.backup.ui.DetailActivity;

public class AutoBackupChooseFragmentPhone extends AutoBackupChooseFragmentBase {
    private final static String TAG = "Backup:AutoBackupChooseFragmentPhone";

    @Override
    protected void startDetailPage(Bundle bundle) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }
}
