/*
 * Renders each CmdRunningInfo as a list row with its title and a status line whose text, progress
 * bar and image depend on the numeric status code. getView inflates a fresh row on every call and
 * picks its background from the row's position. It builds the status text from the two helpers at
 * the end, which format a percentage and an optional size in parentheses.
 */
package com.miui.backup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.backup.BackupUtils;
import com.miui.backup.CmdRunningInfo;
import com.miui.backup.R;

import java.util.List;

public class ProgressItemAdapter extends ArrayAdapter<CmdRunningInfo> {

    /**
     * The inflater and row layout id are used by getView to create every row.
     */
    private final LayoutInflater mInflater;
    private final int mResourceId;
    /**
     * Context used to look up status strings.
     */
    private Context mContext = null;

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *               instantiating views.
     * @param textViewResourceId The id of the TextView within the layout resource to be populated
     * @param objects The objects to represent in the ListView.
     */
    ProgressItemAdapter(Context context, int resource, int textViewResourceId,
            List<CmdRunningInfo> objects) {
        // The text view id goes to ArrayAdapter, but the overridden getView fills the row itself.
        super(context, resource, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mResourceId = resource;
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Because convertView is replaced with a new row each time, any view a status case leaves
        // alone shows the layout's default state, never a value left over from another row.
        convertView = mInflater.inflate(mResourceId, parent, false);
        // 设置列表背景 (framework drawables for single/top/bottom/middle rows)
        boolean top = (position == 0);
        boolean bot = (position == (getCount() - 1));
        if (top && bot) {
            convertView.setBackgroundResource(17302749);
        } else if (top) {
            convertView.setBackgroundResource(17302745);
        } else if (bot) {
            convertView.setBackgroundResource(17302747);
        } else {
            convertView.setBackgroundResource(17302746);
        }

        final CmdRunningInfo runningInfo = getItem(position);

        TextView taskTitle = (TextView)convertView.findViewById(android.R.id.title);
        taskTitle.setText(runningInfo.title);

        final ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.task_item_progress);
        final TextView statusInfo = (TextView)convertView.findViewById(R.id.task_item_status_info);
        final ImageView statusImg = (ImageView)convertView.findViewById(R.id.task_item_status_image);

        // status: 0 pending, 1 pre-running, 2 running, 3 post-running, 4 finished, 5 failed, 6 canceled
        switch(runningInfo.status){
        // A code outside 0 to 6 matches no case, so its row keeps the layout's default text and
        // visibility.
        case 0:
            statusInfo.setText(R.string.task_pending);
            progress.setVisibility(View.GONE);
            statusImg.setVisibility(View.GONE);
            break;
        // Before any size is reported the pre-running text shows; once finishedSize is set,
        // progress 40 with size "12MB" reads "40% (12MB)".
        case 1:
            String displayText;
            if (BackupUtils.isNullOrEmpty(runningInfo.finishedSize)) {
                displayText = mContext.getResources().getString(R.string.task_pre_running);
            } else {
                displayText = getProgressDisplay(runningInfo.progress);
                displayText += getFinishedSizeDisplay(runningInfo.finishedSize);
            }
            statusInfo.setText(displayText);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(runningInfo.progress);
            statusImg.setVisibility(View.GONE);
            break;
        case 2:
            String progressDisplayText;
            progressDisplayText = getProgressDisplay(runningInfo.progress);
            progressDisplayText += getFinishedSizeDisplay(runningInfo.finishedSize);
            statusInfo.setText(progressDisplayText);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(runningInfo.progress);
            statusImg.setVisibility(View.GONE);
            break;
        case 3:
            statusInfo.setText(mContext.getResources().getString(R.string.task_post_running));
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(runningInfo.progress);
            statusImg.setVisibility(View.GONE);
            break;
        // The finished text is followed by the size when one is known, for example " (12MB)", and
        // the progress bar is hidden.
        case 4:
            String finishedDisplay = mContext.getResources().getString(R.string.task_finished);
            finishedDisplay += getFinishedSizeDisplay(runningInfo.finishedSize);
            statusInfo.setText(finishedDisplay);
            progress.setVisibility(View.GONE);
            statusImg.setImageResource(R.drawable.progress_succeed);
            break;
        case 5:
            statusInfo.setText(R.string.task_failed);
            progress.setVisibility(View.GONE);
            statusImg.setVisibility(View.GONE);
            break;
        case 6:
            statusInfo.setText(R.string.task_canceled);
            progress.setVisibility(View.GONE);
            statusImg.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    /**
     * A whole percentage with a percent sign, so 40 becomes "40%".
     */
    private String getProgressDisplay(int progress) {
        return progress + "%";
    }
    
    /**
     * A null or empty size adds nothing, so callers can append the result in every case.
     */
    private String getFinishedSizeDisplay(String finishedSize) {
        return !BackupUtils.isNullOrEmpty(finishedSize)? " ("+ finishedSize+")" : "";
    }

}
