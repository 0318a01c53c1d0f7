/*
 * Backs up system and secure settings and restores them. export loads each id from the two lists
 * SettingManager prepares, adds the results to one Settings message inside a SyncRoot of version
 * "1" and writes the file. importData parses any SyncRoot and adds every system setting, then
 * every secure setting, back through the manager. A single progress counter runs across both
 * groups, while separate counts are kept for the log.
 */
package com.miui.milk.control.local;

import android.content.Context;
import android.util.Log;

import com.miui.milk.model.SettingProtos;
import com.miui.milk.model.SyncRootProtos;
import com.miui.milk.source.setting.SettingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SettingController extends BaseController {
	private static final String TAG_LOG = "SettingController";

	private SettingManager mSettingManager;
	
	public SettingController(Context context) {
		super(context);
		
		mSettingManager = new SettingManager(context);
	}
	
	@Override
	public void export(File outFile) {
		if (outFile.exists()) {
			outFile.delete();
		}
		
		SettingProtos.Settings.Builder settings = SettingProtos.Settings.newBuilder();
		
		Vector<String> systemSettingIds = mSettingManager.prepareSystemSettingIds();
		Vector<String> secureSettingIds = mSettingManager.prepareSecureSettingIds();
		// The total is the sum of both id lists; 120 system and 30 secure ids give 150, and
		// mCurrExportIndex rises through both loops toward it.
		mTotalExportSize = 0;
		mTotalExportSize += systemSettingIds.size();
		mTotalExportSize += secureSettingIds.size();
		mCurrExportIndex = 0;
		
		int systemCount = 0;
		for (String id : systemSettingIds) {
			if (mCanceled) {
				return;
			}
			
			try {
				SettingProtos.SystemSetting system = mSettingManager.loadSystemSetting(Long.parseLong(id));
				
				if (system != null) {
					settings.addSystem(system);
					systemCount ++;
					// Only settings that load and are non-null advance the counters; failures are
					// logged and skipped.
					mCurrExportIndex ++;
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load system setting ", e);
			}
		}
		
		int secureCount = 0;
		for (String id : secureSettingIds) {
			if (mCanceled) {
				return;
			}
			
			try {
				SettingProtos.SecureSetting secure = mSettingManager.loadSecureSetting(Long.parseLong(id));
				
				if (secure != null) {
					settings.addSecure(secure);
					secureCount ++;
					mCurrExportIndex ++;
				}
			} catch (Exception e) {
				Log.e(TAG_LOG, "Cannot load secure setting ", e);
			}
		}
		
		SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
		syncroot.setSetting(settings.build());
		syncroot.setVersion("1");
		
		// Checked after building because a cancel during the last secure item is not seen by the
		// loop's own check, and it must still stop the write.
		if (mCanceled) {
			return;
		}
		
		try {
			outFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(outFile);
			syncroot.build().writeTo(fos);
			fos.close();
			
			Log.i(TAG_LOG, "Export System Setting Counts : " + systemCount);
			Log.i(TAG_LOG, "Export Secure Setting Counts : " + secureCount);
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot export settings ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot export settings ", e);
		}
	}
	
	@Override
	public void importData(File inFile) {
		try {
			FileInputStream fis = new FileInputStream(inFile);
			
			SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(fis);
			fis.close();
			
			SettingProtos.Settings settings = null;
			// No SyncRoot version is checked before the settings are read.
			if (syncroot != null) {
				settings = syncroot.getSetting();
			}
			
			if (mCanceled) {
				return;
			}
			
			if (settings != null) {
				// The total counts both groups from the file, so the index shared by the two loops
				// ends equal to it unless an add throws.
				mTotalImportSize = settings.getSystemCount() + settings.getSecureCount();
				mCurrImportIndex = 0;
				
				int systemCount = 0;
				for (SettingProtos.SystemSetting system : settings.getSystemList()) {
					if (mCanceled) {
						return;
					}
					
					try {
						// Each entry is added as it comes; this method does not check whether the
						// setting already exists.
						mSettingManager.addSystemSetting(system);
						systemCount ++;
						mCurrImportIndex ++;
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add system setting ", e);
					}
				}
				
				int secureCount = 0;
				for (SettingProtos.SecureSetting secure : settings.getSecureList()) {
					if (mCanceled) {
						return;
					}
					
					try {
						mSettingManager.addSecureSetting(secure);
						secureCount ++;
						mCurrImportIndex ++;
					} catch (Exception e) {
						Log.e(TAG_LOG, "Cannot add secure setting ", e);
					}
				}
				
				Log.i(TAG_LOG, "Import System Setting Counts : " + systemCount);
				Log.i(TAG_LOG, "Import Secure Setting Counts : " + secureCount);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG_LOG, "Cannot import settings ", e);
		} catch (IOException e) {
			Log.e(TAG_LOG, "Cannot import settings ", e);
		}
	}
	
	
}
