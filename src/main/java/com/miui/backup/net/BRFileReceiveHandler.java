/*
 * Receives files over a Netty channel as a series of frames: a 4-byte length, that many bytes of
 * UTF-8 metadata parsed into a BRFile, then getLength() bytes of content. decode runs a state
 * machine over the shared fields iState, iLength, iBRFile and iWriter. Content goes through the
 * nested BRFileWriter into the BRFile's cache path while a CRC32 runs over it, and the sum is
 * compared with the metadata's value once the last byte lands. The optional listener hears about
 * each connect, disconnect, start, progress, success and failure; on a failure that closes the
 * channel, any further input is discarded.
 */
package com.miui.backup.net;

import android.os.SystemClock;

import com.miui.backup.utils.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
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

import miuix.core.util.FileUtils;

public class BRFileReceiveHandler extends ByteToMessageDecoder {
    private static final String TAG = "BRFileReceiveHandler";
    private static final int STATE_READ_LENGTH = 0;
    private static final int STATE_READ_META = 1;
    private static final int STATE_READ_FILE = 2;
    private static final int STATE_READ_ABORT = 3;

    /**
     * Starts at STATE_READ_LENGTH and returns there after each complete file, so one channel can
     * carry many files back to back; STATE_READ_ABORT is never left.
     */
    private int iState = STATE_READ_LENGTH;
    private int iLength;
    private BRFile iBRFile;
    private BRFileWriter iWriter;
    private long mStartTime;

    private final BRFileChannelListener iListener;
    private ChannelHandlerContext mChannelHandlerContext;

