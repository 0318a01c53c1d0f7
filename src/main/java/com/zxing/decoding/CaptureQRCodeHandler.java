/*
 * Drives one barcode scan across two threads. This handler runs on the creating thread's looper,
 * or the main looper if that thread has none. A private HandlerThread owns a second handler that
 * decodes camera preview frames. The constructor starts the preview and requests one frame as
 * MSG_DECODE. A failed decode posts MSG_DECODE_FAILED back here, which requests the next frame. A
 * success posts MSG_DECODE_SUCCEEDED, which ends the loop and hands the Result to a snapshot of
 * the listeners. mRunning gates every message, and quitSynchronously stops the preview and the
 * worker thread.
 */
package com.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan: starts the camera preview, decodes preview frames on a worker thread until one
 * holds a code (QR by default), and reports the result to the registered listeners on the thread
 * that created the handler.
 */
public final class CaptureQRCodeHandler extends Handler {
    private static final String TAG = "Backup:CaptureQRCodeHandler";

    /**
     * MSG_DECODE and MSG_QUIT go to the decode thread's handler; the other two come back to this
     * handler.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;
    private static final int MSG_QUIT = 4;

    public interface ScanResultListener {
        void onDecodeSucceeded(Result rawResult);
    }

    /**
     * Guarded by its own monitor because listeners may be added or removed on any thread while
     * handleMessage reads them; a listener already present is not added twice.
     */
    private final ArrayList<ScanResultListener> mListeners = new ArrayList<ScanResultListener>();
    private final HandlerThread mDecodeThread;
    private final Handler mDecodeHandler;
    /**
     * Used only on the decode thread, with the hints set once in the constructor.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * Only the constructor sets this to true; once a success or quitSynchronously clears it,
     * handleMessage ignores every later message, so one handler reports at most one result.
     */
    private boolean mRunning;

    /**
     * @param decodeFormats formats to look for; null means QR codes
     * @param characterSet character set of the code's text; null lets the reader guess
     */
    public CaptureQRCodeHandler(Collection<BarcodeFormat> decodeFormats, String characterSet) {
        // Looper.myLooper() is null on a thread without a looper, and results then arrive on the
        // main thread.
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty collection falls back to QR only, so the reader never runs with an empty
        // format list.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null && !decodeFormats.isEmpty()
                ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
        // The thread is started before getLooper(), which blocks until the thread's looper exists.
        mDecodeThread = new HandlerThread("QRCodeDecode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // decode reads obj as the preview bytes and arg1 and arg2 as the frame's width and
                // height.
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    // Quits the worker's own looper, which ends the thread that quitSynchronously
                    // joins.
                    Looper.myLooper().quit();
                }
            }
        };
        // Set before the first frame request so handleMessage does not drop the first result.
        mRunning = true;
        CameraManager.get().startPreview();
        // Only one frame is requested here, and each later frame only after a failed decode, so at
        // most one frame is decoded at a time.
        CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
    }

    public void registerScanResultListener(ScanResultListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterScanResultListener(ScanResultListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Runs on the decode thread. The frame is read as planar YUV with its luminance plane first,
     * using the full width x height with no crop and no horizontal flip.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // decodeWithState keeps the hints given to setHints rather than resetting them on each
            // call.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // reset() clears per-decode state whether or not this frame threw, so the next frame
            // starts fresh.
            mReader.reset();
        }
        if (result != null) {
            // Both outcomes are posted to this handler, so listeners and frame requests are driven
            // from its thread.
            obtainMessage(MSG_DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(MSG_DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Drops decode results that arrive after a success or after quitSynchronously.
        if (!mRunning) {
            return;
        }
        switch (msg.what) {
            case MSG_DECODE_SUCCEEDED:
                // Cleared before any listener runs, so a listener that calls quitSynchronously or
                // triggers another message does not get a second callback.
                mRunning = false;
                ArrayList<ScanResultListener> listeners;
                synchronized (mListeners) {
                    // Listeners are called on a copy, outside the lock, so a listener may
                    // unregister itself inside its callback.
                    listeners = new ArrayList<ScanResultListener>(mListeners);
                }
                for (ScanResultListener listener : listeners) {
                    listener.onDecodeSucceeded((Result) msg.obj);
                }
                break;
            case MSG_DECODE_FAILED:
                // One fresh frame per failure keeps the loop going.
                CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
                break;
        }
    }

    public void quitSynchronously() {
        mRunning = false;
        CameraManager.get().stopPreview();
        mDecodeHandler.sendEmptyMessage(MSG_QUIT);
        try {
            // The wait is bounded. A decode that runs longer than 500 ms can outlive this call,
            // and handleMessage still ignores its result because mRunning is already false.
            mDecodeThread.join(500);
        } catch (InterruptedException e) {
            Log.w(TAG, "interrupted while waiting for the decode thread", e);
        }
        // Removes results the worker queued before it quit, so nothing stale stays in this
        // handler's queue.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }
}
