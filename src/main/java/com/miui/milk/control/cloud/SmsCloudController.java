/*
 * Uploads locally changed SMS messages to a sync server in windows of 250 and restores server
 * messages into the local store, with a tracker that links each local id (luid) to a server id
 * (guid). A save asks the tracker to prepare its new and updated key lists, sends each window as
 * one SyncRoot request, records the returned guids and keeps the response's M_WATERMARK header in
 * shared preferences. A read sends an empty MmsSms request with the stored restore watermark,
 * inserts only messages not already present, and links guids in groups of 50. Progress goes
 * through AsyncTaskCallback.run, and a zero return sets mCanceled.
 */
package com.miui.milk.control.cloud;

import android.content.ContentProviderResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.milk.common.Constants;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.CommonProtos;
import com.miui.milk.model.SmsProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.sms.SmsManager;
import com.miui.milk.source.sms.SmsTracker;
import com.miui.milk.storage.SmsBookmarkTrackerStore;
import com.miui.milk.storage.SmsTrackerStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class SmsCloudController extends BaseCloudController {

    /**
     * Preference key for the watermark returned by saves; read stores its own watermark under this
     * key with a "restore_" prefix, so the two never overwrite each other.
     */
    private static final String MILK_SMS_WATERMARK = "watermark_sms";
    
    private SmsManager mSmsManager;
    /**
     * Holds the new and updated key lists that prepareChangeItems fills, plus the luid-to-guid
     * links; both save paths read those lists, so they must be prepared before any batch runs.
     */
    private SmsTracker mSmsTracker;

    public SmsCloudController(Context context, SmsTrackerStore sTrackerStore,
            SmsBookmarkTrackerStore sbTrackerStore) {
        super(context);
        mSmsManager = new SmsManager(context);
        mSmsTracker = new SmsTracker(context, sTrackerStore);
    }

    @Override
    public int calculateSyncSize() {
        // Counts new plus updated keys only; deleted keys add nothing to the size.
        int n = 0;

        // Runs before preparing changes so an empty message store resets the tracker first.
        checkEmpty();
        mSmsTracker.prepareChangeItems();
        n += mSmsTracker.getNewItemKeys().size();
        n += mSmsTracker.getUpdatedItemKeys().size();

        return n;
    }

    @Override
    public void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        // Cleared here so a cancel from an earlier run does not stop this one.
        mCanceled = false;

        int n = 0, i = 0, j = 0;

        checkEmpty();
        mSmsTracker.prepareChangeItems();

        n += mSmsTracker.getNewItemKeys().size();
        n += mSmsTracker.getUpdatedItemKeys().size();

        // Ceiling division by the window size, e.g. n = 600 gives 600 / 250 = 2, and 600 > 500
        // raises it to 3, so totalTime = 600 + 30 = 630.
        int batches = (n / 250);
        if (n > (batches * 250))
            ++batches;

        // each batch adds 10 progress units for sending
        int totalTime = n + (batches * 10);

        // i is the start of each 250-key window and j the number of windows already handled,
        // passed on as the progress offset. Any exception from a window logs and returns, skipping
        // the final SUCCESS report and the removal of deleted keys.
        for (i = 0; i < n;) {
            try {
                if (!mCanceled) {
                    saveSmsPerBatch(callback, i, n, sharedPref, j, totalTime);
                } else {
                    break;
                }

                i += 250;
                ++j;
            } catch (Exception e) {
                Log.e("SmsCloudController", "Cannot save sms batch ", e);
                return;
            }
        }

        // Reports 100% and then SUCCESS with n; deleted keys are dropped from the tracker only
        // when neither callback returns zero.
        if (!mCanceled) {
            if (callback.run(new String[] {
                    n + "/" + n, String.valueOf(100), "100"
            }) == 0) {
                mCanceled = true;
            } else if (callback.run(new String[] {
                    "SUCCESS", String.valueOf(n), "0", "0"
            }) == 0) {
                mCanceled = true;
            } else
                /* processAfterSave() after saveSmsPerBatch() */
                mSmsTracker.removeDeletedItemKeys();
        }
    }

    /**
     * Treats new keys followed by updated keys as one index range of size len and handles only
     * indices in [start, start + 250). With 300 new and 100 updated keys and start 250, it takes
     * new keys 250..299 and updated keys 0..99 (combined 300..399). Progress is (j + start +
     * batches * 10) * 100 / totalCount, e.g. j 10, start 250, batches 1, totalCount 630 gives
     * 27000 / 630 = 42.
     */
    private void saveSmsPerBatch(AsyncTaskCallback callback,
            int start, int len, SharedPreferences sharedPref, int batches, int totalCount)
                    throws Exception {

        int i = 0, j = 0;
        SmsProtos.MmsSms.Builder smsPool = SmsProtos.MmsSms.newBuilder();

        // A ping failure throws out of this method, which ends the whole save.
        tryPing(callback);

        // Walks the full list and skips indices outside the window instead of starting at start.
        for (i = 0; i < mSmsTracker.getNewItemKeys().size(); ++i) {
            if (i < start || i >= start + 250)
                continue;

            String key = mSmsTracker.getNewItemKeys().get(i);

            // A key that fails to parse or load is logged and skipped, and a null load is skipped
            // too; neither adds to j or to the progress count.
            try {
                SmsProtos.Sms sms = mSmsManager.load(Long.parseLong(key));
                if (null != sms) {
                    sms = sms.toBuilder().setActionType(CommonProtos.ActionType.NEW).build();

                    smsPool.addSms(sms);
                    ++j;

                    if (callback.run(new String[] {
                            j + start + "/" + len + " " + Constants.PROMPT_READING,
                            String.valueOf(((j + start + batches * 10) * 100 / totalCount)),
                            "100"
                    }) == 0) {
                        mCanceled = true;
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("SmsCloudController", "Cannot load sms ", e);
            }
        }

        for (i = mSmsTracker.getNewItemKeys().size(); i < mSmsTracker.getNewItemKeys().size()
                + mSmsTracker.getUpdatedItemKeys().size(); ++i) {
            if (i < start || i >= start + 250)
                continue;

            // Maps the combined index back into the updated list, which starts after the last new
            // key.
            int index = i - (mSmsTracker.getNewItemKeys().size());

            String key = mSmsTracker.getUpdatedItemKeys().get(index);

            try {
                SmsProtos.Sms sms = mSmsManager.load(Long.parseLong(key));
                if (null != sms) {

                    // Sets the guid from the tracker's link for this luid when one exists;
                    // otherwise the loaded message keeps its own guid.
                    String serverId = mSmsTracker.getGuidByLuid(sms.getLuid());

                    SmsProtos.Sms.Builder smsBuilder = sms.toBuilder();

                    if (null != serverId)
                        smsBuilder.setGuid(serverId);

                    sms = smsBuilder.setActionType(CommonProtos.ActionType.UPDATE).build();

                    smsPool.addSms(sms);
                    ++j;

                    if (callback.run(new String[] {
                            j + start + "/" + len + " " + Constants.PROMPT_READING,
                            String.valueOf(((j + start + batches * 10) * 100 / totalCount)),
                            "100"
                    }) == 0) {
                        mCanceled = true;
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("SmsCloudController", "Cannot load sms ", e);
            }
        }

        // When no message in the window loaded, nothing is sent and the sending progress for this
        // window is not reported.
        if (smsPool.getSmsList().size() == 0 && smsPool.getSmsBookmarkList().size() == 0) {
            Log.i("SmsCloudController", "Export Sms Counts : " + j);
            return;
        }

        SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
        syncroot.setMmsSms(smsPool);

        syncroot.setVersion(getSyncVersion());

        if (null != syncroot) {
            HttpResponse response = null;

            try {
                HashMap<String, String> params = prepareTransportParams();

                if (callback.run(new String[] {
                        j + start + "/" + len + " " + Constants.PROMPT_SENDING,
                        String.valueOf((((j + start + batches * 10) * 100) / totalCount)),
                        "100"
                }) == 0) {
                    mCanceled = true;
                    return;
                }

                // checkResponseStatus runs before the body is parsed. Any failure in this block
                // triggers the exception callback and is rethrown so no later window is sent.
                response = mTransport.sendRequest(getSyncSaveUrl(), syncroot.build(), params);

                checkResponseStatus(response);

                if (null != response) {
                    // The watermark header is read before the entity body is consumed.
                    Header hkey = response.getFirstHeader("M_WATERMARK");
                    String wm = null;
                    if (null != hkey) {
                        wm = hkey.getValue();
                    }

                    HttpEntity entity = response.getEntity();

                    SyncRootProtos.SyncRoot syncResp = SyncRootProtos.SyncRoot.parseFrom(EntityUtils
                            .toByteArray(entity));

                    SmsProtos.MmsSms respSms = syncResp.getMmsSms();
                    if (null != respSms)
                        processAfterSave(respSms, callback);

                    // Stored only after processAfterSave finished without throwing, so a failed
                    // window keeps the previous watermark.
                    if (null != wm) {
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putString(MILK_SMS_WATERMARK, wm);
                        sharedPrefEditor.commit();
                    }
                }

                // The extra 10 adds this window's sending units, so after the last window the
                // value reaches 100.
                if (callback.run(new String[] {
                        j + start + "/" + len + " " + Constants.PROMPT_SENDING,
                        String.valueOf(((j + start + batches * 10 + 10) * 100 / totalCount)),
                        "100"
                }) == 0) {
                    mCanceled = true;
                }

            } catch (Exception e) {
                Log.e("SmsCloudController", "Cannot send sms ", e);
                makeExceptionCallback(callback, response);
                throw e;
            }
        }
    }

    /**
     * Each message in the server reply must have a luid and a guid that is neither empty nor "0";
     * its tracker entry is then updated with that guid and the flag false. The first bad entry
     * closes the store and throws, and entries before it stay recorded.
     */
    private void processAfterSave(SmsProtos.MmsSms smsPool, AsyncTaskCallback callback)
            throws Exception {

        openStore();

        for (SmsProtos.Sms sms : smsPool.getSmsList()) {
            try {

                String luid = sms.getLuid();
                String guid = sms.getGuid();

                if (TextUtils.isEmpty(luid)) {
                    throw new Exception("someting error from server, sms without luid");
                }

                if (TextUtils.isEmpty(guid) || "0".equals(guid)) {
                    throw new Exception("someting error from server, sms without guid");
                }

                mSmsTracker.setTrackerStatus(luid, false, guid);

            } catch (Exception e) {
                Log.e("SmsCloudController", "Cannot process after save sms ", e);
                closeStore();
                throw e;
            }
        }

        closeStore();
    }

    @Override
    public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        mCanceled = true;

        try {
            // A ping failure ends the read without the exception callback.
            tryPing(callback);
        } catch (Exception e) {
            return;
        }

        checkEmpty();

        HttpResponse response = null;
        try {
            HashMap<String, String> params = prepareTransportParams();

            // Sent as M_WATERMARK_ORIGINAL only when a restore watermark was saved by an earlier
            // read.
            String wm = sharedPref.getString("restore_" + MILK_SMS_WATERMARK, "");

            if (wm != null && wm.length() > 0) {
                params.put("M_WATERMARK_ORIGINAL", wm);
            }

            SyncRootProtos.SyncRoot.Builder syncreq = SyncRootProtos.SyncRoot.newBuilder();
            SmsProtos.MmsSms sms = SmsProtos.MmsSms.newBuilder().build();
            syncreq.setMmsSms(sms);

            response = mTransport.sendRequest(getSyncReadUrl(), syncreq.build(), params);

            checkResponseStatus(response);

            if (null != response) {
                Header hkey = response.getFirstHeader("M_WATERMARK");
                String wm2 = null;
                if (null != hkey)
                    wm2 = hkey.getValue();

                HttpEntity entity = response.getEntity();

                SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));

                SmsProtos.MmsSms smsPool = syncroot.getMmsSms();

                if (null != smsPool) {
                    openStore();
                    int n = 0;
                    int i = 0;
                    // total counts both messages and bookmarks, while only the message list is
                    // walked below.
                    int total = smsPool.getSmsList().size() + smsPool.getSmsBookmarkList().size();

                    mSmsManager.prepareSms();

                    ArrayList<String> guidList = Lists.newArrayList();

                    for (SmsProtos.Sms sms2 : smsPool.getSmsList()) {
                        long date = sms2.getDate();
                        String address = sms2.getAddress();

                        // Matches on date and address; a message already on the device is linked
                        // to the server guid instead of being inserted again.
                        if (mSmsManager.exists(date, address)) {
                            SmsProtos.Sms exist = mSmsManager.load(date, address);
                            mSmsTracker.setTrackerStatus(exist.getLuid(), true, sms2.getGuid());
                        } else {
                            // guidList stays parallel to the inserts queued by add, and every 50
                            // queued inserts are flushed through apply. Progress is reported only
                            // at these flushes, with i counting every message seen.
                            if (mSmsManager.add(sms2)) {
                                guidList.add(sms2.getGuid());

                                if (++n == 50) {
                                    apply(guidList);

                                    guidList.clear();

                                    n = 0;
                                    if (callback.run(new String[] {
                                            i + "/" + total + " " + Constants.PROMPT_WRITING,
                                            String.valueOf((i * 100) / total),
                                            "100"
                                    }) == 0) {
                                        mCanceled = true;
                                        return;
                                    }
                                }
                            }
                        }

                        ++i;
                    }

                    // Flushes the final partial group, e.g. 120 inserts give two flushes of 50
                    // here and this one of 20.
                    if (0 < n) {
                        apply(guidList);
                    }

                    closeStore();

                    // An empty progress text at 100%, then SUCCESS with total; a zero from either
                    // returns before the watermark is saved.
                    if (callback.run(new String[] {
                            "", String.valueOf(100), "100"
                    }) == 0) {
                        mCanceled = true;
                        return;
                    }

                    if (callback.run(new String[] {
                            "SUCCESS", String.valueOf(total)
                    }) == 0) {
                        mCanceled = true;
                        return;
                    }
                }

                // The new restore watermark is kept only after the messages in this reply were
                // processed.
                if (null != wm2) {
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("restore_" + MILK_SMS_WATERMARK, wm2);
                    sharedPrefEditor.commit();
                }
            }
        } catch (Exception e) {
            Log.e("SmsCloudController", "Cannot read sms ", e);
            makeExceptionCallback(callback, response);
        }
    }

    /**
     * Commits the queued inserts and pairs each result with the guid at the same index, so the
     * results must come back in guidList order. Results whose first URI path segment is "ignored"
     * are skipped; otherwise the second segment is taken as the local id.
     */
    private void apply(ArrayList<String> guidList) {

        ContentProviderResult[] res = mSmsManager.apply();
        for (int j = 0; j < res.length; ++j) {
            if (res[j].uri.getPathSegments().get(0).equals("ignored"))
                continue;

            String idString = res[j].uri.getPathSegments().get(1);

            mSmsTracker.setTrackerStatus(idString, true, guidList.get(j));
        }
    }

    /**
     * When the device has no messages, the tracker store is reset so no links to earlier messages
     * remain.
     */
    private void checkEmpty() {
        if (mSmsManager.isEmpty()) {
            mSmsTracker.resetStore();
        }
    }

    /**
     * Both save and read open the tracker store through here before writing links and close it
     * after.
     */
    private void openStore() {
        mSmsTracker.openStore();
    }

    private void closeStore() {
        mSmsTracker.closeStore();
    }

    /**
     * Hands the clearing of prepared change lists to the tracker.
     */
    @Override
    public void clearPrepared() {
        mSmsTracker.clearPrepared();
    }

}
