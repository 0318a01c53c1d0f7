/*
 * On the server side, each attempt restarts hosting via startAsHost and waits five minutes before
 * the next one. After MAX_ROUND attempts it schedules the failure message after one minute
 * instead. stat does nothing here.
 */
package com.miui.backup.service;

import android.os.RemoteException;

import com.miui.backup.utils.LogUtils;

class ServerReconnector extends Reconnector {

    private static final String TAG = "ServerReconnector";


    public ServerReconnector(ITransFileService service, ReconnectListener listener) {
        super(service, listener);
    }

    @Override
    protected void reconnect() {
        try {
            LogUtils.i(TAG, "startAsHost");
            mTransFileService.startAsHost(true, mTransFileService.isNewVerHost());
            // Tracing from init: counts 1 to 4 schedule another attempt, and the fifth call
            // reaches 5 and schedules failure, so startAsHost runs five times.
            if (++mRoundCnt >= MAX_ROUND) {
                mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, CLIENT_CONNECT_TIME_OUT);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, SERVER_CONNECT_TIME_OUT);
            }
        } catch (RemoteException e) {
            // A RemoteException ends the loop and reports failure to the listener.
            LogUtils.e(TAG, "failed to startAsHost", e);
            mHandler.sendEmptyMessage(MSG_RECONNECT_FAILED);
        }
    }

    @Override
    protected void stat(boolean isSuccess) {

    }
}
