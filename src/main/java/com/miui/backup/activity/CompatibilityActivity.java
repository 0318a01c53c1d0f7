/*
 * Shows the 32-bit apps passed in the launch intent and asks the user whether to restore them in
 * compatibility mode. The skip button clears the shared icon cache, broadcasts
 * "com.miui.backup.finishProgressPage" and closes the screen. The open button sets the system
 * property that forces 32-bit installs and zeroes each item's progress fields. It then starts
 * ProgressPageActivity as a restore with the same items and descriptor path, and finishes.
 */
package com.miui.backup.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.adapter.CompatibilityAdapter;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.usb.UsbBaseActivity;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.core.util.SystemProperties;
import miuix.recyclerview.widget.RecyclerView;

public class CompatibilityActivity extends UsbBaseActivity {
    public static final String EXTRA_32BIT_APPS = "extra_32bit_apps";
    private static final String TAG = "CompatibilityActivity";
    /**
     * The list comes from the intent and is shared with the adapter; the open button edits its
     * items in place and then sends it on to the progress page.
     */
    private ArrayList<BRItem> m32BitAppLists;
    private RecyclerView mRecyclerView;
    private CompatibilityAdapter mAdapter;
    private Button mSkipCompatibility_Btn;
    private Button mOpenCompatibility_Btn;
    private boolean mIsLocalBackup = false;
    private String mDescriptorPath;

    LinearLayoutManager mlinearLayoutManager;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Setting the same adapter again before super makes the list rebuild its item views for
        // the new configuration.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "CompatibilityActivity is onCreate");
        setContentView(R.layout.activity_compatibility);
        // initData must run before initUI, because the adapter is built from m32BitAppLists.
        initData();
        initUI();
        // The stored service state is cleared once this screen is shown.
        BRService.clearBRServiceStateFromPreference(this);
    }

    private void initUI() {
        LogUtils.d(TAG, "initUI");
        mRecyclerView = findViewById(R.id.compatibility_list);
        mlinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mlinearLayoutManager);
        // disable item animation when item changed
        androidx.recyclerview.widget.RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Only SimpleItemAnimator has the change-animation switch, so other animators are left as
        // they are.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mAdapter = new CompatibilityAdapter(this, m32BitAppLists);
        mRecyclerView.setAdapter(mAdapter);
        mSkipCompatibility_Btn = findViewById(R.id.skip_compatible_button);
        mSkipCompatibility_Btn.setOnClickListener(mOnClickListener);
        mOpenCompatibility_Btn = findViewById(R.id.open_compatible_button);
        mOpenCompatibility_Btn.setOnClickListener(mOnClickListener);
        AppUtils.getNavigationBarHeight(this, mOpenCompatibility_Btn, getResources().getDimensionPixelSize(R.dimen.dp_28));
    }

    private void initData() {
        LogUtils.d(TAG, "init Data");
        // getExtras() must not be null here; the cast is unchecked, so a missing list only shows
        // up when the open button loops over it.
        m32BitAppLists = (ArrayList<BRItem>) getIntent().getExtras().get(EXTRA_32BIT_APPS);
        mDescriptorPath = getIntent().getStringExtra("extra_descriptor_dir");
        mIsLocalBackup = getIntent().getBooleanExtra("localBackup", false);
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            if (BaseActivity.mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
            setTitle(R.string.title_compatibility_mode);
            // The subtitle string is formatted with the number 64.
            actionBar.setSubtitle(getString(R.string.subtitle_compatibility_mode, 64));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, "CompatibilityActivity is onResume");
        // Rebinds every row on each resume, so changes made while the screen was hidden are shown.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtils.e(TAG, "onDestroy !");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void switchToProgressPage(ArrayList<BRItem> brItems, String path) {
        // The zip path is copied unchanged from this activity's own launch intent.
        String zipPath = getIntent().getStringExtra("extra_zip_path");
        Intent intent = new Intent(this, ProgressPageActivity.class);
        // Setting the class loader lets the receiver unparcel the BRItem extras.
        intent.setExtrasClassLoader(BRItem.class.getClassLoader());
        intent.putExtra("extra_from_select_page", true);
        intent.putExtra("extra_items", brItems);
        intent.putExtra("extra_descriptor_dir", path);
        intent.putExtra("extra_zip_path", zipPath);
        // Type 1 together with extra_is_backup false makes the progress page run a restore; on
        // tablets the title uses the pad string.
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_is_backup", false);
        intent.putExtra("extra_title",
                Build.IS_TABLET ? R.string.new_local_tab_restore_pad : R.string.new_local_tab_restore);
        startActivity(intent);

        // no transition on tablets
        if (Build.IS_TABLET) {
            overridePendingTransition(0, 0);
        } else {
            Pair<Integer, Integer> enterPair = AppUtils.getSystemDefaultEnterAnim(this);
            overridePendingTransition(enterPair.first, enterPair.second);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.skip_compatible_button: {
                    LogUtils.d(TAG, "skip_compatible_button clicked");
                    // The shared icon cache is cleared on both paths, because this screen is the
                    // last one to use it.
                    BackupApp.mIconMap.clear();
                    LocalBroadcastManager.getInstance(CompatibilityActivity.this)
                            .sendBroadcast(new Intent("com.miui.backup.finishProgressPage"));
                    CompatibilityActivity.this.finish();
                    break;
                }
                case R.id.open_compatible_button: {
                    // The shared service state is cleared first, so the progress page does not
                    // show the previous run.
                    BRServiceDataHolder.getInstance().clearState();

                    LogUtils.d(TAG, "open_compatible_button clicked");
                    SystemProperties.set("persist.sys.force_32bit_install", true);
                    for (int i = 0; i < m32BitAppLists.size(); i++) {
                        BRItem item = m32BitAppLists.get(i);
                        // Each item's state, error and size counters go back to 0, so the progress
                        // page treats every app as not yet started.
                        item.state = 0;
                        item.completedSize = 0;
                        item.error = 0;
                        item.bakFileSize = 0;
                        item.transingTotalSize = 0;
                    }
                    // The progress page is started before finish(), so the list and path are
                    // already in its intent when this activity closes.
                    switchToProgressPage(m32BitAppLists, mDescriptorPath);
                    BackupApp.mIconMap.clear();
                    CompatibilityActivity.this.finish();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
