package com.miui.backup.service;

import android.os.RemoteException;

import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.utils.LogUtils;

class ClientReconnector extends Reconnector {

    private static final String TAG = "ClientReconnector";

    private TransDeviceInfo mTransDeviceInfo;

    public ClientReconnector(ITransFileService service, ReconnectListener listener) {
        super(service, listener);
    }

    @Override
    protected void init() {
        try {
            // On failure, mTransDeviceInfo keeps its previous value, which is null on the first
            // call. super.init() still schedules an attempt.
            mTransDeviceInfo = mTransFileService.getTransDeviceInfo();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "failed to getTransDeviceInfo", e);
        }
        super.init();
    }

    @Override
    protected void reconnect() {
        try {
            // With 5 attempts per round, counts 0, 5, 10… reset the client. Counts 1, 6… connect
            // on the current port. The remaining counts connect and then advance the port. A
            // non-reset count with no device info fetches it instead of connecting.
            if (mRoundCnt % CLIENT_TIMES_IN_A_ROUND == 0) {
                // reset the client at the start of each round
                LogUtils.i(TAG, "resetClient");
                mTransFileService.startAsClient(true);
            } else if (mTransDeviceInfo == null) {
                mTransDeviceInfo = mTransFileService.getTransDeviceInfo();
            } else {
                LogUtils.i(TAG, "reconnect to " + mTransDeviceInfo.id + ":" + mTransDeviceInfo.serverPort);
                mTransFileService.connectToHost(mTransDeviceInfo);
                if (mRoundCnt % CLIENT_TIMES_IN_A_ROUND != 1) {
                    // The port cycles 57383 → 57384 → 57385 → 57383, because 57385 + 1 is not
                    // below 57386. The new port is used by the next attempt, not this one.
                    mTransDeviceInfo.serverPort =
                            mTransDeviceInfo.serverPort + 1 < 57386 ? mTransDeviceInfo.serverPort + 1 : 57383;
                }
            }
            mRoundCnt++;
            // 3 and 4 are MSG_RECONNECT and MSG_RECONNECT_FAILED. With 5 rounds of 5, failure is
            // scheduled once the count reaches 25.
            if (mRoundCnt / CLIENT_TIMES_IN_A_ROUND < MAX_ROUND) {
                mHandler.sendEmptyMessageDelayed(3, CLIENT_CONNECT_TIME_OUT);
            } else {
                mHandler.sendEmptyMessageDelayed(4, CLIENT_CONNECT_TIME_OUT);
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "failed to connect", e);
            mHandler.sendEmptyMessage(MSG_RECONNECT_FAILED);
        }
    }

    @Override
    protected void stat(boolean bool) {
        // empty
    }
}
