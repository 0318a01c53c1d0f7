/*
 * Phone layout for the backup selection: the detail page opens as DetailActivity for result 101,
 * and the progress page opens as ProgressPageActivity.
 */
package com.miui.backup.ui;

import android.content.Intent;
import android.os.Bundle;

public class BackupSelectFragmentPhone extends BackupSelectFragmentBase {

    @Override
    protected void startDetailPage(Bundle data) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtras(data);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void switchToProgressPage() {
        Intent intent = new Intent(getActivity(), ProgressPageActivity.class);
        startActivity(intent);
        // Finishing the host activity keeps back from returning to the selection list.
        getActivity().finish();
    }
}
