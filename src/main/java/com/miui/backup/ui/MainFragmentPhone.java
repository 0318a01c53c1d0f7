/*
 * Phone version of the main backup screen: each navigation starts a separate activity. initUi
 * works on the window's decor view, so the bottom bar and the content parent are looked up in the
 * whole window.
 */
package com.miui.backup.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miui.backup.R;
import com.miui.backup.service.BRService;
import com.miui.backup.winzipaes.EnableEncryptActivity;

public class MainFragmentPhone extends MainFragmentBase {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(miui.R.style.Theme_Dark_NoTitle);
    }

    @Override
    protected void initUi(View parent) {
        // The decor view contains android.R.id.content, which the base needs in order to attach
        // the bottom bar when the layout lacks one.
        super.initUi(getActivity().getWindow().getDecorView());
    }

    @Override
    protected boolean switchToBackupSelectPage(Bundle data) {
        Intent intent = new Intent(getActivity(), BackupSelectActivity.class);
        intent.putExtras(data);
        startActivity(intent);
        return false;
    }

    @Override
    protected void enableEncrypt() {
        Intent intent = new Intent(getActivity(), EnableEncryptActivity.class);
        intent.putExtra("enable_encrypt", true);
        // The result comes back to the base onActivityResult, which shows the confirmation on
        // RESULT_OK.
        startActivityForResult(intent, REQUEST_ENABLE_ENCRYPT);
    }

    @Override
    protected void switchToProgressPage() {
        Context context = getActivity();
        Intent intent = new Intent(context, ProgressPageActivity.class);
        // Read before launching; any state other than 3 shows the restore message.
        int state = BRService.getBRServiceStateFromPreference(context);
        context.startActivity(intent);
        // state 3 means a backup is running
        Toast.makeText(context, state == 3 ?
                R.string.backup_is_running : R.string.restore_is_running,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void finishPage() {
        getActivity().onBackPressed();
    }
}
