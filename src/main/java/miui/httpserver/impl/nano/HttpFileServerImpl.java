/*
 * Serves local files over HTTP. A NanoHTTPD subclass bound to a system-chosen port forwards each
 * request to serve. serve looks the request path up in files and streams the file through a
 * ProgressInputStream. addLocalFile fills the map and removeFile or removeAll empty it. The map is
 * concurrent because NanoHTTPD serves requests on its own threads while callers change it.
 */
package miui.httpserver.impl.nano;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import miui.httpserver.HttpFileServer;
import miui.utils.CommonMiPhone;

/**
 * Serves added local files over HTTP with NanoHTTPD on a free port of CommonMiPhone's listen
 * host. addLocalFile returns the file's address without the host, ":PORT/NAME", which the
 * receiver completes with the sender's ip. While a file is read the listener gets (that address,
 * bytes sent since the last report, file size, receiver ip, listening port).
 */
public class HttpFileServerImpl implements HttpFileServer {
    private static final String TAG = "HttpFileServerImpl";
    /**
     * A report goes out once at least 262144 unreported bytes have been read, and again at the end
     * of the file.
     */
    private static final int REPORT_INTERVAL_BYTES = 256 * 1024;

    /** Local path of each served file, keyed by its request path "/NAME". */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Volatile because server threads read it while any caller may set it; each report reads it
     * once.
     */
    private volatile FileListener listener;
    /**
     * Built with port 0, so getListeningPort only gives the real port after start.
     */
    private final Server server = new Server();

    private int getListeningPort() {
        return server.getListeningPort();
    }

    private String toUri(String requestPath) {
        // For port 8080 and request path "/a.jpg" this gives ":8080/a.jpg".
        return String.format(Locale.US, ":%d%s", getListeningPort(), requestPath);
    }

    /**
     * name is the id the file is served under; returns null when the server is not running or the
     * file does not exist.
     */
    @Override
    public String addLocalFile(String name, String filePath) {
        // isAlive is false before start and after stop, so files cannot be added then. The file is
        // checked only here, so if it is deleted later, serving it ends in the read-error
        // response.
        if (!server.isAlive() || filePath == null || !new File(filePath).isFile()) {
            Log.d(TAG, "addLocalFile failed: " + filePath);
            return null;
        }
        // Adding the same name again replaces the earlier path and returns the same address.
        String requestPath = "/" + name;
        files.put(requestPath, filePath);
        return toUri(requestPath);
    }

    /**
     * Accepts the address addLocalFile returned; returns 0 when a file was removed, 3 otherwise.
     */
    @Override
    public int removeFile(String uri) {
        // Keeps everything from the first '/', so ":8080/a.jpg" becomes "/a.jpg". Text without '/'
        // is looked up whole.
        String requestPath = uri.substring(uri.indexOf('/') < 0 ? 0 : uri.indexOf('/'));
        return (files.remove(requestPath) != null) ? 0 : 3;
    }

    @Override
    public int removeAll() {
        // Only forgets the paths; responses already streaming keep their open streams.
        files.clear();
        return 0;
    }

    @Override
    public boolean start() {
        try {
            // SOCKET_READ_TIMEOUT is the per-connection read timeout; false makes NanoHTTPD's
            // listening thread a non-daemon thread.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            Log.d(TAG, "listening on " + getListeningPort());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void stop() {
        server.stop();
    }

    @Override
    public void setListener(FileListener listener) {
        this.listener = listener;
    }

    private class Server extends NanoHTTPD {
        Server() {
            // A null host binds every interface; port 0 lets the system pick a free port.
            super(CommonMiPhone.getListenHost(), 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            return HttpFileServerImpl.this.serve(session);
        }
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        // getUri excludes the query, so "/a.jpg?x=1" still finds "/a.jpg".
        String requestPath = session.getUri();
        String filePath = files.get(requestPath);
        if (filePath == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        File file = new File(filePath);
        // The type is guessed from the local file's name, not from the name it is served under.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        try {
            // The progress address is rebuilt from the request path, so it equals what
            // addLocalFile returned and the listener can match the two.
            InputStream in = new ProgressInputStream(new FileInputStream(file), toUri(requestPath),
                    file.length(), session.getRemoteIpAddress());
            // Sent with a fixed length of file.length(); NanoHTTPD reads the stream until that
            // many bytes have gone out.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mimeType, in, file.length());
        } catch (IOException e) {
            e.printStackTrace();
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Read Error");
        }
    }

    /**
     * Counts the bytes NanoHTTPD reads for one response and reports them in batches to the current
     * listener.
     */
    private class ProgressInputStream extends FilterInputStream {
        private final String uri;
        private final long size;
        private final String remoteIp;
        private long sent = 0;
        /**
         * reported marks how far the last report reached, so sent - reported is what the next
         * report carries.
         */
        private long reported = 0;

        ProgressInputStream(InputStream in, String uri, long size, String remoteIp) {
            super(in);
            this.uri = uri;
            this.size = size;
            this.remoteIp = remoteIp;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A byte read counts as 1; end of stream passes -1 so count can flush what remains.
            count(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // n is -1 at end of stream and can be 0 for a zero-length read; neither adds to sent.
            count(n);
            return n;
        }

        private void count(int n) {
            if (n > 0) {
                sent += n;
            }
            // Fires at end of stream, after REPORT_INTERVAL_BYTES unreported bytes, or on reaching
            // the file size, and never with zero bytes. For a 300000-byte file read in 8192-byte
            // chunks, the 32nd read brings sent to 262144 and reports 262144. The read that
            // reaches 300000 reports 37856. The final -1 reports nothing.
            if ((n < 0 || sent - reported >= REPORT_INTERVAL_BYTES || sent == size) && sent > reported) {
                FileListener l = listener;
                if (l != null) {
                    l.onSending(uri, sent - reported, size, remoteIp, getListeningPort());
                }
                reported = sent;
            }
        }
    }
}
