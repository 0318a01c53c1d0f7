/*
 * Backs up one installed app to the cloud by building files in a per-package temporary directory
 * and pushing them in a fixed order. The files are a full-backup tar of the app's data, zipped
 * together with a data info file, plus an icon PNG and an integrity flag file. The APK is also
 * pushed unless the app is a system app or the market already has it. execute runs createPkg, then
 * initFiles, which either reuses an earlier run's files or rebuilds them, then compares the tar's
 * SHA1 with the last successful backup's SHA1 before pushing. Two static maps keyed by package
 * name carry the tar SHA1 and a bitmask of already-pushed items from a failed attempt to the next
 * task in the same process, while retry counts and timestamps live in CloudBackupRecorder.
 */
package com.miui.backup.cloud;

import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.miui.backup.BackupUtils;
import com.miui.backup.Coder;
import com.miui.backup.IBackupManagerProxy;
import com.miui.backup.IBackupRestoreTransport;
import com.miui.backup.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class CloudAppBackupTask extends CloudBackupRestoreTask {
	private static final String TAG = CloudAppBackupTask.class.getSimpleName();

	private CloudAppDataInfo mDataInfo;
	private File mTmpDir;

	private File mDataInfoFile;
	private File mDataZipFile;
	private File mDataTarFile;
	private File mIconFile;
	private File mApkFile;
	private File mIntegrityFlagFile;

	/**
	 * Bitmask of items already pushed: 0x4 is the icon, 0x2 the APK, 0x8 the data zip and 0x10 the
	 * info file. The integrity flag has no bit, so it is pushed on every attempt.
	 */
	private int mSuccessItems;
	private String mDataSHA1;
	/**
	 * Both static maps are shared by every task instance and are always accessed while
	 * synchronized on the map itself. Entries survive a retry and are removed once retrying stops.
	 */
	private static final Map<String, Integer> sSuccessItemsCache = new HashMap<String, Integer>();
	private static final Map<String, String> sDataTarSHA1Cache = new HashMap<String, String>();

	CloudAppBackupTask(Context context, String pkgName, boolean manual, Condition condition) {
		super(context, pkgName, manual, condition, TAG);
		updateState(20);
		updateDeviceID(getDeviceID());
	}
	
	@Override
	protected int getCancelState() {
		return 26;
	}

	@Override
	protected void execute() {
		// needUpdate turns false only when the data is unchanged, so gcAndSaveState runs only
		// after an actual successful push.
		boolean needUpdate = true;
		boolean success = false;

		try {
			// A cancel check that returns here still runs the finally block, which goes to
			// setToStopRetry(false) instead of counting a retry.
			if (mCondition.getCancel()) return;
			moreLogI("[execute] pkg[" + mPkgName + "] start");
			updateState(21);

			mPkg = createPkg();
			// A null package or empty path means createPkg found no base number (-1). The finally
			// block then counts this as a failed attempt.
			if (mPkg == null || TextUtils.isEmpty(mPkg.path)) {
				updateState(25);
				return;
			}

			if (mCondition.getCancel()) return;
			if (!initFiles()) {
				updateState(25);
				return;
			}

			updateVersionName(mDataInfo.mVersionName);
			// The reported size combines the tar length stored in mSize with the package file
			// size.
			updateSize(mDataInfo.mSize + mDataInfo.mPkgFileSize);

			if (isNewData()) {
				if (mCondition.getCancel()) return;
				updateState(23);
				if (!pushToService()) {
					logE("[execute] pkg[" + mPkg + "] pushToSerive fail");
					updateState(25);
					return;
				}
			} else {
				needUpdate = false;
				moreLogI("[execute] pkg[" + mPkg + "] data unchanged, don't need update");
			}

			moreLogI("[execute] pkg[" + mPkg + "] finished");
			updateState(24);
			success = true;
		} catch (Exception e) {
			logE("[execute] pkg[" + mPkg + "] execption");
			updateState(25);
			e.printStackTrace();
		} finally {
			if (needUpdate && success) {
				gcAndSaveState();
			}

			// A cancelled task clears its temporary files and caches without raising the retry
			// count. deleteTmpFiles tolerates a null mTmpDir when cancellation happens before
			// initFiles.
			if (!mCondition.getCancel()) {
				updateRecorder(success);
			} else {
				setToStopRetry(false);
			}
		}
	}

	private void gcAndSaveState() {
		SyncHelper.getInstance().gcAndSaveState(mPkgName,
			BackupUtils.getBaseNum(mPkg), mCondition, mTmpDir);
	}

	/**
	 * A missing recorded SHA1 counts as new data. A null mDataSHA1 also counts as new, because
	 * equals(null) is false.
	 */
	private boolean isNewData() {
		String lastBackupedDataSHA1 = getDataSHA1();
		if (lastBackupedDataSHA1 == null || !lastBackupedDataSHA1.equals(mDataSHA1))
			return true;
		return false;
	}

	private void deleteTmpFiles() {
		if (mTmpDir != null && mTmpDir.exists()) {
			SysUtils.deleteDir(mTmpDir);
		}
	}

	/**
	 * With recorder counts 0, 1 and 2 the task is set to retry. At a count of 3 it stops without
	 * success.
	 */
	private void updateRecorder(boolean success) {
		if (success) {
			setToStopRetry(true);
		} else if (getRetryCnt() < 3) {
			setToRetry();
		} else {
			setToStopRetry(false);
		}
	}

	/**
	 * Only a successful stop records the backup time and SHA1. A later run therefore keeps
	 * comparing against the last successful upload.
	 */
	private void setToStopRetry(boolean success) {
		if (success) {
			setLastBackupTime();
			setDataSHA1();
		}
		setLastStopTime();
		resetRetryCnt();
		resetLastTryTime();
		deleteTmpFiles();
		synchronized (sDataTarSHA1Cache) {
			sDataTarSHA1Cache.remove(mPkgName);
		}
		synchronized (sSuccessItemsCache) {
			sSuccessItemsCache.remove(mPkgName);
		}
	}

	private void setLastBackupTime() {
		CloudBackupRecorder.getInstance().setLastBackupTime(mPkgName, System.currentTimeMillis());
	}

	private void setLastStopTime() {
		CloudBackupRecorder.getInstance().setLastStopTime(mPkgName, System.currentTimeMillis());
	}

	private void setDataSHA1() {
		CloudBackupRecorder.getInstance().setDataSHA1(mPkgName, mDataSHA1);
	}

	private String getDataSHA1() {
		return CloudBackupRecorder.getInstance().getDataSHA1(mPkgName);
	}

	/**
	 * Saving the bitmask lets the next attempt skip items already uploaded. The SHA1 cache entry
	 * set in prepareDataFile is left in place so the reuse path in initFiles can find it.
	 */
	private void setToRetry() {
		synchronized (sSuccessItemsCache) {
			sSuccessItemsCache.put(mPkgName, mSuccessItems);
		}

		setLastTryTime();
		incRetryCnt();
	}

	private void resetLastTryTime() {
		CloudBackupRecorder.getInstance().setLastTryTime(mPkgName, 0L);
	}
	
	private void setLastTryTime() {
		CloudBackupRecorder.getInstance().setLastTryTime(mPkgName, System.currentTimeMillis());
	}

	private int getRetryCnt() {
		return CloudBackupRecorder.getInstance().getRetryCnt(mPkgName);
	}

	private void incRetryCnt() {
		CloudBackupRecorder.getInstance().incRetryCnt(mPkgName);
	}

	private void resetRetryCnt() {
		CloudBackupRecorder.getInstance().resetRetryCnt(mPkgName);
	}

	private File getTmpDir() {
		return BackupUtils.getBackupPkgTmpDir(mContext, mPkgName);
	}

	private String getDeviceID() {
		return CloudUtils.Device.getUuid();
	}

	/**
	 * prepareIcon returns nothing, so an icon failure does not fail preparation. The total size is
	 * measured only after every file has been written.
	 */
	private boolean prepareDataStuff() {
		boolean result = false;
		if (prepareDataFile()) {
			prepareIcon();
			if (prepareIntegrityFlagFile()) {
				mTotalSize = getTotalPushSize();
				result = true;
			}
		}
		return result;
	}

	private long getTotalPushSize() {
		// The APK is left out for system apps, matching the skip in pushToService.
		long size = mDataInfoFile.length()
				+ mIconFile.length()
				+ mIntegrityFlagFile.length() 
				+ mDataZipFile.length()
				+ (isSystemApp() ? 0 : mApkFile.length());
		return size;
	}

	private boolean initFiles() {
		boolean result = false;
		mTmpDir = getTmpDir();
		mApkFile = getAppFile();
		mDataZipFile = getDataZipFile();
		mDataTarFile = getDataTarFile();
		mDataInfoFile = getDataInfoFile();
		mIconFile = getIconFile();
		mIntegrityFlagFile = getIntegrityFlagFile();

		boolean hasDataTarSHA1Cache = false;
		synchronized (sDataTarSHA1Cache) {
			hasDataTarSHA1Cache = sDataTarSHA1Cache.containsKey(mPkgName);
		}

		// data 上次未备份完
		if (!mManual && hasDataTarSHA1Cache && mDataInfoFile.exists() && mDataZipFile.exists() && mIconFile.exists() &&
				mIntegrityFlagFile.exists() && checkOldDataValid() &&
				(("com.miui.home".equals(mPkgName) ?
					System.currentTimeMillis() - mDataZipFile.lastModified() < 24 * 60 * 60 * 1000 :
					System.currentTimeMillis() - mDataZipFile.lastModified() < 12 * 60 * 60 * 1000))) {
			moreLogI("[initFiles] pkg[" + mPkg + "] reuse existed data");
			mDataInfo = (CloudAppDataInfo) CloudDataInfoFactory.createDataInfo(mDataInfoFile);
			mTotalSize = getTotalPushSize();
			synchronized (sSuccessItemsCache) {
				mSuccessItems = sSuccessItemsCache.containsKey(mPkgName) ?
						sSuccessItemsCache.get(mPkgName) : 0;
			}
			synchronized (sDataTarSHA1Cache) {
				mDataSHA1 = sDataTarSHA1Cache.get(mPkgName);
			}
			result = true;
		} else {
			// The rebuild path wipes the temporary directory and resets the bitmask to 0 in the
			// cache, so every item is pushed again.
			deleteTmpFiles();
			mSuccessItems = 0;
			synchronized (sSuccessItemsCache) {
				sSuccessItemsCache.put(mPkgName, mSuccessItems);
			}
			
			mDataSHA1 = null;
			synchronized (sDataTarSHA1Cache) {
				sDataTarSHA1Cache.remove(mPkgName);
			}

			// 空间不足
			if (!enoughSpace()) {
				logE("[initFiles] pkg[" + mPkg + "] don't have enough space");
			} else if (!mTmpDir.exists() && !mTmpDir.mkdir()) {
				logE("[initFiles] pkg[" + mPkg + "] dir[" + mTmpDir.getPath() + "] mkdir fail");
			} else {
				result = prepareDataStuff();
			}
		}
		return result;
	}

	/**
	 * Extracts the info file stored inside the zip under a "_"-prefixed name and checks that it
	 * parses. The APK MD5 is then taken from the standalone info file and compared with the
	 * installed package's MD5, so an app update since the earlier run rejects reuse. Any
	 * IOException yields false.
	 */
	private boolean checkOldDataValid() {
		boolean result = false;
		try {
			File tmpDataInfoFile = new File(mTmpDir, "_" + mDataInfoFile.getName());
			ZipFile zipFile = new ZipFile(mDataZipFile);
			SysUtils.unzip(mContext, zipFile, mDataInfoFile.getName(), tmpDataInfoFile.getName(), mTmpDir);
			if (tmpDataInfoFile.exists()) {
				CloudDataInfo di1 = CloudDataInfoFactory.createDataInfo(mDataInfoFile);
				CloudDataInfo di2 = CloudDataInfoFactory.createDataInfo(tmpDataInfoFile);
				tmpDataInfoFile.delete();
				if (di1 != null && di2 != null &&
						(di1 instanceof CloudAppDataInfo) && (di2 instanceof CloudAppDataInfo)) {
					CloudAppDataInfo adi1 = (CloudAppDataInfo) di1;
					if (adi1.mPkgFileMD5 != null &&
							adi1.mPkgFileMD5.equals(getLocalAppManager().getPkgFileMD5(mPkgName))) {
						result = true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean enoughSpace() {
		// 50 * 1024 * 1024 is 52,428,800 bytes of free space required on the SD card.
		return SysUtils.enoughSpaceOnSdCard(50 * 1024 * 1024);
	}

	private File getAppFile() {
		String path = BackupUtils.getAppFilePath(mContext, mPkgName);
		return path == null ? null : new File(path);
	}

	private File getDataZipFile() {
		return new File(mTmpDir, BackupUtils.getDataZipFileName(mPkgName));
	}

	private File getDataTarFile() {
		return new File(mTmpDir, BackupUtils.getDataTarFileName(mPkgName));
	}

	private File getDataInfoFile() {
		return new File(mTmpDir, BackupUtils.getDataInfoFileName(mPkgName));
	}

	private File getIconFile() {
		return new File(mTmpDir, BackupUtils.getIconFileName(mPkgName));
	}

	private File getIntegrityFlagFile() {
		return new File(mTmpDir, BackupUtils.getIntegrityFlagFileName());
	}

	// 准备需要的data文件
	private boolean prepareDataFile() {
		boolean result = false;
		if (prepareBackupDataFile() && prepareDataInfoFile() && compressDataFile()) {
			mDataSHA1 = Coder.encodeSHA1(mDataTarFile);
			if (mDataSHA1 != null) {
				synchronized (sDataTarSHA1Cache) {
					sDataTarSHA1Cache.put(mPkgName, mDataSHA1);
				}
			}
			mDataTarFile.delete();
			result = true;
		}
		return result;
	}

	private boolean prepareBackupDataFile() {
		// Runs a full backup of just this package through the system "backup" service, streaming
		// into the tar file.
		IBackupManagerProxy backupManager = new IBackupManagerProxy(IBackupManager.Stub.asInterface(ServiceManager.getService("backup")));

		if (mDataTarFile.exists()) {
			mDataTarFile.delete();
		}

		try {
			mDataTarFile.createNewFile();
			ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(mDataTarFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
			backupManager.fullBackup(parcelFileDescriptor, false, false, false, false, new String[]{mPkgName});
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception removes the partial tar so a later run cannot mistake it for a
			// complete backup.
			if (mDataTarFile.exists()) {
				mDataTarFile.delete();
			}
			return false;
		} finally {
			// This sits in finally, so the home intent for com.miui.home is sent whether the
			// backup succeeded or failed.
			if ("com.miui.home".equals(mPkgName)) {
				moreLogI("restart home");

				Intent intent = new Intent("android.intent.action.MAIN", null);
				intent.addCategory("android.intent.category.HOME");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mContext.startActivity(intent);
			}
		}

		return true;
	}

	/**
	 * The zip holds the data info file and the tar under their standard names. A failed close
	 * also fails the compression.
	 */
	private boolean compressDataFile() {
		if (mDataZipFile.exists()) {
			mDataZipFile.delete();
		}

		boolean result = false;
		ZipOutputStream zipStream = null;
		try {
			mDataZipFile.createNewFile();
			zipStream = new ZipOutputStream(new FileOutputStream(mDataZipFile));

			SysUtils.zip(zipStream, mDataInfoFile, BackupUtils.getDataInfoFileName(mPkgName));
			SysUtils.zip(zipStream, mDataTarFile, BackupUtils.getDataTarFileName(mPkgName));
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * When an item was pushed earlier, its length is still added to mHadTransLen so progress keeps
	 * adding up toward mTotalSize.
	 */
	private boolean pushIcon() throws InterruptedException {
		boolean result;
		if ((mSuccessItems & 0x4) == 0) {
			result = pushFile(BackupUtils.getIconFileName(mPkgName), mIconFile);
			if (result) {
				mSuccessItems |= 0x4;
			}
		} else {
			result = true;
			moreLogI("[pushIcon] has push success at last time");
			mHadTransLen += mIconFile.length();
			updateProgress();
		}
		return result;
	}

	private boolean pushApk() throws InterruptedException {
		boolean result = true;
		if ((mSuccessItems & 0x2) == 0) {
			// The market check uses the MD5 from the data info. A match marks the APK as done
			// without uploading it.
			boolean apkInMarket = apkInMarket();
			if (apkInMarket) {
				moreLogI("[pushApk] pkg[" + mPkg + "] apk exist in market, skip");
				mHadTransLen += mApkFile.length();
				updateProgress();
				mSuccessItems |= 0x2;
			} else {
				result = pushFile(BackupUtils.getApkFileName(mPkgName), mApkFile);
				if (result) {
					mSuccessItems |= 0x2;
				}
			}
		} else {
			moreLogI("[pushApk] has push success at last time");
			mHadTransLen += mApkFile.length();
			updateProgress();
		}
		return result;
	}

	private boolean apkInMarket() {
		return CloudMarketHelper.getInstance().apkInMarket(mPkgName, mDataInfo.mPkgFileMD5);
	}

	private boolean pushDataFile() throws InterruptedException {
		boolean result;
		if ((mSuccessItems & 0x8) == 0) {
			result = pushFile(BackupUtils.getDataZipFileName(mPkgName), mDataZipFile);
			if (result) {
				mSuccessItems |= 0x8;
			}
		} else {
			result = true;
			moreLogI("[pushDataFile] has push success at last time");
			mHadTransLen += mDataZipFile.length();
			updateProgress();
		}
		return result;
	}

	private boolean pushDataInfoFile() throws InterruptedException {
		boolean result;
		if ((mSuccessItems & 0x10) == 0) {
			result = pushFile(BackupUtils.getDataInfoFileName(mPkgName), mDataInfoFile);
			if (result) {
				mSuccessItems |= 0x10;
			}
		} else {
			result = true;
			moreLogI("[pushDataInfoFile] has push success at last time");
			mHadTransLen += mDataInfoFile.length();
			updateProgress();
		}
		return result;
	}

	private boolean pushIntegrityFlagFile() throws InterruptedException {
		// With no bitmask bit, this file is re-sent on every attempt. Because pushToService
		// short-circuits, it is sent only after every other item has succeeded.
		return pushFile(BackupUtils.getIntegrityFlagFileName(), mIntegrityFlagFile);
	}

	private boolean pushToService() throws InterruptedException {
		// Evaluation stops at the first failed push. The bitmask keeps the items that succeeded
		// before it, so a retry resumes there.
		return pushIcon() && (isSystemApp() || pushApk()) && pushDataFile() && pushDataInfoFile() && pushIntegrityFlagFile();
	}

	private IBackupRestoreTransport.Package createPkg() {
		IBackupRestoreTransport.Package pkg;

		long baseNum = SyncHelper.getInstance().getBackupBaseNum(mPkgName, mCondition);
		// The increment number is always 0 here, so only the base number from SyncHelper varies.
		long incNum = 0;
		if (baseNum == -1) {
			logE("[createPkg] pkg[" + mPkgName + "] createPkg fail");
			pkg = null;
		} else {
			moreLogI("[createPkg] pkg[" + mPkgName + "] baseNum[" + baseNum + "] incNum[" + incNum + "]");
			pkg = BackupUtils.getRemotePkg(mPkgName, baseNum, incNum);
		}

		return pkg;
	}

	private boolean prepareDataInfoFile() {
		mDataInfo = getLocalAppManager().getCloudAppDataInfo(mPkgName);
		if (mDataInfo == null) {
			return false;
		}
		// mSize is the tar's length, so this must run after prepareBackupDataFile has written the
		// tar.
		mDataInfo.mSize = mDataTarFile.length();
		return mDataInfo.write(mDataInfoFile);
	}

	private LocalAppManager getLocalAppManager() {
		return LocalAppManager.getInstance();
	}

	private void prepareIcon() {
		Drawable drawable = BackupUtils.getDrawable(mContext, mPkgName);
		File iconFile = getIconFile();
		Bitmap bm = BackupUtils.drawableToBitmap(drawable);
		BackupUtils.writeBitmapToPngFile(bm, iconFile);
	}

	/**
	 * Returns false only when creating or writing the file fails. An error on close is printed and
	 * ignored.
	 */
	private boolean prepareIntegrityFlagFile() {
		boolean result = true;
		if (mIntegrityFlagFile.exists()) {
			mIntegrityFlagFile.delete();
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(mIntegrityFlagFile);
			writer.write(BackupUtils.getIntegrityFlagFileContent());
		} catch (IOException e) {
			e.printStackTrace();
			logE("[prepareIntegrityFlagFile] pkg[" + mPkg + "] fail");
			result = false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private boolean isSystemApp() {
		return LocalAppManager.getInstance().isSystemApp(mPkgName);
	}

}
