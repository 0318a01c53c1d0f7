/*
 * Shows backup items in a RecyclerView list. Each row gets the app name from AppUtils and an icon
 * looked up by package name in BackupApp.mIconMap.
 */
package com.miui.backup.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.BackupApp;
import com.miui.backup.R;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;

public class CompatibilityAdapter extends RecyclerView.Adapter<CompatibilityAdapter.CompatibilityViewHolder> {
    private Context mcontext;
    private ArrayList<BRItem> mDataList;
    private final String TAG = "CompatibilityAdapter";

    /**
     * The list is kept by reference, so changes made to it later show up in getItemCount and in
     * binding once the adapter is notified.
     */
    public CompatibilityAdapter(Context context, ArrayList<BRItem> dataList) {
        LogUtils.d(TAG, "compatibility init !");
        mcontext = context;
        mDataList = dataList;
    }

    @NonNull
    @Override
    public CompatibilityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compatibility_item, parent, false);
        return new CompatibilityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CompatibilityViewHolder holder, int position) {
        BRItem item = mDataList.get(position);
        String appName = AppUtils.getBRItemAppName(mcontext, item);
        holder.title.setText(appName);
        // The icon is set only when the cache holds a drawable for the item's package; otherwise
        // the row's image view is not touched.
        Drawable drawable = BackupApp.mIconMap.get(item.packageName);
        if (drawable != null) {
            holder.icon.setImageDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class CompatibilityViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final LinearLayout groupView;

        /**
         * Each holder looks up its views once here, so binding a row does not search the layout
         * again.
         */
        public CompatibilityViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            groupView = itemView.findViewById(R.id.group_view);
        }
    }
}
