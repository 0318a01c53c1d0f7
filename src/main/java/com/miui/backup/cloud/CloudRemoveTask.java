/*
 * Deletes a package's cloud data. The constructor sets state 60 and allows up to 10 attempts.
 * execute sets state 61, and then state 62 after CloudGC clears the cloud files or state 63 on
 * failure or an exception. After a success it also removes the package's CloudAppManager group.
 * The finally block always forces a CloudDataCenter sync for the package, whatever the outcome.
 */
package com.miui.backup.cloud;

import android.content.Context;

class CloudRemoveTask extends CloudTask {

    private static final String TAG = CloudRemoveTask.class.getSimpleName();

    CloudRemoveTask(Context context, String pkg, Condition cond) {
        super(context, pkg, true, cond, TAG);
        mSupportCancelWhenRunning = false;
        mMaxRetryCnt = 10;
        updateState(60);
    }

    @Override
    protected int getCancelState() {
        return 48;
    }

    @Override
    protected void execute() {
        try {
            moreLogI("[execute] pkg[" + mPkgName + "] start");
            updateState(61);
            if (!remove()) {
                logE("[execute] pkg[" + mPkgName + "] remove fail");
                updateState(63);
                return;
            }
            updateState(62);
            // Runs only after the cloud files were cleared, so a failed removal keeps the local
            // group.
            removeCloudAppGroup();
            moreLogI("[execute] pkg[" + mPkgName + "] remove finished");
        } catch (Exception e) {
            logE("[execute] pkg[" + mPkgName + "] execption");
            updateState(63);
            e.printStackTrace();
        } finally {
            sync();
        }
    }

    private void removeCloudAppGroup() {
        CloudAppManager.getInstance().removeCloudAppGroup(mPkgName);
    }

    private boolean remove() throws InterruptedException {
        boolean result = false;
        boolean ret = false;
        int retryCnt = 0;
        // The post-increment checks the count before adding to it, so a limit of 10 allows
        // attempts numbered 1 to 10.
        while ((retryCnt++) < mMaxRetryCnt) {
            if (!mCondition.meetWithoutConnect()) {
                break;
            }
            waitForConnectIfNeed();
            // Checked again after waiting, so a condition lost during the wait ends the loop with
            // false.
            if (!mCondition.meetWithoutConnect()) {
                break;
            }
            ret = CloudGC.getInstance().clearCloudPkgFile(mPkgName, mCondition);
            if (ret) {
                result = true;
                break;
            }
            logE("[remove] pkg[" + mPkgName + "] result[" + ret + "] retryCnt[" + retryCnt + "]");
        }
        return result;
    }

    private void sync() {
        CloudDataCenter.getInstance().forceSync(null, mPkgName);
    }
}
