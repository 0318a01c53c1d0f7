/*
 * Streams a file to a Netty channel as a reference-counted FileRegion, copying it through a heap
 * buffer rather than a zero-copy transfer. transferTo opens a buffered stream on first use and
 * reads up to 8 KB at a time. It keeps any bytes the target did not accept for the next call and
 * adds to a running total, which it reports to an optional send listener. Releasing the last
 * reference closes the stream through deallocate, and open refuses to reopen it afterwards.
 */
package com.miui.backup.net;

import android.util.Log;

import io.netty.channel.FileRegion;
import io.netty.util.AbstractReferenceCounted;
import io.netty.util.IllegalReferenceCountException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

@SuppressWarnings("resource")
public class BRFileRegion extends AbstractReferenceCounted implements FileRegion {

    private static final String TAG = "BRFileRegion";

    private File mFile;
    private long mTransfered;
    private long mPosition;
    private long mCount;

    private InputStream mStream;
    private ByteBuffer mBuffer;
    /**
     * mBytes is the backing array of mBuffer; the span from mByteOffset to mByteSize is the part
     * read from the file but not yet written, and it is kept across transferTo calls.
     */
    private byte[] mBytes;
    private int mByteOffset;
    private int mByteSize;

    private BRFileClient.ClientListener mListener;

    /**
     * count is the number of bytes transferTo will deliver in total; both arguments are checked to
     * be non-negative.
     */
    public BRFileRegion(File file, long position, long count) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        if (position < 0) {
            throw new IllegalArgumentException(
                    "position must be >= 0 but was " + position);
        }
        if (count < 0) {
            throw new IllegalArgumentException(
                    "count must be >= 0 but was " + count);
        }
        mPosition = position;
        mCount = count;
        mFile = file;
    }

    public void setListener(BRFileClient.ClientListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mStream != null;
    }
    public void open() throws IOException {
        if (!isOpen() && refCnt() > 0) {
            // The stream buffer is sized from mCount through getBufferSize.
            mStream = new BufferedInputStream(new FileInputStream(mFile), BRFileConstants.getBufferSize(mCount));
        }
    }

    /**
     * Runs once the reference count reaches zero. The stream is dropped even if close throws, so
     * isOpen turns false, and refCnt 0 then keeps open() from creating a new one.
     */
    @Override
    protected void deallocate() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                return;
            } finally {
                mStream = null;
            }
        }
    }

    @Override
    public long position() {
        return mPosition;
    }

    @Override
    public long transfered() {
        return mTransfered;
    }

    @Override
    public long count() {
        return mCount;
    }

    @Override
    public long transferTo(WritableByteChannel target, long position) throws IOException {
        // position is how far into the region the caller already is, so count is what remains:
        // with mCount 10000 and position 8192, 1808 bytes are left. The stream continues from
        // where the last call stopped, so callers must pass positions in step with the bytes
        // already returned.
        long count = mCount - position;
        long written = 0;

        if (count < 0 || position < 0) {
            throw new IllegalArgumentException(
                    "position out of range: " + position +
                            " (expected: 0 - " + (mCount - 1) + ')');
        }

        // With nothing left it returns 0 before opening, so an empty file never opens a stream.
        if (count == 0) {
            return written;
        }

        if (refCnt() == 0) {
            throw new IllegalReferenceCountException(0);
        }
        open();

        if (mBuffer == null) {
            mBuffer = ByteBuffer.allocate(8192);
            mBytes = mBuffer.array();
        }
        while (written < count) {
            // Refills only after the previous chunk has been fully written; a read never asks for
            // more than remains, so the stream is not read past count.
            if (mByteOffset >= mByteSize) {
                mByteOffset = 0;
                mByteSize = mStream.read(mBytes, 0, (int) Math.min(count - written, mBytes.length));
                // The file ended before count bytes were read, so it holds fewer bytes than the
                // region promised.
                if (mByteSize < 0) {
                    Log.e(TAG, mFile.getPath() + " is broken: written=" + written + ", count=" + count
                            + ", transfered=" + mTransfered);
                    throw new IOException("File is broken: " + mFile.getPath());
                }
            }

            ((Buffer) mBuffer).position(mByteOffset);
            ((Buffer) mBuffer).limit(mByteSize);
            // A partial write leaves mByteOffset inside the chunk; the loop stops so the channel
            // can drain, and the rest of the chunk goes out on the next call.
            int actualWrite = target.write(mBuffer);
            written += actualWrite;
            mByteOffset += actualWrite;
            if (mByteOffset != mByteSize) {
                break;
            }
        }
        // mTransfered adds up across calls, so the listener gets the total sent so far rather than
        // this call's share.
        mTransfered += written;
        if (mListener != null) {
            mListener.onSendProgress(mFile, mTransfered);
        }
        return written;
    }
}
