/*
 * Backs up and restores text messages through a single protobuf file. export asks SmsManager for
 * every message id, loads each one into an MmsSms pool, wraps the pool in a SyncRoot tagged with
 * version "1" and writes it over the target file. importData parses that file, accepts only
 * version "1", sorts the messages by address and passes them to SmsManager in batches that apply()
 * commits. Both loops poll the inherited mCanceled flag and update inherited progress counters.
 */
package com.miui.milk.control.local;

import android.content.ContentProviderResult;
import android.content.Context;
import android.util.Log;

import com.miui.milk.model.SmsProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.sms.SmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Export progress goes into mTotalExportSize and mCurrExportIndex, import progress into
 * mTotalImportSize and mCurrImportIndex, all inherited from BaseController.
 */
public class SmsController extends BaseController {

    private static final String TAG = "SmsController";

    private SmsManager mSmsManager;

    public SmsController(Context context) {
        super(context);
        mSmsManager = new SmsManager(context);
    }

    @Override
    public void export(File file) {
        // The old file is removed before anything is loaded, so a cancelled or failed export
        // leaves no file behind rather than the previous backup.
        if (file.exists()) {
            file.delete();
        }

        SmsProtos.MmsSms.Builder smsPool = SmsProtos.MmsSms.newBuilder();

        //prepare all ids
        Vector<String> smsIds = mSmsManager.prepareAllSmsIds();
        // The total counts every id, but mCurrExportIndex grows only for messages that load
        // non-null, so progress can finish below the total.
        mTotalExportSize = smsIds.size();
        mCurrExportIndex = 0;
        for (String id : smsIds) {
            // Returning here skips writing entirely, and the pool built so far is discarded.
            if (mCanceled == true) return;

            try {
                SmsProtos.Sms sms = mSmsManager.load(Long.parseLong(id));
                if (sms != null) {
                    smsPool.addSms(sms);
                    ++mCurrExportIndex;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load sms ", e);
            }
        }
        // Version "1" is the only value importData accepts, so a file written with any other
        // string is ignored on import.
        SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
        syncroot.setMmsSms(smsPool.build());
        syncroot.setVersion("1");
        if (mCanceled == true) return;

        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            syncroot.build().writeTo(out);
            out.close();
            Log.i(TAG, "Export Sms Counts : " + mCurrExportIndex);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot export sms ", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot export sms ", e);
        }
    }

    @Override
    public void importData(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            // A file that is not a valid SyncRoot makes parseFrom throw an IOException subclass,
            // which the catch below logs.
            SyncRootProtos.SyncRoot sync = SyncRootProtos.SyncRoot.parseFrom(in);
            in.close();
            SmsProtos.MmsSms smsPool = null;
            if (sync != null) {
                final String version = sync.hasVersion() ? sync.getVersion() : null;
                // A missing version gives null and is rejected like any value other than "1",
                // leaving smsPool null so the method returns without touching the store.
                if ("1".equals(version)) {
                    smsPool = sync.getMmsSms();
                }
            }

            if (mCanceled == true) return;
            if (smsPool == null) return;
            // mCurrImportIndex is advanced only inside apply(), from the provider results, not
            // once per message.
            mCurrImportIndex = 0;

            final List<SmsProtos.Sms> origSmsList = smsPool.getSmsList();

            // Sorting a copy leaves the parsed message's list untouched; Collections.sort is
            // stable, so messages with equal addresses keep their file order.
            final ArrayList<SmsProtos.Sms> smsList = new ArrayList<SmsProtos.Sms>(origSmsList);
            Collections.sort(smsList, new Comparator<SmsProtos.Sms>() {
                @Override
                public int compare(SmsProtos.Sms lhs, SmsProtos.Sms rhs) {
                    return lhs.getAddress().compareTo(rhs.getAddress());
                }
            });
            mTotalImportSize = smsList.size();

            // prepareSms() runs once, before any add() or apply() call.
            mSmsManager.prepareSms();
            int applyCounts = 0;
            for (SmsProtos.Sms sms : smsList) {
                // A cancel returns before the final apply(), so adds staged since the last batch
                // are not committed.
                if (mCanceled == true) return;

                try {
                    if (mSmsManager.add(sms)) {
                        applyCounts ++;
                        // Committing every 50 successful adds keeps each batch bounded: with 120
                        // adds, apply() runs after the 50th and 100th, and the final call below
                        // commits the last 20. Adds that return false or throw don't count toward
                        // the 50.
                        if (applyCounts % 50 == 0) {
                            apply();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot add sms ", e);
                }
            }

            apply();

            Log.i(TAG, "Import Sms Counts : " + mCurrImportIndex);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot import sms ", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot import sms ", e);
        }
    }

    /**
     * Commits the staged operations and counts as imported only results whose URI path begins with
     * "inserted" or "restored"; other results are not counted.
     */
    private void apply() {
        ContentProviderResult[] result = mSmsManager.apply();
        for (int i = 0; i < result.length; ++i) {
            String insertPath = result[i].uri.getPathSegments().get(0);
            if (insertPath.equals("inserted") || insertPath.equals("restored")) {
                ++mCurrImportIndex;
            }
        }
    }
}
