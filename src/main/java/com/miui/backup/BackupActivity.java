/*
 * Shows the backup home screen: a single main fragment fills the content area, and a custom title
 * view replaces the action bar's normal content. An action-bar scroll listener ties the two
 * together. As the bar expands or collapses, it grows or shrinks a logo view and moves the
 * fragment's summary text. It also forwards flings to the fragment's list and tells the bar
 * whether that list is scrolled. The listener reads the fragment, logo view and starting logo
 * width that onCreate sets up.
 */
package com.miui.backup;

import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.ui.MainFragmentBase;
import com.miui.backup.ui.MainFragmentPhone;

import miui.app.ActionBar;
import miui.app.Activity;
import miui.util.ActionBarUtils;

public class BackupActivity extends Activity {
    /**
     * Created in onCreate; the scroll listener and selectTab reach the list and the summary text
     * through it.
     */
    private MainFragmentBase mFragment;
    private View mCustomView;
    private LinearLayout mScaleView;
    /**
     * Starting logo width in dp, which is the dimension in pixels divided by display density, so
     * onScroll can scale it back by density.
     */
    private float mInitScaleViewWidth;

    private ActionBar.OnScrollListener mActionBarScrollListener = new ActionBar.OnScrollListener() {

        @Override
        public void onStartScroll() {

        }

        @Override
        public void onStopScroll() {

        }

        @Override
        public void onScroll(int state, float relOffset) {
            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
            // Logo grows from half to full size as the action bar expands
            int w = (int) ((mInitScaleViewWidth / 2.0 + mInitScaleViewWidth / 2.0f * relOffset) * dm.density);
            int h = w;
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(w, h);
            mScaleView.setLayoutParams(linearParams);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
            // The summary's top margin runs from 170 dp at relOffset 0 to 115 dp at relOffset 1;
            // at density 2 and relOffset 0.5 that is 230 + 55 = 285 px.
            int topMargin = (int) (115 * dm.density);
            topMargin = (int) (topMargin + (1 - relOffset) * 55 * dm.density);
            lp.topMargin = topMargin;
            mFragment.getSummaryText().setLayoutParams(lp);
        }

        @Override
        public void onFling(float offset, int time) {
            // A fling of the action bar becomes a smooth scroll of the list by the same offset
            // over the same time.
            ListView listView = mFragment.getListView();
            listView.smoothScrollBy((int) offset, time);
        }

        @Override
        public boolean onContentScrolled() {
            ListView listView = mFragment.getListView();
            // True only when the list has rows and is off its very top, meaning the first visible
            // position is not 0 or the first row's top is not 0; an empty list reports false.
            return listView.getChildAt(0) != null && (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0);
        }
    };

    /**
     * The pages of this activity by tab index; here it has the local page only.
     */
    public enum TabState {
        LOCAL;

        public static TabState fromInt(int index) {
            // Only index 0 is valid; any other index throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /**
     * Shows the page of the given tab, fading it in when animate is set.
     */
    public void selectTab(TabState tab, boolean animate) {
        // Needs mFragment from onCreate; the same fragment instance is placed back in the content
        // area.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(android.R.id.content, mFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragment = new MainFragmentPhone();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(android.R.id.content, mFragment).commit();

        ActionBar actionBar = getActionBar();
        // The custom title view fills the action bar from the top, and its back view finishes the
        // activity.
        mCustomView = getLayoutInflater().inflate(R.layout.local_backup_main_title, null);
        android.app.ActionBar.LayoutParams para = new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
        para.gravity = Gravity.TOP;
        actionBar.setCustomView(mCustomView, para);
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFF2E90D4));
        ActionBarUtils.setOnScrollListener(this, mActionBarScrollListener);
        TextView backView = (TextView) findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // These two values drive the logo resizing in onScroll.
        mScaleView = (LinearLayout) findViewById(R.id.backup_bg);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mInitScaleViewWidth = getResources().getDimension(R.dimen.scale_logo_init_width) / dm.density;
    }
}
