/*
 * Backs up the device call log into one protobuf file and restores it from one. export asks
 * CallsManager for every call id, loads each call into a Calllog message, wraps it in a SyncRoot
 * tagged with version "1" and writes it out. importData parses that file, accepts it only when the
 * version is "1", and feeds the calls back through CallsManager in batches. Both paths report
 * progress through the inherited export and import counters and stop early once the inherited
 * cancel flag is set.
 */
package com.miui.milk.control.local;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import com.miui.milk.model.CalllogProtos2;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.calls2.CallsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class CalllogController extends BaseController {
	private static final String TAG_LOG = "CalllogController";

	private CallsManager mCallsManager;
	
	public CalllogController(Context context) {
		super(context);
		
		mCallsManager = new CallsManager(context);
	}

	@Override
	public void export(File outFile) {
		// The old file is removed up front, so a cancelled or failed export leaves no file behind
		// rather than a stale one.
		if (outFile.exists()) {
			outFile.delete();
		}
		
		CalllogProtos2.Calllog.Builder calllog = CalllogProtos2.Calllog.newBuilder();
		
		Vector<String> calllogIds = mCallsManager.prepareAllCallIds();
		mTotalExportSize = calllogIds.size();
		mCurrExportIndex = 0;
		
		for (String calllogId : calllogIds) {
			if (mCanceled) {
				return;
			}
			
			try {
				CalllogProtos2.Call call = mCallsManager.load(Long.parseLong(calllogId));
				
				if (call != null) {
					calllog.addCall(call);
					// Only calls that loaded count; ids that fail to parse or load are logged and
					// skipped, so the final index can end below the total.
					mCurrExportIndex ++;
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load calllog ", e);
			}
		}
		
		SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
		syncroot.setCalllog(calllog.build());
		syncroot.setVersion("1");
		
		if (mCanceled) {
			return;
		}
		
		try {
			outFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(outFile);
			syncroot.build().writeTo(fos);
			fos.close();
			
			Log.i(TAG_LOG, "Export Call Counts : " + mCurrExportIndex);
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot export calllog ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot export calllog ", e);
		}
	}
	
	@Override
	public void importData(File inFile) {
		try {
			FileInputStream fis = new FileInputStream(inFile);
			
			CalllogProtos2.Calllog calllog = null;
			SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(fis);
			fis.close();
			// Any other version, or none, leaves calllog null, so the file is ignored without an
			// error.
			if (syncroot != null && syncroot.hasVersion() && "1".equals(syncroot.getVersion())) {
				calllog = syncroot.getCalllog();
			}
			
			if (mCanceled) {
				return;
			}
			
			if (calllog != null) {
				mTotalImportSize = calllog.getCallList().size();
				mCurrImportIndex = 0;
				
				mCallsManager.prepareCall();
				
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (CalllogProtos2.Call call : calllog.getCallList()) {
					if (mCanceled) {
						return;
					}
					
					try {
						mCallsManager.prepareAdd(call, operations);
						mCurrImportIndex ++;
						
						// Flushes at the last call or once 25 operations are queued; with 60 calls
						// each queuing one operation, batches go out after the 25th, 50th and 60th
						// call.
						if (mCurrImportIndex == mTotalImportSize
								|| operations.size() >= 25) {
							mCallsManager.applyBatch(operations);
							operations.clear();
						}
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add calllog ", e);
					}
				}
				
				// Sends operations left over when a failed call kept the index from ever reaching
				// the total.
				if (!operations.isEmpty()) {
					try {
						mCallsManager.applyBatch(operations);
						operations.clear();
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add calllog ", e);
					}
				}
				
				Log.i(TAG_LOG, "Import Call Counts : " + mCurrImportIndex);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot import calllog ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot import calllog ", e);
		}
	}
}
