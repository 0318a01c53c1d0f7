/*
 * Creates the app's directories on external storage once per process, through a lazily built
 * shared instance. init does nothing after one successful run. When storage is unmounted it leaves
 * the flag unset, so a later call can try again.
 */
package com.miui.backup;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import miui.os.Environment;

/**
 * The initializing process when startup this application.
 */
public class AppInitializer {

	private static AppInitializer sInstance;
	private static boolean sInitialized;

	private AppInitializer() {
	}

	/**
	 * The same shared initializer; the context is not needed for the setup.
	 */
	public static AppInitializer getInstance(Context context) {
		return getInstance();
	}

	public static AppInitializer getInstance() {
		if (null == sInstance) {
			sInstance = new AppInitializer();
		}
		return sInstance;
	}

	public void init() {
		if (sInitialized) {
			return;
		}

		if (!Environment.isExternalStorageMounted()) {
			Log.e("AppInitializer", "SDCard is unmounted!");
			return;
		}
		
		// Each directory is made only if absent. mkdir's result is not checked, so init still
		// marks itself done when creation fails.
		if (!Customization.MIUI_BASE_DIR.exists()) {
			Customization.MIUI_BASE_DIR.mkdir();
        }
		
		if (!Customization.APP_BASE_DIR.exists()) {
			Customization.APP_BASE_DIR.mkdir();
        }
		
		if (!Customization.BACKUP_BASE_DIR.exists()) {
			Customization.BACKUP_BASE_DIR.mkdir();
        }
		
	    try {
	        if (!Customization.APP_NO_MEDIA_FILE.exists()) {
	        	Customization.APP_NO_MEDIA_FILE.createNewFile();
	        }
	    } catch (IOException e) {
	        // A failure to create the .nomedia marker is only logged and does not stop
	        // initialization.
	        Log.e("AppInitializer","Error create .nomedia: ", e);
	    }

		sInitialized = true;
	}
}