    public BRFileReceiveHandler(BRFileChannelListener listener) {
        iListener = listener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The close listener is registered before the connected notification, so a reported
        // connection is also reported as disconnected, including closes started by decode or
        // exceptionCaught.
        ctx.channel().closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                LogUtils.d(TAG, "operationComplete: notifyReceiveDisconnected");
                mChannelHandlerContext = null;
                notifyReceiveDisconnected();
            }
        });
        LogUtils.d(TAG, "channelActive: notifyReceiveConnected");
        mChannelHandlerContext = ctx;
        notifyReceiveConnected();
        super.channelActive(ctx);
    }

    /**
     * Null before channelActive and again after the channel closes.
     */
    public ChannelHandlerContext getChannelHandlerContext() {
        return mChannelHandlerContext;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        switch (iState) {
            // The cases fall through on purpose: after the length the same call goes straight on
            // to the metadata, and after the metadata straight on to the content.
            case STATE_READ_LENGTH: {
                if (in.readableBytes() < 4) {
                    return;
                }

                iLength = in.readInt();
                LogUtils.d(TAG, "channelRead: length=" + iLength);

                // Reject meta headers larger than 1 MiB
                if (iLength > 1048576L) {
                    LogUtils.e(TAG, "channelRead: length is too large, " + iLength);
                    ctx.close();
                    // The abort state makes later calls drain input instead of parsing it as a
                    // frame; the failure carries a null file because no metadata was read.
                    iState = STATE_READ_ABORT;
                    notifyReceiveFailure(0, null);
                    return;
                }
                iState = STATE_READ_META;
            }
            case STATE_READ_META: {
                if (in.readableBytes() < iLength) {
                    return;
                }

                // readMeta consumes exactly iLength bytes, leaving the reader index on the first
                // content byte.
                iBRFile = readMeta(in);
                if (iBRFile == null) {
                    ctx.close();
                    iState = STATE_READ_ABORT;
                    notifyReceiveFailure(0, null);
                    return;
                }

                // The cache path must exist before readFile creates the writer, whose constructor
                // reads it.
                iBRFile.generateCachePath();
                notifyReceiveStart(iBRFile);

                iState = STATE_READ_FILE;

                mStartTime = SystemClock.elapsedRealtime();

            }
            case STATE_READ_FILE: {
                try {
                    boolean fileRead = readFile(in);
                    if (fileRead) {
                        // Returning to the length state before the CRC check leaves the channel
                        // ready for the next frame even when the check fails.
                        iState = STATE_READ_LENGTH;
                        fileRead = checkCRCSum();
                        // Dropped only after checkCRCSum, which reads this writer's checksum; the
                        // next file then gets a fresh writer counting from zero.
                        iWriter = null;

                        if (fileRead) {
                            notifyReceiveSuccess(iBRFile);
                        } else {
                            notifyReceiveFailure(0, iBRFile);
                        }
                    } else {
                        // Sent after every partial write, as bytes received so far against the
                        // length declared in the metadata.
                        notifyReceiveProgress(iBRFile, iWriter.getCurrentLength(), iBRFile.getLength());
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "channelRead: fail to receive file " + iBRFile.getPath(), e);
                    closeFile();
                    ctx.close();
                    iState = STATE_READ_ABORT;
                    notifyReceiveFailure(0, iBRFile);
                }
                return;
            }
            case STATE_READ_ABORT: {
                in.skipBytes(in.readableBytes());
                return;
            }
        }
    }

    private BRFile readMeta(ByteBuf in) {
        // readBytes returns a new buffer holding the meta bytes, which is released once it has
        // been turned into a string.
        ByteBuf byteBuf = in.readBytes(iLength);
        in.markReaderIndex();
        String meta = byteBuf.toString(CharsetUtil.UTF_8);
        byteBuf.release();

        LogUtils.d(TAG, "channelRead: meta=" + meta);

        return BRFile.valueOf(meta);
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

    private boolean checkCRCSum() {
        // A null checksum means openFile never succeeded, so the content was skipped rather than
        // written and the file counts as failed.
        if (iWriter.iCheckSummer == null) {
            LogUtils.e(TAG, "CRCSum unavailable, file was not written: " + iBRFile.getCachePath());
            return false;
        }
        long checkSum = iWriter.iCheckSummer.getValue();
        boolean result = (checkSum == iBRFile.getCRCSum());
        if (!result) {
            LogUtils.e(TAG, "CRCSum mismatch: expect=" + iBRFile.getCRCSum() + ", actual=" + checkSum
                    + ", " + iBRFile.getCachePath());
            // On a mismatch the received file is copied under the log root with the same name;
            // write has already closed the stream.
            File file = new File(iBRFile.getCachePath());
            if (file.exists()) {
                File logFile = new File(BRFileConstants.getLogRootPath(), file.getName());
                LogUtils.d(TAG, "Copy log file: " + logFile.getPath());
                FileUtils.copyFile(file, logFile);
            }
        }
        return result;
    }

    private void notifyReceiveStart(BRFile file) {
        if (iListener != null) {
            iListener.onReceiveStart(file);
        }
    }

    private void notifyReceiveSuccess(BRFile file) {
        if (iListener != null) {
            iListener.onReceiveSuccess(file);
        }
    }

    private void notifyReceiveFailure(int reason, BRFile file) {
        if (iListener != null) {
            iListener.onReceiveFailure(reason, file);
        }
    }

    private void notifyReceiveProgress(BRFile file, long current, long total) {
        if (iListener != null) {
            iListener.onReceiveProgress(file, current, total);
        }
    }

    private void notifyReceiveConnected() {
        if (iListener != null) {
            iListener.onConnected();
        }
    }

    private void notifyReceiveDisconnected() {
        if (iListener != null) {
            iListener.onDisconnected();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtils.e(TAG, "Fail to receive file", cause);
        // Closing completes the channel's close future, so the listener from channelActive reports
        // the disconnection.
        ctx.close();
    }

    private static class BRFileWriter {
        private String iPath;
        private BRFile iBRFile;
        private CheckedOutputStream iOut;
        private CRC32 iCheckSummer;
        private long iCurrentLength;

        public BRFileWriter(BRFile file) {
            iPath = file.getCachePath();
            iBRFile = file;
        }

        public long getCurrentLength() {
            return iCurrentLength;
        }

        public boolean write(ByteBuf in) throws IOException {
            // Takes only what this file still needs, so bytes of the next frame stay in the
            // buffer; the minimum is at most readableBytes(), an int, so the cast is lossless.
            // Example: 10000 bytes left and 4096 readable gives 4096, leaving 5904.
            int readable = (int) Math.min(iBRFile.getLength() - iCurrentLength, in.readableBytes());

            if (readable < 0) {
                return false;
            }

            openFile();
            // If the file could not be opened the bytes are still consumed, keeping frame
            // boundaries aligned; the transfer then fails at the CRC check.
            if (iOut == null) {
                in.skipBytes(readable);
            } else {
                try {
                    in.readBytes(iOut, readable);
                } catch (IOException e) {
                    iOut.close();
                    iOut = null;
                    throw e;
                }
            }

            // A zero-length file completes on its first call: readable is 0, an empty file is
            // created and allRead is true, so an expected CRC of 0 matches.
            iCurrentLength += readable;
            boolean allRead = iCurrentLength >= iBRFile.getLength();
            if (allRead) {
                LogUtils.i(TAG, "Receive successfully: " + iPath);
                // Flushing first lets a write failure reach the caller; closing then releases the
                // file before checkCRCSum may copy it.
                if (iOut != null) {
                    iOut.flush();
                }
                close();
            }
            return allRead;
        }

        public void close() {
            if (iOut != null) {
                LogUtils.i(TAG, "Receive close: " + iPath);
                try {
                    iOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                iOut = null;
            }
        }

        private void openFile() {
            // Opens only at the start of a file; once any byte has been counted, a failed open is
            // not retried and the rest is skipped.
            if (iCurrentLength == 0 && iOut == null) {
                try {
                    LogUtils.i(TAG, "Receive open: " + iPath);
                    File file = new File(iPath);
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                        if (!parentFile.exists()) {
                            LogUtils.e(TAG, "Receive open: fail to create parent directory " + parentFile.getPath());
                            return;
                        }
                    }

                    // false truncates any file already at the cache path; the buffer size is
                    // requested for a current length of zero.
                    FileOutputStream fileOut = new FileOutputStream(iPath, false);
                    BufferedOutputStream bufOut =
                            new BufferedOutputStream(fileOut, BRFileConstants.getBufferSize(iCurrentLength));
                    iCheckSummer = new CRC32();
                    iOut = new CheckedOutputStream(bufOut, iCheckSummer);
                } catch (FileNotFoundException e) {
                    LogUtils.e(TAG, "Fail to open file: " + iPath, e);
                }
            }
        }
    }
}
