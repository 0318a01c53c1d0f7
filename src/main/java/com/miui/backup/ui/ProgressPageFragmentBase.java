/*
 * Shows the progress page for a backup or restore task: a list with one row per item, plus an
 * overall percentage, a title, a summary, and cancel and finish buttons. Unless the page is opened
 * only to view a past result, the fragment binds to BRService and registers a listener. Each
 * listener callback is moved onto the UI thread with runOnUiThread and updates the
 * ProgressItemAdapter, which redraws the matching visible row and the overall total. Changes to
 * the overall task state go through requestUpdateUi, which posts to mHandler so that updateUi runs
 * later on that handler's looper. The listener is unregistered and the service unbound once the
 * working stage stops being a working one, or when the fragment is destroyed. The finish button
 * and onServiceConnected both report out through the abstract onResult.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.MiStatHelper;
import com.miui.backup.NumberProgressView;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.service.IBRService;
import com.miui.backup.service.IBRServiceListener;
import com.miui.backup.service.TransFileServiceUtils;

import java.io.File;
import java.util.ArrayList;

import miui.app.Fragment;
import miui.app.ProgressDialog;
import miui.text.ExtraTextUtils;
import miui.widget.CircleProgressView;

public abstract class ProgressPageFragmentBase extends Fragment {
	private static final String TAG = "Backup:ProgresspageFragmentBase";
	public static final String EXTRA_ACTION = "extra_action";
	/**
	 * What code for the message that carries state in arg1, working stage in arg2 and the error
	 * code as a boxed Integer in obj.
	 */
	private static final int MSG_UPDATE_UI = 1;

	protected ListView mListView;
	private ProgressItemAdapter mAdapter;

	private NumberProgressView mProgressInfo;
	private TextView mProgressTitle;
	private TextView mProgressSummary;
	private View mProgressBg;

	private Button mBtnCancel;
	private Button mBtnFinish;
	private ProgressDialog mAbortingDialg;

	private IBRService mService;
	private boolean mIsViewResult = false;
	/**
	 * Lock object held while unbindBRService checks and clears mService.
	 */
	private Object mUnbindSyncer = new Object();

	/**
	 * A no-argument Handler binds to the looper of the thread that builds this fragment, so
	 * updateUi always runs there, however requestUpdateUi was reached.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UI:
				updateUi(msg.arg1, msg.arg2, (Integer) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In result-viewing mode the page never binds to the service; initUI reads the finished
		// task from the fragment arguments instead.
		if ("com.miui.backup.ui.ACTION_VIEW_BRRESULT".equals(getActivity().getIntent().getAction())) {
			mIsViewResult = true;
		} else {
			bindBRService();
		}
		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under the id R.string.local_app_name, since this page now
		// shows the same progress.
		nm.cancel(R.string.local_app_name);
	}

	@Override
	public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return View.inflate(getActivity(), R.layout.progress_page, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initUI(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		MiStatHelper.recordPageStart(getActivity(), "ProgressPageActivity");
	}

	@Override
	public void onPause() {
		super.onPause();
		MiStatHelper.recordPageEnd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindBRService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Items come from the arguments in result mode, or from the service if it has already
	 * connected. Otherwise they stay null: initData ignores null, and the first listener callback
	 * fills the adapter lazily.
	 */
	protected void initUI(View view) {
		Context context = getActivity();
		BRItem[] exceptionItems = null;
		try {
			if (mIsViewResult) {
				ArrayList<BRItem> exceptionBrItems = getArguments().getParcelableArrayList(
						"extra_last_britems");
				// An empty or absent list leaves exceptionItems null, so the adapter keeps no
				// items and getCount returns 0.
				if (exceptionBrItems != null && exceptionBrItems.size() > 0) {
					exceptionItems = new BRItem[exceptionBrItems.size()];
					exceptionItems = exceptionBrItems.toArray(exceptionItems);
				}
			} else if (mService != null) {
				exceptionItems = mService.getBRItems();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mAdapter = new ProgressItemAdapter(context);
		mAdapter.initData(exceptionItems);
		mListView = (ListView) view.findViewById(R.id.progress_list);
		mListView.setAdapter(mAdapter);
		mProgressBg = view.findViewById(R.id.progress_bg);
		mProgressInfo = (NumberProgressView) view.findViewById(R.id.progress_info);
		mProgressTitle = (TextView) view.findViewById(R.id.progress_title);
		mProgressSummary = (TextView) view.findViewById(R.id.progress_summary);

		// When no task is running, the total is drawn right away from the loaded items, because no
		// callbacks will arrive to refresh it.
		if (!BRService.isServiceWorkingFromPreference(getActivity())) {
			updateTotalProgress(mAdapter.computeTotalProgress());
		}

		mBtnCancel = (Button) view.findViewById(R.id.button_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAbortConfirmDialog();
			}
		});

		mBtnFinish = (Button) view.findViewById(R.id.button_finish);
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result lists package names by item state; an item listed as failed was
				// marked state 3 by an error or by setItemsAborted.
				Intent originIntent = new Intent();
				// state 1: completed, state 3: completed with error
				originIntent.putExtra("successed_pkg_list",
						mAdapter.getSpecificStatePkgs(1));
				originIntent.putExtra("failed_pkg_list",
						mAdapter.getSpecificStatePkgs(3));
				onResult(true, originIntent);
			}
		});

		// Result mode replays the saved state, stage and error through the same handler path as
		// live updates. Live mode asks the service, which does nothing until mService is set.
		if (mIsViewResult) {
			int state = getArguments().getInt("extra_last_task_state");
			int workingStage = getArguments().getInt("extra_last_workingstage");
			int errCode = getArguments().getInt("extra_last_errcode");
			requestUpdateUi(state, workingStage, errCode);
		} else {
			requestUpdateUi();
		}
	}

	protected abstract void onResult(boolean isFromUi, Intent resultIntent);

	/**
	 * Binding is asynchronous: mService stays null until mBRServiceConnection.onServiceConnected
	 * runs.
	 */
	private void bindBRService() {
		Context context = getActivity();
		Intent serviceIntent = new Intent(context, BRService.class);
		if (!context.bindService(serviceIntent, mBRServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Error: bind BRService failed !!!");
		}
	}

	private void unbindBRService() {
		synchronized (mUnbindSyncer) {
			Log.v(TAG, "unBindBRService mService = " + mService);
			// Clearing mService afterwards makes a second call, for example from onDestroy after
			// the task finished, a no-op.
			if (mService != null) {
				try {
					mService.unregisterBRListener(mBRServiceListener);
				} catch (RemoteException e) {
					Log.e(TAG, "unRegisterBRListener failed", e);
				}
				getActivity().unbindService(mBRServiceConnection);
				mService = null;
			}
		}
	}

	private ServiceConnection mBRServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "onServiceConnected service = " + service);
			// The binder is wrapped before anything else, so requestUpdateUi and the button
			// handlers can use it.
			mService = IBRService.Stub.asInterface(service);
			Activity context = getActivity();
			// The callback is skipped when the fragment is already detached, because both branches
			// need the activity.
			if (context != null) {
				try {
					// If the preference reports the file-transfer service as working, the page
					// hands off through onResult(false, null) and never registers the listener.
					if (TransFileServiceUtils.isServiceWorkingFromPreference(context)) {
						onResult(false, null);
					} else {
						mService.registerBRListener(mBRServiceListener);
						// start ui update
						requestUpdateUi();
					}
				} catch (RemoteException e) {
					Log.e(TAG, "RemoteException in onServiceConnected", e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected name = " + name);
			// Only drops the reference; no unbind or unregister happens here.
			mService = null;
		}
	};

	/**
	 * Binder methods run on a binder thread, not the UI thread, so each callback that touches
	 * views or the adapter re-posts itself with runOnUiThread.
	 */
	private IBRServiceListener.Stub mBRServiceListener = new IBRServiceListener.Stub() {

		@Override
		public void onTransItemsPrepared() throws RemoteException {
		}

		@Override
		public void onItemTaskPreload(String pkg, int feature) {
			// A preload is drawn exactly like a start, marking the item as working.
			onItemTaskStart(pkg, feature);
		}

		@Override
		public void onItemTaskStart(final String pkg, final int feature) {
			Activity context = getActivity();
			if (context != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Fills the adapter on the first callback when initUI ran before the
							// service connected.
							if (mAdapter.mItems == null) {
								mAdapter.initData(mService.getBRItems());
							}
							mAdapter.itemStart(pkg, feature);
						} catch (RemoteException e) {
							Log.e(TAG, "RemoteException", e);
						}
					}
				});
			}
		}

		@Override
		public void onProgressChange(final String pkg, final int feature, final long size) {
			Activity context = getActivity();
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mAdapter.mItems == null) {
								mAdapter.initData(mService.getBRItems());
							}
							// Progress type 0 shows byte counts; a total of -1 tells
							// updateWorkingItemProgress to keep the item's existing totalSize.
							mAdapter.updateWorkingItemProgress(pkg, feature, 0, size, -1);
						} catch (RemoteException e) {
							Log.e(TAG, "RemoteException", e);
						}
					}
				});
			}
		}

		@Override
		public void onItemTaskEnd(final String pkg, final int feature) {
			Activity context = getActivity();
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mAdapter.mItems == null) {
								mAdapter.initData(mService.getBRItems());
							}
							mAdapter.workingItemFinished(pkg, feature);
						} catch (RemoteException e) {
							Log.e(TAG, "RemoteException", e);
						}
					}
				});
			}
		}

		@Override
		public void onItemTaskError(final String pkg, final int feature, final int err) {
			Activity context = getActivity();
			Log.w(TAG, "onItemTaskError pkg = " + pkg + " feature = " + feature + " err = " + err);
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mAdapter.mItems == null) {
								mAdapter.initData(mService.getBRItems());
							}
							// Only the item state and error change here; the finished count is
							// updated later by workingItemFinished.
							mAdapter.workingItemError(pkg, feature, err);
						} catch (RemoteException e) {
							Log.e(TAG, "RemoteException", e);
						}
					}
				});
			}
		}

		@Override
		public void onItemCustomProgressChange(final String pkg, final int feature, final int progType, final long prog,
				final long total) throws RemoteException {
			Activity context = getActivity();
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mAdapter.mItems == null) {
								mAdapter.initData(mService.getBRItems());
							}
							mAdapter.updateWorkingItemProgress(pkg, feature, progType, prog, total);
						} catch (RemoteException e) {
							Log.e(TAG, "RemoteException", e);
						}
					}
				});
			}
		}

		@Override
		public void onServiceStateChange(final int state, final int workingStage, final int userInterruptAction,
				final int err) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mAdapter.mItems == null) {
							mAdapter.initData(mService.getBRItems());
						}
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException", e);
					}

					Log.v(TAG, "onServiceStateChange state = " + state + " workingStage = " + workingStage + " err = "
							+ err);
					// working stages 4 and 6 end the task without success
					if (workingStage == 4 || workingStage == 6) {
						// Stages 4 and 6 mark every item, including ones already done, as state 3
						// with error 8. That error code makes each row show the canceled text.
						mAdapter.setItemsAborted();
					}

					requestUpdateUi(state, workingStage, err);
					// Once the stage is no longer a working one, no more callbacks are needed, so
					// the listener is dropped and the service unbound.
					if (!BRService.isWorkingStage(workingStage)) {
						Log.v(TAG, "Backup or restore completed");
						unbindBRService();
					}
				}
			});
		}

		@Override
		public void onTransItemChange(String pkg, int feature, int state, int err, long size, long totalSize)
				throws RemoteException {
		}

		@Override
		public void onTransSdDataChange(String pkg, int feature, long size) throws RemoteException {
		}

		// Always returns the constant 2, whatever the category.
		@Override
		public int getCategoryImageOrVideoSelectedStatus(int categoryType) throws RemoteException {
			return 2;
		}

		@Override
		public boolean canHandcanHandleleRemoteDisconnected() throws RemoteException {
			return false;
		}

	};

	/**
	 * Chooses backup or restore wording from the service state; state 3 counts as backup, the same
	 * test updateUi uses.
	 */
	private void showAbortConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Falls back to backup wording when the service is not connected or getState throws.
		boolean isBackup = true;
		if (mService != null) {
			try {
				isBackup = (mService.getState() == 3);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException when getState.");
			}
		}
		builder.setTitle(isBackup ? R.string.cancel_backup : R.string.cancel_restore);
		builder.setMessage(isBackup ? R.string.abort_backup_confirm : R.string.abort_restore_confirm);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mService != null) {
					try {
						mService.abortBackupAndRestore();
						// The progress dialog is shown only after the abort call returns without a
						// RemoteException; updateUi hides it when stage 4 arrives.
						showAbortingDialog(true);
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException when abort", e);
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showAbortingDialog(boolean isShow) {
		if (isShow) {
			// The dialog is built once, can't be dismissed by the user, and is reused by later
			// calls.
			if (mAbortingDialg == null) {
				mAbortingDialg = new ProgressDialog(getActivity());
				mAbortingDialg.setCancelable(false);
				mAbortingDialg.setMessage(getString(R.string.task_restore_cancel_progress));
			}
			mAbortingDialg.show();
		} else if (mAbortingDialg != null) {
			mAbortingDialg.cancel();
		}
	}

	private void updateTotalProgress(int progress) {
		// Guards the call that can come before initUI has found the view.
		if (mProgressInfo != null) {
			mProgressInfo.setScore(progress);
		}
	}

	private void requestUpdateUi() {
		if (mService != null) {
			try {
				// Reads the three values from the service in separate calls, then sends them
				// through the handler like a pushed change.
				requestUpdateUi(mService.getState(), mService.getWorkingStage(), mService.getLastErrCode());
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException in requestUpdateUi", e);
			}
		}
	}

	private void requestUpdateUi(int state, int workingStage, int err) {
		mHandler.obtainMessage(MSG_UPDATE_UI, state, workingStage, err).sendToTarget();
	}

	private void updateUi(int state, int workingStage, int err) {
		// Sets the title and buttons for each stage. Stages 3, 4 and 6 show the finish button
		// instead of cancel; stages not listed here leave the views unchanged.
		switch (workingStage) {
		case 1:
			mProgressTitle.setText(R.string.state_waiting);
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnFinish.setVisibility(View.GONE);
			break;

		case 2:
			mProgressTitle.setText(state == 3 ? R.string.backup_progress : R.string.restore_progress);
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnFinish.setVisibility(View.GONE);
			break;

		case 3:
			mProgressBg.setBackgroundResource(R.color.progress_succeed_bg);
			mProgressTitle.setText(R.string.succeed);
			// For example, 5 successful items totaling about 2 MB show the total_num text for 5,
			// followed by the formatted size.
			mProgressSummary.setText(getString(R.string.total_num, mAdapter.getSuccessfulCount())
					+ ExtraTextUtils.formatFileSize(getActivity(), mAdapter.getSuccessfulSize()));
			mBtnCancel.setVisibility(View.GONE);
			mBtnFinish.setVisibility(View.VISIBLE);
			break;

		case 4:
			showAbortingDialog(false);
			// fall through: aborted is shown as failed
		case 6: {
			mProgressBg.setBackgroundResource(R.color.progress_failed_bg);
			mBtnCancel.setVisibility(View.GONE);
			mBtnFinish.setVisibility(View.VISIBLE);
			mProgressTitle.setText(state == 3 ? R.string.backup_failed : R.string.restore_failed);
			// A resource id of 0 means no message is known, so any previous summary text is kept.
			int errRes = BRService.getErrStringRes(state, err);
			if (errRes != 0) {
				mProgressSummary.setText(errRes);
			}
		}
			break;

		case 7:
			mProgressTitle.setText(R.string.state_mounting);
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnFinish.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		// Runs for every stage, including unlisted ones, so the number always reflects the
		// adapter.
		updateTotalProgress(mAdapter.computeTotalProgress());
	}

	public class ProgressItemAdapter extends BaseAdapter {

		private ArrayList<ProgressItem> mItems = null;
		private final LayoutInflater mInflater;
		private int mSuccessfulCount;
		/**
		 * Counts items in state 1 or 3. computeTotalProgress treats the first this-many items as
		 * done.
		 */
		private int mFinishedAndFailedCount;
		private long mSuccessfulSize = 0;
		/**
		 * Index of the item currently being worked on, or -1 when none is known.
		 */
		private int mWorkingIndex = -1;
		private Context mContext;

		ProgressItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * Rebuilds the list from a fresh item array and resets all counters. A null array changes
		 * nothing at all.
		 */
		public void initData(BRItem[] exceptionItems) {
			if (exceptionItems != null) {
				mFinishedAndFailedCount = 0;
				mSuccessfulCount = 0;
				mSuccessfulSize = 0;
				if (mItems == null) {
					mItems = new ArrayList<ProgressItem>();
				} else {
					mItems.clear();
				}

				for (BRItem item : exceptionItems) {
					// state 1: completed, state 3: completed with error
					if (item.state == 1 || item.state == 3) {
						++mFinishedAndFailedCount;
						if (item.state == 1) {
							++mSuccessfulCount;
							// The successful size comes from the backup file on disk, not from the
							// size the service reported.
							item.bakFileSize = (new File(item.bakFilePath)).length();
							// With progress type 0, the completed size is overwritten with the
							// file length, so the row shows the real file size.
							if (item.progType == 0) {
								item.completedSize = item.bakFileSize;
							}
							mSuccessfulSize += getBRItemSize(item);

						}
					}
					mItems.add(new ProgressItem(item));
				}

				notifyDataSetChanged();
			}
		}

		private long getBRItemSize(BRItem item) {
			return item.bakFileSize;
		}

		/**
		 * Each finished item adds 100/n percent, and the working item adds its own progress
		 * divided by n. For example, 4 items with 1 finished and the working one at 50 give 25 +
		 * (int)(50/4) = 37.
		 */
		private int computeTotalProgress() {
			int result = 0;

			if (mItems != null) {
				// With no items the float division gives NaN, which casts to 0, so an empty list
				// reports 0.
				int completedTaskPercent = (int) (mFinishedAndFailedCount * 100f / mItems.size());
				result = completedTaskPercent;

				if (completedTaskPercent != 100) {
					int workingIndex = mWorkingIndex;
					// When no index is tracked, the first row that isn't at 100 stands in as the
					// working item.
					if (workingIndex < 0 || workingIndex >= mItems.size()) {
						// fall back to the first item that is not finished
						for (int i = 0; i < mItems.size(); i++) {
							ProgressItem item = mItems.get(i);
							if (item.progress != 100) {
								workingIndex = i;
								break;
							}
						}
					}

					if (workingIndex >= 0 && workingIndex < mItems.size()) {
						int workingItemProgress = mItems.get(workingIndex).progress;
						result += (int) (((float) workingItemProgress) / mItems.size());
					}
				}
			}

			return result;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		public int getSuccessfulCount() {
			return mSuccessfulCount;
		}

		public int getFailedCount() {
			// Counts every non-successful item, pending and in-progress rows included.
			return getCount() - mSuccessfulCount;
		}

		public long getSuccessfulSize() {
			return mSuccessfulSize;
		}

		/**
		 * Compares item states as they are now, so the values set by setItemsAborted and
		 * workingItemError are included.
		 */
		public ArrayList<String> getSpecificStatePkgs(int specificState) {
			ArrayList<String> result = new ArrayList<String>();
			if (mItems != null) {
				for (ProgressItem item : mItems) {
					if (item.brItem.state == specificState) {
						result.add(item.brItem.packageName);
					}
				}
			}
			return result;
		}

		@Override
		public ProgressItem getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View recycleView, ViewGroup parent) {
			View result;

			if (mItems != null) {
				ProgressItem item = mItems.get(position);
				// A new row gets a ViewHolder once; recycled rows reuse it through the view tag.
				if (recycleView == null) {
					recycleView = mInflater.inflate(R.layout.progress_item, parent, false);
					ViewHolder tag = new ViewHolder();
					tag.titleView = (TextView) recycleView.findViewById(android.R.id.title);
					tag.infoView = (TextView) recycleView.findViewById(R.id.task_item_status_info);
					tag.statusImageView = (ImageView) recycleView.findViewById(R.id.task_item_status_image);
					tag.progressBar = (CircleProgressView) recycleView.findViewById(R.id.task_item_progress);
					tag.progressBar.setBackgroundResource(R.drawable.circle_progress_background);
					tag.progressBar.setProgressResource(R.drawable.circle_progress_foreground);

					recycleView.setTag(tag);
				}

				ViewHolder holder = (ViewHolder) recycleView.getTag();
				// The package and feature are stored on the holder so updateSingleItem can find
				// this row among the visible children.
				holder.pkg = item.brItem.packageName;
				holder.feature = item.brItem.feature;
				holder.titleView.setText(item.title);

				updateSingleItemUI(holder, item);

				result = recycleView;
			} else {
				result = recycleView;
			}

			return result;
		}

		private class ViewHolder {
			String pkg;
			int feature;
			private TextView titleView;
			private TextView infoView;
			private ImageView statusImageView;
			private CircleProgressView progressBar;
		}

		private class ProgressItem {
			String title;
			int progress;
			BRItem brItem;

			/**
			 * The title is taken from the backup file path, not from the package name.
			 */
			private ProgressItem(BRItem item) {
				this.title = Utils.getFeatureNameFromBakFileName(item.bakFilePath);
				this.brItem = item;
				updateProgress();
			}

			/**
			 * Only states 0, 1, 2 and 4 set a value; any other state, such as 3, keeps the last
			 * progress.
			 */
			public void updateProgress() {
				switch (brItem.state) {
				case 0:
					progress = 0;
					break;

				case 2:
				case 4:
					// For example, 300 of 400 gives 75. A finished transfer is held at 99 so only
					// state 1 shows 100; a zero total gives Infinity or NaN, which cast to 99 or
					// 0.
					progress = (int) (brItem.completedSize / (float) brItem.totalSize * 100);
					if (progress >= 100) {
						progress = 99;
					}
					break;

				case 1:
					progress = 100;
					break;

				default:
					break;
				}
			}
		}

		/**
		 * Sets the working index from the package and feature, marks the item as running, and
		 * scrolls its row to the top.
		 */
		private void itemStart(String pkg, int feature) {
			mWorkingIndex = findProgressItemIndex(pkg, feature);
			if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
				ProgressItem item = mAdapter.getItem(mWorkingIndex);
				item.brItem.state = 2;
				updateSingleItem(item);
				mListView.smoothScrollToPositionFromTop(mWorkingIndex, 0);
				item.updateProgress();
				updateTotalProgress(computeTotalProgress());
			} else {
				Log.e(TAG, "itemStart: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = " + pkg
						+ " feature = " + feature);
			}
		}

		private void setItemsAborted() {
			// Replaces every item's state and error; notifyDataSetChanged then redraws all rows
			// from the new values.
			for (ProgressItem item : mItems) {
				item.brItem.state = 3;
				item.brItem.error = 8;
			}
			notifyDataSetChanged();
		}

		private void updateWorkingItemProgress(String pkg, int feature, int progressType, long completedSize,
				long totalSize) {
			// The package and feature are looked up only when no working index is set; otherwise
			// the current working item gets the update.
			if (mWorkingIndex == -1) {
				mWorkingIndex = findProgressItemIndex(pkg, feature);
			}
			if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
				ProgressItem item = mAdapter.getItem(mWorkingIndex);
				item.brItem.progType = progressType;
				item.brItem.completedSize = completedSize;
				if (totalSize != -1) {
					item.brItem.totalSize = totalSize;
				}

				item.updateProgress();
				updateSingleItem(item);
				updateTotalProgress(computeTotalProgress());
			} else {
				Log.e(TAG, "updateWorkingItemProgress: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems
						+ " pkg = " + pkg + " feature = " + feature);
			}
		}

		private void workingItemFinished(String pkg, int feature) {
			if (mWorkingIndex == -1) {
				mWorkingIndex = findProgressItemIndex(pkg, feature);
			}
			if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
				ProgressItem item = mAdapter.getItem(mWorkingIndex);
				// Treats the finished count as covering items 0 through count-1. If this index is
				// already inside that range, the item was counted before and isn't counted again;
				// for example index 2 with count 3.
				boolean counted = mFinishedAndFailedCount >= mWorkingIndex + 1;
				if (!counted) {
					++mFinishedAndFailedCount;
				}
				// An item that had an error stays in state 3 and counts as finished but not
				// successful.
				if (item.brItem.error == 0) {
					item.brItem.state = 1;
				}

				item.updateProgress();
				// Clearing the index makes the next progress or finish callback look its item up
				// again.
				mWorkingIndex = -1;

				if (item.brItem.state == 1 && !counted) {
					++mSuccessfulCount;
					// Reads the backup file length, as initData does, so the successful size
					// matches between live runs and result views.
					item.brItem.bakFileSize = (new File(item.brItem.bakFilePath)).length();
					if (item.brItem.progType == 0) {
						item.brItem.completedSize = item.brItem.bakFileSize;
					}
					mSuccessfulSize += getBRItemSize(item.brItem);
				}
				mAdapter.updateSingleItem(item);

				updateTotalProgress(computeTotalProgress());
			} else {
				Log.e(TAG, "workingItemFinished: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = "
						+ pkg + " feature = " + feature);
			}
		}

		private void workingItemError(String pkg, int feature, int err) {
			if (mWorkingIndex == -1) {
				mWorkingIndex = findProgressItemIndex(pkg, feature);
			}

			if (mWorkingIndex >= 0 && mWorkingIndex < getCount()) {
				ProgressItem item = mAdapter.getItem(mWorkingIndex);
				// The counters don't change here; workingItemFinished later counts the item as
				// finished but, because of the error, not as successful.
				item.brItem.state = 3;
				item.brItem.error = err;
				updateSingleItem(item);
			} else {
				Log.e(TAG, "workingItemError: mWorkingIndex = " + mWorkingIndex + " mItems = " + mItems + " pkg = "
						+ pkg + " feature = " + feature);
			}
		}

		private int findProgressItemIndex(String pkg, int feature) {
			int result = -1;

			if (mItems != null) {
				for (int i = 0; i < mItems.size(); i++) {
					ProgressItem item = mItems.get(i);
					// Returns the first row whose package matches (null-safe) and whose feature
					// matches, or -1 if none does.
					if (TextUtils.equals(item.brItem.packageName, pkg) && item.brItem.feature == feature) {
						result = i;
						break;
					}
				}
			}

			return result;
		}

		private void updateSingleItem(ProgressItem item) {
			// Only rows on screen are redrawn here; rows off screen pick up the new values in
			// getView when they scroll into view.
			int childrenCount = mListView.getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				ViewHolder holder = (ViewHolder) mListView.getChildAt(i).getTag();
				if (holder != null && TextUtils.equals(holder.pkg, item.brItem.packageName)
						&& holder.feature == item.brItem.feature) {
					updateSingleItemUI(holder, item);
					break;
				}
			}
		}

		private void updateSingleItemUI(ViewHolder tag, ProgressItem item) {
			switch (item.brItem.state) {
			case 1: {
				tag.statusImageView.setVisibility(View.VISIBLE);
				tag.statusImageView.setImageResource(R.drawable.progress_succeed);
				tag.progressBar.setVisibility(View.GONE);
				updateInfoView(item, tag.infoView);
			}
				break;

			case 3: {
				tag.statusImageView.setVisibility(View.VISIBLE);
				tag.statusImageView.setImageResource(R.drawable.progress_fail);
				tag.progressBar.setVisibility(View.GONE);
				int errStringId = R.string.err_unknown;
				// Error codes not listed here show the generic unknown-error text.
				switch (item.brItem.error) {
				case 2:
					errStringId = R.string.err_authentication_failed;
					break;
				case 8:
					errStringId = R.string.task_canceled_all_local;
					break;
				case 5:
					errStringId = R.string.err_version_unsupported;
					break;
				case 6:
					errStringId = R.string.err_version_too_old;
					break;
				case 7:
					errStringId = R.string.err_bakfile_broken;
					break;
				}
				tag.infoView.setText(errStringId);
			}
				break;

			case 2:
			case 4: {
				tag.statusImageView.setVisibility(View.GONE);
				tag.progressBar.setProgress(item.progress);
				tag.progressBar.setVisibility(View.VISIBLE);
				updateInfoView(item, tag.infoView);
			}
				break;

			// A pending item shows neither an icon nor a progress circle, only the pending text.
			case 0: {
				tag.statusImageView.setVisibility(View.GONE);
				tag.progressBar.setVisibility(View.GONE);
				tag.infoView.setText(R.string.task_pending);
			}
				break;
			}
		}

		private void updateInfoView(ProgressItem item, TextView infoView) {
			// getString and getActivity need an attached fragment, so a callback that lands after
			// detach leaves the text unchanged.
			if (isAdded()) {
				// Progress type 1 shows the raw completed count through the custom text; any other
				// type shows the formatted size and the percent.
				if (item.brItem.progType == 1) {
					String infoText = getString(R.string.custom_progress, item.brItem.completedSize);
					infoView.setText(infoText);
				} else {
					infoView.setText(ExtraTextUtils.formatFileSize(getActivity(), item.brItem.completedSize) + " "
							+ item.progress + "%");
				}
			}
		}
	}

}
