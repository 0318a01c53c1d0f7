/*
 * Phone version, which opens pages as separate activities. The detail page is started for a result
 * with request code 101.
 */
package com.miui.backup.ui;

import android.content.Intent;
import android.os.Bundle;

public class RestoreSelectFragmentPhone extends RestoreSelectFragmentBase {
    @Override
    protected void startDetailPage(Bundle bundle) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void switchToProgressPage() {
        Intent intent = new Intent(getActivity(), ProgressPageActivity.class);
        startActivity(intent);
        // Finishing the host means the selection page is gone once the progress page appears.
        getActivity().finish();
    }
}
