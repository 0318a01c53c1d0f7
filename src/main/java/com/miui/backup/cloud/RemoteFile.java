/*
 * Uploads, downloads and deletes a single file that lives under a RemoteDir, reusing the
 * directory's account, token, remote id and progress callback. An upload runs three server steps
 * in order: a create request carrying the hash returned by Utils.getUploadBody, a block transfer
 * through the KSS upload client, and a commit of the block and file metadata that the transfer
 * left in mUploadResult. A download first obtains transfer info from the server and keeps it in a
 * static per-path cache shared by all instances, then hands it to the KSS download client. Both
 * clients report progress through OnTransData, which forwards it to the directory's callback.
 */
package com.miui.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.kss.KssDef;
import cn.sybedor.kss.KssUpload;
import cn.sybedor.kss.appmaster.RequestDownloadParse;
import cn.sybedor.kss.appmaster.RequestUploadParse;
import cn.sybedor.kss.implement.HttpClientDownload;
import cn.sybedor.kss.implement.HttpClientUpload;
import cn.sybedor.kss.implement.KPDownloadTransControl;

import com.miui.backup.BackupApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.net.ExtendedAuthToken;
import miui.net.exception.MiCloudServerException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFile implements KssDef.OnUpDownload {

    /**
     * Download info from the server paired with the time it was stored; download() treats entries
     * older than VALID_PERIOD as absent.
     */
    private static class ValidJson {

        /**
         * 4 * 60 * 60 * 1000 = 14,400,000 ms, that is four hours.
         */
        static int VALID_PERIOD = 4 * 60 * 60 * 1000;

        JSONObject json;

        long cachedTime;

        ValidJson(JSONObject _json, long _cachedTime) {
            json = _json;
            cachedTime = _cachedTime;
        }
    }

    /**
     * Guards sDownloadJsonCache, which is static and so shared by every instance and thread.
     */
    private static Object sLock = new Object();
    /**
     * Keyed by remote path, so two RemoteFile objects for the same file share one entry.
     */
    private static Map<String, ValidJson> sDownloadJsonCache = new HashMap<String, ValidJson>();

    public RemoteDir mDir;
    public String mName;
    public String mPath;
    public String mId;
    private Context mContext;
    /**
     * Set by KSSUpload after a transfer and read by commit(), so commit() only has data once a
     * transfer has run on this instance.
     */
    private KssUpload.UploadResult mUploadResult;

    public RemoteFile(RemoteDir remoteDir, String remoteFileName) {
        mDir = remoteDir;
        mName = remoteFileName;
        mContext = BackupApp.getContext();

        mPath = mDir.mPath + "/" + mName;
        // Starts from the id cached for this path; a null id makes getRemoteFileId() look it up on
        // the server.
        mId = CloudFileIdHolder.getId(mPath);
    }

    /**
     * Listener hook for both transfer clients. Without a directory callback it always returns
     * true; otherwise it passes on whatever the callback returns.
     */
    @Override
    public boolean OnTransData(int transLen) {
        boolean ret = true;
        if (mDir.mCallback != null) {
            ret = mDir.mCallback.OnTransData(transLen);
        }
        return ret;
    }

    /**
     * Returns 0 on success, -9 if getUploadBody yields no hash, or otherwise the first non-zero
     * status from the create, transfer or commit step.
     */
    public int upload(String localFile) throws Exception {
        int statusCode = -9;

        InputStream inputStream = new BufferedInputStream(new FileInputStream(localFile));

        JSONObject body = new JSONObject();
        // Fills body with the upload description while reading the stream, and returns the hash
        // that is sent as sha1.
        String sha1 = Utils.getUploadBody(inputStream, body);

        if (sha1 != null) {
            inputStream.close();

            String url = CloudUtils.createFileURL(mDir.mAccount);
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            BasicNameValuePair parentId = new BasicNameValuePair("parent_id",
                    NetworkUtils.encodeData(mDir.mToken.security, mDir.mId));
            nvps.add(parentId);
            BasicNameValuePair name = new BasicNameValuePair("name",
                    NetworkUtils.encodeData(mDir.mToken.security, mName));
            nvps.add(name);
            BasicNameValuePair sha = new BasicNameValuePair("sha1",
                    NetworkUtils.encodeData(mDir.mToken.security, sha1));
            nvps.add(sha);

            JSONObject ret;
            String requestId;
            int retry = 0;

            // The create loop acts on CheckResult.checkUploadFile. A result of 1 ends the upload
            // as success with no transfer or commit, 2 deletes the remote copy and asks again, and
            // 50010 waits and asks again. A result of 0 starts the transfer, and anything else is
            // returned.
            while (true) {
                if (retry != 0) {
                    // From the second attempt on, the current attempt count is sent as the retry
                    // parameter.
                    nvps.add(new BasicNameValuePair("retry", NetworkUtils.encodeData(
                            mDir.mToken.security, String.valueOf(retry))));
                }

                ret = CloudUtils.postToXiaomi(url, nvps, body, mDir.mAccount, mDir.mToken);
                statusCode = CheckResult.checkUploadFile(ret);
                if (statusCode == 1) {
                    statusCode = 0;
                    return statusCode;

                } else if (statusCode == 2) {
                    // remove the existing remote file, then create it again
                    Thread.sleep(300);
                    statusCode = delete();
                    if (statusCode != 0) {
                        return statusCode;
                    }

                } else if (statusCode == 50010) {
                    // The server gives the wait in seconds, so a retryAfter of 3 becomes a 3000 ms
                    // sleep before the next try.
                    int retryAfter = ret.getJSONObject("data").getInt("retryAfter");
                    retryAfter = retryAfter * 1000;
                    Thread.sleep(retryAfter);
                    retry++;

                } else if (statusCode == 0) {
                    JSONObject data = ret.getJSONObject("data");
                    requestId = data.getString("upload_id");
                    // On OK the loop breaks and the commit runs with this upload_id; any other
                    // outcome is turned into a negative status by checkKSSResult.
                    KssDef.KssAPIResult result = KSSUpload(data, localFile);
                    if (result == KssDef.KssAPIResult.OK) {
                        break;
                    } else {
                        statusCode = checkKSSResult(result);
                        return statusCode;
                    }

                } else {
                    return statusCode;
                }
            }

            // The commit step keeps its own attempt count, starting again at 0, and repeats only
            // on 50010; its final status becomes the method's result.
            retry = 0;
            while (true) {
                ret = commit(mDir.mAccount, mDir.mToken, requestId, retry);
                int commitState = CheckResult.checkCode(ret);
                if (commitState == 50010) {
                    int retryAfter = ret.getJSONObject("data").getInt("retryAfter");
                    retryAfter = retryAfter * 1000;
                    Thread.sleep(retryAfter);
                    retry++;
                } else {
                    statusCode = commitState;
                    break;
                }
            }
        }

        return statusCode;
    }

    /**
     * Maps a transfer outcome to 0 for OK or to a status from -200 to -206. Outcomes without their
     * own case, such as DataCorrupted, fall through to -206.
     */
    public static int checkKSSResult(KssDef.KssAPIResult result) {
        int statusCode;
        switch (result) {
            case OK:
                statusCode = 0;
                break;
            case Cancel:
                statusCode = -201;
                break;
            case NetTimeout:
                statusCode = -202;
                break;
            case SpaceOver:
                statusCode = -203;
                break;
            case NeedRequest:
                statusCode = -204;
                break;
            case Error:
                statusCode = -200;
                break;
            case ServerDenyReadOnly:
                statusCode = -205;
                break;
            default:
                statusCode = -206;
                break;
        }
        return statusCode;
    }

    /**
     * Returns -6 when the remote id cannot be found. Otherwise it returns the server status if
     * getting the transfer info fails, or the mapped transfer outcome.
     */
    public int download(String localPath) throws Exception {
        int statusCode;

        if (getRemoteFileId()) {
            JSONObject ret;
            int retry = 0;

            while (true) {
                ret = null;
                boolean useCache = false;
                // Under the lock, a cached entry younger than four hours is used; an older one is
                // removed so that the request below replaces it.
                synchronized (sLock) {
                    ValidJson vj = sDownloadJsonCache.get(mPath);
                    if (vj != null && vj.json != null) {
                        if (System.currentTimeMillis() - vj.cachedTime <= ValidJson.VALID_PERIOD) {
                            useCache = true;
                            ret = vj.json;
                        }
                    }
                    if (!useCache) {
                        sDownloadJsonCache.remove(mPath);
                    }
                }

                if (!useCache) {
                    String url = CloudUtils.downloadFileURL(mDir.mAccount, mId);
                    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    while (true) {
                        if (retry != 0) {
                            nvps.add(new BasicNameValuePair("retry", NetworkUtils.encodeData(
                                    mDir.mToken.security, String.valueOf(retry))));
                        }

                        // The first request sends no parameters; only retries carry the retry
                        // count.
                        ret = CloudUtils.getFromXiaomi(url, retry != 0 ? nvps : null, mDir.mAccount,
                                mDir.mToken);
                        statusCode = CheckResult.checkCode(ret);
                        if (statusCode == 50010) {
                            int retryAfter = ret.getJSONObject("data").getInt("retryAfter");
                            retryAfter = retryAfter * 1000;
                            Thread.sleep(retryAfter);
                            retry++;
                            continue;
                        } else {
                            // Only successful responses are cached, so a failed request never
                            // leaves an entry behind.
                            if (statusCode == 0 && ret != null) {
                                synchronized (sLock) {
                                    sDownloadJsonCache.put(mPath, new ValidJson(ret,
                                            System.currentTimeMillis()));
                                }
                            }
                            break;
                        }
                    }

                    // A failed server response ends the outer loop with that status, before any
                    // transfer starts.
                    if (statusCode != 0) {
                        break;
                    }
                }

                JSONObject data = ret.getJSONObject("data");
                JSONObject kss = data.getJSONObject("kss");

                File localFile = new File(localPath);
                // Creates missing parent folders so that the transfer can write the target file.
                if (!localFile.getParentFile().exists()) {
                    localFile.getParentFile().mkdirs();
                }

                KssDef.KssAPIResult kssResult = KSSDownload(kss, new File(localPath));
                // a cached download info may be stale; drop it and request a fresh one
                if (useCache && kssResult == KssDef.KssAPIResult.DataCorrupted) {
                    synchronized (sLock) {
                        sDownloadJsonCache.remove(mPath);
                    }
                    // Loops back to fetch fresh transfer info. A DataCorrupted result from freshly
                    // fetched info is not retried and maps to -206.
                    continue;
                }

                statusCode = checkKSSResult(kssResult);
                break;
            }
        } else {
            statusCode = -6;
        }

        return statusCode;
    }

    /**
     * Returns 0 without a request when the file is marked removed or cannot be found, so deleting
     * a missing file counts as success. Otherwise it sends a permanent delete and drops the cached
     * id on success.
     */
    public int delete() throws JSONException, IllegalBlockSizeException, BadPaddingException, IOException,
            MiCloudServerException {
        int statusCode = 0;

        if (!CloudFileIdHolder.isIdRemoved(mPath) && getRemoteFileId()) {

            String url = CloudUtils.deleteFileURL(mDir.mAccount, mId);
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            BasicNameValuePair path = new BasicNameValuePair("permanent",
                    NetworkUtils.encodeData(mDir.mToken.security, "true"));
            nvps.add(path);
            JSONObject ret = CloudUtils.postToXiaomi(url, nvps, null, mDir.mAccount, mDir.mToken);
            statusCode = CheckResult.checkCode(ret);

            if (statusCode == 0) {
                CloudFileIdHolder.removeId(mPath);
            }
        } else {
            statusCode = 0;
        }

        return statusCode;
    }

    /**
     * Same lookup as RemoteDir.exists(): returns true at once if the id is known. Otherwise it
     * queries the info endpoint for mPath and caches a found id here and in CloudFileIdHolder.
     */
    private boolean getRemoteFileId() throws IllegalBlockSizeException, BadPaddingException,
            JSONException, IOException, MiCloudServerException {
        boolean exist = true;

        if (mId == null) {
            String url = CloudUtils.getInfoURL(mDir.mAccount);
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            BasicNameValuePair path = new BasicNameValuePair("path",
                    NetworkUtils.encodeData(mDir.mToken.security, mPath));
            nvps.add(path);
            JSONObject ret = CloudUtils.postToXiaomi(url, nvps, null, mDir.mAccount, mDir.mToken);
            exist = CheckResult.checkExist(ret);

            if (exist) {
                mId = CheckResult.getFileId(ret);
                CloudFileIdHolder.updateId(mPath, mId);
            }
        }

        return exist;
    }

    /**
     * Parses the "kss" string from the create response's data. A FileExisted state is only logged
     * and leaves the result at Error, which checkKSSResult turns into -200.
     */
    private final KssDef.KssAPIResult KSSUpload(JSONObject jsonObject, String localPath) throws Exception {
        KssDef.KssAPIResult result = KssDef.KssAPIResult.Error;
        InputStream input = null;
        KssUpload upload = null;
        try {
            input = new BufferedInputStream(new FileInputStream(localPath));
            RequestUploadParse uploadParseInfo = new RequestUploadParse();
            uploadParseInfo.parseRequestUploadInfo(jsonObject.getString("kss"));
            KssUpload.RequestUploadInfo.RequestUploadState requstUploadInfo =
                    uploadParseInfo.getRequestUploadState();
            if (requstUploadInfo == KssUpload.RequestUploadInfo.RequestUploadState.FileExisted) {
                Log.e("RemoteFile", "create should not return kss_file_existed");
            } else {
                upload = new HttpClientUpload(NetworkUtils.getHttpClient(), null);
                KssDef.NetState netState = CloudUtils.getNetState(mContext);
                // Passing this object as the listener routes transfer progress through
                // OnTransData.
                upload.init(uploadParseInfo, this, netState);
                result = upload.upload(input);
                mUploadResult = upload.getCommitInfo();
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (upload != null) {
                upload.terminal();
            }
        }

        return result;
    }

    /**
     * Feeds the whole kss object from the download info to the download client, which writes
     * through a KPDownloadTransControl bound to outfile; both objects are released in the finally
     * block even on an exception.
     */
    private final KssDef.KssAPIResult KSSDownload(JSONObject jsonObject, File outfile) throws Exception {
        KssDef.KssAPIResult result = KssDef.KssAPIResult.Error;
        HttpClientDownload download = null;
        KPDownloadTransControl transControl = null;
        try {
            RequestDownloadParse requestDownload = new RequestDownloadParse();
            requestDownload.parseRequestDownloadInfo(jsonObject.toString());
            download = new HttpClientDownload(NetworkUtils.getHttpClient(), null);
            KssDef.NetState netState = CloudUtils.getNetState(mContext);
            download.init(requestDownload, this, netState);
            transControl = new KPDownloadTransControl();
            transControl.init(outfile, true);
            result = download.download(transControl);
        } finally {
            if (transControl != null) {
                transControl.close();
            }
            if (download != null) {
                download.terminal();
            }
        }

        return result;
    }

    /**
     * Builds {"kss": {"file_meta": ..., "commit_metas": [{"commit_meta": ...}, ...]}} from
     * mUploadResult, with one commit_meta per block in block order, and posts it with the
     * upload_id. It returns null without any request if there is no upload result, any block meta
     * is empty, there are no blocks, or the file meta is empty.
     */
    private JSONObject commit(Account account, ExtendedAuthToken extendedAuthToken,
            String requestId, int retry) throws JSONException, IOException,
            IllegalBlockSizeException, BadPaddingException, MiCloudServerException {
        JSONObject ret = null;
        if (mUploadResult != null) {
            JSONArray commitMetas = new JSONArray();
            for (int j = 0; j < mUploadResult.getBlockCount(); j++) {
                if (!TextUtils.isEmpty(mUploadResult.getBlockCommitMeta(j))) {
                    JSONObject commitMeta = new JSONObject();
                    commitMeta.put("commit_meta", mUploadResult.getBlockCommitMeta(j));
                    commitMetas.put(commitMeta);
                } else {
                    Log.e("RemoteFile", "commit meta (" + j + ") is null.");
                    return ret;
                }
            }
            if (!TextUtils.isEmpty(mUploadResult.getFileMeta())) {
                if (commitMetas.length() == 0) {
                    Log.e("RemoteFile", "commit metas is empty.");
                    return ret;
                }

                JSONObject fileMeta = new JSONObject();
                fileMeta.put("file_meta", mUploadResult.getFileMeta());
                fileMeta.put("commit_metas", commitMetas);

                JSONObject commitInfo = new JSONObject();
                commitInfo.put("kss", fileMeta);

                String url = CloudUtils.commitFileURL(mDir.mAccount);
                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                BasicNameValuePair uploadId = new BasicNameValuePair("upload_id",
                        NetworkUtils.encodeData(mDir.mToken.security, requestId));
                nvps.add(uploadId);
                if (retry != 0) {
                    nvps.add(new BasicNameValuePair("retry", NetworkUtils.encodeData(
                            mDir.mToken.security, String.valueOf(retry))));
                }

                ret = CloudUtils.postToXiaomi(url, nvps, commitInfo, account, extendedAuthToken);
            } else {
                Log.e("RemoteFile", "file meta is null.");
                return ret;
            }
        } else {
            Log.e("RemoteFile", "UploadResult is null.");
        }

        return ret;
    }
}
