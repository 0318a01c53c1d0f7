// Stand-in for the platform's miuix ActionBar: the androidx action bar, plus a tab-driven fragment ViewPager as content.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import miuix.viewpager.widget.ViewPager;

public class ActionBar {
    public static final int DISPLAY_HOME_AS_UP = androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP;
    public static final int DISPLAY_SHOW_TITLE = androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE;
    public static final int DISPLAY_SHOW_CUSTOM = androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    /** Told when the fragment pager scrolls or lands on a page. */
    public interface FragmentViewPagerChangeListener {
        void onPageScrolled(int position, float ratio, boolean fromHasActionMenu, boolean toHasActionMenu);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final androidx.appcompat.app.ActionBar mBar;
    private final List<FragmentViewPagerChangeListener> mListeners = new ArrayList<>();
    private final List<FragmentTab> mTabs = new ArrayList<>();
    private FragmentActivity mActivity;
    private ViewPager mViewPager;
    private TabPagerAdapter mAdapter;

    ActionBar(androidx.appcompat.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    public void setDisplayOptions(int options, int mask) {
        mBar.setDisplayOptions(options, mask);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }

    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }

    public int getHeight() {
        return mBar.getHeight();
    }

    public void setExpandState(int state) {
        // The androidx action bar has no expanded (large title) state; it always shows the collapsed one.
    }

    public void setResizable(boolean resizable) {
        // The androidx action bar does not resize between an expanded and a collapsed state.
    }

    public void registerCoordinateScrollView(View view) {
        // The androidx action bar does not collapse with a scrolling view, so there is nothing to follow.
    }

    public androidx.appcompat.app.ActionBar.Tab newTab() {
        return mBar.newTab();
    }

    /**
     * Turns fragment tabs on: the activity's content becomes a ViewPager that shows one fragment
     * per tab, and the tabs sit in the action bar.
     */
    public void setFragmentViewPagerMode(FragmentActivity activity, boolean enable) {
        if (!enable || mViewPager != null) {
            return;
        }
        mActivity = activity;
        mViewPager = new ViewPager(activity);
        // A fixed id, so the pager's fragments find their container again after recreation.
        mViewPager.setId(android.R.id.tabcontent);
        mAdapter = new TabPagerAdapter(activity);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                boolean from = mTabs.get(position).hasActionMenu;
                boolean to = position + 1 < mTabs.size() && mTabs.get(position + 1).hasActionMenu;
                for (FragmentViewPagerChangeListener l : new ArrayList<>(mListeners)) {
                    l.onPageScrolled(position, offset, from, to);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mBar.getSelectedNavigationIndex() != position) {
                    mBar.setSelectedNavigationItem(position);
                }
                for (FragmentViewPagerChangeListener l : new ArrayList<>(mListeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (FragmentViewPagerChangeListener l : new ArrayList<>(mListeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
        activity.setContentView(mViewPager);
        mBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
    }

    /** With an activity turns fragment tabs on for it; with null lets go of the activity (when it is destroyed). */
    public void setFragmentViewPagerMode(FragmentActivity activity) {
        if (activity != null) {
            setFragmentViewPagerMode(activity, true);
        } else {
            mActivity = null;
        }
    }

    public boolean isFragmentViewPagerMode() {
        return mViewPager != null;
    }

    /** Adds a tab whose page shows a fragment of the given class; returns its position. */
    public int addFragmentTab(String tag, androidx.appcompat.app.ActionBar.Tab tab,
            Class<? extends Fragment> clazz, Bundle args, boolean hasActionMenu) {
        FragmentTab fragmentTab = new FragmentTab(clazz, args, hasActionMenu);
        mTabs.add(fragmentTab);
        mAdapter.notifyDataSetChanged();
        tab.setTabListener(new androidx.appcompat.app.ActionBar.TabListener() {
            @Override
            public void onTabSelected(androidx.appcompat.app.ActionBar.Tab t, FragmentTransaction ft) {
                mViewPager.setCurrentItem(t.getPosition());
            }

            @Override
            public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab t, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(androidx.appcompat.app.ActionBar.Tab t, FragmentTransaction ft) {
            }
        });
        mBar.addTab(tab);
        return mTabs.size() - 1;
    }

    public int getFragmentTabCount() {
        return mTabs.size();
    }

    /** The fragment of the tab at this position, or null while its page has not been made yet. */
    public Fragment getFragmentAt(int position) {
        return mTabs.get(position).fragment;
    }

    public void setSelectedNavigationItem(int position) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        } else {
            mBar.setSelectedNavigationItem(position);
        }
    }

    public void addOnFragmentViewPagerChangeListener(FragmentViewPagerChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnFragmentViewPagerChangeListener(FragmentViewPagerChangeListener listener) {
        mListeners.remove(listener);
    }

    private static class FragmentTab {
        final Class<? extends Fragment> clazz;
        final Bundle args;
        final boolean hasActionMenu;
        Fragment fragment;

        FragmentTab(Class<? extends Fragment> clazz, Bundle args, boolean hasActionMenu) {
            this.clazz = clazz;
            this.args = args;
            this.hasActionMenu = hasActionMenu;
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            FragmentTab tab = mTabs.get(position);
            if (tab.fragment == null) {
                tab.fragment = mActivity.getSupportFragmentManager().getFragmentFactory()
                        .instantiate(mActivity.getClassLoader(), tab.clazz.getName());
                if (tab.args != null) {
                    tab.fragment.setArguments(tab.args);
                }
            }
            return tab.fragment;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            // After recreation the pager finds the restored fragment by its own tag; keep it as the tab's fragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mTabs.get(position).fragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
    }
}
