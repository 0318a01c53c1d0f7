/*
 * A one-shot flag that threads can wait on: await blocks until countDown sets it or abort ends the
 * wait, then returns the flag, so false means aborted. reset clears the flag for reuse, but abort
 * is permanent because nothing clears mAborted.
 */
package com.miui.backup.service;

import com.miui.backup.utils.LogUtils;

class MyBooleanLatch {
    private static final String TAG = "MyBooleanLatch";

    private boolean mLatch;
    private boolean mAborted;

    public synchronized boolean await() {
        while (!mAborted && !mLatch) {
            try {
                // Wakes at least once a second to recheck the flags; an interrupt is only logged
                // and waiting goes on.
                wait(1000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "interrupted while waiting", e);
            }
        }
        return mLatch;
    }

    public synchronized void countDown() {
        if (!mLatch) {
            mLatch = true;
            notifyAll();
        }
    }

    public synchronized void reset() {
        mLatch = false;
    }

    public synchronized boolean get() {
        return mLatch;
    }

    public synchronized void abort() {
        mAborted = true;
        mLatch = false;
        notifyAll();
    }

    @Override
    public String toString() {
        return String.valueOf(mLatch);
    }

}
