/*
 * Turns a list of task details into rows showing a title, a progress bar, a status text and an
 * icon chosen by each item's status. Each call inflates a fresh row from the layout passed to the
 * constructor, picks a background by the row's position, then fills the views for pending,
 * running, finished, error or canceled.
 */
package com.miui.milk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.milk.storage.ProgressTaskDetail;

import java.util.List;

public class ProgressItemArrayAdapter extends ArrayAdapter<ProgressTaskDetail> {

	private final LayoutInflater mInflater;
	private final int mResourceId;
	private Resources mRes;

	public ProgressItemArrayAdapter(Context context, int resource,
			int textViewResourceId, List<ProgressTaskDetail> objects) {
		super(context, resource, textViewResourceId, objects);

		mInflater = LayoutInflater.from(context);
		mResourceId = resource;
		mRes = context.getResources();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// convertView is not reused, so every call inflates a new row; attachToRoot false lets
		// parent supply layout params without adding the view.
		view = mInflater.inflate(mResourceId, parent, false);

		// A one-item list is both first and last and takes the first branch; with three items,
		// positions 0, 1 and 2 get the first, middle and last backgrounds.
		boolean isFirst = (position == 0);
		boolean isLast = (position == getCount() - 1);

		// set background accordingly (framework drawable ids)
		if (isFirst && isLast) {
			view.setBackgroundResource(17302749);
		} else if (isFirst) {
			view.setBackgroundResource(17302745);
		} else if (isLast) {
			view.setBackgroundResource(17302747);
		} else {
			view.setBackgroundResource(17302746);
		}

		// get the data from the Model
		ProgressTaskDetail taskDetail = getItem(position);

		TextView taskTitle = (TextView) view.findViewById(android.R.id.title);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.task_item_progress);
		TextView progressInfo = (TextView) view.findViewById(R.id.task_item_status_info);
		ImageView statusImage = (ImageView) view.findViewById(R.id.task_item_status_image);

		taskTitle.setText(taskDetail.title);

		// Stays 0 unless a running item has positive max and current, so the row shows 0% rather
		// than dividing by zero.
		int progress = 0;

		// set the progress and status info
		switch (taskDetail.status) {

		case 0: // pending
		{
			progressBar.setVisibility(View.GONE);
			progressInfo.setText(R.string.task_pending);
			statusImage.setVisibility(View.GONE);
		}
			break;

		case 1: // running
		{
			if (taskDetail.max > 0 && taskDetail.current > 0) {
 				// The integer percentage truncates: current 30 of max 120 gives 3000 / 120 = 25.
 				progress = (taskDetail.current * 100) / taskDetail.max;
			}

			// Text is the optional description and a space, then the percent, for example "25% "
			// when no description is set.
			StringBuilder sb = new StringBuilder();

			if (taskDetail.description != null) {
				sb.append(taskDetail.description);
				sb.append(' ');
			}

			sb.append(progress);
			sb.append("% ");

			progressInfo.setText(sb.toString());
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);

			statusImage.setVisibility(View.GONE);
		}
			break;

		case 2: // finished
		{
			progressBar.setVisibility(View.GONE);

			StringBuffer info = new StringBuffer();
			info.append(mRes.getString(R.string.task_finished));
			info.append(" ");

			progressInfo.setText(info.toString());
			statusImage.setImageResource(R.drawable.progress_succeed);
		}
			break;

		case -2: // error
		{
			progressBar.setVisibility(View.GONE);

			StringBuffer info = new StringBuffer();
			info.append(mRes.getString(R.string.task_failed));
			info.append(" : ");

			// formalize the status code
			if ( taskDetail.statusCode == Integer.parseInt("2101") ) {
				info.append(mRes.getString(R.string.sc_network_unavailable));
			} else if ( taskDetail.statusCode == Integer.parseInt("2102") ) {
				info.append(mRes.getString(R.string.sc_unaccess_password_file));
			} else if ( taskDetail.statusCode == 503 ) {
				info.append(mRes.getString(R.string.sc_service_unavailable));
			} else if ( taskDetail.statusCode == 401 ) {
				info.append(mRes.getString(R.string.sc_unauthorized));
			} else if ( taskDetail.statusCode == 408 ) {
				info.append(mRes.getString(R.string.sc_request_timeout));
			} else if ( taskDetail.statusCode == 500 ) {
				info.append(mRes.getString(R.string.sc_internal_server_error));
			} else {
				info.append(mRes.getString(R.string.sc_others));
			}

			progressInfo.setText( info.toString());

			statusImage.setVisibility(View.GONE);
		}
			break;

		case -1: // canceled
		{
			progressBar.setVisibility(View.GONE);
			progressInfo.setText(R.string.task_canceled);

			statusImage.setVisibility(View.GONE);
		}
			break;

		}

		return view;
	}
}
