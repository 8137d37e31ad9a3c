/*
 * Runs the camera on its own looper thread. Once the looper is ready, it opens the camera, sets
 * NV21 format, preview size and frame rate, binds the given SurfaceHolder or an offscreen
 * SurfaceTexture, queues one frame buffer and reports through CameraCallback. CameraManager then
 * posts work to this thread's handler to start, stop or resize the preview and to shut down. Each
 * frame goes to the CameraPreviewListener, and its buffer is queued again.
 */
package io.onthego.android.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.common.base.Preconditions;

import io.onthego.ari.android.PixelFormat;
import io.onthego.ari.geometry.Size;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages a HandlerThread which connects to the camera.
 */
class CameraPreviewThread extends HandlerThread implements Camera.PreviewCallback {

    private final int cameraId;

    /**
     * Gets onCameraConnected or onCameraError, both called on this thread.
     */
    private final CameraManager.CameraCallback callback;

    /**
     * Starts as Size.ZERO, so getPreviewSize never returns null before configuration.
     */
    private Size previewSize = Size.ZERO;
    /**
     * Null until configureParameters runs; CameraManager.getPixelFormat treats null as not yet
     * connected.
     */
    private PixelFormat pixelFormat;

    /**
     * Non-null only between a successful openCamera and a release in shutdown or quitWithError.
     */
    private Camera camera;

    private Size surfaceSize; // The Size of the surface if using a SurfaceHolder
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture; // SurfaceTexture to bind to camera if there is no preview surface

    private byte[] previewBuffer;

    private CameraPreviewListener previewListener;
    private final Integer targetArea;

    /**
     * @param targetArea      How many pixels are desired on preview images, or null to derive it
     *                        from the surface size
     */
    public CameraPreviewThread(int cameraId, CameraManager.CameraCallback callback, Integer targetArea) {
        super("CameraThread");

        Preconditions.checkArgument(cameraId >= 0, "cameraId cannot be negative.");
        this.cameraId = cameraId;

        this.callback = Preconditions.checkNotNull(callback, "cameraCallback may not be null");
        this.targetArea = targetArea;
    }

