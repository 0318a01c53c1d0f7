/*
 * A base for cloud tasks that moves one file per call through the backup transport, either
 * uploading it or downloading it, with bounded retries and progress reports. Progress combines
 * bytes from files already finished (mHadTransLen) with bytes of the current file (mTransLen)
 * against mTotalSize. Each transfer callback updates mTransLen and returns mCondition.meet(), so
 * the transport can stop early when the condition no longer holds. Before each attempt the
 * condition is checked, the task waits for a connection if needed, and then the condition is
 * checked again.
 */
package com.miui.backup.cloud;

import android.content.Context;

import com.miui.backup.IBackupRestoreTransport;

import java.io.File;

abstract class CloudBackupRestoreTask extends CloudTask
{
  protected IBackupRestoreTransport.DataSet mDataSet;
  protected IBackupRestoreTransport.Package mPkg;
  protected long mTotalSize;
  protected long mTransLen;
  protected long mHadTransLen;
  /**
   * Starts at -1 so the first computed percentage, even 0, is always reported.
   */
  private int mLastProgress = -1;

  CloudBackupRestoreTask(Context context, String logPrefix, boolean hold, Condition condition, String tag) {
    super(context, logPrefix, hold, condition, tag);
  }

  protected void updateProgress()
  {
    // A zero or negative total skips reporting entirely, which also avoids dividing by zero.
    if (mTotalSize > 0L) {
      long totalTransLen = mHadTransLen + mTransLen;
      // With a total of 1000 and earlier files plus this one at 250, it reports 25. Once they
      // pass 1000, it stays at 100.
      int len = totalTransLen > mTotalSize ? 100 : (int)(totalTransLen * 100L / mTotalSize);
      if (mLastProgress != len) {
        mLastProgress = len;
        updateProgress(len);
      }
    }
  }

  boolean pushFile(final String storageFileName, File file)
    throws InterruptedException
  {
    boolean result;
    if (mCondition.getCancel()) {
      result = false; return result;
    }

    int result1 = -1000;
    IBackupRestoreTransport transport = getTransportService();
    if (transport == null) {
      result = false; return result;
    }

    int i = 0;
    while (i++ < mMaxRetryCnt) {
      boolean meet = mCondition.meetWithoutConnect();
      if (!meet)
        return false;
      waitForConnectIfNeed();
      meet = mCondition.meetWithoutConnect();
      if (!meet)
        return false;
      int retryInterval;
      // Reset on each attempt so bytes from a failed attempt are not added to the running total
      // along with the retry's bytes.
      mTransLen = 0L;
      result1 = transport.backupData(CloudUtils.Device.getUuid(), mPkg, storageFileName, file.getPath(), new IBackupRestoreTransport.IBackupRestoreCallback() {
        public boolean OnTransData(long transLen) {
          CloudBackupRestoreTask.this.mTransLen = transLen;
          CloudBackupRestoreTask.this.updateProgress();
          return CloudBackupRestoreTask.this.mCondition.meet();
        }
      });
      // Token was refreshed on 401: restart the retry count.
      if (result1 == 401) {
        i = 0;
        continue;
      }

      if (result1 == 0) {
        break;
      }

      moreLogE("{pushFile} pkg[" + mPkg + "] file[" + file.getName() + "] result[" + result1 + "] retryCnt[" + i + "]");

      // LEVEL1 picks the backoff for uploads; a non-positive interval means the error is not worth
      // retrying and ends the loop.
      retryInterval = CloudUtils.getRetryInterval(result1, CloudUtils.RetryIntervalLevel.LEVEL1);
      if (retryInterval <= 0) break;
      Thread.sleep(retryInterval);
    }

    // The last attempt's bytes are added even on failure, so later files continue the percentage
    // from where this one stopped.
    this.mHadTransLen += this.mTransLen;

    if (result1 == 0) {
      result = true; return result;
    }

    logE("[pushFile] pkg[" + mPkg + "] file[" + file.getName() + "] fail");
    result = false;

    return result;
  }

  protected boolean pullFile(final String storageFileName, File file)
    throws InterruptedException
  {
    boolean result;
    if (mCondition.getCancel()) {
      result = false; return result;
    }

    // Takes the transport from CloudDataCenter rather than from getTransportService as pushFile
    // does.
    IBackupRestoreTransport transport = CloudDataCenter.getInstance().getTransportService();
    if (transport == null) {
      result = false; return result;
    }

    int result1 = -1000;

    int i = 0;
    while (i++ < mMaxRetryCnt) {
      boolean meet = mCondition.meetWithoutConnect();
      if (!meet)
        return false;
      waitForConnectIfNeed();
      meet = mCondition.meetWithoutConnect();
      if (!meet)
        return false;
      int retryInterval;
      mTransLen = 0L;
      result1 = transport.restoreData(mDataSet, mPkg, storageFileName, file.getPath(), new IBackupRestoreTransport.IBackupRestoreCallback()
      {
        public boolean OnTransData(long transLen) {
          CloudBackupRestoreTask.this.mTransLen = transLen;
          CloudBackupRestoreTask.this.updateProgress();
          return CloudBackupRestoreTask.this.mCondition.meet();
        }
      });
      // Token was refreshed on 401: this attempt does not count.
      if (result1 == 401) {
        i--;
        continue;
      }
      if (result1 == 0)
        break;
      // -6 means the remote data directory does not exist, so retrying cannot help; the loop stops
      // and the method returns false.
      if (result1 == -6)
        break;
      moreLogE("[pullFile] pkg[" + mPkg + "] file[" + file.getName() + "] result[" + result1 + "] retryCnt[" + i + "]");

      // Downloads use the LEVEL2 backoff table instead of the LEVEL1 table used for uploads.
      retryInterval = CloudUtils.getRetryInterval(result1, CloudUtils.RetryIntervalLevel.LEVEL2);
      if (retryInterval <= 0) break;
      Thread.sleep(retryInterval);
    }

    this.mHadTransLen += this.mTransLen;

    if (result1 == 0) {
      result = true; return result;
    }

    logE("[pullFile] pkg[" + mPkg + "] file[" + file.getName() + "] fail");
    result = false;

    return result;
  }
}
