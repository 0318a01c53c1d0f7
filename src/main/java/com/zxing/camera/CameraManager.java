/*
 * Process-wide camera holder: init creates the one instance and get returns it, or null before
 * init. Calls run in the order openDriver, startPreview, requestPreviewFrame once per wanted
 * frame, and closeDriver at the end. mCamera and mPreviewing turn a repeated or out-of-order step
 * into a no-op. All instance methods are synchronized, so calls from different threads never
 * interleave.
 */
package com.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the back camera while a code is scanned: opens it on a preview surface, runs the preview
 * and hands single preview frames to a handler.
 */
public final class CameraManager {
    private static final String TAG = "Backup:CameraManager";

    /**
     * Created once by init and never cleared; the Context passed to init is not kept.
     */
    private static CameraManager sCameraManager;

    private Camera mCamera;
    /**
     * True between startPreview and stopPreview; requestPreviewFrame and stopPreview check it so
     * they act only while the preview runs.
     */
    private boolean mPreviewing;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none, which is turned into an IOException.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("no camera");
            }
            mCamera.setPreviewDisplay(holder);
            // Rotates the on-screen preview by 90 degrees for a portrait layout; the frame bytes
            // handed to the handler are not rotated.
            mCamera.setDisplayOrientation(90);
        }
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            // The preview is stopped before release so that mPreviewing is reset and any pending
            // frame callback is removed.
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // Clearing the one-shot callback means no frame is delivered after the preview stops.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as message what: obj is the YUV data, arg1 and arg2
     * the frame's width and height.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            // A one-shot callback fires for a single frame only, so the caller must request again
            // for each further frame.
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the camera's current parameters when the frame
                    // arrives; a 640x480 preview gives arg1 640 and arg2 480.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    if (size != null && data != null) {
                        handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                    } else {
                        Log.w(TAG, "preview frame without data");
                    }
                }
            });
        }
    }
}
