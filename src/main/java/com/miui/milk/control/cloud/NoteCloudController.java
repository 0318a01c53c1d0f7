/*
 * Synchronises notes and note folders between the local note database and a remote service,
 * exchanging protobuf SyncRoot messages over HTTP. Upload goes through saveInBatchMode: it
 * prepares change lists from the folder and note trackers, sends every folder change in one
 * request, then sends notes in batches of NOTE_PER_BATCH, and processAfterSave records the guid
 * the server returns for each luid. Download goes through read: it fetches folders and notes,
 * matches folders by title and notes by created/modified dates against local rows, inserts the
 * rest, and links each row to its server guid. Progress, completion and errors go to an
 * AsyncTaskCallback, and any callback result of 0 sets the shared mCanceled flag and stops the
 * current step. Tracker stores must be opened with openStore before tracker updates and closed
 * with closeStore afterwards.
 */
package com.miui.milk.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.miui.milk.common.Constants;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.CommonProtos;
import com.miui.milk.model.NoteProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.note.NoteFolderTracker;
import com.miui.milk.source.note.NoteManager;
import com.miui.milk.source.note.NoteTracker;
import com.miui.milk.storage.NoteFolderTrackerStore;
import com.miui.milk.storage.NoteTrackerStore;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Upload and download share the inherited mCanceled flag: each callback.run returning 0 sets it,
 * and saveInBatchMode checks it between the folder step and each note batch.
 */
public class NoteCloudController extends BaseCloudController {
    private static final String TAG = "NoteCloudController";
    /**
     * Upper bound on notes per upload request; saveInBatchMode advances the batch start index by
     * this amount.
     */
    private static final int NOTE_PER_BATCH = 250;
    // extra progress units reserved for each batch transfer
    private static final int TRANS_PER_BATCH = 10;
    /**
     * Stamped into every Notes message this class sends, both upload batches and the empty read
     * request.
     */
    private static final int NOTE_PROTOCAL_VERSION = 13;

    /**
     * Loads and inserts folder and note rows in the local database, keyed by numeric luid.
     */
    private NoteManager mNoteManager;
    /**
     * Tracks folder changes as new, updated and deleted key lists, and maps each luid to its
     * server guid.
     */
    private NoteFolderTracker mNoteFolderTracker;
    private NoteTracker mNoteTracker;

    /**
     * The trackers persist their state in the given stores; all three helpers use the same
     * activity context.
     */
    public NoteCloudController(Context activityContext,
            NoteFolderTrackerStore folderTrackerStore,
            NoteTrackerStore entityTrackerStore) {
        super(activityContext);

        mNoteManager = new NoteManager(activityContext);
        mNoteFolderTracker = new NoteFolderTracker(activityContext, folderTrackerStore);
        mNoteTracker = new NoteTracker(activityContext, entityTrackerStore);
    }

    @Override
    public int calculateSyncSize() {
        mNoteTracker.prepareChangeItems();

        int n_count = 0;

        n_count += mNoteTracker.getNewItemKeys().size();
        n_count += mNoteTracker.getUpdatedItemKeys().size();
        n_count += mNoteTracker.getDeletedItemKeys().size();

        return n_count;
    }

