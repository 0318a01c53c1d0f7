/*
 * Base for the unit of work a command runs. Subclasses do the work in execute_() and report
 * finished and total sizes, from which getProgress derives a capped percentage. cancel() only sets
 * a flag, which makes execute() report failure.
 */
package com.miui.backup;

public abstract class BackupRestoreStrategy {
	private boolean mCanceled;

	public BackupRestoreStrategy() {
	}

	// runs the subclass work and reports whether it was not canceled.
	public boolean execute() {
		execute_();
		return isSucceeded();
	}

	// child should implement actual operation in this method.
	abstract protected void execute_();

	public int getProgress() {
		long total = getTotalSize();
		int percent = 0;
		if (total == 0) {
			percent = 0;
		} else {
			// For example, 300 finished of 200 total gives 150, which is capped to 100. A total of
			// 0 gives 0 without dividing.
			percent = (int) (getFinishedSize() * 100 / total);
			percent = (percent > 100) ? 100 : percent;
		}
		return percent;
	}

	abstract protected long getFinishedSize();

	abstract protected long getTotalSize();

	public boolean isSucceeded() {
		return !mCanceled;
	}

	public void cancel() {
		mCanceled = true;
	}
}
