/*
 * Activity that hosts the phone progress page. When first created with the backup proxy action, it
 * turns the "pkg_list" package names into backup items and starts a backup with the current
 * encryption setting before showing progress. The fragment is reused by tag after recreation; a
 * new one gets the intent extras plus the launch action. Back presses go to the fragment first.
 */
package com.miui.backup.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.winzipaes.EncryptPassword;

import java.util.ArrayList;

import miui.app.Activity;

public class ProgressPageActivity extends Activity {
    
    private ProgressPageFragmentBase mFragment;
    public static final String ACTION_VIEW_BRRESULT =
            "com.miui.backup.ui.ACTION_VIEW_BRRESULT";
    public static final String EXTRA_LAST_TASK_STATE = "extra_last_task_state";
    public static final String EXTRA_LAST_BRITEMS = "extra_last_britems";
    public static final String EXTRA_LAST_ERRCODE = "extra_last_errcode";
    public static final String EXTRA_LAST_WORKINGSTAGE = "extra_last_workingstage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The saved-state check keeps a recreated activity from starting the same backup again.
        if (savedInstanceState == null
                && "miui.intent.action.BACKUP_PROXY".equals(intent.getAction())) {
            ArrayList<String> pkgs = intent.getStringArrayListExtra("pkg_list");
            ArrayList<BRItem> items = new ArrayList<BRItem>();
            // Without a package list no backup is started, but the progress page is still shown.
            if (null != pkgs) {
                for (int i = 0; i < pkgs.size(); i++) {
                    // Each package becomes one item with feature -1 and a size estimate from the
                    // package manager.
                    BRItem item = new BRItem(Utils.getBRItemType(pkgs.get(i), -1));
                    item.packageName = pkgs.get(i);
                    item.feature = -1;
                    item.totalSize = Utils.predictTotalSize(getPackageManager(), item.packageName);
                    items.add(item);
                }
                BRService.startBackupCommand(this, items, EncryptPassword.isEnableEncrypt(this),
                        false, 1);
            }
        }
        // A restored fragment keeps the arguments it was first given.
        mFragment =
                (ProgressPageFragmentPhone) getFragmentManager().findFragmentByTag(
                        ProgressPageFragmentPhone.FRAG_TAG);
        if (mFragment == null) {
            mFragment = new ProgressPageFragmentPhone();
            Bundle args = intent.getExtras();
            if (args == null) {
                args = new Bundle();
            }
            // Added under "extra_action" next to the original extras; the action may be null.
            args.putString("extra_action", intent.getAction());
            mFragment.setArguments(args);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, mFragment, ProgressPageFragmentPhone.FRAG_TAG).
                commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it handled the press itself; otherwise the default back
        // behaviour runs.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