    @Override
    public void saveInBatchMode(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        // Reset so that a cancel from an earlier run does not stop this one.
        mCanceled = false;

        // Change lists are recomputed only when the tracker is not already prepared; clearPrepared
        // forces a fresh scan on the next run.
        if (!mNoteFolderTracker.isPrepared()) {
            mNoteFolderTracker.prepareChangeItems();
        }

        if (!mNoteTracker.isPrepared()) {
            mNoteTracker.prepareChangeItems();
        }

        // Captured before the upload so that the final SUCCESS message reports the sizes that were
        // sent.
        String n_new = String.valueOf(mNoteTracker.getNewItemKeys().size());
        String n_update = String.valueOf(mNoteTracker.getUpdatedItemKeys().size());
        String n_delete = String.valueOf(mNoteTracker.getDeletedItemKeys().size());

        // Notes only; folders are not counted, so the folder step reports progress as 0/n_count.
        int n_count = 0;
        n_count += mNoteTracker.getNewItemKeys().size();
        n_count += mNoteTracker.getUpdatedItemKeys().size();
        n_count += mNoteTracker.getDeletedItemKeys().size();

        // Ceiling division gives the batch count, and each batch adds TRANS_PER_BATCH units to the
        // progress total. For example, 600 notes give (600+249)/250 = 3 batches and totalPercent =
        // 600 + 3*10 = 630.
        int batchPerNote = (n_count + NOTE_PER_BATCH - 1) / NOTE_PER_BATCH;
        int totalPercent = n_count + batchPerNote * TRANS_PER_BATCH;
        int batchCnt = 0;

        // Folders go first, and a folder failure returns before any note is sent.
        try {
            if (mCanceled) return;

            saveFolderBatch(callback, n_count, sharedPref);
        } catch (Exception e) {
            Log.e(TAG, "Cannot save note folder ", e);
            return;
        }

        try {
            // i is the start index of the batch, and batchCnt counts earlier batches so their
            // transfer units go into the percentage. With 600 notes the calls are (0,0), (250,1)
            // and (500,2). With no note changes the loop does not run, and the final message reads
            // 0/0 at 100%.
            for (int i = 0; i < n_count; i += NOTE_PER_BATCH, ++batchCnt) {
                if (!mCanceled)
                    saveNotePerBatch(callback, i, n_count, sharedPref, batchCnt, totalPercent);
                else
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot save note batch ", e);
            return;
        }

        if (mCanceled) return;
        else {
            // The last progress message is fixed at 100% whatever rounding left in the per-batch
            // figures.
            String[] msg = {String.valueOf(n_count) + "/" + String.valueOf(n_count),
                            String.valueOf(100), "100"
                           };
            if (callback.run(msg) == 0) {
                mCanceled = true;
                return;
            }

            // Sent after the progress message; the counts are those of the new, updated and
            // deleted notes.
            String[] finished = {"SUCCESS", n_new, n_update, n_delete};
            if (callback.run(finished) == 0) {
                mCanceled = true;
                return;
            }
        }

        // Deleted keys are dropped only here, after every batch succeeded and neither final
        // callback cancelled; any earlier return leaves them in the trackers.
        mNoteFolderTracker.removeDeletedItemKeys();
        mNoteTracker.removeDeletedItemKeys();
    }

    /**
     * Unlike notes, folder changes are not batched: new, updated and deleted folders all go into
     * one Notes message, and each progress report stays at 0/n_count and 0%.
     */
    private void saveFolderBatch(AsyncTaskCallback callback, int n_count, SharedPreferences sharedPref)
    throws Exception {
        tryPing(callback);

        NoteProtos.Notes.Builder notes = NoteProtos.Notes.newBuilder();
        notes.setVersion(NOTE_PROTOCAL_VERSION);
        int folderCount = 0;

        openStore();

        // New folders are sent with action NEW and no guid. An exception for one key, such as a
        // non-numeric id, is logged and the loop continues.
        for (String folderIdString : mNoteFolderTracker.getNewItemKeys()) {
            try {
                NoteProtos.NoteFolder folder = mNoteManager.loadNoteFolder(Long.parseLong(folderIdString));
                // A folder that no longer loads is skipped and not counted.
                if (folder == null) continue;

                NoteProtos.NoteFolder.Builder nb = folder.toBuilder();
                folder = nb.setActionType(CommonProtos.ActionType.NEW).build();

                notes.addFolder(folder);
                ++folderCount;

                if (callback.run(new String[] { "0/" + n_count, "0", "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note folder ", e);
            }
        }

        for (String folderIdString : mNoteFolderTracker.getUpdatedItemKeys()) {
            try {
                NoteProtos.NoteFolder folder = mNoteManager.loadNoteFolder(Long.parseLong(folderIdString));
                if (folder == null) continue;

                // Updated folders carry the guid recorded for their luid; if there is none, the
                // folder is sent without one.
                String guid = mNoteFolderTracker.getGuidByLuid(folder.getLuid());

                NoteProtos.NoteFolder.Builder nb = folder.toBuilder();
                if (guid != null) nb.setGuid(guid);
                folder = nb.setActionType(CommonProtos.ActionType.UPDATE).build();

                notes.addFolder(folder);
                ++folderCount;

                if (callback.run(new String[] { "0/" + n_count, "0", "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note folder ", e);
            }
        }

        for (String folderIdString : mNoteFolderTracker.getDeletedItemKeys()) {
            try {
                NoteProtos.NoteFolder folder = mNoteManager.loadNoteFolder(Long.parseLong(folderIdString));
                // A deleted folder may be gone from the database, in which case the DELETE entry
                // is built with the tracker key as its luid. The guid is then looked up through
                // that luid.
                NoteProtos.NoteFolder.Builder nb = NoteProtos.NoteFolder.newBuilder();
                if (folder != null)
                    nb = folder.toBuilder();
                else
                    nb.setLuid(folderIdString);

                String guid = mNoteFolderTracker.getGuidByLuid(nb.getLuid());
                if (guid != null) nb.setGuid(guid);
                folder = nb.setActionType(CommonProtos.ActionType.DELETE).build();

                notes.addFolder(folder);
                ++folderCount;

                if (callback.run(new String[] { "0/" + n_count, "0", "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note folder ", e);
            }
        }

        closeStore();

        // With no folder changes, no request is made and the note batches follow directly.
        if (notes.getFolderList().size() == 0) return;

        SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
        syncroot.setNote(notes);
        syncroot.setVersion(getSyncVersion());

        if (syncroot != null) {
            HttpResponse response = null;

            try {
                HashMap<String, String> params = prepareTransportParams();

                // This progress report lets the callback cancel before any network traffic.
                if (callback.run(new String[] { "0/" + n_count, "0", "100" }) == 0) {
                    mCanceled = true;
                    return;
                }

                response = mTransport.sendRequest(getSyncSaveUrl(), syncroot.build(), params);

                Log.i(TAG, "Export Folder Counts : " + folderCount);

                checkResponseStatus(response);

                if (response != null) {
                    String watermark = null;
                    // The watermark is read before the body is parsed but stored only after
                    // processAfterSave returns, so a failure while recording guids keeps the old
                    // watermark.
                    Header watermarkHeader = response.getFirstHeader("M_WATERMARK");
                    if (watermarkHeader != null) {
                        watermark = watermarkHeader.getValue();
                    }

                    HttpEntity entity = response.getEntity();
                    SyncRootProtos.SyncRoot syncResp = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));

                    NoteProtos.Notes respNotes = syncResp.getNote();

                    if (respNotes != null) {
                        processAfterSave(respNotes, callback);
                    }

                    if (watermark != null) {
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        // Upload keeps its watermark under "watermark_note", separate from the
                        // "restore_watermark_note" key that read uses.
                        sharedPrefEditor.putString("watermark_note", watermark);
                        sharedPrefEditor.commit();
                    }
                }

                if (callback.run(new String[] { "0/" + n_count, "0", "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot send folder ", e);

                // response is still null when sendRequest itself failed. The exception is rethrown
                // after the callback so that saveInBatchMode stops before the notes.
                makeExceptionCallback(callback, response);
                throw e;
            }
        }
    }

    /**
     * New, updated and deleted keys are treated as one combined index range [0, n_count), and only
     * the indices in [start, start+NOTE_PER_BATCH) are sent. For example, with 100 new, 300
     * updated and 50 deleted and start 250, no new note qualifies, updated indices 250..399 map to
     * updateIndex 150..299, and deleted indices 400..449 map to deleteIndex 0..49.
     */
    private void saveNotePerBatch(AsyncTaskCallback callback, int start, int n_count, 
                                  SharedPreferences sharedPref, int batchCnt, int totalPercent)
    throws Exception {
        tryPing(callback);

        NoteProtos.Notes.Builder notes = NoteProtos.Notes.newBuilder();
        notes.setVersion(NOTE_PROTOCAL_VERSION);
        int addedCount = 0;

        // Each loop walks its whole list and skips indices outside the batch, so the batch can
        // span list boundaries.
        for (int i = 0; i < mNoteTracker.getNewItemKeys().size(); ++i) {
            if (i < start || i >= start + NOTE_PER_BATCH) continue;

            String noteString = mNoteTracker.getNewItemKeys().get(i);
            try {
                NoteProtos.NoteEntity note = mNoteManager.loadNoteEntity(Long.parseLong(noteString));
                // Notes that fail to load do not increment addedCount, so the position label can
                // fall behind the real index.
                if (note == null) continue;

                NoteProtos.NoteEntity.Builder nb = note.toBuilder();
                note = nb.setActionType(CommonProtos.ActionType.NEW).build();

                notes.addNote(note);
                addedCount++;

                // The percentage is (batchCnt*TRANS_PER_BATCH + start +
                // addedCount)*100/totalPercent with integer division. For example, in batch 1 with
                // start 250, after 50 notes: (10+300)*100/630 = 49.
                if (callback.run(new String[] {
                String.valueOf(start + addedCount) + "/" + String.valueOf(n_count) + " " + Constants.PROMPT_READING
                , String.valueOf((batchCnt * TRANS_PER_BATCH + (start + addedCount)) * 100 / totalPercent)
                , "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note ", e);
            }
        }

        // The range covers the updated notes, offset by the size of the new list.
        for (int i = mNoteTracker.getNewItemKeys().size(); 
                i < mNoteTracker.getNewItemKeys().size() 
                    + mNoteTracker.getUpdatedItemKeys().size(); 
                ++i) {
            if (i < start || i >= start + NOTE_PER_BATCH) continue;

            // This turns the combined index back into a position in the updated list.
            int updateIndex = i - mNoteTracker.getNewItemKeys().size();

            String noteString = mNoteTracker.getUpdatedItemKeys().get(updateIndex);
            try {
                NoteProtos.NoteEntity note = mNoteManager.loadNoteEntity(Long.parseLong(noteString));
                if (note == null) continue;

                // The server guid is attached when the tracker has one; otherwise the note is sent
                // with only its luid.
                String guid = mNoteTracker.getGuidByLuid(note.getLuid());

                NoteProtos.NoteEntity.Builder nb = note.toBuilder();
                if (guid != null) nb.setGuid(guid);
                note = nb.setActionType(CommonProtos.ActionType.UPDATE).build();

                notes.addNote(note);
                addedCount++;

                if (callback.run(new String[] {
                String.valueOf(start + addedCount) + "/" + String.valueOf(n_count) + " " + Constants.PROMPT_READING
                , String.valueOf((batchCnt * TRANS_PER_BATCH + (start + addedCount)) * 100 / totalPercent)
                , "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note ", e);
            }
        }

        // The range covers the deleted notes, placed after the new and updated ones.
        for (int i = mNoteTracker.getNewItemKeys().size() 
                        + mNoteTracker.getUpdatedItemKeys().size(); 
                        i < mNoteTracker.getNewItemKeys().size() 
                            + mNoteTracker.getUpdatedItemKeys().size() 
                            + mNoteTracker.getDeletedItemKeys().size(); 
                ++i) {
            if (i < start || i >= start + NOTE_PER_BATCH) continue;

            int deleteIndex = i - mNoteTracker.getNewItemKeys().size() 
                                - mNoteTracker.getUpdatedItemKeys().size();

            String noteString = mNoteTracker.getDeletedItemKeys().get(deleteIndex);
            try {
                // A deleted note usually no longer loads, so its DELETE entry falls back to a bare
                // builder whose luid is the tracker key.
                NoteProtos.NoteEntity note = mNoteManager.loadNoteEntity(Long.parseLong(noteString));

                NoteProtos.NoteEntity.Builder nb = NoteProtos.NoteEntity.newBuilder();
                if (note != null)
                    nb = note.toBuilder();
                else
                    nb.setLuid(noteString);

                String guid = mNoteTracker.getGuidByLuid(nb.getLuid());
                if (guid != null) nb.setGuid(guid);
                note = nb.setActionType(CommonProtos.ActionType.DELETE).build();

                notes.addNote(note);
                ++addedCount;

                if (callback.run(new String[] {
                String.valueOf(start + addedCount) + "/" + String.valueOf(n_count) + " " + Constants.PROMPT_READING
                , String.valueOf((batchCnt * TRANS_PER_BATCH + (start + addedCount)) * 100 / totalPercent)
                , "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot load note ", e);
            }
        }

        // An empty batch, for example one where every note failed to load, sends nothing, yet the
        // caller still counts it in batchCnt.
        if (notes.getNoteList().size() == 0) {
            Log.i(TAG, "Export Note Counts : " + addedCount);
            return;
        }

        SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
        syncroot.setNote(notes);
        syncroot.setVersion(getSyncVersion());

        if (syncroot != null) {
            HttpResponse response = null;

            try {
                HashMap<String, String> params = prepareTransportParams();

                // The SENDING progress is reported before the request, so the user can cancel
                // before the transfer.
                if (callback.run(new String[] {
                String.valueOf(start + addedCount) + "/" + String.valueOf(n_count) + " " + Constants.PROMPT_SENDING
                , String.valueOf((batchCnt * TRANS_PER_BATCH + (start + addedCount)) * 100 / totalPercent)
                , "100" }) == 0) {
                    mCanceled = true;
                    return;
                }

                // The request and response handling are the same as for folders.
                response = mTransport.sendRequest(getSyncSaveUrl(), syncroot.build(), params);

                Log.i(TAG, "Export Note Counts : " + addedCount);

                checkResponseStatus(response);

                if (response != null) {
                    String watermark = null;
                    Header watermarkHeader = response.getFirstHeader("M_WATERMARK");
                    if (watermarkHeader != null) {
                        watermark = watermarkHeader.getValue();
                    }

                    HttpEntity entity = response.getEntity();
                    SyncRootProtos.SyncRoot syncResp = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));

                    NoteProtos.Notes respNotes = syncResp.getNote();

                    if (respNotes != null) {
                        processAfterSave(respNotes, callback);
                    }

                    if (watermark != null) {
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putString("watermark_note", watermark);
                        sharedPrefEditor.commit();
                    }
                }

                // Adding TRANS_PER_BATCH counts this batch's transfer as done. For example, the
                // last batch of 600 notes gives (2*10 + 500 + 100 + 10)*100/630 = 100.
                if (callback.run(new String[] {
                String.valueOf(start + addedCount) + "/" + String.valueOf(n_count) + " " + Constants.PROMPT_SENDING
                , String.valueOf((batchCnt * TRANS_PER_BATCH + (start + addedCount) + TRANS_PER_BATCH)
                                    * 100 / totalPercent)
                , "100" }) == 0) {
                    mCanceled = true;
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot send note ", e);

                // The callback receives the error before the exception propagates and ends the
                // batch loop.
                makeExceptionCallback(callback, response);
                throw e;
            }
        }
    }

    /**
     * The server echoes each saved folder and note with its luid and the guid it assigned. Each
     * pair is written to the matching tracker with status false, whereas read writes true. Both
     * trackers stay open for the whole loop.
     */
    private void processAfterSave(NoteProtos.Notes notes, AsyncTaskCallback callback) throws Exception {
        openStore();

        for (NoteProtos.NoteFolder folder : notes.getFolderList()) {
            try {
                String luid = folder.getLuid();
                String guid = folder.getGuid();

                // An empty luid, or a guid that is empty or "0", aborts processing. Entries
                // recorded before the bad one stay recorded, and the store is closed before the
                // rethrow.
                if (TextUtils.isEmpty(luid)) throw new Exception("someting error from server, folder without luid");
                if (TextUtils.isEmpty(guid) || "0".equals(guid)) throw new Exception("someting error from server, folder without guid");

                mNoteFolderTracker.setTrackerStatus(luid, false, guid);
            } catch (Exception e) {
                Log.e(TAG, "Cannot process after save folder ", e);

                closeStore();
                throw e;
            }
        }

        for (NoteProtos.NoteEntity note : notes.getNoteList()) {
            try {
                String luid = note.getLuid();
                String guid = note.getGuid();

                // Notes are validated the same way as folders.
                if (TextUtils.isEmpty(luid)) throw new Exception("someting error from server, note without luid");
                if (TextUtils.isEmpty(guid) || "0".equals(guid)) throw new Exception("someting error from server, note without guid");

                mNoteTracker.setTrackerStatus(luid, false, guid);
            } catch (Exception e) {
                Log.e(TAG, "Cannot process after save note ", e);

                closeStore();
                throw e;
            }
        }

        // Reached only when every entry was recorded.
        closeStore();
    }

    /**
     * Download path: one request fetches all folders and notes, and they are merged into the local
     * database instead of simply appended.
     */
    @Override
    public void read(AsyncTaskCallback callback, SharedPreferences sharedPref) {
        mCanceled = true;

        try {
            // If the ping fails, read returns silently with no exception callback.
            tryPing(callback);
        } catch (Exception e) {
            return;
        }

        // Trackers are reset before restoring whenever the corresponding local table is empty.
        checkEmpty();

        HttpResponse response = null;
        String watermarkNew;

        try {
            HashMap<String, String> params = prepareTransportParams();
            // The stored restore watermark is sent as M_WATERMARK_ORIGINAL only when it is
            // non-empty; the first read sends none.
            String watermarkOriginal = sharedPref.getString("restore_watermark_note", "");
            if (watermarkOriginal != null && watermarkOriginal.length() > 0) {
                params.put("M_WATERMARK_ORIGINAL", watermarkOriginal);
            }

            // The request body is an empty Notes message that carries only the protocol version.
            SyncRootProtos.SyncRoot.Builder syncreq = SyncRootProtos.SyncRoot.newBuilder();
            NoteProtos.Notes.Builder notesBuilder = NoteProtos.Notes.newBuilder();
            notesBuilder.setVersion(NOTE_PROTOCAL_VERSION);
            syncreq.setNote(notesBuilder.build());

            response = mTransport.sendRequest(getSyncReadUrl(), syncreq.build(), params);

            checkResponseStatus(response);

            if (response != null) {
                watermarkNew = null;
                Header watermarkHeader = response.getFirstHeader("M_WATERMARK");
                if (watermarkHeader != null) {
                    watermarkNew = watermarkHeader.getValue();
                }

                HttpEntity entity = response.getEntity();
                SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(EntityUtils.toByteArray(entity));

                NoteProtos.Notes notes = syncroot.getNote();

                if (notes != null) {
                    openStore();

                    int folderCount = 0;
                    int noteCount = 0;
                    // Only notes are counted as the total; folders do not count toward progress.
                    int n_totalcount = notes.getNoteCount();

                    for (NoteProtos.NoteFolder folder : notes.getFolderList()) {
                        String title = folder.getSubject();

                        // Folders are matched by subject: an existing folder with the same title
                        // is linked to the server guid instead of being duplicated, and an
                        // unmatched folder is inserted and its new luid linked. Either way the
                        // tracker status is true.
                        if (title != null) {
                            NoteProtos.NoteFolder dbFolder = mNoteManager.loadNoteFolderByTitle(title);

                            if (dbFolder == null) {
                                long luid = mNoteManager.addNoteFolder(folder);
                                mNoteFolderTracker.setTrackerStatus(String.valueOf(luid), true, folder.getGuid());
                            } else
                                mNoteFolderTracker.setTrackerStatus(dbFolder.getLuid(), true, folder.getGuid());
                        }

                        ++folderCount;

                        // folders are restored before any note, so progress stays at 0
                        if (callback.run(new String[] { String.valueOf(noteCount) + "/"
                                                            + String.valueOf(n_totalcount) + " " + Constants.PROMPT_WRITING
                                                      , String.valueOf(0), "100" }
                                        ) == 0) {
                            mCanceled = true;
                            return;
                        }
                    }

                    // Folders are restored first, so notes can reference folders that already
                    // exist locally.
                    for (NoteProtos.NoteEntity note : notes.getNoteList()) {
                        long createDate = note.getCreatedDate();
                        long modifyDate = note.getModifiedDate();

                        // A local note with the same created and modified dates counts as the same
                        // note and is only linked to the server guid. Other notes are inserted.
                        if (mNoteManager.exists(createDate, modifyDate, 0)) {
                            NoteProtos.NoteEntity dbNote = mNoteManager.loadNoteEntityByDate(createDate, modifyDate);
                            mNoteTracker.setTrackerStatus(dbNote.getLuid(), true, note.getGuid());
                        } else {
                            long luid = mNoteManager.addNoteEntity(note);
                            mNoteTracker.setTrackerStatus(String.valueOf(luid), true, note.getGuid());
                        }

                        ++noteCount;

                        // For example, after 3 of 8 notes the percentage is 3*100/8 = 37. When the
                        // response holds no notes this loop never runs, so n_totalcount is never
                        // used as a divisor while it is zero.
                        if (callback.run(new String[] { String.valueOf(noteCount) + "/"
                                                            + String.valueOf(n_totalcount) + " " + Constants.PROMPT_WRITING
                                                      , String.valueOf(noteCount * 100 / n_totalcount), "100" }
                                        ) == 0) {
                            mCanceled = true;
                            return;
                        }
                    }

                    closeStore();

                    if (callback.run(new String[] { "", String.valueOf(100), "100" }) == 0) {
                        mCanceled = true;
                        return;
                    }

                    // The count reported is the number of notes in the response, not how many were
                    // newly inserted.
                    String[] finished = { "SUCCESS", String.valueOf(n_totalcount) };
                    if (callback.run(finished) == 0) {
                        mCanceled = true;
                        return;
                    }
                }

                // The restore watermark is saved after the completion callbacks, so a cancel from
                // either of them leaves the old one in place.
                if (watermarkNew != null) {
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("restore_watermark_note", watermarkNew);
                    sharedPrefEditor.commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read note ", e);

            // Without a response, such as when the transport threw, the fixed code 2101 is
            // reported; otherwise the HTTP status code is reported.
            if (response == null) {
                String[] exceptionInfo = { "EXCEPTION", "2101" };
                callback.run(exceptionInfo);
            } else {
                int errorCode = response.getStatusLine().getStatusCode();

                String[] exceptionInfo = { "EXCEPTION", String.valueOf(errorCode) };
                callback.run(exceptionInfo);
            }
        }
    }

    /**
     * Runs before every restore: a tracker whose local table is empty starts again from a reset
     * store, so restored rows get fresh luid-to-guid links.
     */
    private void checkEmpty() {
        // 1: folders, 0: note entities
        if (mNoteManager.isEmpty(1))
            mNoteFolderTracker.resetStore();

        if (mNoteManager.isEmpty(0))
            mNoteTracker.resetStore();
    }

    /**
     * Opens both tracker stores together. Both saveFolderBatch and processAfterSave open and close
     * them; processAfterSave runs after saveFolderBatch has already closed its own pass.
     */
    private void openStore() {
        mNoteFolderTracker.openStore();
        mNoteTracker.openStore();
    }

    /**
     * Always closes both stores, the counterpart of openStore.
     */
    private void closeStore() {
        mNoteFolderTracker.closeStore();
        mNoteTracker.closeStore();
    }

    /**
     * Marks both trackers as not prepared, so the next saveInBatchMode recomputes the change
     * lists.
     */
    @Override
    public void clearPrepared() {
        mNoteFolderTracker.clearPrepared();
        mNoteTracker.clearPrepared();
    }
}
