/*
 * Builds the PC backup instructions page: four numbered text steps, the first holding a tappable
 * link, plus header and footer pictures. Text and picture resources switch to tablet variants on
 * tablets, and the pictures appear only for the Simplified Chinese locale. Tapping the link
 * records a count event and opens LocalHomeActivity with extra_is_backup set to true. The scroll
 * view takes its bottom padding from the system bar and cutout insets so content can scroll clear
 * of them.
 */
package com.miui.backup.pc;

import android.app.Activity;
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
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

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

public class PCBackupFragment extends Fragment {
    private static final String TAG = "PCBackupFragment";
    private Context mContext;
    private ScrollView mRestoreScrollView;
    /**
     * Read once per fragment; it selects the text resources and link, while initView reads
     * Build.IS_TABLET directly for the pictures.
     */
    private final boolean mIsTablet = Build.IS_TABLET;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.new_computer_backup_layout, null);
        initView(view);
        // Kept only so onDestroy can stop its nested scrolling and drop the reference.
        mRestoreScrollView = view.findViewById(R.id.scroll_content);
        return view;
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

    private void initView(View view) {
        TextView mPCBackupContent1 = view.findViewById(R.id.pc_backup_content1);
        // getLinkString embeds step 1's link and attaches the clickable span; LinkMovementMethod
        // is what lets taps on that span reach onClick.
        mPCBackupContent1.setText(getLinkString(BackupApp.getAppContext()));
        mPCBackupContent1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView mPCBackupContent2 = view.findViewById(R.id.pc_backup_content2);
        // Each step's format string receives its own position, here 2, so the steps read 1 to 4 in
        // order.
        mPCBackupContent2.setText(String.format(getResources().getString(R.string.new_pc_backup_content2), 2));

        TextView mSummary2 = view.findViewById(R.id.pc_backup_summary2);
        mSummary2.setText(getResources()
                .getString(mIsTablet ? R.string.new_pc_backup_summary2_pad : R.string.new_pc_backup_summary2));

        TextView mPCBackupContent3 = view.findViewById(R.id.pc_backup_content3);
        mPCBackupContent3.setText(String.format(getResources().getString(R.string.new_pc_backup_content3), 3));

        TextView mPCBackupContent4 = view.findViewById(R.id.pc_backup_content4);
        mPCBackupContent4.setText(String.format(getResources().getString(R.string.new_pc_backup_content4), 4));

        ImageView mPCBackupImage1 = view.findViewById(R.id.pc_backup_image1);
        ImageView mPCBackupImage3 = view.findViewById(R.id.pc_backup_image3);

        // Locale.equals needs an exact match, so only zh_CN shows the pictures; for example zh_TW
        // or plain zh hides both.
        if (!Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            mPCBackupImage1.setVisibility(View.GONE);
            mPCBackupImage3.setVisibility(View.GONE);
        } else {
            mPCBackupImage1.setVisibility(View.VISIBLE);
            mPCBackupImage3.setVisibility(View.VISIBLE);
            if (Build.IS_TABLET) {
                mPCBackupImage1.setImageResource(R.drawable.pc_backup_picture_header_pad);
            } else {
                mPCBackupImage1.setImageResource(R.drawable.pc_backup_picture_header);
            }

            if (Build.IS_TABLET) {
                mPCBackupImage3.setImageResource(R.drawable.pc_backup_picture_footer_pad);
            } else {
                mPCBackupImage3.setImageResource(R.drawable.pc_backup_picture_footer);
            }
        }

        if (getActivity() != null) {
            ScrollView scrollView = view.findViewById(R.id.scroll_content);
            scrollView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // If the view is not attached the root insets are null and the padding is left
                    // as it was.
                    WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(view);
                    if (rootWindowInsets == null) {
                        return insets;
                    }
                    // Insets are read ignoring visibility, so the bottom padding stays the same
                    // whether the bars are shown or hidden.
                    Insets bars = rootWindowInsets.getInsetsIgnoringVisibility(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    // With clip-to-padding off, content scrolls into the bottom padding instead of
                    // being cut off at its edge.
                    scrollView.setClipToPadding(false);
                    scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
                            scrollView.getPaddingRight(), bars.bottom);
                    // Returned unconsumed, so views below still receive them.
                    return insets;
                }
            });
            PaddingSizeAdapter.setPaddingLrAdd(getActivity(), scrollView);
        }
    }

    public CharSequence getLinkString(Context context) {
        String linkStr1 = context.getString(
                mIsTablet ? R.string.new_pc_backup_restore_link_pad : R.string.new_pc_backup_restore_link);
        // The format string takes the step number 1 and the link text; the span then covers the
        // first place the link text appears, so every translation must contain it verbatim.
        String str = String.format(getResources().getString(R.string.new_pc_backup_content1), 1, linkStr1);
        int spanStartIndex = str.indexOf(linkStr1);
        int spanEndIndex = spanStartIndex + linkStr1.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        builder.setSpan(new TextClickableSpan(this), spanStartIndex, spanEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private static class TextClickableSpan extends ClickableSpan {
        /**
         * Held weakly because the span lives in the TextView's text, and it must not keep a
         * destroyed fragment alive; once the fragment is collected a tap does nothing.
         */
        final WeakReference<PCBackupFragment> weakRef;

        TextClickableSpan(PCBackupFragment restoreFragment) {
            this.weakRef = new WeakReference<>(restoreFragment);
        }

        public void onClick(View view) {
            if (weakRef.get() != null) {
                MiStatUtils.recordCountEvent("backup_pc_backup_link");
                Intent intent = new Intent(weakRef.get().getContext(), LocalHomeActivity.class);
                // True here; the restore page's link passes false under the same key.
                intent.putExtra("extra_is_backup", true);
                // Tablets and foldables get an extra flag set through Utils.setMiuiFlags; the
                // restore page's link does the same.
                if (Build.IS_TABLET || AppUtils.isFold()) {
                    Utils.setMiuiFlags(intent, 16);
                }
                weakRef.get().startActivity(intent);
            }
        }
    }
}
