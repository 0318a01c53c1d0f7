/*
 * Runs one app's backup or restore step as a status machine in mRunningInfo. execute() walks
 * through pre-action, action and post-action, and action() asks the subclass to build a strategy
 * in genStrategy() and then runs it. cancel() and getRunningInfo() read and change the same
 * status, so after each phase execute() checks the status again before it decides the result.
 * Progress and finished size shown to the user are worked out from the current status and the
 * strategy.
 */
package com.miui.backup;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

public class BackupRestoreCmd {
	// information
	protected AppInfo mAppInfo;
	protected File mBaseDir;
	protected Context mContext;
	protected BackupRestoreStrategy mStrategy;
	protected CmdRunningInfo mRunningInfo;
	private long mFinishedSize;

	public BackupRestoreCmd(AppInfo info, File baseDir, Context context) {
		mRunningInfo = new CmdRunningInfo();
		mAppInfo = info;
		mBaseDir = baseDir;
		mContext = context;
	}

	/*
	 * Cmd status values: 0 init, 1 pre-action, 2 running, 3 post-action,
	 * 4 succeeded, 5 error, 6 stopped, -1 unknown.
	 */
	public boolean execute() {
		boolean ret = false;

		// Status 6 or -1 counts as done without error, so execute returns true. Status 5 skips
		// everything and returns false.
		if (mRunningInfo.status == 6
				|| mRunningInfo.status == -1) {
			// cmd already stopped or in unknown state.
			ret = true;
		} else if (mRunningInfo.status != 5) {
			mRunningInfo.status = 1;
			ret = preAction();
			if (ret) {
				// do data operations
				mRunningInfo.status = 2;
				// After action the status is normally still 2, so the following
				// recordTotalFinishedSize() stores the pre-action size plus the strategy's
				// finished size. If cancel set status 5 or 6 in the meantime, getFinishedSize
				// returns 0 and 0 is stored.
				ret = action();
				// here we mark the total finished size
				recordTotalFinishedSize();
			}
			// A cancel made during action may have set status 6 (stopped) or 5 (error), and that
			// status overrides whatever action returned.
			if (mRunningInfo.status == 6) {
				ret = true;
			} else if (mRunningInfo.status == 5) {
				ret = false;
			} else {
				// On failure, cancel(true) at status 2 stops the strategy and sets status 5. At
				// status 1 the cancel switch matches nothing, so the branch below sets status 5
				// instead.
				if (ret) {
					mRunningInfo.status = 3;
					ret = postAction();
				} else {
					// if error happen, should trigger cancel, in order to
					// clean
					// up
					cancel(true);
				}

				// Every final status except 5 is reported as success.
				if (ret) {
					mRunningInfo.status = 4;
				} else {
					// if post action failed, and no other operation set status
					if (mRunningInfo.status != 6) {
						mRunningInfo.status = 5;
						handleErrors();
					}
				}

				if (mRunningInfo.status != 5) {
					ret = true;
				}
			}
		}

		return ret;
	}

	protected boolean preAction() {
		return true;
	}

	/**
	 * With no strategy from genStrategy, action succeeds with nothing done.
	 */
	protected boolean action() {
		boolean ret = true;
		// each child has its own strategy, get the strategy first.
		genStrategy();
		if (null != mStrategy) {
			ret = mStrategy.execute();
		}
		return ret;
	}

	protected boolean postAction() {
		return true;
	}

	protected void handleErrors() {
		// mark the app as failed
		if (null != mAppInfo) {
			mAppInfo.error = true;
		}
	}

	protected void genStrategy() {
	}

	protected String getLabel() {
		return null != mAppInfo ? mAppInfo.name : null;
	}

	/**
	 * Status 0 and 1 read 0% and status 3 and 4 read 100%. Running, stopped and error take the
	 * strategy's current percentage, so a failure keeps its last value. Status -1 returns the
	 * previous progress unchanged.
	 */
	protected int getProgress() {
		// calculate the progress by the real time
		switch (mRunningInfo.status) {
		case 0:
		case 1:
			mRunningInfo.progress = 0;
			break;
		case 2:
		case 6:
		case 5:
			// in error situation, show the last running status to user.
			if (null != mStrategy) {
				mRunningInfo.progress = mStrategy.getProgress();
			}
			break;
		case 3:
		case 4:
			mRunningInfo.progress = 100;
			break;
		}
		return mRunningInfo.progress;
	}

	private long getSize() {
		long size = getPreActionSize();
		if (null != mStrategy) {
			size += mStrategy.getFinishedSize();
		}
		return size;
	}

	/**
	 * Status 1 gives the pre-action size, and status 2 adds the strategy's finished size. Status 3
	 * and 4 use the value stored by recordTotalFinishedSize. Status 0, 5, 6 and -1 report 0.
	 */
	protected long getFinishedSize() {
		long size = 0;
		switch (mRunningInfo.status) {
		case 1:
			size = getPreActionSize();
			break;
		case 2:
			size = getSize();
			break;
		case 3:
		case 4:
			// the recorded size may still be 0, so calculate it again then.
			size = mFinishedSize;
			if (0 == mFinishedSize) {
				size = getSize();
			}
			break;
		}
		return size;
	}

	/**
	 * Writes the title, progress and formatted size into the shared mRunningInfo and returns that
	 * same object rather than a copy.
	 */
	public CmdRunningInfo getRunningInfo() {
		// using this location to fetch the running info
		mRunningInfo.title = getLabel();
		mRunningInfo.progress = getProgress();
		mRunningInfo.finishedSize = getFinishedDisplay();
		return mRunningInfo;
	}

	protected String getFinishedDisplay() {
		return formatFinishedSize(getFinishedSize()) + getUnit();
	}

	/**
	 * Status 2 cancels the strategy and then falls through to the status-0 handling. There an
	 * internal call marks an error and an external call marks the command stopped. Status 1, 3, 4,
	 * 5, 6 and -1 are left unchanged.
	 */
	public void cancel(boolean isInternalCall) {
		switch (mRunningInfo.status) {
		case 3:
			// nothing to do
			break;
		case 2:
			// if we have a strategy, then we can cancel it
			if (null != mStrategy) {
				mStrategy.cancel();
			}
		case 0:
			if (isInternalCall) {
				mRunningInfo.status = 5;
				handleErrors();
			} else {
				// one step to cancel immediately
				mRunningInfo.status = 6;
			}
			break;
		}
	}

	protected long getPreActionSize() {
		// this is default, can override by subclass.
		return 0;
	}

	private void recordTotalFinishedSize() {
		mFinishedSize = getFinishedSize();
	}

	protected String formatFinishedSize(long finishedSize) {
		return BackupUtils.getKMFormat(finishedSize);
	}

	protected String getUnit() {
		return mContext.getResources().getString(R.string.unit_byte);
	}

	protected void forceStop(String pkgName) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		am.forceStopPackage(pkgName);
	}

	protected void addItemToScript(BackupRestoreStrategy strategy, int cmd,
			String src, String dst) {
		// Items are added only when the strategy is a ScriptStrategy; for any other strategy, or
		// null, the call does nothing.
		if (null != strategy && strategy instanceof ScriptStrategy) {
			ScriptStrategy scStrategy = (ScriptStrategy) strategy;
			scStrategy.add(cmd, src, dst);
		}
	}

	/**
	 * Uses mStrategy, so this has an effect only after genStrategy has set a ScriptStrategy.
	 */
	protected void addItemToScript(int cmd, String src, String dst) {
		addItemToScript(mStrategy, cmd, src, dst);
	}
}
