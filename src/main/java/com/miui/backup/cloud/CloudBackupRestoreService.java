/*
 * A single shared transport stores backup files for the current account in remote directories and
 * reads them back. getInstance creates the instance once. When it is given a different non-null
 * account, it swaps the account and fetches a new auth token under sAccountLock. Each public
 * operation first checks that an account and token are present, then validates its arguments in a
 * fixed order and returns a distinct negative code for the first one that fails. It then snapshots
 * the account and token and works through RemoteDir and RemoteFile. Exceptions go through
 * handleException, where a 401 also refreshes the token so the caller's next attempt uses the new
 * one.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.File;
import java.io.IOException;
import java.util.List;

import miui.net.ExtendedAuthToken;
import miui.net.exception.MiCloudServerException;

public class CloudBackupRestoreService implements IBackupRestoreTransport
{
  private static final String TAG = CloudBackupRestoreService.class.getSimpleName();
  /**
   * Process-wide instance, created on the first getInstance call and reused afterwards, so the
   * Context passed on later calls is ignored.
   */
  private static CloudBackupRestoreService mSelf;
  /**
   * Guards mAccount, mExtToken and mExtTokenStr together, so a reader never sees an account paired
   * with another account's token.
   */
  private static Object sAccountLock = new Object();
  private Context mContext;
  private Account mAccount;
  private ExtendedAuthToken mExtToken;
  /**
   * Raw token string kept alongside the parsed token, because invalidating a token through
   * AccountManager needs the string form.
   */
  private String mExtTokenStr;

  private CloudBackupRestoreService(Context context)
  {
    mContext = context;
  }

  public static synchronized CloudBackupRestoreService getInstance(Context context, Account account) {
    if (mSelf == null) {
      mSelf = new CloudBackupRestoreService(context);
    }

    // A null account keeps the current one, and a matching name and type skips the refresh;
    // because sameAccount is false when either side is null, the first non-null account always
    // triggers a token fetch.
    boolean isSwitchAccount = (account != null) && (!sameAccount(account, mSelf.mAccount));
    if (isSwitchAccount) {
      synchronized (sAccountLock) {
        mSelf.mAccount = account;
        mSelf.updateExtToken();
      }
    }

    return mSelf;
  }

  private static boolean sameAccount(Account account1, Account account2) {
    return (account1 != null) && (account2 != null) && (account1.name.equals(account2.name)) && (account1.type.equals(account2.type));
  }

  private Account getAccount() {
    synchronized (sAccountLock) {
      return mAccount;
    }
  }

  private ExtendedAuthToken getExtToken() {
    synchronized (sAccountLock) {
      return mExtToken;
    }
  }

  private String getExtTokenStr() {
    synchronized (sAccountLock) {
      return mExtTokenStr;
    }
  }

  // Maps a server error to its HTTP status code; a 401 refreshes the auth token.
  private int handleException(Exception e, ExtendedAuthToken token) {
    // Stays -1000 for any exception that is not a server exception, so callers can tell local
    // failures apart from HTTP status codes.
    int ret = -1000;
    e.printStackTrace();
    if ((e instanceof MiCloudServerException)) {
      MiCloudServerException serverEx = (MiCloudServerException)e;
      ret = serverEx.statusCode;
      if (serverEx.statusCode == 401)
        invaildAndUpdateExtToken(token);
    }
    return ret;
  }

  public int listFilesInfo(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg, List<IBackupRestoreTransport.CloudFileInfo> result)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else if ((dataSet != null) && (!TextUtils.isEmpty(dataSet.deviceID))) {
      if ((pkg != null) && (!TextUtils.isEmpty(pkg.path))) {
        // The caller must pass an empty, non-null list, which is filled in place; a null or
        // already filled list gives -10.
        if ((result != null) && (result.isEmpty())) {
          Account account = getAccount();
          ExtendedAuthToken token = getExtToken();
          try {
            String dataPath = RemoteDir.getDataPath(dataSet.deviceID, pkg.path);
            RemoteDir dataDir = new RemoteDir(account, token, dataPath, pkg.path, null);
            // A missing data directory for this device and package gives -6, before any listing is
            // attempted.
            if (!dataDir.exists()) {
              ret = -6;
            }
            else {
              dataDir.listFilesInfo(result);
            }
          }
          catch (Exception e) {
            ret = handleException(e, token);
          }
        }
        else {
          ret = -10;
        }
      }
      else ret = -3;
    }
    else {
      ret = -2;
    }
    return ret;
  }

  public int backupData(String deviceID, IBackupRestoreTransport.Package pkg, String storageFileName, String inDataFilePath, IBackupRestoreTransport.IBackupRestoreCallback callback)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else if (TextUtils.isEmpty(deviceID)) {
      ret = -2;
    }
    else if ((pkg != null) && (!TextUtils.isEmpty(pkg.path))) {
      // After authentication the checks run in order: device ID (-2), package path (-3), storage
      // name (-10), then local file presence (-4).
      if (TextUtils.isEmpty(storageFileName)) {
        ret = -10;
      }
      else if (inDataFilePath == null) {
        ret = -4;
      }
      else {
        File dataFile = new File(inDataFilePath);
        if (!dataFile.exists()) {
          ret = -4;
        }
        else {
          Account account = getAccount();
          ExtendedAuthToken token = getExtToken();
          try {
            String devicePath = RemoteDir.getDevicePath(deviceID, pkg.path);
            String dataPath = RemoteDir.getDataPath(deviceID, pkg.path);
            RemoteDir deviceDir = new RemoteDir(account, token, devicePath, pkg.path, callback);
            RemoteDir dataDir = new RemoteDir(account, token, dataPath, pkg.path, callback);

            // The device directory is created before the package's data directory, and any nonzero
            // code from create is returned at once without uploading.
            if (!deviceDir.exists()) {
              ret = deviceDir.create();
              if (ret != 0)
                return ret;
            }
            if (!dataDir.exists()) {
              ret = dataDir.create();
              if (ret != 0)
                return ret;
            }
            RemoteFile uploadFile = new RemoteFile(dataDir, storageFileName);
            ret = uploadFile.upload(inDataFilePath);
          }
          catch (Exception e) {
            ret = handleException(e, token);
          }
        }
      } } else ret = -3;
    return ret;
  }

  public int getDataSets(String params, List<IBackupRestoreTransport.DataSet> result)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else if ((result != null) && (result.isEmpty())) {
      // A non-null params skips the remote lookup and yields exactly one DataSet, with params in
      // the position a listed device ID would take.
      if (params != null) {
        result.add(new IBackupRestoreTransport.DataSet(null, params, -1L));
      }
      else {
        Account account = getAccount();
        ExtendedAuthToken token = getExtToken();
        try {
          String devicePath = RemoteDir.getDevicePath(null, null);
          RemoteDir deviceDir = new RemoteDir(account, token, devicePath, null, null);
          if (!deviceDir.exists()) {
            ret = -6;
          }
          else {
            List deviceIds = deviceDir.listFiles();
            // A null listing returns 0 and leaves result empty, so callers see success with no
            // data sets.
            if (deviceIds == null)
              return 0;
            for (int i = 0; i < deviceIds.size(); i++) {
              String deviceID = (String)deviceIds.get(i);
              result.add(new IBackupRestoreTransport.DataSet(null, deviceID, -1L));
            }
          }
        }
        catch (Exception e) {
          ret = handleException(e, token);
        }
      }
    }
    else ret = -10;
    return ret;
  }

  public int getDataSetPacakges(IBackupRestoreTransport.DataSet dataSet, List<IBackupRestoreTransport.Package> result)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else if ((dataSet != null) && (!TextUtils.isEmpty(dataSet.deviceID))) {
      if ((result != null) && (result.isEmpty())) {
        Account account = getAccount();
        ExtendedAuthToken token = getExtToken();
        try {
          String devicePath = RemoteDir.getDevicePath(dataSet.deviceID, null);
          RemoteDir deviceDir = new RemoteDir(account, token, devicePath, null, null);

          // Unlike the other readers, this one lists without an existence check, so a missing
          // device directory surfaces through listFiles or its exception.
          List pkgNames = deviceDir.listFiles();
          if (pkgNames == null)
            return 0;
          for (int i = 0; i < pkgNames.size(); i++)
            result.add(new IBackupRestoreTransport.Package((String)pkgNames.get(i)));
        }
        catch (Exception e) {
          ret = handleException(e, token);
        }
      } else {
        ret = -10;
      }
    } else ret = -2;

    return ret;
  }

  public int restoreData(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg, String storageFileName, String outDataFilePath, IBackupRestoreTransport.IBackupRestoreCallback callback)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else if ((dataSet != null) && (!TextUtils.isEmpty(dataSet.deviceID))) {
      if ((pkg != null) && (!TextUtils.isEmpty(pkg.path))) {
        if (TextUtils.isEmpty(storageFileName)) {
          ret = -10;
        }
        else if (outDataFilePath == null) {
          // A null output path gives -5; the storage name is checked first, so an empty name with
          // a null path reports -10.
          ret = -5;
        }
        else {
          String dataPath = RemoteDir.getDataPath(dataSet.deviceID, pkg.path);
          Account account = getAccount();
          ExtendedAuthToken token = getExtToken();
          try {
            RemoteDir dataDir = new RemoteDir(account, token, dataPath, pkg.path, callback);
            if (!dataDir.exists()) {
              ret = -6;
            }
            else {
              RemoteFile downloadFile = new RemoteFile(dataDir, storageFileName);
              ret = downloadFile.download(outDataFilePath);
            }
          }
          catch (Exception e) {
            ret = handleException(e, token);
          }
        }
      } else ret = -3;
    } else ret = -2;

    return ret;
  }

  public int clearData(IBackupRestoreTransport.DataSet dataSet, IBackupRestoreTransport.Package pkg)
  {
    int ret = 0;
    boolean isAuthed = checkAccount();
    if (!isAuthed) {
      ret = -1;
    }
    else {
      Account account = getAccount();
      ExtendedAuthToken token = getExtToken();
      try {
        // With a device ID, this branch deletes per-package data for that device and then the
        // device directory itself, and the code of that final delete is returned.
        if ((dataSet != null) && (dataSet.deviceID != null) && (!dataSet.deviceID.equals(""))) {
          String devicePath = RemoteDir.getDevicePath(dataSet.deviceID, pkg != null ? pkg.path : null);
          RemoteDir deviceDir = new RemoteDir(account, token, devicePath, pkg != null ? pkg.path : null, null);
          // A non-null package path, even an empty one, takes this single-package branch because
          // it is tested with null only and not with isEmpty.
          if ((pkg != null) && (pkg.path != null)) {
            String dataPath = RemoteDir.getDataPath(dataSet.deviceID, pkg.path);
            RemoteDir dataDir = new RemoteDir(account, token, dataPath, pkg.path, null);
            ret = dataDir.delete();

            // A -6 from the delete means nothing was there and is tolerated; any other nonzero
            // code stops before the device directory is touched.
            if ((ret != 0) && (ret != -6))
              return ret;
          }
          else {
            List pkgNames = deviceDir.listFiles();
            if (pkgNames == null)
              return -7;
            for (int i = 0; i < pkgNames.size(); i++) {
              String pkgName = (String)pkgNames.get(i);
              String dataPath = RemoteDir.getDataPath(dataSet.deviceID, pkgName);
              RemoteDir dataDir = new RemoteDir(account, token, dataPath, null, null);
              ret = dataDir.delete();
              // Each package that is already gone (-6) is skipped; after every successful delete
              // the loop pauses 300 ms before the next one.
              if (ret != -6) {
                if (ret != 0)
                  return ret;
                BackupUtils.sleep(300L);
              }
            }
          }

          ret = deviceDir.delete();
        }
        else {
          // Without a device ID, the paths are built with a null device, and deletions run across
          // all devices before the data directory is deleted last.
          String dataPath = RemoteDir.getDataPath(null, pkg != null ? pkg.path : null);
          RemoteDir dataDir = new RemoteDir(account, token, dataPath, pkg != null ? pkg.path : null, null);
          if ((pkg != null) && (pkg.path != null)) {
            List deviceIds = dataDir.listFiles();
            if (deviceIds == null) {
              return -7;
            }
            for (int i = 0; i < deviceIds.size(); i++) {
              String devicePath = RemoteDir.getDevicePath((String)deviceIds.get(i), pkg.path);
              RemoteDir deviceDir = new RemoteDir(account, token, devicePath, pkg.path, null);
              ret = deviceDir.delete();
              // As above, -6 for a device that has nothing stored is tolerated, while any other
              // failure aborts the remaining devices.
              if ((ret != -6) && (ret != 0))
                return ret;
            }
          }
          else {
            String devicePath = RemoteDir.getDevicePath(null, null);
            RemoteDir deviceDir = new RemoteDir(account, token, devicePath, null, null);
            ret = deviceDir.delete();
            if ((ret != 0) && (ret != -6)) {
              return ret;
            }
          }
          ret = dataDir.delete();
        }
      }
      catch (Exception e) {
        ret = handleException(e, token);
      }
    }
    return ret;
  }

  private boolean checkAccount()
  {
    // A token that failed to load earlier is null, so every later call tries the fetch again
    // instead of failing permanently.
    if (mAccount == null)
      return false;
    if (mExtToken == null) {
      return updateExtToken();
    }
    return true;
  }

  // Refreshes the token only if the rejected one is still the current one.
  private void invaildAndUpdateExtToken(ExtendedAuthToken oldToken)
  {
    synchronized (sAccountLock) {
      String msg = "[invaildAndUpdateExtToken] oldToken[" + (oldToken != null) + "] nowToken[" + (mExtToken != null) + "]";

      Log.i(TAG, msg);
      // With no rejected token given, it fetches only when none is loaded, which avoids replacing
      // a token another thread just obtained.
      if (oldToken == null) {
        if (mExtToken == null)
          updateExtToken();
      } else if ((mExtToken == null) || ((oldToken.authToken.equals(mExtToken.authToken)) && (oldToken.security.equals(mExtToken.security))))
      {
        // Invalidation must come first because updateExtToken clears mExtTokenStr, and
        // invalidateAuthToken reads that string to tell AccountManager which token to drop.
        invalidateAuthToken();
        updateExtToken();
      }
    }
  }

  private boolean updateExtToken()
  {
    Log.i(TAG, "[updateExtToken]");
    synchronized (sAccountLock) {
      // Clearing both fields up front means a failed fetch leaves no stale token behind, so
      // checkAccount retries it next time.
      mExtTokenStr = null;
      mExtToken = null;
      int tryTime = 0;
      // At most three attempts are made, and the loop stops at the first string that parses; the
      // three checked exceptions are logged and retried, while other exceptions propagate.
      while (tryTime++ < 3) {
        try {
          Log.i(TAG, "[updateExtToken] getting auth token. authority: com.miui.backup.cloud.CloudAppProvider");
          AccountManager am = AccountManager.get(mContext);
          // getResult blocks, so this must not run on the main thread, where AccountManager throws
          // IllegalStateException. "brivator" is the auth token type, and true asks for a
          // notification on auth failure.
          AccountManagerFuture future = am.getAuthToken(mAccount, "brivator", null, true, null, null);
          if (future == null) {
            Log.e(TAG, "[updateExtToken] Null future.");
          }
          else if (future.getResult() == null) {
            Log.e(TAG, "[updateExtToken] Null future result.");
          }
          else {
            String extTokenStr = ((Bundle)future.getResult()).getString("authtoken");
            if (extTokenStr == null) {
              Log.w(TAG, "[updateExtToken] No ext token string.");
            }
            else
            {
              ExtendedAuthToken extToken = ExtendedAuthToken.parse(extTokenStr);
              if (extToken != null) {
                mExtTokenStr = extTokenStr;
                mExtToken = extToken;
                break;
              }
              Log.w(TAG, "[updateExtToken] Cannot parse ext token.");
            }
          }
        }
        catch (OperationCanceledException e) {
          Log.e(TAG, "[updateExtToken]", e);
        }
        catch (AuthenticatorException e) {
          Log.e(TAG, "[updateExtToken]", e);
        }
        catch (IOException e) {
          Log.e(TAG, "[updateExtToken]", e);
        }
      }
      boolean bool;
      if (mExtToken != null) {
        Log.i(TAG, "[updateExtToken] --> success");
        bool = true;

        return bool;
      }
      Log.i(TAG, "[updateExtToken] --> fail");

      bool = false;

      return bool;
    }
  }

  private boolean invalidateAuthToken() {
    Log.i(TAG, "[invalidateAuthToken]");
    AccountManager am = AccountManager.get(mContext);
    // Passes the cached string; if no token was ever loaded it is null.
    am.invalidateAuthToken(mAccount.type, getExtTokenStr());
    return true;
  }
}
