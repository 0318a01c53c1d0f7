/*
 * Keeps a process-wide singleton that watches a board thermal sysfs file through a FileObserver
 * and stores the latest parsed reading for getCurrentTemp. Listeners sit in a static list and are
 * called only from the static notifyTempStateChange; stopTrack stops watching and empties that
 * list. Two flags gate the dialog: startTrack clears both, showTempDialog marks the dialog as
 * shown only for a live Activity, and setDismiss clears the shown flag unless isClickDismiss is
 * set.
 */
package com.miui.backup;

import android.app.Activity;
import android.content.Context;
import android.os.FileObserver;

import com.miui.backup.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import miuix.appcompat.app.AlertDialog;

/**
 * Tracks the board temperature and notifies listeners when the temperature state changes.
 */
public class TempStateManager {
    private static final String TAG = "TempStateListener";

    /**
     * While true, showTempDialog returns at once; only startTrack or setDismiss reset it.
     */
    private boolean mDialogShowed = false;
    private boolean isClickDismiss = false;
    private TempObserver mTempObserver;
    private AlertDialog mTempDialog;


    /* 温度状态改变 回调监听队列   */
    private static List<TempStateChangeListener> mTempStateChangeListener = new ArrayList<>();

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TempStateManager INSTANCE;

    /**
     * Building the observer reads the file once, so getCurrentTemp has a value before startTrack.
     */
    private TempStateManager() {
        mTempObserver = new TempObserver();
    }

    public static TempStateManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TempStateManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TempStateManager();
                }
            }
        }
        return INSTANCE;
    }

    public void setDismiss() {
        if (mTempDialog != null) {
            mTempDialog.dismiss();
            if (!isClickDismiss) {
                mDialogShowed = false;
            }
        }
    }

    /**
     * A context that is not an Activity returns without setting the flag; a finishing or destroyed
     * Activity is logged and refused.
     */
    public void showTempDialog(Context context) {
        if (mDialogShowed) return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.w(TAG, "tempDialog cannot be shown, because the activity is finished");
                return;
            }
            mDialogShowed = true;
        }
    }

    public void startTrack() {
        mDialogShowed = false;
        isClickDismiss = false;
        mTempObserver.startWatching();
    }

    /**
     * Clearing the list means listeners must register again after the next startTrack.
     */
    public void stopTrack() {
        mTempObserver.stopWatching();
        mTempStateChangeListener.clear();
    }

    /**
     * Stays 0 until a readable integer has been parsed, and keeps the last good value after a
     * failed parse.
     */
    public int getCurrentTemp() {
        return mTempObserver.mCurretTmp.get();
    }

    public void checkTempAndShowDialog(Context context) {
    }


    public interface TempStateChangeListener {
        void onTempStateChanged(int currentTemp, int state);
    }

    /**
     * 添加监听者
     *
     * @param listener listener
     */
    public void addTempStateChangeListener(TempStateChangeListener listener) {
        mTempStateChangeListener.add(listener);
    }

    public void removeTempStateChangeListener(TempStateChangeListener listener) {
        mTempStateChangeListener.remove(listener);
    }

    /**
     * 通知温度发生变化
     */
    public static void notifyTempStateChange(int currentTemp, int state) {
        if (mTempStateChangeListener.isEmpty()) {
            return;
        }
        for (TempStateChangeListener temperatureStateListener : mTempStateChangeListener) {
            // add accepts null, so null entries are skipped here.
            if (temperatureStateListener != null) {
                temperatureStateListener.onTempStateChanged(currentTemp, state);
            }
        }
    }

    public static class TempObserver extends FileObserver {

        //温度路径
        public static final String PATH = "/sys/class/thermal/thermal_message/board_sensor_temp";

        /**
         * Set false when the file is missing or its content cannot be parsed; nothing sets it back
         * to true.
         */
        private boolean mBoardTempSupport = true;

        /**
         * Atomic because onEvent runs on the FileObserver thread while getCurrentTemp reads from
         * other threads.
         */
        public AtomicInteger mCurretTmp = new AtomicInteger(0);


        /**
         * Constructor with observe path.
         *
         */
        public TempObserver() {
            // Events arrive only after startWatching, which startTrack calls.
            super(PATH);
            updateTempState(PATH);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                // Only MODIFY triggers a re-read, and the event's path argument is ignored in
                // favour of PATH.
                case MODIFY:
                    updateTempState(PATH);
                    break;
                default:
                    break;
            }
        }

        /**
         * Lines are joined with no separator before parsing, e.g. lines "4" and "5" become 45.
         * Content with spaces or letters fails parseInt and returns 0 without changing mCurretTmp.
         * Other exceptions are only logged.
         */
        private int updateTempState(String path) {
            LogUtils.i(TAG, "updateTempState: " + path);
            int boardTemp = 0;
            BufferedReader br = null;
            try {
                File file = new File(path);
                if (file.exists()) {
                    StringBuffer sb = new StringBuffer();
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = br.readLine();
                    }
                    try {
                        boardTemp = Integer.parseInt(sb.toString());
                    } catch (NumberFormatException e) {
                        mBoardTempSupport = false;
                        return 0;
                    }
                    mCurretTmp.set(boardTemp);
                    LogUtils.d(TAG, "thermal sensor board temp is " + boardTemp);
                } else {
                    mBoardTempSupport = false;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "getBoardThermalTemp" + e);
            } finally {
                // The finally block closes the reader on every path, including the early return
                // after a parse failure.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        LogUtils.e(TAG, "getBoardThermalTemp" + e);
                    }
                }
            }
            return boardTemp;
        }
    }

}
