package io.onthego.android.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.common.base.Preconditions;

import io.onthego.ari.android.PixelFormat;
import io.onthego.ari.geometry.Size;

/**
 * Helps connect to the device camera. Some basic camera parameters
 * are set by default: frame rate is set close to 30fps, continuous
 * auto focus for video is set, and the image format is YCrCb 4:2:0.
 * Frames can be captured via the CameraPreviewListener interface.
 */
public class CameraManager {

    private static final String LOG_TAG = "CameraManager";

    /**
     * Both methods are invoked from the camera thread, not the thread that called connectCamera.
     */
    public interface CameraCallback {

        /**
         * This will be called once the camera is ready
         */
        void onCameraConnected();

        void onCameraError(Throwable throwable);
    }

    private final int cameraId;

    private SurfaceHolder surfaceHolder;

    private Handler handler;

    private CameraPreviewThread cameraThread;

    private boolean previewing = false;
    private boolean surfaceReady = false;

    private CameraPreviewListener previewListener;
    private Integer targetArea = null;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // A null handler means connectCamera deferred the start to here; a recreated surface
            // finds it set, so the thread never starts twice.
            if(handler == null) {
                // surfaceChanged() will happen at least once (once the dimensions are known)
                // after surfaceCreated()
                cameraThread.start();
                handler = new Handler(cameraThread.getLooper());
            }
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
            if(handler != null) {
                if(previewing) {
                    restartPreviewWithSize(width, height);
                }
                else {
                    // if the preview is not currently running, just update the dimensions
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraThread.updateSurfaceSize(new Size(width, height));
                        }
                    });
                }
            }

            // Set only after restartPreviewWithSize has sampled the old value, so that call sees
            // whether the surface was ready before this event.
            surfaceReady = true;
        }

        private void restartPreviewWithSize(int width, int height) {
            // false means an earlier startPreview was deferred for lack of a surface and must run
            // now; true means a running preview is resized.
            final boolean wasSurfaceReady = surfaceReady;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(wasSurfaceReady) {
                        cameraThread.restartPreview(new Size(width, height));
                    }
                    else {
                        cameraThread.startPreview();
                    }
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            // previewing stays true, so the next surfaceChanged sees surfaceReady false and starts
            // the preview again.
            if (handler == null || !previewing) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraThread.stopPreview();
                }
            });
        }
    };

    public CameraManager(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Finds the first camera facing `facing` direction
     *
     * @return the id of that camera, or defaultCameraId if there are no cameras facing that direction.
     */
    public static int getFirstCameraOrDefault(int facing, int defaultCameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // Returns the lowest matching index; defaultCameraId is returned as given.
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == facing) {
                return camIdx;
            }
        }

        return defaultCameraId;
    }

    /**
     * Returns the current size of the camera preview.
     */
    public Size getPreviewSize() {
        Preconditions.checkNotNull(cameraThread, "getPreviewSize() called before onCameraConnected()");
        return cameraThread.getPreviewSize();
    }

    public PixelFormat getPixelFormat() {
        Preconditions.checkNotNull(cameraThread, "getPixelFormat() can't be called before onCameraConnected()");
        PixelFormat pixelFormat = cameraThread.getPixelFormat();
        if (pixelFormat == null) {
            throw new IllegalStateException("getPixelFormat() can't be called before onCameraConnected()");
        }
        return pixelFormat;
    }

    /**
     * Configures the camera so it's preview matches the orientation of the parent view.
     *
     * @param displayRotation    The device's current display rotation. Use the value returned by the Display
     *                           object's getRotation(). It must be one of ROTATION_0, ROTATION_90, ROTATION_180, or
     *                           ROTATION_270.
     */
    public CameraManager setDisplayRotation(final int displayRotation) {
        Preconditions.checkNotNull(handler, "setDisplayRotation() called before onCameraConnected()");

        final Camera.CameraInfo cameraInfo = getCameraInfo();
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                throw new IllegalArgumentException("Invalid displayRotation: " + displayRotation);
        }

        // Worked example, back camera with orientation 90: ROTATION_270 gives (90 - 270 + 360) %
        // 360 = 180.
        final int previewOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with orientation 270: ROTATION_90 gives (360 - 0) % 360 = 0; ROTATION_0
            // gives 90. The outer modulo maps 360 to 0.
            previewOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360; // compensate the mirror
        } else { // back-facing
            previewOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        // Applied on the camera thread, where the Camera object was opened.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraThread.setDisplayOrientation(previewOrientation);
            }
        });
        return this;
    }

    public Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo;
    }

    public CameraManager setCameraPreviewListener(final CameraPreviewListener listener) {
        previewListener = Preconditions.checkNotNull(listener, "listener may not be null");

        // Once the thread runs, the change is posted so it lands on the camera thread; before
        // start it is set directly, and with no thread it is kept for connectCamera.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraThread.setPreviewListener(listener);
                }
            });
        }
        else if(cameraThread != null) {
            cameraThread.setPreviewListener(listener);
        }
        return this;
    }

    /**
     * Sets the target number of pixels per frame. This should be called before connectCamera()
     */
    public CameraManager setTargetPreviewArea(int targetArea) {
        // The area is handed to the thread's constructor, so a later change would never reach it.
        Preconditions.checkState(cameraThread == null,
            "Called setTargetPreviewArea() after connectCamera was called");
        this.targetArea = targetArea;
        return this;
    }

    public void connectCamera(CameraCallback cameraCallback) {
        Log.d(LOG_TAG, "Starting camera thread");
        cameraThread = new CameraPreviewThread(cameraId, Preconditions.checkNotNull(cameraCallback,
            "cameraCallback may not be null"),
            targetArea)
            .setPreviewListener(previewListener);

        if(surfaceHolder == null) {
            cameraThread.start();
            // getLooper waits for the looper; posted runnables run only after onLooperPrepared
            // opens the camera.
            handler = new Handler(cameraThread.getLooper());
        }
        else {
            // The CameraPreviewThread uses the surface holder to get the surface
            // size dynamically
            handler = null; // this will be set by the surfaceCallback once the surface is created
            // Must precede start(): setSurfaceHolder rejects calls once the camera has been
            // opened.
            cameraThread.setSurfaceHolder(surfaceHolder);
            surfaceHolder.addCallback(surfaceCallback);
            // If the surface already exists, surfaceCreated may not fire for it, so the thread
            // starts here instead.
            if(surfaceHolder.getSurface().isValid()) {
                cameraThread.start();
                handler = new Handler(cameraThread.getLooper());
                surfaceReady = true;
            }
        }
    }

    /**
     * Sets the SurfaceView which the camera will preview to, setting a specific surfaceHolder.
     * <p/>
     * The SurfaceHolder will provide updates to the surface size.
     * This will override previous calls to {@link #setPreviewDisplay(SurfaceHolder)}
     */
    public CameraManager setPreviewDisplay(SurfaceView surfaceView) {
        return setPreviewDisplay(Preconditions.checkNotNull(surfaceView, "surfaceView may not be null").getHolder());
    }

    /**
     * Sets the SurfaceHolder which the camera will preview to. The SurfaceHolder will provide updates to the
     * surface size.
     * This will override previous calls to {@link #setPreviewDisplay(SurfaceView)}
     */
    public CameraManager setPreviewDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = Preconditions.checkNotNull(surfaceHolder, "surfaceHolder may not be null");
        return this;
    }

    /**
     * Shuts down the camera thread. This method blocks until the camera thread is closed
     */
    public void disconnectCamera() {
        Log.d(LOG_TAG, "Disconnecting from camera");

        // Unhooked first so late surface events cannot post to a handler that is about to be
        // discarded.
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceReady = false;
        }

        try {
            if (cameraThread != null && cameraThread.isAlive()) {
                Log.d(LOG_TAG, "Asking camera thread to release the camera");
                // shutdown quits the looper, which lets join below return.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraThread.shutdown();
                    }
                });

                Log.d(LOG_TAG, "Waiting for camera thread to finish");
                try {
                    cameraThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            // Reset in finally so a later connectCamera starts from a clean state.
            previewing = false;
            cameraThread = null;
            handler = null;
        }
    }

    public void startPreview() {
        Preconditions.checkNotNull(handler, "startPreview() called before onCameraConnected()");

        if(surfaceHolder == null || surfaceReady) {
            // if we are using preview surface and it is not ready yet, it will start as soon as it will be ready (in
            // surfaceCallback)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraThread.startPreview();
                }
            });
        }

        // Set even when the start is deferred, so surfaceChanged knows to start the preview.
        previewing = true;
    }
}
