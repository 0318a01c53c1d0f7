/*
 * Downloads a queue of files one after another through the DownloadManager library and reports
 * progress and results to a single Listener. setFileQueue renames every queued file so that no
 * name clashes with a file already on disk or with another queued name. startDownload then
 * initialises the manager and starts the queue's current file, and each success advances the queue
 * and starts the next file until none is left. Preview downloads share the same manager but save
 * into the cache path, and their own callback stores the saved path in the queue. All state lives
 * in one process-wide instance, so the listener, paths and queue must be set before anything is
 * started.
 */
package rensafen.service.receiver.downloader.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xckevin.download.DownloadConfig;
import com.xckevin.download.DownloadListener;
import com.xckevin.download.DownloadManager;
import com.xckevin.download.DownloadTask;
import com.xckevin.download.DownloadTaskIDCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import rensafen.service.receiver.downloader.Downloader;
import rensafen.typedef.receiver.FileQueue;
import rensafen.typedef.xmpp.FileInfo;

public class DownloaderImpl implements Downloader {
	private static final String TAG = DownloaderImpl.class.getName();
	private Context context;
	private DownloadManager mDownloadManager;
	private DownloadTask mDownloadTask;
	private FileQueue queue;
	private Listener listener;
	private String downloadPath;
	private String downloadCachePath;
	private boolean shouldSaveDownloadTask;
	private boolean downloading;
	/**
	 * Holds the names handed out during the current setFileQueue call, so two queued files with
	 * the same name get different names even though neither exists on disk yet.
	 */
	private final Set<String> reservedNames = new HashSet<String>();

	private static DownloaderImpl instance = null;
	private static Object classLock = DownloaderImpl.class;

	/**
	 * Creates the instance lazily under classLock, and only the context from the first call is
	 * kept.
	 */
	public static DownloaderImpl getInstance(Context context) {
		synchronized (classLock) {
			if (instance == null) {
				instance = new DownloaderImpl(context);
			}
			return instance;
		}
	}
	
	private DownloaderImpl(Context context) {
		this.context = context;
		this.downloading = false;
	}

	@Override
	public void startDownload() {
		// Must be set before startDownloadFile, which returns without queuing anything while
		// downloading is false.
		this.downloading = true;
		initDownloadManager(this.context);
		// Needs a queue from setFileQueue. If the queue has no current file, nothing starts and
		// the listener is not called.
		startDownloadFile(this.queue.getDownloadingFile());
	}

	@Override
	public void setDownloadPath(String path) {
		this.downloadPath = path;
	}

	@Override
	public void setDownloadCachePath(String path) {
		this.downloadCachePath = path;
	}

	@Override
	public void shouldSaveDownloadTask(boolean save) {
		this.shouldSaveDownloadTask = save;
	}

	@Override
	public void cancelDownload() {
		Log.d(TAG, "cancelDownload");
		this.downloading = false;
		if (mDownloadManager != null) {
			// Acts on the most recently created task, which is a preview task if a preview was
			// started after the current file.
			mDownloadManager.cancelDownload(mDownloadTask, mDownloadCallback);
			mDownloadManager.close();
		}	
		listener.onDownloadCancelled();
	}

	/** Returns a name that does not clash with an existing file in the download folder. */
	private String buildDownloadFileName(String name) {
		File file = new File(downloadPath, name);
		int i = 1;
		int dotIndex = name.lastIndexOf(".");
		// For "photo.jpg" the suffix is ".jpg" and the base is "photo". A leading dot, as in
		// ".nomedia", is not treated as an extension because dotIndex must be above 0.
		String targetFix = dotIndex > 0 ? name.substring(dotIndex) : "";
		String targetName = dotIndex > 0 ? name.substring(0, dotIndex) : name;
		// If "photo.jpg" exists, this tries "photo_1.jpg" and then "photo_2.jpg", skipping names
		// on disk and names already reserved in this batch.
		while (file.exists() || reservedNames.contains(file.getName())) {
			file = new File(downloadPath, targetName + "_" + i++ + targetFix);
		}
		reservedNames.add(file.getName());
		return file.getName();
	}

	@Override
	public void setFileQueue(FileQueue queue) {
		String toPrint = String.format(Locale.US, "setFileQueue: %d files (from: %s)", queue.getFiles().size(), queue.getFrom());
		Log.d(TAG, toPrint);
		this.queue = queue;
		ArrayList<FileInfo> files = queue.getFiles();
		// Reservations from an earlier queue are dropped, so only clashes within this queue and
		// with files on disk count.
		reservedNames.clear();
		for (FileInfo file : files) {
			String name = file.getName();
			// Renames the queue's own FileInfo objects in place, so the listener and later
			// downloads see the new names.
			file.setName(buildDownloadFileName(name));
		}
		this.listener.onDownloadPrepare(queue.getFiles());
	}

