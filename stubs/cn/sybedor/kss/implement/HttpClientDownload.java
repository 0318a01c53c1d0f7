// Stand-in for the maker's cloud storage transfer SDK (HttpClientDownload): GETs a file's blocks over HTTP and checks each one.
package cn.sybedor.kss.implement;

import cn.sybedor.kss.KssDef;
import cn.sybedor.kss.appmaster.RequestDownloadParse;
import cn.sybedor.kss.utils.Encode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

/**
 * Blocks are written in order to the transfer control. A block whose size or SHA-1 differs from the
 * download info, or that the node no longer has, gives DataCorrupted.
 */
public class HttpClientDownload {
    private final HttpClient mClient;
    private final HttpContext mContext;
    private RequestDownloadParse mInfo;
    private KssDef.OnUpDownload mListener;
    private KssDef.NetState mNetState;
    private volatile HttpGet mRequest;
    private volatile boolean mTerminated;

    /** context may be null. */
    public HttpClientDownload(HttpClient client, HttpContext context) {
        mClient = client;
        mContext = context;
    }

    public void init(RequestDownloadParse info, KssDef.OnUpDownload listener, KssDef.NetState netState) {
        mInfo = info;
        mListener = listener;
        mNetState = netState;
    }

    public KssDef.KssAPIResult download(KPDownloadTransControl control) {
        if (mNetState == null) {
            return KssDef.KssAPIResult.NetTimeout;
        }
        byte[] buffer = new byte[HttpClientUpload.chunkSize(mNetState)];
        try {
            for (int i = 0; i < mInfo.getBlockCount(); i++) {
                HttpGet get = new HttpGet(mInfo.getBlockUrl(i));
                mRequest = get;
                if (mTerminated) {
                    return KssDef.KssAPIResult.Cancel;
                }
                try {
                    HttpResponse response = mClient.execute(get, mContext);
                    int status = response.getStatusLine().getStatusCode();
                    if (status == 404 || status == 410) {
                        return KssDef.KssAPIResult.DataCorrupted;
                    } else if (status != 200) {
                        return HttpClientUpload.resultOf(status);
                    }
                    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                    long size = 0;
                    InputStream in = response.getEntity().getContent();
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        control.write(buffer, 0, n);
                        sha1.update(buffer, 0, n);
                        size += n;
                        if (!mListener.OnTransData(n)) {
                            return KssDef.KssAPIResult.Cancel;
                        }
                    }
                    if (size != mInfo.getBlockSize(i)
                            || !Encode.byteArrayToHexString(sha1.digest()).equalsIgnoreCase(mInfo.getBlockSha1(i))) {
                        return KssDef.KssAPIResult.DataCorrupted;
                    }
                } finally {
                    get.releaseConnection();
                    mRequest = null;
                }
            }
        } catch (InterruptedIOException e) {
            return mTerminated ? KssDef.KssAPIResult.Cancel : KssDef.KssAPIResult.NetTimeout;
        } catch (IOException | NoSuchAlgorithmException e) {
            return mTerminated ? KssDef.KssAPIResult.Cancel : KssDef.KssAPIResult.Error;
        }
        return KssDef.KssAPIResult.OK;
    }

    /** Aborts a transfer still running; the object is not used afterwards. */
    public void terminal() {
        mTerminated = true;
        HttpGet request = mRequest;
        if (request != null) {
            request.abort();
        }
    }
}
