/*
 * Represents one directory on the cloud storage service and wraps the remote calls that check,
 * create, list and recursively delete it. Each instance carries the account, token, path and
 * progress callback it was built with, and RemoteFile objects read these fields from their parent
 * directory. The remote id is looked up in CloudFileIdHolder by path at construction and is filled
 * in by exists() or create(). Calls that put mId into a URL therefore depend on the id being known
 * first.
 */
package com.miui.backup.cloud;

import android.accounts.Account;

import com.miui.backup.BackupUtils;
import com.miui.backup.IBackupRestoreTransport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.net.ExtendedAuthToken;
import miui.net.exception.MiCloudServerException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDir {

    /**
     * Entry of a directory listing as built by CheckResult.checkListDirExtra; delete() reads only
     * name and type, and acts only on the types "dir" and "file".
     */
    public static class FileInfo {
        String id;
        String name;
        String type;

        public FileInfo(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    public Account mAccount;
    public ExtendedAuthToken mToken;
    public String mPath;
    /**
     * Remote id of mPath; null until it is found in CloudFileIdHolder or resolved by exists() or
     * create().
     */
    public String mId;
    public String mPkgName;
    /**
     * Progress callback handed down to child directories and read by RemoteFile.OnTransData.
     */
    public IBackupRestoreTransport.IBackupRestoreCallback mCallback;

    public RemoteDir(Account account, ExtendedAuthToken token, String path, String pkgName,
            IBackupRestoreTransport.IBackupRestoreCallback callback) {
        mAccount = account;
        mToken = token;
        mPath = path;
        mPkgName = pkgName;
        mCallback = callback;
        mId = CloudFileIdHolder.getId(path);
    }

    /**
     * Builds the device-first path, appending the package only when a device id is given, so
     * ("d1", "pkg") gives "/devices/d1/pkg" and (null, "pkg") gives just "/devices".
     */
    public static String getDevicePath(String deviceID, String pkgName) {
        String path = "/devices";
        if (deviceID != null) {
            path += "/" + deviceID;
            if (pkgName != null) {
                path += "/" + pkgName;
            }
        }
        return path;
    }

    /**
     * Same idea with the package first: ("d1", "pkg") gives "/app_data/pkg/d1", while a null
     * package drops the device too and yields "/app_data".
     */
    public static String getDataPath(String deviceID, String pkgName) {
        String path = "/app_data";
        if (pkgName != null) {
            path += "/" + pkgName;
            if (deviceID != null) {
                path += "/" + deviceID;
            }
        }
        return path;
    }

    /**
     * Returns true with no request when the id is already known. Otherwise it asks the info
     * endpoint about mPath and, if the path is found, caches the returned id both here and in
     * CloudFileIdHolder, so later objects for the same path skip the lookup.
     */
    public boolean exists() throws IllegalBlockSizeException, BadPaddingException, JSONException,
            IOException, MiCloudServerException {
        boolean exist = true;

        if (mId == null) {
            String url = CloudUtils.getInfoURL(mAccount);
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            BasicNameValuePair path = new BasicNameValuePair("path",
                    NetworkUtils.encodeData(mToken.security, mPath));
            nvps.add(path);
            JSONObject ret = CloudUtils.postToXiaomi(url, nvps, null, mAccount, mToken);
            exist = CheckResult.checkExist(ret);

            if (exist) {
                mId = CheckResult.getFileId(ret);
                CloudFileIdHolder.updateId(mPath, mId);
            }
        }

        return exist;
    }

    /**
     * Asks the server to create mPath with recursive set to "true"; a status of 0 stores the new
     * id, and any other status is returned unchanged with mId left as it was.
     */
    public int create() throws IllegalBlockSizeException, BadPaddingException, JSONException, IOException,
            MiCloudServerException {
        int statusCode;

        String url = CloudUtils.createDirURL(mAccount);
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        BasicNameValuePair path = new BasicNameValuePair("path",
                NetworkUtils.encodeData(mToken.security, mPath));
        nvps.add(path);
        BasicNameValuePair recursive = new BasicNameValuePair("recursive",
                NetworkUtils.encodeData(mToken.security, "true"));
        nvps.add(recursive);

        JSONObject ret = CloudUtils.postToXiaomi(url, nvps, null, mAccount, mToken);
        statusCode = CheckResult.checkCode(ret);
        if (statusCode == 0) {
            mId = CheckResult.getFileId(ret);
            CloudFileIdHolder.updateId(mPath, mId);
        }

        return statusCode;
    }

    /**
     * Returns null when the directory does not exist; otherwise it pages through the listing 500
     * names at a time, using the number of names gathered so far as the offset.
     */
    public List<String> listFiles() throws IllegalBlockSizeException, BadPaddingException, JSONException,
            IOException, URISyntaxException, MiCloudServerException, InterruptedException {
        List<String> fileNameList = null;

        boolean exist = exists();
        if (exist) {
            fileNameList = new ArrayList<String>();
            String url = CloudUtils.listDirURL(mAccount, mId);
            BasicNameValuePair countParams = new BasicNameValuePair("count",
                    NetworkUtils.encodeData(mToken.security, Integer.toString(500)));

            boolean isAll = false;
            // A page shorter than 500 names, or one that cannot be parsed, ends the loop. With
            // 1200 names the requests use offsets 0, 500 and 1000, and the last page of 200 stops
            // it.
            while (!isAll) {
                BasicNameValuePair offsetParams = new BasicNameValuePair("offset",
                        NetworkUtils.encodeData(mToken.security,
                                Integer.toString(fileNameList.size())));

                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(offsetParams);
                nvps.add(countParams);

                JSONObject ret = CloudUtils.getFromXiaomi(url, nvps, mAccount, mToken);
                List<String> list = CheckResult.checkListDir(mPath, ret);
                if (list != null) {
                    fileNameList.addAll(list);
                    if (list.size() < 500) {
                        isAll = true;
                    } else {
                        isAll = false;
                    }
                } else {
                    isAll = true;
                }
                // Pauses 300 ms after every page request, including the last one.
                Thread.sleep(300);
            }
        }

        return fileNameList;
    }

    /**
     * Deletes depth first: every child directory and file is removed before the directory itself.
     * The first non-zero child status is returned at once, leaving the remaining children and the
     * directory in place.
     */
    public int delete() throws JSONException, IllegalBlockSizeException, BadPaddingException, IOException,
            MiCloudServerException, URISyntaxException {
        int statusCode;

        // Returns -6 without contacting the server when the path is already marked removed or
        // cannot be found.
        if (CloudFileIdHolder.isIdRemoved(mPath) || !exists()) {
            statusCode = -6;

        } else {
            String url = CloudUtils.listDirURL(mAccount, mId);
            JSONObject ret = CloudUtils.getFromXiaomi(url, null, mAccount, mToken);
            List<FileInfo> fileInfos = CheckResult.checkListDirExtra(mPath, ret);

            if (fileInfos != null) {
                for (int i = 0; i < fileInfos.size(); i++) {
                    FileInfo info = fileInfos.get(i);
                    BackupUtils.sleep(300);
                    if (info.type.equals("dir")) {
                        // Child directories are built without a package name but share this
                        // object's token and callback.
                        RemoteDir entry = new RemoteDir(mAccount, mToken, mPath + "/" + info.name,
                                null, mCallback);
                        statusCode = entry.delete();
                        if (statusCode != 0) {
                            return statusCode;
                        }
                    } else if (info.type.equals("file")) {
                        RemoteFile entry = new RemoteFile(this, info.name);
                        statusCode = entry.delete();
                        if (statusCode != 0) {
                            return statusCode;
                        }
                    }
                }

                // Only reached after every child succeeded; the directory itself is then deleted
                // with permanent set, and its id is dropped from the holder on success.
                url = CloudUtils.deleteDirURL(mAccount, mId);
                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                BasicNameValuePair path = new BasicNameValuePair("permanent",
                        NetworkUtils.encodeData(mToken.security, "true"));
                nvps.add(path);
                ret = CloudUtils.postToXiaomi(url, nvps, null, mAccount, mToken);
                statusCode = CheckResult.checkCode(ret);

                if (statusCode == 0) {
                    CloudFileIdHolder.removeId(mPath);
                }
            } else {
                // -1000 is returned when the listing response cannot be parsed into entries.
                statusCode = -1000;
            }
        }

        return statusCode;
    }

    public void listFilesInfo(List<IBackupRestoreTransport.CloudFileInfo> fileInfoList)
            throws IllegalBlockSizeException, BadPaddingException, JSONException, IOException,
            URISyntaxException, MiCloudServerException {
        // Uses mId as it stands, without calling exists() first, and lets CheckResult append
        // entries to the caller's list.
        String url = CloudUtils.listDirURL(mAccount, mId);
        JSONObject ret = CloudUtils.getFromXiaomi(url, null, mAccount, mToken);
        CheckResult.checkListFilesInfo(mPath, ret, fileInfoList);
    }
}