	@Override
	public FileQueue getFileQueue() {
		return queue;
	}

	@Override
	public void setListener(Downloader.Listener listener) {
		this.listener = listener;
	}

	@Override
	public Listener getListener() {
		return listener;
	}

	@Override
	public boolean isDownloading() {
		return this.downloading;
	}

	private boolean initDownloadManager(final Context context) {
		this.mDownloadManager = DownloadManager.getInstance();
		DownloadConfig.Builder builder = new DownloadConfig.Builder(context);
		// Does nothing when either path is empty, so the manager can still be configured with
		// empty paths.
		DownloaderImpl.ensureDownloadFolderExists(downloadPath, downloadCachePath);
		builder.setDownloadSavePath(downloadPath);
		builder.setDownloadSaveCachePath(downloadCachePath);
		builder.setShouldSaveDownloadTask(shouldSaveDownloadTask);
		builder.setMaxDownloadThread(3);
		// The task ID is whatever id was set on the task, which is the file or preview URI.
		builder.setDownloadTaskIDCreator(new IDCreate());
		mDownloadManager.init(builder.build());
		return true;
	}

	static public void ensureDownloadFolderExists(String downloadPath, String downloadCachePath) {
		if (TextUtils.isEmpty(downloadPath) || TextUtils.isEmpty(downloadCachePath)) {
			return;
		}
		File dir = new File(downloadPath);
		// A failure here returns before the cache folder or its .nomedia marker is handled.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.d(TAG, String.format(Locale.US, "%s is not a directory", downloadPath));
			return;
		}
		dir = new File(downloadCachePath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.d(TAG, String.format(Locale.US, "%s is not a directory", downloadCachePath));
			return;
		}
		// keeps cached previews out of the media scanner
		File nomediaIndicate = new File(dir, ".nomedia");
		if (!nomediaIndicate.exists()) {
			try {
				// A failure to create the marker is ignored and the folders stay usable.
				nomediaIndicate.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	private boolean startDownloadFile(FileInfo fileInfo) {
		if (!this.downloading) {
			return false;
		}
		if (fileInfo != null) {
			DownloaderImpl.ensureDownloadFolderExists(downloadPath, downloadCachePath);
			String toPrint = String.format(Locale.US, "startDownloadFile: %s (%d)", fileInfo.getName(), fileInfo.getSize());
			Log.d(TAG, toPrint);
			// Resets the save path on the shared manager, because a preview download points it at
			// the cache folder.
			mDownloadManager.setDownloadSavePath(downloadPath);
			mDownloadTask = new DownloadTask();
			mDownloadTask.setUrl(fileInfo.getUri());
			mDownloadTask.setName(fileInfo.getName());
			// The URI doubles as the task id through IDCreate, so two files with the same URI get
			// the same id.
			mDownloadTask.setId(fileInfo.getUri());
			mDownloadManager.addDownloadTask(mDownloadTask, mDownloadCallback);
			return true;
		}
		return false;
	}

	@Override
	public void startDownloadPreviewFile(FileInfo fileInfo) {
		if (fileInfo != null) {
			DownloaderImpl.ensureDownloadFolderExists(downloadPath, downloadCachePath);
			String toPrint = String.format(Locale.US, "startDownloadPreviewFile: %s (%s)", fileInfo.getName(), fileInfo.getPreview());
			Log.d(TAG, toPrint);
			// Reinitialises the shared manager on every preview, with the same config that
			// startDownload builds.
			initDownloadManager(context);
			mDownloadManager.setDownloadSavePath(downloadCachePath);
			mDownloadManager.setDownloadSaveCachePath(downloadCachePath);
			mDownloadTask = new DownloadTask();
			mDownloadTask.setUrl(fileInfo.getPreview());
			mDownloadTask.setName(fileInfo.getName());
			mDownloadTask.setId(fileInfo.getPreview());
			mDownloadManager.addDownloadTask(mDownloadTask, mPreviewDownloadCallback);
		}
	}
	@Override
	public String getDownloadPreviewFilePath() {
		return getFileQueue().getDownloadPreviewPath();
	}
	
	private class IDCreate implements DownloadTaskIDCreator {
		@Override
		public String createId(DownloadTask task) {
			return task.getId();
		}
	}
	private void updateMediaStore(String path) {
		Intent intent_mount = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent_mount.setData(Uri.fromFile(new File(path)));
		this.context.sendBroadcast(intent_mount);
	}
	private DownloadListener mDownloadCallback = new DownloadListener() {

		@Override
		public void onDownloadStart(DownloadTask mission) {
			Log.d(TAG, "onDownloadStart");
			listener.onDownloadStart(queue.getDownloadingIndex(), 
					queue.getFrom(), mission.getDownloadFinishedSize());
			// Adds the previous file's size when a new file starts. For files of 100 and 50 bytes,
			// the total stays 0 for the first file and becomes 100 when the second starts.
			if (queue.getCurrentFileSize() > 0) {
				queue.setTotalFinishedSize(queue.getTotalFinishedSize() + queue.getCurrentFileSize());
			}
			queue.setCurrentFileSize(mission.getDownloadTotalSize());
		}
		
		@Override
		public void onDownloadResumed(DownloadTask mission) {
			
		}
		
		@Override
		public void onDownloadUpdated(DownloadTask mission, long downloadSize, long speed) {
			queue.setCurrentFileFinishedSize(downloadSize);
			queue.setSpeed(speed);
			listener.onDownloadUpdate(queue.getDownloadingIndex(), downloadSize, queue.getTotalFinishedSize(), speed);
		}
		
		@Override
		public void onDownloadPaused(DownloadTask mission) {
			
		}
		
		@Override
		public void onDownloadSucceed(DownloadTask mission) {
			Log.d(TAG, "onDownloadFinished");
			// Advances the index before getDownloadingFile is read below, so the next file is the
			// one that starts.
			queue.increaseDownloadingIndex();
			mDownloadManager.removeDownloadTaskListener(mission);
			updateMediaStore(mission.getDownloadSavePath());
			listener.onDownloadPerFileFinished();
			// Returns false at the end of the queue or after a cancel has cleared downloading, and
			// either case ends the run here.
			if (!startDownloadFile(queue.getDownloadingFile())) {
				downloading = false;
				listener.onDownloadFinished();
			}
		}

		@Override
		public void onDownloadCanceled(DownloadTask mission) {
			downloading = false;
			mDownloadManager.removeDownloadTaskListener(mission);
			listener.onDownloadCancelled();
		}

		@Override
		public void onDownloadRetry(DownloadTask mission) {

		} 

		@Override
		public void onDownloadFailed(DownloadTask mission) {
			Log.d(TAG, "onDownloadFailed");
			// A failure does not advance the queue or clear downloading. It only detaches the
			// listener and reports.
			mDownloadManager.removeDownloadTaskListener(mission);
			listener.onDownloadFailed();
		}

	};
	
	private DownloadListener mPreviewDownloadCallback = new DownloadListener() {
		
		@Override
		public void onDownloadStart(DownloadTask mission) {
			Log.d(TAG, "onDownloadStart");
		}

		@Override
		public void onDownloadResumed(DownloadTask mission) {
			
		}
		
		@Override
		public void onDownloadUpdated(DownloadTask mission, long downloadSize, long speed) {
		}
		
		@Override
		public void onDownloadPaused(DownloadTask mission) {
			
		}
		
		@Override
		public void onDownloadSucceed(DownloadTask mission) {
			Log.d(TAG, "onDownloadFinished");
			// Relies on setFileQueue having run, and the stored path is what
			// getDownloadPreviewFilePath returns.
			getFileQueue().setDownloadPreviewPath(mission.getDownloadSavePath());
			listener.onPreviewFileDownloadFinished(mission.getDownloadSavePath());
			mDownloadManager.removeDownloadTaskListener(mission);
		}

		@Override
		public void onDownloadCanceled(DownloadTask mission) {
			mDownloadManager.removeDownloadTaskListener(mission);
		}

		@Override
		public void onDownloadRetry(DownloadTask mission) {
			mDownloadManager.removeDownloadTaskListener(mission);
		} 

		@Override
		public void onDownloadFailed(DownloadTask mission) {
			Log.d(TAG, "onDownloadFailed");
			mDownloadManager.removeDownloadTaskListener(mission);
		}

	};

	@Override
	public void finishDownload() {
		// Unlike cancelDownload, this does not cancel the task or notify the listener.
		if (mDownloadManager != null) {
			mDownloadManager.close();
		}
		downloading = false;
	}

}
