// Stand-in for the maker's cloud storage transfer SDK (RequestUploadParse): reads the file service's upload answer.
package cn.sybedor.kss.appmaster;

import cn.sybedor.kss.KssUpload;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer is {"stat": "NEED_UPLOAD"|"FILE_EXISTED", "upload_url": ..., "file_meta": ...}. */
public class RequestUploadParse implements KssUpload.RequestUploadInfo {
    private RequestUploadState mState;
    private String mUploadUrl;
    private String mFileMeta;

    public void parseRequestUploadInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        mState = "FILE_EXISTED".equals(obj.getString("stat"))
                ? RequestUploadState.FileExisted : RequestUploadState.NeedUpload;
        mUploadUrl = obj.optString("upload_url", null);
        mFileMeta = obj.optString("file_meta", null);
    }

    @Override
    public RequestUploadState getRequestUploadState() {
        return mState;
    }

    @Override
    public String getUploadUrl() {
        return mUploadUrl;
    }

    @Override
    public String getFileMeta() {
        return mFileMeta;
    }
}
