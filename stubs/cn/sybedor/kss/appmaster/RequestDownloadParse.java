// Stand-in for the maker's cloud storage transfer SDK (RequestDownloadParse): reads the file service's download answer.
package cn.sybedor.kss.appmaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The answer is {"blocks": [{"url": ..., "size": n, "sha1": hex}, ...]}, the file's blocks in order. */
public class RequestDownloadParse {
    private JSONArray mBlocks;

    public void parseRequestDownloadInfo(String json) throws JSONException {
        mBlocks = new JSONObject(json).getJSONArray("blocks");
    }

    public int getBlockCount() {
        return mBlocks.length();
    }

    public String getBlockUrl(int index) {
        return mBlocks.optJSONObject(index).optString("url");
    }

    public long getBlockSize(int index) {
        return mBlocks.optJSONObject(index).optLong("size");
    }

    public String getBlockSha1(int index) {
        return mBlocks.optJSONObject(index).optString("sha1");
    }
}
