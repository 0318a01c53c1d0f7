/*
 * Uploads new local call-log entries to the sync server in batches and downloads server call logs
 * into the local call log, using a tracker that pairs each local id (luid) with a server id
 * (guid). Uploads go saveInBatchMode → saveCalllogPerBatch (one request per 250 calls) →
 * processAfterSave, which records the returned pairs; downloads in read insert missing calls in
 * groups of up to 25 through applyBatch. prepareChangeItems must run before the tracker's new keys
 * are read, and the tracker store is opened and closed around each pass of pairing writes. The
 * inherited mCanceled flag is set whenever the callback returns 0 and stops further work; each
 * direction keeps the server's M_WATERMARK header under its own preference key.
 */
package com.miui.milk.control.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.miui.milk.common.Constants;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.CalllogProtos2;
import com.miui.milk.model.CommonProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.calls2.CallsManager;
import com.miui.milk.source.calls2.CallsTracker;
import com.miui.milk.storage.CalllogTrackerStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class CalllogCloudController extends BaseCloudController {

    private static final String TAG = "CalllogCloudController";

    /**
     * Reads and writes the device call log: loads by luid or by date and number, checks existence
     * and applies insert batches.
     */
    private CallsManager mCallsManager;
    /**
     * Tracks which local calls are new and which luid maps to which guid; shared by the upload and
     * download paths.
     */
    private CallsTracker mCallsTracker;

    public CalllogCloudController(Context context, CalllogTrackerStore trackerStore) {
        super(context);
        this.mCallsManager = new CallsManager(context);
        this.mCallsTracker = new CallsTracker(context, trackerStore);
    }

    @Override
    public int calculateSyncSize() {
        // check is empty :
        checkEmpty();

        int sizeMessageList = 0;
        // prepare items
        mCallsTracker.prepareChangeItems();
        // prepareChangeItems must run first, since getNewItemKeys reflects the list it builds; the
        // count equals the number of calls saveInBatchMode would upload.
        sizeMessageList += mCallsTracker.getNewItemKeys().size();

        return sizeMessageList;
    }

    @Override
    public void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        // Cleared at the start so a cancel from an earlier run does not stop this one.
        mCanceled = false;

        // check is empty :
        checkEmpty();

        // prepare items
        mCallsTracker.prepareChangeItems();

        // Captured before any batch runs and reported as the count in the final SUCCESS callback.
        String result = String.valueOf(mCallsTracker.getNewItemKeys().size());

        // Calculate batch count
        int totalCallsInNew = mCallsTracker.getNewItemKeys().size();
        // Ceiling division by the batch size of 250: for 600 new calls, 600/250 = 2 and 600 > 500,
        // so batchCount becomes 3.
        int batchCount = totalCallsInNew / 250;
        if (totalCallsInNew > batchCount * 250) {
            batchCount += 1;
        }

        // Progress units are one per call plus 10 per batch for its send step; 600 calls give 600
        // + 3*10 = 630. With no new calls this is 0, but then no batch runs and nothing divides by
        // it.
        final int totalOperationCount = totalCallsInNew + batchCount * 10;
        int finishedBatchCount = 0;

        try {
            // start advances by 250; mCanceled, set inside a batch when the callback returns 0,
            // ends the loop before the next batch.
            for (int i = 0; i < totalCallsInNew && !mCanceled; i += 250) {
                saveCalllogPerBatch(callback, i, totalCallsInNew, sharedPref, finishedBatchCount,
                        totalOperationCount);
                ++finishedBatchCount;
            }
        } catch (Exception e) {
            // A failed batch ends the upload with no completion or SUCCESS callback and without
            // removing deleted keys.
            Log.e(TAG, "Cannot save calllog batch ", e);
            return;
        }

        if (!mCanceled) {
            // Reports "total/total" at 100 percent; a 0 return cancels and skips the SUCCESS
            // callback.
            if (0 == callback.run(new String[] {
                    String.valueOf(totalCallsInNew) + "/" + String.valueOf(totalCallsInNew),
                    String.valueOf(100), String.valueOf(100)
            })) {
                mCanceled = true;
                return;
            }
            if (0 == callback.run(new String[] {
                    "SUCCESS", result, String.valueOf(0), String.valueOf(0)
            })) {
                mCanceled = true;
                return;
            }
            // Reached only when no batch was canceled and both final callbacks returned nonzero.
            mCallsTracker.removeDeletedItemKeys();
        }
    }




    /**
     * Builds one upload request from the new keys at positions start to start+249, sends it, pairs
     * the returned ids and stores the watermark; finishedBatchCount shifts progress by 10 units
     * per earlier batch. Returns without sending when the callback cancels, and rethrows any send
     * or response failure after reporting it.
     */
    private void saveCalllogPerBatch(AsyncTaskCallback callback, int start, int totalCallsInNew,
            SharedPreferences sharedPref, int finishedBatchCount, int totalOperationCount) throws Exception {
        tryPing(callback);

        // 1. Prepare sending data
        CalllogProtos2.Calllog.Builder calllog = CalllogProtos2.Calllog.newBuilder();

        int currentNoCallsInBatch = 0;
        // Walks the whole key list but uses only the window [start, start + 250); keys are luids
        // parsed as longs.
        for (int i = 0; i < mCallsTracker.getNewItemKeys().size(); i++) {
            if (i < start || i >= start + 250) {
                continue;
            }
            String k = mCallsTracker.getNewItemKeys().get(i);
            try {
                // A key that fails to parse or load is logged and skipped by the catch below, and
                // a null load is skipped too, so a batch may hold fewer than 250 calls.
                CalllogProtos2.Call callFromStore = mCallsManager.load(Long.parseLong(k));
                if (callFromStore != null) {
                    CalllogProtos2.Call.Builder callBuilder = callFromStore.toBuilder();
                    CalllogProtos2.Call call = callBuilder.setActionType(CommonProtos.ActionType.NEW)
                            .build();
                    calllog.addCall(call);
                    currentNoCallsInBatch ++;

                    // Percent counts all processed calls plus 10 per finished batch: in the second
                    // of three batches (start 250, 630 units), after its 10th call, (10 + 250 +
                    // 10) * 100 / 630 = 42.
                    if (0 == callback.run(new String[] {
                            String.valueOf(start + currentNoCallsInBatch) + "/"
                            + String.valueOf(totalCallsInNew) + " " + Constants.PROMPT_READING,
                            String.valueOf(((finishedBatchCount * 10)
                                    + start + currentNoCallsInBatch) * 100 / totalOperationCount), String.valueOf(100)
                    })) {
                        mCanceled = true;
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load calls ", e);
            }
        }
        Log.i(TAG, "deviceId : " + mDeviceId);
        Log.i(TAG, "IMSI : " + mIMSI);

        // If every key in the window was skipped, nothing is sent and no end-of-batch progress is
        // given.
        if (calllog.getCallList().size() != 0) {
            SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
            syncroot.setCalllog(calllog);
            syncroot.setVersion(getSyncVersion());

            if (syncroot != null) {
                HttpResponse response = null;
                try {
                    // 2. Send data to Cloud
                    HashMap<String, String> prepareTransportParams = prepareTransportParams();
                    if (0 == callback.run(new String[] {
                            String.valueOf(start + currentNoCallsInBatch) + "/"
                            + String.valueOf(totalCallsInNew) + " " + Constants.PROMPT_SENDING,
                            String.valueOf(((finishedBatchCount * 10)
                                    + start + currentNoCallsInBatch) * 100 / totalOperationCount), String.valueOf(100)
                    })) {
                        mCanceled = true;
                        return;
                    }
                    response = mTransport.sendRequest(getSyncSaveUrl(), syncroot.build(),
                            prepareTransportParams);
                    checkResponseStatus(response);

                    if (response != null) {
                        // get water mark and calllog from response
                        Header header = response.getFirstHeader("M_WATERMARK");
                        // The watermark is read now but stored only after processAfterSave
                        // succeeds, so a pairing failure keeps the old "watermark_calllog" value.
                        String waterMarkTemp = null;
                        if (header != null) {
                            waterMarkTemp = header.getValue();
                        }

                        HttpEntity entity = response.getEntity();
                        SyncRootProtos.SyncRoot syncResp = SyncRootProtos.SyncRoot
                                .parseFrom(EntityUtils.toByteArray(entity));
                        CalllogProtos2.Calllog cal = syncResp.getCalllog();
                        if (null != cal) {
                            // Throws on any returned call missing a luid or valid guid, which
                            // fails the whole batch through the catch below.
                            processAfterSave(cal, callback);
                        }
                        if (waterMarkTemp != null) {
                            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                            sharedPrefEditor.putString("watermark_calllog",
                                    waterMarkTemp);
                            sharedPrefEditor.commit();
                            Log.i(TAG, "get waterMark : " + waterMarkTemp);
                        }
                    }

                    // end a batch
                    if (0 == callback.run(new String[] {
                            String.valueOf(start + currentNoCallsInBatch) + "/"
                            + String.valueOf(totalCallsInNew) + " " + Constants.PROMPT_SENDING,
                            String.valueOf(((finishedBatchCount * 10)
                                    + start + currentNoCallsInBatch + 10) * 100 / totalOperationCount), String.valueOf(100)
                    })) {
                        // The end-of-batch progress adds this batch's 10 send units; canceling
                        // here stops later batches, but this batch's upload and pairing are
                        // already done.
                        mCanceled = true;
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot send call ", e);
                    // Reports the failure with the response, which is null if sendRequest itself
                    // threw, then rethrows so saveInBatchMode stops all remaining batches.
                    makeExceptionCallback(callback, response);
                    throw e;
                }
            }
        }
    }

    /**
     * Opens the tracker store, pairs each call in the server's reply (luid to guid, with flag
     * false) and closes the store. A call with an empty luid, or a guid that is empty or "0",
     * closes the store and aborts the loop; pairs already set for earlier calls in the list
     * remain.
     */
    private void processAfterSave(CalllogProtos2.Calllog calllog, AsyncTaskCallback callback)
            throws Exception {
        openStore();
        for (CalllogProtos2.Call call : calllog.getCallList()) {
            try {
                String luid = call.getLuid();
                String guid = call.getGuid();

                if (TextUtils.isEmpty(luid)) {
                    throw new Exception("someting error from server, call without luid");
                }
                if (TextUtils.isEmpty(guid) || "0".equals(guid)) {
                    throw new Exception("someting error from server, call without guid");
                }

                // update tracker, pair map luid and guid
                mCallsTracker.setTrackerStatus(luid, false, guid);

            } catch (Exception e) {
                Log.e(TAG, "Cannot process after save call ", e);
                closeStore();
                throw e;
            }
        }
        closeStore();
    }

    @Override
    public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        this.mCanceled = false;
        try {
            // A ping failure ends the read with no further callback from this method.
            tryPing(callback);
        } catch (Exception e1) {
            return;
        }

        checkEmpty();

        HttpResponse response = null;
        try {
            HashMap<String, String> prepareTransportParams = prepareTransportParams();
            // Empty until a download completes; only a non-empty value is sent as
            // M_WATERMARK_ORIGINAL.
            String waterMarkOriginal = sharedPref.getString("restore_watermark_calllog",
                    "");
            if (null != waterMarkOriginal && waterMarkOriginal.length() > 0) {
                prepareTransportParams.put("M_WATERMARK_ORIGINAL",
                        waterMarkOriginal);
            }

            SyncRootProtos.SyncRoot.Builder syncreq = SyncRootProtos.SyncRoot.newBuilder();
            CalllogProtos2.Calllog.Builder calendar = CalllogProtos2.Calllog.newBuilder();
            // The request body holds an empty call log.
            syncreq.setCalllog(calendar.build());

            SyncRootProtos.SyncRoot syncreqbuild = syncreq.build();
            response = mTransport.sendRequest(getSyncReadUrl(), syncreqbuild,
                    prepareTransportParams);
            checkResponseStatus(response);

            // process response
            if (response != null) {
                // header
                Header header = response.getFirstHeader("M_WATERMARK");
                String waterMarkNew = null;
                if (header != null) {
                    waterMarkNew = header.getValue();
                }
                // entity
                HttpEntity entity = response.getEntity();
                SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(EntityUtils
                        .toByteArray(entity));
                CalllogProtos2.Calllog cal = syncroot.getCalllog();
                if (null != cal) {
                    openStore();
                    int totalNumReadCall = 0;
                    totalNumReadCall = cal.getCallList().size();

                    int numImportedCall = 0;
                    mCallsManager.prepareCall();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // Maps a position in ops to the guid of the call whose insert ends there, so
                    // applyBatch can pair the new row's id with that guid.
                    HashMap<Integer, String> trackAddMap = new HashMap<Integer, String>();
                    for (CalllogProtos2.Call call : cal.getCallList()) {

                        long date = call.getDate();
                        String number = call.getNumber();

                        numImportedCall ++;

                        // Local calls are matched by date and number only; a match is paired with
                        // flag true instead of being inserted again.
                        if (mCallsManager.exists(date, number)) {
                            // already present locally: only pair the local luid with the server guid
                            CalllogProtos2.Call callFromLocal = mCallsManager.load(date, number);
                            this.mCallsTracker.setTrackerStatus(callFromLocal.getLuid(), true,
                                    call.getGuid());
                        } else {

                            // When prepareAdd returns true, the index of the last op in the list
                            // is remembered for pairing.
                            if (mCallsManager.prepareAdd(call, ops)) {
                                trackAddMap.put(ops.size() - 1, call.getGuid());
                            }

                            // Flushes at 25 pending ops or at the last call; the check sits only
                            // in this branch, so ops still pending when the last call already
                            // existed are applied after the loop.
                            if (numImportedCall == totalNumReadCall
                                    || ops.size() >= 25) {
                                applyBatch(ops, trackAddMap);
                            }
                        }
                        // Percent of calls handled, e.g. 10 of 40 gives 25. A 0 return exits at
                        // once, before pending ops are applied and before the new watermark is
                        // stored.
                        if (0 == callback.run(new String[] {
                                String.valueOf(numImportedCall) + "/"
                                        + String.valueOf(totalNumReadCall) + " "
                                        + Constants.PROMPT_WRITING,
                                        String.valueOf(numImportedCall * 100 / totalNumReadCall),
                                        String.valueOf(100)
                        })) {
                            mCanceled = true;
                            return;
                        }
                    }
                    applyBatch(ops, trackAddMap);
                    closeStore();
                    Log.i(TAG, "Import Call Counts : " + numImportedCall);

                    if (0 == callback.run(new String[] {
                            "", String.valueOf(100), String.valueOf(100)
                    })) {
                        mCanceled = true;
                        return;
                    }

                    if (0 == callback.run(new String[] {
                            "SUCCESS", String.valueOf(totalNumReadCall)
                    })) {
                        mCanceled = true;
                        return;
                    }
                }

                // Stored only after the import and both final callbacks finish, so a canceled or
                // failed import asks again from the earlier watermark.
                if (null != waterMarkNew) {
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("restore_watermark_calllog", waterMarkNew);
                    sharedPrefEditor.commit();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Cannot read call ", e);
            // Any failure, including a bad status or unparsable body, is reported with the
            // response, which is null if the send threw; the watermark is left unchanged.
            makeExceptionCallback(callback, response);
        }

    }

    /**
     * Applies pending inserts and pairs each new row id with its guid: for trackAddMap {2 → "g"},
     * the id in res[2].uri becomes the luid paired with "g" (flag true). Both collections are
     * cleared afterwards, because trackAddMap keys are positions in the current ops list and must
     * restart at 0 with it.
     */
    private void applyBatch(ArrayList<ContentProviderOperation> ops,
            HashMap<Integer, String> trackAddMap) throws Exception {
        if (ops.size() == 0) {
            return;
        }
        ContentProviderResult[] res = mCallsManager.applyBatch(ops);

        // With a null result no pairing happens, yet the ops are still dropped below.
        if (null != res) {
            for (Integer key : trackAddMap.keySet()) {
                long newLuid = ContentUris.parseId(res[key].uri);
                String guid = trackAddMap.get(key);
                this.mCallsTracker.setTrackerStatus(String.valueOf(newLuid), true, guid);
            }
        }

        ops.clear();
        trackAddMap.clear();
    }

    /**
     * Resets the tracker store when the local call log has no entries, so the tracker starts over
     * from an empty call log.
     */
    private void checkEmpty() {
        if (this.mCallsManager.isEmpty()) {
            this.mCallsTracker.resetStore();
        }
    }

    private void openStore() {
        this.mCallsTracker.openStore();
    }

    private void closeStore() {
        this.mCallsTracker.closeStore();
    }

    @Override
    public void clearPrepared() {
        this.mCallsTracker.clearPrepared();
    }
}
