/*
 * Base for a retry loop that runs on its own handler thread. onRemoteDisconnected queues a message
 * whose handling calls init, which zeroes mRoundCnt and queues MSG_RECONNECT. A subclass's
 * reconnect then schedules either the next attempt or MSG_RECONNECT_FAILED, which calls
 * stat(false) and notifies the listener. onRemoteConntected and stop put MSG_REMOTE_CONNECTED at
 * the front of the queue, which drops pending attempts, disconnects and failures. Because every
 * message is handled on that one thread, init, reconnect and stat never overlap.
 */
package com.miui.backup.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

@Deprecated
public abstract class Reconnector {

    protected static final int MAX_ROUND = 5;
    protected static final int CLIENT_TIMES_IN_A_ROUND = 5;
    /**
     * Delays in milliseconds: 300 * 1000 is five minutes between server attempts, and 60 * 1000 is
     * one minute between client attempts.
     */
    protected static final long SERVER_CONNECT_TIME_OUT = 300 * 1000;
    protected static final long CLIENT_CONNECT_TIME_OUT = 60 * 1000;

    protected static final int MSG_RECONNECT = 3;
    protected static final int MSG_RECONNECT_FAILED = 4;
    protected static final int MSG_RESET_CLIENT = 2;

    private static final int MSG_REMOTE_CONNECTED = 0;
    private static final int MSG_REMOTE_DISCONNECTED = 1;

    protected int mRoundCnt;
    protected Handler mHandler;
    protected ITransFileService mTransFileService;
    private ReconnectListener mListener;

    public Reconnector(ITransFileService transFileService, ReconnectListener listener) {
        mTransFileService = transFileService;
        mListener = listener;
        // The thread starts in the constructor and runs until quit() is called.
        HandlerThread thread = new HandlerThread("reconnect-thread");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REMOTE_CONNECTED: {
                        // Clearing the queued messages ends the loop; an attempt already running
                        // on the thread is not interrupted.
                        mHandler.removeMessages(MSG_RECONNECT);
                        mHandler.removeMessages(MSG_REMOTE_DISCONNECTED);
                        mHandler.removeMessages(MSG_RECONNECT_FAILED);
                        break;
                    }
                    case MSG_REMOTE_DISCONNECTED: {
                        init();
                        break;
                    }
                    case MSG_RECONNECT: {
                        reconnect();
                        break;
                    }
                    case MSG_RECONNECT_FAILED: {
                        stat(false);
                        if (mListener != null) {
                            mListener.onAutoReconnectFailed();
                        }
                        break;
                    }
                }
            }
        };
    }

    public void onRemoteConntected() {
        // Front of the queue so that it is handled before any reconnect or failure message already
        // waiting.
        mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, MSG_REMOTE_CONNECTED));
        // A count above zero means at least one attempt ran since the last init, so the connection
        // counts as a recovery and is reported as success.
        if (mRoundCnt > 0) {
            stat(true);
        }
    }

    public void onRemoteDisconnected() {
        mHandler.sendEmptyMessage(MSG_REMOTE_DISCONNECTED);
    }

    protected void init() {
        mRoundCnt = 0;
        mHandler.sendEmptyMessage(MSG_RECONNECT);
    }

    protected abstract void reconnect();

    protected abstract void stat(boolean isSuccess);

    public void stop() {
        // Reuses the connected message to cancel pending attempts, but unlike onRemoteConntected
        // it reports nothing to stat.
        mHandler.sendMessageAtFrontOfQueue(Message.obtain(mHandler, MSG_REMOTE_CONNECTED));
    }

    public void quit() {
        // Once the looper quits, messages sent to mHandler are no longer handled.
        Looper looper = mHandler.getLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    public interface ReconnectListener {
        void onAutoReconnectFailed();
    }

    public static Reconnector newInstance(ITransFileService service, boolean isClient, ReconnectListener listener) {
        return isClient ? new ClientReconnector(service, listener) : new ServerReconnector(service, listener);
    }

}
