package io.onthego.ari.android;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import com.codahale.metrics.MetricRegistry;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.common.base.Strings;
import com.google.common.base.Verify;
import com.google.common.base.VerifyException;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.onthego.android.camera.CameraPreviewListener;
import io.onthego.ari.DetectionUtils;
import io.onthego.ari.Facing;
import io.onthego.ari.HandEventDetector;
import io.onthego.ari.KeyDecodingException;
import io.onthego.ari.KeyExpiredException;
import io.onthego.ari.License;
import io.onthego.ari.LicensePayload;
import io.onthego.ari.ModelLoader;
import io.onthego.ari.event.AriHandEventListener;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.geometry.OpenCvConverters;
import io.onthego.ari.geometry.Size;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The main entry point for hand detection in Ari.
 * Passive because PassiveAri does not process camera data, instead client supply image frames.
 */
public final class PassiveAri extends Ari implements CameraPreviewListener {

    /**
     * Holds the application context rather than the one passed in, so this object never keeps a
     * shorter-lived context alive.
     */
    private final Context appContext;
    private final License license;
    private final MainThreadDispatcher dispatcher;

    /**
     * The lifecycle goes NEW, STARTING, RUNNING, STOPPING, TERMINATED. Frames are processed only
     * while it is RUNNING and started is true.
     */
    private volatile Service.State state = Service.State.NEW;
    private volatile boolean started = false;
    /**
     * These are stored in degrees, always 0, 90, 180 or 270.
     */
    private volatile int displayRotation = 0;
    private volatile int cameraOrientation = 0;
    private volatile Facing facing = Facing.AWAY_FROM_USER;
    /**
     * Preview size and pixel format come either from the setters or from a Camera, and may be null
     * until one of them runs.
     */
    private volatile Size previewSize;
    private volatile PixelFormat pixelFormat;
    private volatile HandEventDetector handDetector;
    private volatile Mat inputMat;
    private volatile Mat outputMat;

    /**
     * Written only from start(). It is stopped but never cleared on release.
     */
    private RotationSensor rotationSensor;
    private MetricsReporter metricsReporter;

    PassiveAri(String apiKey, Context context)
            throws KeyDecodingException, KeyExpiredException {
        checkNotNull(context);
        checkArgument(!Strings.isNullOrEmpty(apiKey));
        this.appContext = context.getApplicationContext();
        // Fails here, before any state is set up, if the key cannot be decoded or has expired.
        this.license = loadLicense(apiKey, appContext);
        this.dispatcher = new MainThreadDispatcher(context);
    }

    private static License loadLicense(String apiKey, Context context)
            throws KeyDecodingException, KeyExpiredException {
        final InputStreamReader reader;
        try {
            // A missing raw resource also ends up here, because RawResources turns
            // NotFoundException into IOException.
            reader = new InputStreamReader(
                    RawResources.getInstance(context).open("license_signing_pubkey"));
        } catch (IOException e) {
            throw new KeyDecodingException(e);
        }
        return LicensePayload.parse(
                AndroidJsonFactory.getDefaultInstance(), reader, apiKey);
    }

    @Override
    public final PassiveAri enable(HandEvent.Type... eventTypes) {
        // The state check comes before the tier check, so calling this before start() reports
        // that, whatever the key's tier.
        checkState(state == Service.State.RUNNING, "Ari.start() has not been called or "
                + "completed yet.");
        // Only keys of tier Pro or better may change which event types are enabled.
        if (!license.getTier().isProOrBetter()) {
            throw new UnsupportedOperationException("Ari.enable() not allowed with current "
                    + "API key");
        }
        handDetector.enable(eventTypes);
        return this;
    }

    @Override
    public final PassiveAri disable(HandEvent.Type... eventTypes) {
        // Same rules as enable(): Ari must be running and the key must be Pro tier or better.
        checkState(state == Service.State.RUNNING, "Ari.start() has not been called or "
                + "completed yet.");
        if (!license.getTier().isProOrBetter()) {
            throw new UnsupportedOperationException("Ari.disable() not allowed with current "
                    + "API key");
        }
        handDetector.disable(eventTypes);
        return this;
    }

