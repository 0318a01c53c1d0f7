/*
 * Receives files over TCP in frames of a 4-byte big-endian metadata length, UTF-8 JSON metadata,
 * then the raw file bytes, and reports each stage to a listener. A BRFileHost accepts the
 * connections, and for each one the initializer adds a decoder that walks through length, metadata
 * and file states. The decoder writes the bytes to a path under the cache root through
 * BRFileWriter while computing a CRC32, then compares that with the checksum in the metadata.
 * Several files can follow one another on one connection. A second constructor uses a
 * package-level handler instead, whose connection also carries files back out through send, framed
 * the same way.
 */
package com.miui.backup.net;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import miui.os.FileUtils;

public class BRFileServer {

    private static final String TAG = "Backup:BRFileServer";

    /**
     * Callbacks arrive on the connection's event loop thread. The reason passed to
     * onReceiveFailure is 0 in every call made here, and the file is null when the failure came
     * before any metadata was accepted.
     */
    public interface ServerListener {
        void onReceiveStart(BRFile brFile);
        void onReceiveSuccess(BRFile brFile);
        void onReceiveFailure(int reason, BRFile brFile);
        void onReceiveProgress(BRFile brFile, long sentSize, long totalSize);
        void onReceiveConnected();
        void onReceiveDisconnected();
    }

    private BRFileHost mHost;
    private ServerListener mListener;
    /**
     * Set by the BRFileChannelListener form: the peer's channel, which also carries the files
     * this server sends back.
     */
    private volatile com.miui.backup.net.BRFileReceiveHandler mChannelHandler;
    private BRFileClient.ClientListener mSendListener;

    /**
     * Writes one incoming file to its cache path. The output is opened on the first write and
     * closed once the declared length has arrived, and every byte passes through a CRC32 that the
     * decoder reads afterwards.
     */
    private static class BRFileWriter {

        private String iPath;
        private long iCurrentLength;
        private CRC32 iCheckSummer;
        private CheckedOutputStream iOut;
        private BRFile iBRFile;

        public BRFileWriter(BRFile brFile) {
            iPath = brFile.getCachePath();
            iBRFile = brFile;
        }

        public long getCurrentLength() {
            return iCurrentLength;
        }

        /**
         * Takes at most the bytes still owed to this file and leaves the rest for the next frame:
         * with a 10-byte file, 6 bytes already written and 7 readable, it takes 4 and returns
         * true, leaving 3 for the next length header. A zero-length file is created empty and
         * finished on the first call.
         */
        public boolean write(ByteBuf in) throws IOException {
            boolean done = false;

            int size = (int) Math.min(iBRFile.getLength() - iCurrentLength, in.readableBytes());
            if (size < 0) {
                return done;
            }

            openFile();
            // If the output could not be opened, the bytes are still consumed so the framing stays
            // in step.
            if (iOut == null) {
                in.skipBytes(size);
            } else {
                try {
                    in.readBytes(iOut, size);
                } catch (IOException e) {
                    iOut.close();
                    iOut = null;
                    throw e;
                }
            }
            iCurrentLength += size;

            if (iCurrentLength >= iBRFile.getLength()) {
                done = true;
            }

            if (done) {
                Log.i(TAG, "Receive successfully: " + iPath);
                if (iOut != null) {
                    iOut.flush();
                }
                close();
            }
            return done;
        }

        public void close() {
            if (iOut != null) {
                Log.i(TAG, "Receive close: " + iPath);
                try {
                    iOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                iOut = null;
            }
        }

        private void openFile() {
            // Opens only at the start of a file. If opening fails, iOut and iCheckSummer stay
            // null, later chunks are skipped, and the checksum test then fails.
            if (iCurrentLength == 0 && iOut == null) {
                try {
                    Log.i(TAG, "Receive open: " + iPath);
                    File f = new File(iPath);
                    File parent = f.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                        if (!parent.exists()) {
                            Log.e(TAG, "Receive open: fail to create parent directory " + parent.getPath());
                            return;
                        }
                    }
                    // An existing file at the path is truncated. iCurrentLength is 0 here, so
                    // getBufferSize always picks the small buffer.
                    FileOutputStream fos = new FileOutputStream(iPath, false);
                    BufferedOutputStream bos = new BufferedOutputStream(fos,
                            BRFileConstants.getBufferSize(iCurrentLength));
                    iCheckSummer = new CRC32();
                    iOut = new CheckedOutputStream(bos, iCheckSummer);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Fail to open file: " + iPath, e);
                }
            }
        }
    }

