// Stand-in for the maker's cloud storage transfer SDK (HttpClientUpload): POSTs each block of a stream to the storage node over HTTP.
package cn.sybedor.kss.implement;

import cn.sybedor.kss.KssDef;
import cn.sybedor.kss.KssUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block i goes to the upload url with "index=i"; the node answers {"commit_meta": ...}. Progress is
 * reported per chunk written, the chunk size following the network kind.
 */
public class HttpClientUpload implements KssUpload {
    private final HttpClient mClient;
    private final HttpContext mContext;
    private RequestUploadInfo mInfo;
    private KssDef.OnUpDownload mListener;
    private KssDef.NetState mNetState;
    private UploadResult mResult;
    private volatile HttpPost mRequest;
    private volatile boolean mTerminated;

    /** context may be null. */
    public HttpClientUpload(HttpClient client, HttpContext context) {
        mClient = client;
        mContext = context;
    }

    @Override
    public void init(RequestUploadInfo info, KssDef.OnUpDownload listener, KssDef.NetState netState) {
        mInfo = info;
        mListener = listener;
        mNetState = netState;
    }

    /** A null network kind means no network. */
    static int chunkSize(KssDef.NetState netState) {
        switch (netState) {
            case Wifi:
                return 16 * KssDef.CHUNKSIZE_MIN;
            case MN3G:
                return 4 * KssDef.CHUNKSIZE_MIN;
            default:
                return KssDef.CHUNKSIZE_MIN;
        }
    }

    static KssDef.KssAPIResult resultOf(int status) {
        switch (status) {
            case 403:
                return KssDef.KssAPIResult.ServerDenyReadOnly;
            case 404:
            case 410:
                return KssDef.KssAPIResult.NeedRequest;
            case 507:
                return KssDef.KssAPIResult.SpaceOver;
            default:
                return KssDef.KssAPIResult.Error;
        }
    }

    @Override
    public KssDef.KssAPIResult upload(InputStream in) {
        if (mNetState == null) {
            return KssDef.KssAPIResult.NetTimeout;
        }
        List<String> commitMetas = new ArrayList<String>();
        byte[] block = new byte[KssDef.BLOCKSIZE];
        try {
            int length;
            while ((length = readBlock(in, block)) > 0) {
                String url = mInfo.getUploadUrl();
                HttpPost post = new HttpPost(url + (url.indexOf('?') < 0 ? "?" : "&") + "index=" + commitMetas.size());
                BlockEntity entity = new BlockEntity(block, length, chunkSize(mNetState));
                post.setEntity(entity);
                mRequest = post;
                if (mTerminated) {
                    return KssDef.KssAPIResult.Cancel;
                }
                try {
                    HttpResponse response = mClient.execute(post, mContext);
                    String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
                    int status = response.getStatusLine().getStatusCode();
                    if (status != 200) {
                        return resultOf(status);
                    }
                    commitMetas.add(new JSONObject(body).getString("commit_meta"));
                } catch (IOException e) {
                    if (entity.mCancelled || mTerminated) {
                        return KssDef.KssAPIResult.Cancel;
                    }
                    throw e;
                } finally {
                    post.releaseConnection();
                    mRequest = null;
                }
            }
        } catch (InterruptedIOException e) {
            return KssDef.KssAPIResult.NetTimeout;
        } catch (IOException | JSONException e) {
            return KssDef.KssAPIResult.Error;
        }
        mResult = new UploadResult(mInfo.getFileMeta(), commitMetas);
        return KssDef.KssAPIResult.OK;
    }

    private static int readBlock(InputStream in, byte[] block) throws IOException {
        int length = 0;
        int n;
        while (length < block.length && (n = in.read(block, length, block.length - length)) > 0) {
            length += n;
        }
        return length;
    }

    @Override
    public UploadResult getCommitInfo() {
        return mResult;
    }

    @Override
    public void terminal() {
        mTerminated = true;
        HttpPost request = mRequest;
        if (request != null) {
            request.abort();
        }
    }

    private class BlockEntity extends AbstractHttpEntity {
        private final byte[] mData;
        private final int mLength;
        private final int mChunkSize;
        boolean mCancelled;

        BlockEntity(byte[] data, int length, int chunkSize) {
            mData = data;
            mLength = length;
            mChunkSize = chunkSize;
            setContentType("application/octet-stream");
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public long getContentLength() {
            return mLength;
        }

        @Override
        public InputStream getContent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            for (int offset = 0; offset < mLength; offset += mChunkSize) {
                int n = Math.min(mChunkSize, mLength - offset);
                out.write(mData, offset, n);
                out.flush();
                if (!mListener.OnTransData(n)) {
                    mCancelled = true;
                    throw new IOException("upload cancelled");
                }
            }
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }
}