    /**
     * Synchronized because CameraManager reads this from its own thread while configureParameters
     * writes it on this one.
     */
    public synchronized PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    private synchronized void setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = Preconditions.checkNotNull(pixelFormat, "pixelFormat may not be null");
    }

    private synchronized void setPreviewSize(Size previewSize) {
        this.previewSize = Preconditions.checkNotNull(previewSize, "previewSize may not be null");
    }

    public CameraPreviewThread setPreviewListener(CameraPreviewListener previewListener) {
        this.previewListener = Preconditions.checkNotNull(previewListener, "previewListener may not be null");
        return this;
    }

    /**
     * Must come before start(), because onLooperPrepared binds the preview to this holder; once a
     * camera exists the check throws.
     */
    public CameraPreviewThread setSurfaceHolder(SurfaceHolder surfaceHolder) {
        Preconditions.checkState(this.camera == null, "setSurfaceHolder() must be called before camera is created");
        this.surfaceHolder = Preconditions.checkNotNull(surfaceHolder, "surfaceHolder may not be null");
        return this;
    }

    /**
     * Takes the angle computed by CameraManager.setDisplayRotation and needs an open camera, so it
     * only works after onCameraConnected.
     */
    CameraPreviewThread setDisplayOrientation(int angle) {
        Preconditions.checkState(this.camera != null, "setDisplayOrientation called before camera was initialized");
        Log.d("CameraThread", String.format("Setting Camera display orientation to %d degrees", angle));
        this.camera.setDisplayOrientation(angle);
        return this;
    }

    /**
     * Runs on this thread right after start(). The order matters: parameters need the open camera,
     * the buffer is sized from the parameters just written, and onCameraConnected fires only if
     * every step succeeded. Any exception instead goes to quitWithError.
     */
    @Override
    protected void onLooperPrepared() {
        Log.d("CameraThread", "Starting camera thread");
        try {
            this.camera = openCamera(cameraId);
            configureParameters();
            setPreviewSurface();
            allocateCallbackBuffer();
            callback.onCameraConnected();
        } catch (Exception e) {
            quitWithError(e);
        }
    }

    /**
     * Camera.open reports failure with a RuntimeException, which is logged and wrapped. A null
     * result is also turned into CameraOpenException.
     */
    private static Camera openCamera(int cameraId) throws CameraOpenException {
        Log.d("CameraThread", String.format("Opening camera %d", cameraId));
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            String msg = "Could not open camera " + cameraId;
            Log.e("CameraThread", msg, e);
            throw new CameraOpenException(msg, e);
        }
        if (camera == null) {
            throw new CameraOpenException("Could not open camera " + cameraId);
        }
        return camera;
    }

    /**
     * Configures camera parameters, including preview size and format.
     */
    private void configureParameters() {
        // Changes go into this copy and take effect only at camera.setParameters at the end.
        Camera.Parameters params = camera.getParameters();

        params.setPreviewFormat(ImageFormat.NV21);
        setPixelFormat(PixelFormat.YUV_NV21_888);

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        Size previewSize;
        Integer targetArea = getTargetArea();
        // With a target area, the size is matched to it and to the aspect ratio of surfaceSize;
        // CameraUtils falls back to the sensor size when that is null. With no target area, the
        // largest supported size is used.
        if(targetArea != null) {
            previewSize = CameraUtils.choosePreviewSizeForTarget(params, surfaceSize, targetArea);
        }
        else {
            previewSize = CameraUtils.choosePreviewSize(params); // use the biggest by default
        }

        Log.d("CameraThread", "Set preview size to " + previewSize.toString());
        params.setPreviewSize(previewSize.width, previewSize.height);
        setPreviewSize(previewSize);

        int[] desiredFpsRange = chooseFpsRange(params);
        Log.d("CameraThread", String.format("Set FPS range to (%d, %d)", desiredFpsRange[0], desiredFpsRange[1]));
        params.setPreviewFpsRange(desiredFpsRange[0], desiredFpsRange[1]);

        camera.setParameters(params);
    }

    /**
     * Order camera FPS ranges by closeness to a preferred fps value and return the most appropriate range.
     */
    private int[] chooseFpsRange(Camera.Parameters cameraParameters) {
        // Android gives FPS ranges scaled by 1000, hence 30000. The supported list is sorted in
        // place and its first entry is taken. For example, [24000,36000] and [30000,30000] both
        // average 30000, and the narrower one wins.
        Preconditions.checkNotNull(cameraParameters);
        List<int[]> ranges = cameraParameters.getSupportedPreviewFpsRange();
        Collections.sort(ranges, new FpsRangeComparator(30 * 1000));
        return ranges.get(0);
    }

    /**
     * If targetArea has been set when this was constructed, this will return that value.
     * Otherwise, the size of the surfaceView will be used
     * Otherwise, null is returned, and the caller should figure something else out.
     */
    private Integer getTargetArea() {
        // Example: with no fixed target and a 1080x1920 surface, this gives 2073600. If both are
        // null, configureParameters takes the largest preview size.
        return targetArea != null ? targetArea :
               surfaceSize != null ? surfaceSize.area() : null;
    }

    /**
     * Without a holder, an offscreen SurfaceTexture gives the preview a target, so no visible view
     * is needed.
     */
    private void setPreviewSurface() throws IOException {
        if (surfaceHolder != null) {
            camera.setPreviewDisplay(surfaceHolder);
        }
        else { // use surfaceTexture dummy texture
            surfaceTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(surfaceTexture);
        }
    }

    /**
     * When using setPreviewCallbackWithBuffer, we must allocate a buffer to capture frames.
     */
    private void allocateCallbackBuffer() {
        // Passing null clears the earlier callback, so startPreview must register this object
        // again.
        camera.setPreviewCallbackWithBuffer(null);

        final Camera.Parameters parameters = camera.getParameters();

        // The length is area times bytes per pixel, rounded up to a multiple of 8192. For 640x480
        // NV21 at 12 bits per pixel, 307200 * 1.5 gives 460800, which leaves a remainder of 2048,
        // so 6144 is added for 466944 bytes. Dividing by 8d keeps 12/8 at 1.5 instead of 1.
        double previewArea = parameters.getPreviewSize().width * parameters.getPreviewSize().height;
        int previewStride = (int) (previewArea * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8d));

        final int modValue = 8192;
        int mod = previewStride % modValue;
        if (mod != 0) {
            previewStride += (modValue - mod);
        }

        previewBuffer = new byte[previewStride];

        camera.addCallbackBuffer(previewBuffer);
    }

    /**
     * Releases any opened camera before reporting the error, then quits the looper so the thread
     * ends.
     */
    private void quitWithError(Exception exception) {
        if (camera != null) {
            Log.d("CameraThread", "Releasing camera");
            camera.release();
            camera = null;
        }

        callback.onCameraError(Preconditions.checkNotNull(exception, "quitWithError() called with a null exception"));

        Log.d("CameraThread", "Stopping camera thread");
        this.quit();
    }

    /**
     * Posted by CameraManager.disconnectCamera, which then joins this thread; the quit() at the
     * end lets that join return. The preview stops before the camera is released.
     */
    protected void shutdown() {
        this.surfaceHolder = null;
        stopPreview();

        if (camera != null) {
            Log.d("CameraThread", "Releasing camera");
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        Log.d("CameraThread", "Stopping camera thread");
        this.quit();
    }

    /**
     * Registers this object again because allocateCallbackBuffer clears the callback. Throws if
     * the camera never opened.
     */
    public void startPreview() {
        Preconditions.checkState(camera != null, "startPreview called before camera was initialized");

        Log.d("CameraThread", "Start Preview");

        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            Log.d("CameraThread", "Stopping preview");
            camera.stopPreview();
        }
    }

    /**
     * Frames arrive on this thread with the single queued buffer. The listener must be done with
     * the array before it returns, because the same buffer is queued again right after and the
     * next frame overwrites it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewListener != null) {
            previewListener.onPreviewFrame(data, camera, System.nanoTime());
        }

        if(this.camera != null) {
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    /**
     * Takes a picture, hands it to pictureCallback and restarts the preview. Must be called from
     * the thread.
     */
    public void takePicture(final Camera.PictureCallback pictureCallback) {
        // Only the JPEG callback is passed; shutter and raw are null. After pictureCallback
        // returns, the preview is restarted, since taking a picture leaves it stopped.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                pictureCallback.onPictureTaken(bytes, camera);
                startPreview();
                stopPreview();
                startPreview();
            }
        });
    }

    /**
     * Stops the preview around the reconfiguration, so it restarts with the new size and the newly
     * registered buffer.
     */
    public void restartPreview(Size previewSize) {
        Preconditions.checkNotNull(previewSize, "restartPreview() called with a null previewSize");

        stopPreview();
        updateSurfaceSize(previewSize);
        startPreview();
    }

    /**
     * Updates parameters based on a change of size of the parent SurfaceView.
     * Must be called from the thread.
     */
    public void updateSurfaceSize(Size surfaceSize) {
        // Valid only when a SurfaceHolder is set. With no camera yet, the size is just stored for
        // configureParameters to use later. With an open camera, the parameters and buffer are
        // redone at once and the listener is notified.
        Preconditions.checkNotNull(surfaceSize, "updateSurfaceSize() called with a null surfaceSize");

        Preconditions.checkState(surfaceHolder != null, "Attempting to set a surface size when not using a SurfaceHolder");

        this.surfaceSize = surfaceSize;
        if (camera != null) {
            configureParameters();
            // We need to allocate new buffers because the previewSize may have changed.
            allocateCallbackBuffer();

            if (previewListener != null) {
                previewListener.onCameraParamsChanged(camera);
            }
        }
    }

    /**
     * Compares two camera FPS ranges based on their closeness to a target FPS.
     */
    private static class FpsRangeComparator implements Comparator<int[]> {
        private final int targetFps;

        @Override
        public int compare(int[] lhs, int[] rhs) {
            return compareRanges(lhs, rhs);
        }

        private FpsRangeComparator(int targetFps) {
            this.targetFps = targetFps;
        }

        /**
         * Sorts in ascending order: the closest average comes first, and on a tie the narrower
         * range does.
         */
        public int compareRanges(int[] range1, int[] range2) {
            int res = Double.compare(distanceFromTarget(range1), distanceFromTarget(range2));
            if (res == 0) {
                res = Integer.compare(Math.abs(range1[0] - range1[1]), Math.abs(range2[0] - range2[1]));
            }
            return res;
        }

        /**
         * Averages the range's entries by dividing each by the length before summing. For example,
         * [15000,30000] gives 7500 + 15000 = 22500, which is 7500 away from 30000.
         */
        private double distanceFromTarget(int[] range) {
            double avg = 0;

            for (int item : range) {
                avg += (double) item / range.length;
            }

            return Math.abs(avg - targetFps);
        }
    }
}
