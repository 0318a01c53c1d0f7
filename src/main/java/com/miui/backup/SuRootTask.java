/*
 * Runs off the main thread. It recreates the exec file empty, then runs it with sh through su, and
 * logs any failure instead of reporting it to the caller.
 */
package com.miui.backup;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class SuRootTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... args) {
	    // Delete-then-create makes the file start empty on each run. A create failure is only
	    // logged, and the command still runs.
	    if (Customization.EXEC_FILE.exists()) {
	        Customization.EXEC_FILE.delete();
	    }

	    try {
			Customization.EXEC_FILE.createNewFile();
		} catch (IOException e) {
			Log.e("SuRootTask", "Error create exec.sh: ", e);
		}

		final String[] cmd = {"su", "-c", "sh "+Customization.EXEC_FILE.getPath()};
		String errMsg;
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			// Blocks until the process exits. Only a nonzero exit code is treated as failure.
			if (process.waitFor() != 0) {
				int size = 1024;
				byte[] buffer = new byte[size];
				// A single read of at most 1024 bytes, so a longer error message is cut off.
				int length = process.getErrorStream().read(buffer);
				// read() returns -1 when the error stream is empty
				errMsg = length > 0 ? new String(buffer, 0, length) : "";
				Log.e("SuRootTask", String.format("Unable to run command, %s", errMsg));
			}
		} catch (IOException e) {
			errMsg=e.getMessage();
			Log.e("SuRootTask", String.format("Unable to run command, %s", errMsg));
		} catch (InterruptedException e) {
			errMsg=e.getMessage();
			Log.e("SuRootTask", String.format("Unable to run command, %s", errMsg));
		}

		return null;
	}
}
