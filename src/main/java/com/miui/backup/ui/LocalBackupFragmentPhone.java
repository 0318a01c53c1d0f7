/*
 * Opens the restore-select page as a separate RestoreSelectActivity, copying the tapped item's
 * bundle into the intent extras.
 */
package com.miui.backup.ui;

import android.content.Intent;
import android.os.Bundle;

public class LocalBackupFragmentPhone extends LocalBackupFragmentBase{
    @Override
    protected void switchToRestoreSelectPage(Bundle data) {
        Intent intent = new Intent(getActivity(), RestoreSelectActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }
}
