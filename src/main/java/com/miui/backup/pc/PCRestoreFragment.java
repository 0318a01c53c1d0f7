/*
 * Builds the PC restore instructions page: three numbered text steps, the third holding a tappable
 * link, and one picture. Steps 1 and 2, the link text and the picture use tablet variants on
 * tablets, and the picture shows only for the Simplified Chinese locale. Tapping the link records
 * a count event and opens LocalHomeActivity with extra_is_backup set to false.
 */
package com.miui.backup.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.MiStatUtils;
import com.miui.backup.utils.PaddingSizeAdapter;

import java.lang.ref.WeakReference;
import java.util.Locale;

import miui.os.Build;

import miuix.appcompat.app.Fragment;

public class PCRestoreFragment extends Fragment {
    private static final String TAG = "PCRestoreFragment";
    private Context mContext;
    private ScrollView mRestoreScrollView;
    private final boolean mIsTablet = Build.IS_TABLET;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRestoreScrollView != null) {
            mRestoreScrollView.stopNestedScroll();
            mRestoreScrollView.setScrollContainer(false);
            mRestoreScrollView = null;
        }
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.new_computer_restore_layout, null);
        initView(view);
        // Kept only so onDestroy can stop nested scrolling and release the view.
        mRestoreScrollView = view.findViewById(R.id.scroll_content);
        return view;
    }

    private void initView(View view) {
        TextView mPCRestoreContent1 = view.findViewById(R.id.pc_restore_content1);
        // Tablets get their own string; either variant receives the step number 1.
        mPCRestoreContent1.setText(String.format(
                getResources().getString(mIsTablet ? R.string.new_pc_restore_content1_pad : R.string.new_pc_restore_content1),
                1));

        TextView mPCRestoreContent2 = view.findViewById(R.id.pc_restore_content2);
        mPCRestoreContent2.setText(String.format(
                getResources().getString(mIsTablet ? R.string.new_pc_restore_content2_pad : R.string.new_pc_restore_content2),
                2));

        TextView mPCRestoreContent3 = view.findViewById(R.id.pc_restore_content3);
        // Step 3 is a spanned string from getLinkString; the movement method lets taps on its span
        // reach onClick.
        mPCRestoreContent3.setText(getLinkString(BackupApp.getAppContext()));
        mPCRestoreContent3.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView mPCRestoreImage3 = view.findViewById(R.id.pc_restore_image3);
        // Locale.equals needs an exact match, so zh_TW or plain zh hides the picture.
        if (!Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            mPCRestoreImage3.setVisibility(View.GONE);
        } else {
            mPCRestoreImage3.setVisibility(View.VISIBLE);
            if (mIsTablet) {
                mPCRestoreImage3.setImageResource(R.drawable.pc_restore_picture_pad);
            } else {
                mPCRestoreImage3.setImageResource(R.drawable.pc_restore_picture);
            }
        }
        // Only the side padding is adjusted here; no window insets listener adds bottom padding on
        // this page.
        if (getActivity() != null) {
            View mScrollView = view.findViewById(R.id.scroll_content);
            PaddingSizeAdapter.setPaddingLrAdd(getActivity(), mScrollView);
        }
    }

    public CharSequence getLinkString(Context context) {
        String linkStr3 = context.getString(
                mIsTablet ? R.string.new_pc_backup_restore_link_pad : R.string.new_pc_backup_restore_link);
        // The step number 3 and the link text fill the format string; the span covers the first
        // occurrence of the link text, so every translation must contain it verbatim.
        String str = String.format(getResources().getString(R.string.new_pc_restore_content3), 3, linkStr3);
        int spanStartIndex = str.indexOf(linkStr3);
        int spanEndIndex = spanStartIndex + linkStr3.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        builder.setSpan(new SafeClickableSpan(this), spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private static class SafeClickableSpan extends ClickableSpan {
        /**
         * Held weakly so the span stored in the TextView cannot keep a destroyed fragment alive.
         */
        final WeakReference<PCRestoreFragment> weakRef;

        SafeClickableSpan(PCRestoreFragment restoreFragment) {
            super();
            this.weakRef = new WeakReference<>(restoreFragment);
        }

        public void onClick(View view) {
            // Once the fragment has been collected a tap does nothing.
            if (weakRef.get() == null) {
                return;
            }
            MiStatUtils.recordCountEvent("backup_pc_restore_link");
            Intent intent = new Intent(weakRef.get().getContext(), LocalHomeActivity.class);
            intent.putExtra("extra_is_backup", false);
            // The same tablet and foldable flag that the backup page's link sets.
            if (Build.IS_TABLET || AppUtils.isFold()) {
                Utils.setMiuiFlags(intent, 16);
            }
            weakRef.get().startActivity(intent);
        }
    }
}
