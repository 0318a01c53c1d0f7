package com.miui.backup;

/**
 * Lets one thread wait in short slices until another marks the install finished.
 */
class Waitor {
    private boolean mInstallFinished; // this variable should be seen by every thread.
    private int mWaitInterval = 500; // ms

    Waitor(int interval) {
        mWaitInterval = interval;
    }

    public synchronized boolean isFinished() {
        return mInstallFinished;
    }

    // if installed finished, it will return soon
    public synchronized void waitInterval() {
        try {
            wait(mWaitInterval);
        } catch (Exception e) {}
    }

    public synchronized void finish() {
        mInstallFinished = true;
        // notify wakes only one waiting thread.
        notify();
    }
}