    @Override
    public final PassiveAri addListeners(AriHandEventListener... ariHandEventListeners) {
        checkNotNull(ariHandEventListeners);
        for (AriHandEventListener listener: ariHandEventListeners) {
            // Each element is checked for null, not just the array, so a null listener fails here
            // rather than on dispatch.
            dispatcher.addListener(checkNotNull(listener));
        }
        return this;
    }

    @Override
    public final PassiveAri addErrorCallback(ErrorCallback errorCallback) {
        dispatcher.addErrorCallback(checkNotNull(errorCallback));
        return this;
    }

    @Override
    void notifyError(Throwable throwable) {
        // Callbacks always receive a non-null throwable.
        if (throwable == null) {
            throwable = new VerifyException("Ari.dispatchError called with null exception");
        }
        dispatcher.onAriError(throwable);
    }

    @Override
    public void start(final StartCallback startCallback) {
        // Runs on the caller's thread. The sensor starts at once so movement data is ready by the
        // first frame.
        Log.i("PassiveAri", "Initializing Ari");
        state = Service.State.STARTING;
        started = false;
        rotationSensor = new RotationSensor(appContext);
        rotationSensor.startSensing();

        // doInBackground runs off the main thread. onPostExecute, and so onInitResult and the
        // start callback, run on the main thread.
        new AsyncTask<Void, Void, Result<HandEventDetector>>() {

            @Override
            protected Result<HandEventDetector> doInBackground(Void... args) {
                return runInitialization(args);
            }

            @Override
            protected void onPostExecute(Result<HandEventDetector> initResult) {
                onInitResult(initResult);
            }

            protected Result<HandEventDetector> runInitialization(Void... args) {
                Log.i("PassiveAri", "Loading OpenCV");
                Result<HandEventDetector> result;
                if (!OpenCVLoader.initDebug()) {
                    Log.e("PassiveAri", "Failed to load OpenCV");
                    result = Result.ofError(new RuntimeException("Failed to load OpenCV"));
                } else {
                    Log.i("PassiveAri", "OpenCV loaded successfully");
                    ModelLoader.setProvider(RawResources.getInstance(appContext));
                    try {
                        // Three worker threads named "Ari-0", "Ari-1", "Ari-2" are handed to the
                        // detector.
                        ListeningExecutorService executor =
                                MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
                                        3,
                                        new ThreadFactoryBuilder().setNameFormat("Ari-%d").build()));
                        result = Result.of(new HandEventDetector(dispatcher, executor));
                    } catch (Exception e) {
                        Log.e("PassiveAri", "Could not load HandGestureDetector", e);
                        result = Result.ofError(e);
                    }
                }
                return result;
            }