    /**
     * Decodes one connection's stream. ByteToMessageDecoder calls decode again as long as bytes
     * remain and are being consumed, and the cases fall through on purpose so a length, its
     * metadata and the start of the file can all be handled in one call. Any failure closes the
     * connection and moves to the abort state, which throws away whatever still arrives.
     */
    private static class BRFileReceiveHandler extends ByteToMessageDecoder {

        private static final int STATE_READ_LENGTH = 0;
        private static final int STATE_READ_META = 1;
        private static final int STATE_READ_FILE = 2;
        private static final int STATE_READ_ABORT = 3;

        private final ServerListener iListener;
        private int iState;
        private int iLength;
        private BRFileWriter iWriter;
        private BRFile iBRFile;

        public BRFileReceiveHandler(final ServerListener listener) {
            super();
            iListener = listener;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // Registered before the connected callback, so every connection reports a disconnect
            // once it closes, whichever side closes it.
            ctx.channel().closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    notifyReceiveDisconnected();
                }
            });
            notifyReceiveConnected();
            super.channelActive(ctx);
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            switch (iState) {
                case STATE_READ_LENGTH:
                    // With fewer than 4 bytes it waits; the decoder keeps the partial header
                    // buffered until more data arrives.
                    if (in.readableBytes() >= 4) {
                        iLength = in.readInt();
                        Log.d(TAG, "channelRead: length=" + iLength);
                        // A length over MAX_META_SIZE (1 MB) ends the connection rather than
                        // buffering that much metadata.
                        if (iLength > BRFileConstants.MAX_META_SIZE) {
                            Log.e(TAG, "channelRead: length is too large, " + iLength);
                            ctx.close();
                            iState = STATE_READ_ABORT;
                            notifyReceiveFailure(0, null);
                            break;
                        }
                        iState = STATE_READ_META;
                    } else {
                        break;
                    }
                case STATE_READ_META:
                    // Metadata is parsed only once all iLength bytes are buffered.
                    if (in.readableBytes() < iLength) {
                       break;
                    }
                    iBRFile = readMeta(in);
                    if (iBRFile != null) {
                        iBRFile.generateCachePath(BRFileConstants.getCacheRootPath());
                        // Canonical paths resolve ".." segments and symbolic links, so metadata
                        // naming a path outside the cache root is rejected before any file is
                        // opened.
                        if (!isUnderCacheRoot(iBRFile.getCachePath())) {
                            Log.e(TAG, "channelRead: cache path is outside cache root, " + iBRFile.getCachePath());
                            iBRFile = null;
                        }
                    }
                    if (iBRFile == null) {
                        ctx.close();
                        iState = STATE_READ_ABORT;
                        notifyReceiveFailure(0, null);
                        break;
                    }
                    notifyReceiveStart(iBRFile);
                    iState = STATE_READ_FILE;
                case STATE_READ_FILE:
                    try {
                        // On completion the state returns to reading a length so the next file on
                        // the connection starts cleanly; iWriter is cleared only after the
                        // checksum check, because the check reads its CRC.
                        if (readFile(in)) {
                            iState = STATE_READ_LENGTH;
                            boolean match = checkCRCSum();
                            iWriter = null;
                            if (match) {
                                notifyReceiveSuccess(iBRFile);
                            } else {
                                notifyReceiveFailure(0, iBRFile);
                            }
                        } else {
                            // Progress is reported after every chunk, with the bytes written so
                            // far and the declared total.
                            notifyReceiveProgress(iBRFile, iWriter.getCurrentLength(), iBRFile.getLength());
                        }
                    } catch (IOException e) {
                        // An I/O error while writing closes the partial file and drops the
                        // connection.
                        Log.e(TAG, "channelRead: fail to receive file " + iBRFile.getPath(), e);
                        closeFile();
                        ctx.close();
                        iState = STATE_READ_ABORT;
                        notifyReceiveFailure(0, iBRFile);
                    }
                    break;
                case STATE_READ_ABORT:
                    // Bytes that arrive after an abort are discarded so the decoder does not keep
                    // holding them.
                    in.skipBytes(in.readableBytes());
                    break;
            }
        }

        /**
         * Reads exactly iLength bytes as UTF-8 JSON; the caller treats a null result from
         * BRFile.valueOf as bad metadata.
         */
        private BRFile readMeta(ByteBuf in) {
            ByteBuf metaData = in.readBytes(iLength);
            in.markReaderIndex();

            String jsonText = metaData.toString(CharsetUtil.UTF_8);
            metaData.release();
            Log.d(TAG, "channelRead: meta=" + jsonText);
            return BRFile.valueOf(jsonText);
        }

        /**
         * The root gets a trailing separator before the prefix test, so with root /data/cache the
         * path /data/cache2/x is refused while /data/cache/a/x is accepted. The root itself is
         * also refused, and any error while canonicalising counts as outside.
         */
        private static boolean isUnderCacheRoot(String path) {
            if (path == null) {
                return false;
            }
            try {
                String root = new File(BRFileConstants.getCacheRootPath()).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                String prefix = root.endsWith(File.separator) ? root : root + File.separator;
                return target.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        private boolean readFile(ByteBuf in) throws IOException {
            if (iWriter == null) {
                iWriter = new BRFileWriter(iBRFile);
            }
            return iWriter.write(in);
        }

        private void closeFile() {
            if (iWriter != null) {
                iWriter.close();
                iWriter = null;
            }
        }

        /**
         * A null checksum means the output never opened, so the file was not stored. On a mismatch
         * the received file is copied into the log directory under its own name; the result
         * depends only on the comparison.
         */
        private boolean checkCRCSum() {
            if (iWriter.iCheckSummer == null) {
                Log.e(TAG, "CRCSum unavailable, file was not written: " + iBRFile.getCachePath());
                return false;
            }
            long sum = iWriter.iCheckSummer.getValue();
            boolean result = sum == iBRFile.getCRCSum();
            if (!result) {
                Log.e(TAG, "CRCSum mismatch: expect="
                        + iBRFile.getCRCSum() + ", actual=" + sum + ", " + iBRFile.getCachePath());
                File f = new File(iBRFile.getCachePath());
                if (f.exists()) {
                    File logFile = new File(BRFileConstants.getLogRootPath(), f.getName());
                    if (BRFileConstants.IS_DEBUG) Log.d(TAG, "Copy log file: " + logFile.getPath());
                    FileUtils.copyFile(f, logFile);
                }
            }
            return result;
        }

        private void notifyReceiveStart(BRFile brFile) {
            if (iListener != null) {
                iListener.onReceiveStart(brFile);
            }
        }

        private void notifyReceiveSuccess(BRFile brFile) {
            if (iListener != null) {
                iListener.onReceiveSuccess(brFile);
            }
        }

        private void notifyReceiveFailure(int reason, BRFile brFile) {
            if (iListener != null) {
                iListener.onReceiveFailure(reason, brFile);
            }
        }

        private void notifyReceiveProgress(BRFile brFile, long sentSize, long totalSize) {
            if (iListener != null) {
                iListener.onReceiveProgress(brFile, sentSize, totalSize);
            }
        }

        private void notifyReceiveConnected() {
            if (iListener != null) {
                iListener.onReceiveConnected();
            }
        }

        private void notifyReceiveDisconnected() {
            if (iListener != null) {
                iListener.onReceiveDisconnected();
            }
        }

        /**
         * Exceptions from decode that it does not catch itself end up here and close the
         * connection; the close listener then reports the disconnect.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Log.e(TAG, "Fail to receive file", cause);
            ctx.close();
        }
    }

    /**
     * Each accepted connection gets its own decoder, so parse state is never shared between peers,
     * and all of them report to the same listener.
     */
    public BRFileServer(final ServerListener listener) {
        mListener = listener;
        mHost = new BRFileHost(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new BRFileReceiveHandler(mListener));
            }
        });
    }

    /**
     * A server whose connection works both ways: files from the peer are reported as received,
     * and send() writes files to the peer over the same connection.
     */
    public BRFileServer(final BRFileChannelListener listener) {
        mSendListener = BRFileClient.sendListenerOf(listener);
        mHost = new BRFileHost(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // The fully qualified name picks the package-level BRFileReceiveHandler, not the
                // private nested decoder that has the same simple name.
                com.miui.backup.net.BRFileReceiveHandler handler =
                        new com.miui.backup.net.BRFileReceiveHandler(listener);
                // Each new connection replaces the stored handler, so send targets the most
                // recently accepted peer.
                mChannelHandler = handler;
                ch.pipeline().addLast(handler);
            }
        });
    }

    /**
     * Binds only the given port, with the host's own retries.
     */
    public boolean start(int port) {
        return mHost.start(port);
    }

    /**
     * Sends a file to the connected peer, framed like BRFileClient.send: a 4-byte JSON length,
     * the JSON of the BRFile (with normalizedPath as its path), then the file bytes. Returns false
     * when no peer is connected; otherwise the result comes through the listener.
     */
    public boolean send(final File file, String normalizedPath) {
        // The volatile field is read once, so the checks and the send use the same handler even if
        // a new connection replaces it in the meantime.
        com.miui.backup.net.BRFileReceiveHandler handler = mChannelHandler;
        ChannelHandlerContext ctx = handler != null ? handler.getChannelHandlerContext() : null;
        // Every early return also reports the failure to the send listener.
        if (ctx == null || !ctx.channel().isActive()) {
            Log.e(TAG, "Fail to send: disconnect");
            notifySendFailure(file);
            return false;
        }
        BRFile brFile = BRFile.valueOf(file);
        if (brFile == null) {
            Log.e(TAG, "Fail to build BRFile: " + file.getPath());
            notifySendFailure(file);
            return false;
        }
        brFile.setPath(normalizedPath);
        String jsonText = brFile.toJson();
        if (jsonText == null) {
            Log.e(TAG, "Fail to send: json is null, " + brFile.getPath());
            notifySendFailure(file);
            return false;
        }
        Channel channel = ctx.channel();
        // The lock keeps each header next to its file region on the channel when several threads
        // send at once; interleaved writes would break the framing the receiver depends on.
        synchronized (this) {
            byte[] jsonBytes = jsonText.getBytes(CharsetUtil.UTF_8);
            ByteBuf data = channel.alloc().buffer(4 + jsonBytes.length);
            data.writeInt(jsonBytes.length);
            data.writeBytes(jsonBytes);
            // The region covers the file's current length. The header and region are queued and
            // flushed together, and the listener gets success or failure when the region's write
            // completes.
            BRFileRegion fileRegion = new BRFileRegion(file, 0, file.length());
            fileRegion.setListener(mSendListener);
            channel.write(data);
            channel.writeAndFlush(fileRegion).addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    if (mSendListener == null) {
                        return;
                    }
                    if (future.isSuccess()) {
                        mSendListener.onSendSuccess(file);
                    } else {
                        mSendListener.onSendFailure(file);
                    }
                }
            });
        }
        // true only means the frame was queued; the outcome arrives through the send listener.
        return true;
    }

    private void notifySendFailure(File file) {
        if (mSendListener != null) {
            mSendListener.onSendFailure(file);
        }
    }

    /**
     * 0 means no port is bound.
     */
    public int getPort() {
        return mHost.isAlive() ? mHost.getPort() : 0;
    }

    /**
     * Reuses a running host. Otherwise it tries ports from START_PORT up to but not including
     * END_PORT, which is three ports, each with up to three bind attempts, and stops at the first
     * that binds; getPort then returns that port.
     */
    public boolean start() {
        boolean result = false;
        if (mHost.isAlive()) {
            Log.w(TAG, "Server has started");
            result = true;
        } else {
            for (int port = BRFileConstants.START_PORT; port < BRFileConstants.END_PORT; ++port) {
                if (result = mHost.start(port)) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The host's close listener frees the event loops once the channel has closed.
     */
    public void stop() {
        Log.i(TAG, "Stop");
        mHost.stop();
    }
}
