/*
 * Backs up MMS messages with their attachments and restores them. export turns each message id
 * from MmsManager into a Pdu, collects them in an MmsCollection inside a SyncRoot of version "1"
 * and writes the file, with the manager pointed at an "mms_attach" folder under the root
 * directory. importData reads the file back, sorts the messages by address and queues one insert
 * operation per message. Every 20 of these go to apply, which inserts the messages, then restores
 * their addresses, parts and part files, and finally requests previews.
 */
package com.miui.milk.control.local;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.milk.model.MmsProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.mms.MmsManager;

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

public class MmsController extends BaseController {
	private static final String TAG_LOG = "MmsController";

	private MmsManager mMmsManager;
	/**
	 * Folder named "mms_attach" under the root passed in; both export and import hand it to the
	 * manager, so both directions use the same location.
	 */
	private File mMmsAttachDir;
	
	public MmsController(Context context, File rootDir) {
		super(context);
		
		mMmsManager = new MmsManager(context);
		mMmsAttachDir = new File(rootDir, "mms_attach");
	}

	@Override
	public void export(File outFile) {
		if (outFile.exists()) {
			outFile.delete();
		}
		
		MmsProtos.MmsCollection.Builder mmsCollection = MmsProtos.MmsCollection.newBuilder();
		
		Vector<String> mmsIds = mMmsManager.prepareAllMmsIds();
		if (!mMmsAttachDir.exists()) {
			mMmsAttachDir.mkdir();
		}
		mMmsManager.setMmsAttach(mMmsAttachDir);
		mTotalExportSize = mmsIds.size();
		mCurrExportIndex = 0;
		
		for (String mmsId : mmsIds) {
			if (mCanceled) {
				return;
			}
			
			try {
				MmsProtos.Pdu pdu = mMmsManager.backupToProtocolBuffer(Long.parseLong(mmsId));
				
				if (pdu != null) {
					mmsCollection.addPdus(pdu);
					mCurrExportIndex ++;
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load mms ", e);
			}
		}
		
		SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
		syncroot.setMmsCollection(mmsCollection.build());
		syncroot.setVersion("1");
		
		if (mCanceled) {
			return;
		}
		
		try {
			outFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(outFile);
			syncroot.build().writeTo(fos);
			fos.close();
			
			Log.i(TAG_LOG, "Export Mms Counts : " + mCurrExportIndex);
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot export mms ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot export mms ", e);
		}
	}
	
	@Override
	public void importData(File inFile) {
		try {
			FileInputStream fis = new FileInputStream(inFile);
			
			MmsProtos.MmsCollection mmsCollection = null;
			SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(fis);
			fis.close();
			if (syncroot != null && syncroot.hasVersion() && "1".equals(syncroot.getVersion())) {
				mmsCollection = syncroot.getMmsCollection();
			}
			
			if (mCanceled) {
				return;
			}
			
			if (mmsCollection != null) {
				final List<MmsProtos.Pdu> origMmsList = mmsCollection.getPdusList();
				
				// Sort by address list so messages of the same conversation are restored together
				ArrayList<MmsProtos.Pdu> mmsList = new ArrayList<MmsProtos.Pdu>(origMmsList);
				// The sort works on a copy because a parsed protobuf list cannot be modified. Keys
				// are the addresses joined with commas and compared as strings, so a message to
				// ["a","b"] keys as "a,b" and sorts before one to ["b"].
				Collections.sort(mmsList, new Comparator<MmsProtos.Pdu>() {
		    		public int compare(MmsProtos.Pdu lhs, MmsProtos.Pdu rhs) {
		    			String lstr = TextUtils.join(",", lhs.getAddrsList());
		    			String rstr = TextUtils.join(",", rhs.getAddrsList());
		    			return lstr.compareTo(rstr);
		    		}
		    	});
				
				mCurrImportIndex = 0;
				mTotalImportSize = mmsList.size();
				
				final ArrayList<MmsProtos.Pdu> batchedPdus = Lists.newArrayList();
				final ContentResolver r = mContext.getContentResolver();
				mMmsManager.setMmsAttach(mMmsAttachDir);
				ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
				for (MmsProtos.Pdu mms : mmsList) {
					if (mCanceled) {
						return;
					}
					
					// Each message yields one operation and batchedPdus grows in step, so index i
					// of a batch result maps back to batchedPdus.get(i) in apply.
					ContentProviderOperation op = mMmsManager.restorePdu(mms);
					batchedPdus.add(mms);
					operations.add(op);
					
					// Apply in batches of 20 operations
					if (operations.size() == 20) {
						// Exceptions from apply are not caught per batch; a RemoteException or
						// OperationApplicationException ends the whole import, and earlier batches
						// stay applied.
						apply(r, batchedPdus, operations);
						batchedPdus.clear();
						operations.clear();
					}
					
				}
				// Sends the remainder; this also runs when the lists are empty, for instance after
				// exactly 40 messages.
				apply(r, batchedPdus, operations);
				
				Log.i(TAG_LOG, "Import Mms Counts : " + mCurrImportIndex);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot import mms ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot import mms ", e);
		} catch (RemoteException e) {
			Log.e(TAG_LOG, "Cannot import mms ", e);
		} catch (OperationApplicationException e) {
			Log.e(TAG_LOG, "Cannot import mms ", e);
		}
	}
	
	/**
	 * Inserts the batched pdus, then restores their addresses, parts and part files
	 * and asks the provider to build the message previews.
	 * @throws OperationApplicationException 
	 * @throws RemoteException 
	 * */
    private void apply(ContentResolver r, ArrayList<MmsProtos.Pdu> batchedPdus, ArrayList<ContentProviderOperation> operations) 
    		throws RemoteException, OperationApplicationException {
        // Each result URI is read as a status segment, "inserted" or "restored", followed by the
        // new message id.
        ContentProviderResult[] results = r.applyBatch("mms", operations);

        ArrayList<ContentProviderOperation> batchedOps = com.google.android.collect.Lists.newArrayList();
        ArrayList<MmsProtos.PduPart> batchedParts = com.google.android.collect.Lists.newArrayList();

        // Holds the id of every result in this batch for the single preview request at the end.
        long[] msgIds = new long[results.length];

        for (int i = 0; i < results.length; i++) {
        	List<String> paths = results[i].uri.getPathSegments();
            String path = paths.get(0);
            long msgId;

            try {
            	msgId = Long.valueOf(paths.get(1));
            } catch (NumberFormatException e) {
                Log.e(TAG_LOG, "NumberFormatException", e);
                // A non-numeric id abandons the rest of this batch: no parts are written and no
                // preview is requested.
                return;
            }
            msgIds[i] = msgId;

            if (path.equals("restored")) {
            	// A restored message already had rows, so its old parts are deleted first; the
            	// null placed in batchedParts keeps that list aligned one to one with batchedOps,
            	// and so with the second batch's results.
            	ContentProviderOperation op = ContentProviderOperation.newDelete(Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, msgId + "/part")).build();
                batchedParts.add(null);
                batchedOps.add(op);
            }

            if (path.equals("inserted") || path.equals("restored")) {
                mCurrImportIndex++;
                MmsProtos.Pdu batchedPdu = batchedPdus.get(i);
                // Addresses are written through the manager right away; they are not added to
                // batchedOps.
                mMmsManager.restoreAddresses(msgId, batchedPdu);

                for (int j = 0; j < batchedPdu.getPduPartsCount(); j++) {
                	MmsProtos.PduPart part = batchedPdu.getPduParts(j);

                    batchedParts.add(part);
                    ContentProviderOperation op = mMmsManager.restorePduPart(msgId, part);
                    batchedOps.add(op);
                }
            }
        }
        // Second batch: part deletions and part inserts, in the order queued above.
        results = r.applyBatch("mms", batchedOps);
        batchedOps.clear();
        for (int j = 0; j < results.length; j++) {
            // Null entries stand for the delete operations, which have no file to write.
            if (!(batchedParts.get(j) == null)) {
                // The parameter supress_making_mms_preview is added to each part URI before its
                // file is restored; previews are requested once for the whole batch below.
                Uri fileUri = results[j].uri.buildUpon().appendQueryParameter("supress_making_mms_preview", "1").build();
                mMmsManager.restorePduPartFile(fileUri, batchedParts.get(j));
            }
        }
        // Carries the ids of all results, including any whose status was neither inserted nor
        // restored.
        Intent i = new Intent("android.provider.Telephony.MAKE_MMS_PREVIEW");
        i.putExtra("_id", msgIds);
        mContext.startService(i);
    }
}