            protected void onInitResult(Result<HandEventDetector> initResult) {
                // On failure the state stays STARTING and started stays false, so every frame is
                // dropped, and the rotation sensor, which nothing reads then, is stopped.
                if (initResult.error != null) {
                    rotationSensor.stopSensing();
                    notifyError(initResult.error);
                } else if (onDetectorReady(Verify.verifyNotNull(initResult.value))) {
                    if (startCallback != null) {
                        startCallback.onAriStart();
                    }
                    started = true;
                }
            }
        }.execute();
    }

    private boolean onDetectorReady(HandEventDetector detector) {
        // Assigned even when shutting down, so that releaseResources() can dispose it.
        handDetector = Verify.verifyNotNull(detector);
        // Service may have been stopped from another thread during async init
        boolean initialized;
        if (state == Service.State.STOPPING) {
            Log.i("PassiveAri", "Ari initialization complete, but shutdown was requested");
            releaseResources();
            state = Service.State.TERMINATED;
            initialized = false;
        } else {
            inputMat = new Mat();
            outputMat = new Mat();

            MetricRegistry metrics = handDetector.metrics();
            if (metrics != null) {
                metricsReporter = new MetricsReporter(metrics);
                // Blocks until the reporter's startUp has run and reporting is scheduled.
                metricsReporter.startAsync().awaitRunning();
            }

            // RUNNING is set only after both Mats exist, so the frame path never sees null Mats
            // while running.
            state = Service.State.RUNNING;
            Log.d("PassiveAri", "Ari initialization complete");
            initialized = true;
        }
        return initialized;
    }

    /**
     * Optionally sets the size of the image frames being processed in pixels.
     * <p>
     * If not called, {@code onPreviewFrame} must be called with a non-null byte array and camera
     * object in order to access the preview size and image format.
     *
     * @param previewSize the true size of the image frames in pixels
     * @return the {@code PassiveAri} for method chaining
     */
    public PassiveAri setPreviewSize(Size previewSize) {
        this.previewSize = checkNotNull(previewSize);
        Log.d("PassiveAri", "Setting preview size to " + previewSize);
        return this;
    }

    /**
     * Optionally sets the pixel format of the byte arrays provided to onPreviewFrame().
     * <p>
     * If not called, {@link #onPreviewFrame(byte[], Camera)} must be called with a non-null byte
     * array and camera object in order for this value to be set correctly.
     *
     * @param pixelFormat the pixel format of the byte arrays to be processed
     * @return the {@code PassiveAri} for method chaining
     */
    public PassiveAri setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = checkNotNull(pixelFormat);
        Log.d("PassiveAri", "Setting preview pixel format to " + pixelFormat);
        return this;
    }

    /**
     * Sets the perspective of the byte arrays provided to {@link #onPreviewFrame(byte[], Camera)}.
     * <p>
     * Must be called after Ari has been started.
     *
     * @param perspective whether images should be considered as taken towards or away from user
     * @return the {@code PassiveAri} for method chaining
     */
    public PassiveAri setCameraPerspective(Facing perspective) {
        checkNotNull(perspective);
        // Needs a detector, so this only works once initialization has finished and before stop().
        checkState(handDetector != null);
        Log.d("PassiveAri", "Setting perspective for camera images to " + perspective);
        this.facing = perspective;
        handDetector.setFacing(perspective);
        return this;
    }

    /**
     * Sets the current rotation of the display in degrees.
     * <p>
     * This value should be updated whenever the display rotation changes. To compute the
     * correct value in an activity: <br>
     *
     * <pre>
     *     Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
     *         .getDefaultDisplay();
     *     int displayRotation = display.getRotation();
     * </pre>
     *
     * This value must be one of:
     * <ul>
     *     <li>{@link Surface#ROTATION_0}</li>
     *     <li>{@link Surface#ROTATION_90}</li>
     *     <li>{@link Surface#ROTATION_180}</li>
     *     <li>{@link Surface#ROTATION_270}</li>
     * </ul>
     *
     * @param displayRotation one of the {@link Surface#ROTATION_0} constant values
     * @return the {@code PassiveAri} for method chaining
     */
    @Override
    public PassiveAri setDisplayRotation(int displayRotation) {
        final int degrees;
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
        // If display rotation has changed, reset hand detector. Before initialization completes
        // and after stop() there is none, and only the rotation is kept.
        final HandEventDetector detector = handDetector;
        if (degrees != this.displayRotation && detector != null) {
            detector.reset();
        }
        this.displayRotation = degrees;
        Log.d("PassiveAri",
                String.format("Setting display rotation to %d degrees", this.displayRotation));
        return this;
    }

    /**
     * Sets the relative camera orientation in degrees.
     * <p>
     * This value is usually available from the {@link Camera.CameraInfo#orientation} field
     * after obtaining a {@link Camera} object using {@link Camera#open(int)}.
     *
     * @param degrees the rotation of the camera sensor relative to the phone
     * @return the {@code PassiveAri} for method chaining
     */
    public PassiveAri setCameraOrientation(int degrees) {
        checkArgument(degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270,
                "degrees must be 0, 90, 180, or 270");
        this.cameraOrientation = degrees;
        Log.d("PassiveAri",
                String.format("Setting camera orientation to %d degrees", cameraOrientation));
        return this;
    }

    private void releaseResources() {
        if (metricsReporter != null) {
            // The reporter is stopped before the detector is disposed, because it reports the
            // detector's registry.
            metricsReporter.stopAsync().awaitTerminated();
            metricsReporter = null;
        }
        if (handDetector != null) {
            handDetector.dispose();
            handDetector = null;
        }
        if (rotationSensor != null) {
            rotationSensor.stopSensing();
        }
        if (inputMat != null) {
            // Mat.release() frees native memory, which the garbage collector would not do
            // promptly.
            inputMat.release();
            inputMat = null;
        }
        if (outputMat != null) {
            outputMat.release();
            outputMat = null;
        }
    }

    @Override
    public synchronized void stop() {
        // NEW and FAILED have no case, so calling stop() in those states does nothing.
        switch (state) {
            case STARTING:
                // If we're currently initializing, don't try to dispose. Instead, transition to
                // STOPPING and allow the background thread to dispose properly during init.
                Log.i("PassiveAri", "Shutting down Ari after initialization completes...");
                state = Service.State.STOPPING;
                break;
            case RUNNING:
                Log.i("PassiveAri", "Shutting down Ari");
                // STOPPING is set before releasing, so a later onPreviewFrame sees a non-RUNNING
                // state and returns. Both hold this object's lock, so a frame already past that
                // check finishes before anything is released.
                state = Service.State.STOPPING;
                releaseResources();
                state = Service.State.TERMINATED;
                break;
            case STOPPING:
                Log.i("PassiveAri", "Ari shutdown already in progress");
                break;
            case TERMINATED:
                Log.i("PassiveAri", "Ari.stop() called after Ari was already stopped");
                break;
        }
    }

    /**
     * {@inheritDoc}
     *
     * The camera param is optional. Use {@link #setPreviewSize(Size)} and
     * {@link #setPixelFormat(PixelFormat)} instead.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Unlike the three-argument overload, this one rejects null data even when Ari is not
        // running.
        if (data == null) {
            throw new NullPointerException("onPreviewFrame called with null byte array");
        }
        onPreviewFrame(data, camera, System.nanoTime());
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera, long timestampNs) {
        // Frames arriving before start completes, or after stop(), are dropped silently.
        if (!started || state != Service.State.RUNNING) {
            return;
        }
        // Check for listeners
        if (!dispatcher.hasListeners()) {
            Log.w("PassiveAri", "No AriListeners for hand events, skipping frame.");
            return;
        }
        checkNotNull(data);

        // Check if device is moving
        final boolean isMoving = rotationSensor.isDeviceMoving();
        if (isMoving) {
            Log.d("PassiveAri", "Device movement detected, skipping swipe analysis");
        }

        // Without a Camera, preview size and pixel format must have been set manually; with one,
        // it fills in whichever of them is missing
        if (camera == null) {
            DetectionUtils.newChecker(pixelFormat != null, "setPixelFormat() must be called before calling "
                    + "onPreviewFrame with a null camera")
                    .require(previewSize != null, "setPreviewSize() must be called before "
                            + "calling onPreviewFrame with a null camera")
                    .throwIfFailed();
        } else if (pixelFormat == null || previewSize == null) {
            // Both values are re-read from the camera. This throws IllegalArgumentException if the
            // preview format is not NV21.
            updatePreviewParameters(camera);
        }

        // Convert to grayscale
        if (handDetector.supportsAny(HandEvent.Type.values())) {
            // All supported pixel formats must be converted to grayscale
            final Size previewSize = this.previewSize;
            final PixelFormat pixelFormat = this.pixelFormat;
            final int imageRotation =
                    computeImageRotation(displayRotation, cameraOrientation, facing);

            // Mat.create reallocates only when the size or type changes, so a steady stream of
            // frames reuses the same buffers.
            allocateMats(previewSize, pixelFormat, inputMat, outputMat);
            convertFrame(data, pixelFormat, inputMat, outputMat);

            // Detect hand gestures
            try {
                // Errors from the asynchronous result and from process() itself both reach
                // notifyError through frameCallback.
                Futures.addCallback(
                        handDetector.process(outputMat, isMoving, timestampNs, imageRotation),
                        frameCallback, MoreExecutors.directExecutor());
            } catch (RuntimeException e) {
                frameCallback.onFailure(e);
            }
        }
    }

    /**
     * The result is always in [0, 360). Java's % keeps the sign of the dividend, so negatives are
     * shifted up. For example, AWAY_FROM_USER with camera 90 and display 270 gives -180, which
     * becomes 180.
     */
    private static int computeImageRotation(
            int displayRotation, int cameraOrientation, Facing perspective) {
        final int imageRotation;
        switch (perspective) {
            case TOWARDS_USER:
                // For example, camera 270 with display 90 gives 360 % 360 = 0.
                imageRotation = (cameraOrientation + displayRotation) % 360;
                break;
            case AWAY_FROM_USER:
                imageRotation = (cameraOrientation - displayRotation) % 360;
                break;
            default:
                throw new IllegalArgumentException("Unknown Facing perspective: " + perspective);
        }
        return imageRotation >= 0 ? imageRotation : 360 + imageRotation;
    }

    private static void convertFrame(
            byte[] data, PixelFormat pixelFormat, Mat inputMat, Mat outputMat) {
        switch (pixelFormat) {
            case GRAYSCALE_8:
                // No conversion necessary
                outputMat.put(0, 0, data);
                break;
            case YUV_NV21_888:
                inputMat.put(0, 0, data);
                Imgproc.cvtColor(inputMat, outputMat, Imgproc.COLOR_YUV2GRAY_NV21);
                break;
            case RGBA_8888:
                inputMat.put(0, 0, data);
                Imgproc.cvtColor(inputMat, outputMat, Imgproc.COLOR_RGBA2GRAY);
                break;
            default:
                throw new IllegalStateException(String.format(
                        "UnSupported image format:  %s", pixelFormat));
        }
    }

    @Override
    public void onCameraParamsChanged(Camera camera) {
        Log.d("PassiveAri", "Camera parameters have changed");
        if (camera != null) {
            updatePreviewParameters(camera);
        } else {
            // With no camera, both values are cleared. Later frames with a null camera then need
            // the setters called again.
            pixelFormat = null;
            previewSize = null;
        }
    }

    private void updatePreviewParameters(Camera camera) {
        Log.d("PassiveAri", "Updating preview parameters from Camera");
        Camera.Parameters params = camera.getParameters();
        this.pixelFormat = PixelFormat.fromAndroidImageFormat(params.getPreviewFormat());
        this.previewSize = Convert.toAri(params.getPreviewSize());
    }

    private static void allocateMats(
            Size previewSize, PixelFormat pixelFormat, Mat inputMat, Mat outputMat) {
        if (pixelFormat == PixelFormat.RGBA_8888) {
            inputMat.create(OpenCvConverters.toCvSize(previewSize), CvType.CV_8UC4);
        } else if (pixelFormat == PixelFormat.YUV_NV21_888) {
            // Android camera NV21 format requires a dimension above the original one
            // to fit the UV component in
            inputMat.create(
                    (int) Math.ceil(previewSize.height * 1.5),
                    previewSize.width,
                    CvType.CV_8UC1);
        }
        // The grayscale output is always one byte per pixel at the preview size, whatever the
        // input format.
        outputMat.create(OpenCvConverters.toCvSize(previewSize), CvType.CV_8UC1);
    }

    private final FutureCallback<Void> frameCallback = new FutureCallback<Void>() {
        @Override
        public void onSuccess(Void ignored) {
        }

        @Override
        public void onFailure(Throwable t) {
            Log.d("PassiveAri", "Hand detector failed to process frame: " + t);
            notifyError(t);
        }
    };
}
