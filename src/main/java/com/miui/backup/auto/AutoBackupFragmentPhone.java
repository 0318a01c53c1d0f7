/*
 * Phone settings screen: opens the AutoBackupChoose activity for a result under
 * REQUEST_AUTOBACKUP_CHOOSE, with an empty bundle as extras.
 */
package com.miui.backup.auto;

import android.content.Intent;
import android.os.Bundle;

public class AutoBackupFragmentPhone extends AutoBackupFragmentBase {
    @Override
    protected void startAutoBackupChoosePage() {
        Intent intent = new Intent(getActivity(), AutoBackupChoose.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_AUTOBACKUP_CHOOSE);
    }
}
