/*
 * Keeps one StateInfo per package name in a single process-wide instance, created by the first
 * init() call, and reports every stored change to ListenHandler. All access to the map goes
 * through the static sLock. A package that is asked for before any update gets an idle record,
 * which is stored on the spot.
 */
package com.miui.backup.cloud;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class StateHolder {

    private final static String TAG = StateHolder.class.getSimpleName();

    private static Object sLock = new Object();
    private static StateHolder sSelf;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    static synchronized StateHolder init() {
        if (sSelf == null) {
            sSelf = new StateHolder();
        }
        return sSelf;
    }

    private HashMap<String, StateInfo> mStateMap = new HashMap<String, StateInfo>();

    private StateHolder() {
    }

    /**
     * Returns null for a null package name; otherwise it never returns null, because a missing
     * entry is created as idle and stored.
     */
    StateInfo getStateInfo(String pkgName) {
        StateInfo stateInfo = null;
        if (pkgName != null) {
            synchronized (sLock) {
                stateInfo = mStateMap.get(pkgName);
                if (stateInfo == null) {
                    stateInfo = createIdleStateInfo(pkgName);
                    mStateMap.put(pkgName, stateInfo);
                }
            }
        }
        return stateInfo;
    }

    /**
     * Listeners are notified while the lock is held, so each change is reported before another
     * thread can replace the entry.
     */
    void updateStateInfo(StateInfo stateInfo) {
        if (stateInfo.mPkgName != null) {
            synchronized (sLock) {
                mStateMap.put(stateInfo.mPkgName, stateInfo);
                notifyListenersStateChange(stateInfo);
            }
        }
    }

    void resetState(String pkgName) {
        if (pkgName != null) {
            synchronized (sLock) {
                // Taking sLock here works even though updateStateInfo takes it again, because Java
                // monitors are reentrant.
                updateStateInfo(createIdleStateInfo(pkgName));
            }
        }
    }

    /**
     * Idle means state 0, which State.codeStr names IDLE, with progress and size set to -1 and no
     * device id or version name.
     */
    StateInfo createIdleStateInfo(String pkgName) {
        StateInfo stateInfo = new StateInfo();
        stateInfo.mPkgName = pkgName;
        stateInfo.mState = 0;
        stateInfo.mDeviceID = null;
        stateInfo.mProgress = -1;
        stateInfo.mSize = -1;
        stateInfo.mVersionName = null;
        return stateInfo;
    }

    private void notifyListenersStateChange(StateInfo stateInfo) {
        ListenHandler.getInstance().onStateChange(stateInfo);
    }

    public void dump(PrintWriter pw) {
        synchronized (sLock) {
            pw.println();
            pw.println("================================================");
            pw.println("StateHolder state:");
            pw.println("================================================");
            pw.println("size: " + mStateMap.size());
            pw.println("States:");
            for (Map.Entry<String, StateInfo> e : mStateMap.entrySet()) {
                pw.println("    " + e.getKey() + " : " + State.codeStr(e.getValue().mState));
            }
        }
    }
}
