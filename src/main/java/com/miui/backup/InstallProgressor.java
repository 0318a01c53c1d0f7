/*
 * Estimates install progress from a file size and a learned rate shared by all instances: each
 * update() adds a fixed step, and finish() folds the measured time back into the rate.
 */
package com.miui.backup;

class InstallProgressor {
    private static double sInstallRate = 1000;
    private static long sTotalElapsedTime = 0;

    private double mProgress = 0; //0 - 100
    private double mProgressPerWait = 0;
    private int mUpdateCount = 0;
    private int mWaitInterval = 0;
    private long mFileSize = 0;

    InstallProgressor(long fileSize, int waitInterval) {
        mFileSize = fileSize;
        mWaitInterval = waitInterval;
        long finishTimeLimite = (long) (mFileSize / sInstallRate);
        if (finishTimeLimite != 0) {
            // For example, a size of 5,000,000 at rate 1000 gives a limit of 5000, and an interval
            // of 500 then adds 500*100/5000 = 10 per update; the step is a whole number because
            // the division is integral.
            mProgressPerWait = mWaitInterval * 100 / finishTimeLimite;
        } else {
            mProgressPerWait = 100.0;
        }
    }

    public int getProgress() {
        return (int) mProgress;
    }

    public void update() {
        mProgress += mProgressPerWait;
        if (mProgress > 100.0) {
            mProgress = 100.0;
        }
        mUpdateCount++;
    }

    public void finish() {
        mProgress = 100.0;
        modulateInstallRate();
    }

    private void modulateInstallRate() {
        // For example, with rate 1000, no prior time, a size of 5,000,000 and 12 updates at an
        // interval of 500, the total time becomes 6000 and the new rate is 833, rounded down.
        long totalSize = (int) sInstallRate * sTotalElapsedTime + mFileSize;
        sTotalElapsedTime += mUpdateCount * mWaitInterval;
        if (sTotalElapsedTime != 0) {
            sInstallRate = totalSize / sTotalElapsedTime;
        }
    }
}
