/*
 * Exercises CameraManager and CameraPreviewThread on the phone from ShadowDeviceCamera.setUpPhone:
 * finding a camera by facing, connecting and streaming frames, choosing a preview size, following
 * the display rotation, failing to open, waiting for a preview surface and taking a picture. The
 * camera work runs off the test thread, so its results come back through two blocking queues
 * filled by the callbacks, and ShadowDeviceCamera.awaitPreviewCall waits for the calls made on the
 * device camera. setUp builds a fresh phone before each test, and tearDown disconnects any manager
 * still held in the field and clears the registered cameras.
 */
package io.onthego.android.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import io.onthego.ari.android.PixelFormat;
import io.onthego.ari.geometry.Size;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's camera is the device: the phone of ShadowDeviceCamera.setUpPhone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraManagerTest {

    /**
     * Receives either the string "connected" or the Throwable passed to onCameraError, in arrival
     * order; tests poll it with a timeout, so a callback that never comes fails the test instead
     * of hanging it.
     */
    private final BlockingQueue<Object> connections = new LinkedBlockingQueue<>();
    /**
     * Only the three-argument onPreviewFrame records anything, so these timestamps are the only
     * frame data the tests observe.
     */
    private final BlockingQueue<Long> frameTimes = new LinkedBlockingQueue<>();
    /**
     * Kept in a field so tearDown can disconnect it; a test that disconnects by itself sets it
     * back to null so tearDown skips it.
     */
    private CameraManager manager;

    private final CameraManager.CameraCallback cameraCallback = new CameraManager.CameraCallback() {
        @Override
        public void onCameraConnected() {
            connections.add("connected");
        }

        @Override
        public void onCameraError(Throwable throwable) {
            connections.add(throwable);
        }
    };

    private final CameraPreviewListener previewListener = new CameraPreviewListener() {
        @Override
        public void onCameraParamsChanged(Camera camera) {
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera, long timestamp) {
            frameTimes.add(timestamp);
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    };

    @Before
    public void setUp() {
        ShadowDeviceCamera.setUpPhone();
    }

    @After
    public void tearDown() {
        // Tests that never build a manager, such as the camera lookup test, leave this null.
        if (manager != null) {
            manager.disconnectCamera();
        }
        // Removes the camera infos that setUpPhone registered, so the next setUp's addCamera calls
        // start from an empty list.
        ShadowCamera.clearCameraInfo();
    }

    /** Connects camera cameraId and returns the device camera that it opened. */
    private Camera connect(int cameraId, Integer targetArea) throws InterruptedException {
        manager = new CameraManager(cameraId).setCameraPreviewListener(previewListener);
        if (targetArea != null) {
            manager.setTargetPreviewArea(targetArea);
        }
        manager.connectCamera(cameraCallback);
        // The connection completes on another thread; an error Throwable, or null after five
        // seconds with no callback, fails this check.
        assertEquals("connected", connections.poll(5, TimeUnit.SECONDS));
        // ShadowDeviceCamera.open appends every camera it opens, so the newest entry is the one
        // this connection opened.
        return ShadowDeviceCamera.opened.get(ShadowDeviceCamera.opened.size() - 1);
    }

    @Test
    public void findsTheFirstCameraFacingTheGivenWay() {
        // On the phone, camera 1 faces front and camera 0 faces back, so a match is found and the
        // default argument is ignored in both calls.
        assertEquals(1, CameraManager.getFirstCameraOrDefault(
                Camera.CameraInfo.CAMERA_FACING_FRONT, 0));
        assertEquals(0, CameraManager.getFirstCameraOrDefault(
                Camera.CameraInfo.CAMERA_FACING_BACK, 1));

        // With only a back camera registered, no front camera matches and the default, 7, comes
        // back unchanged.
        ShadowCamera.clearCameraInfo();
        ShadowDeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertEquals(7, CameraManager.getFirstCameraOrDefault(
                Camera.CameraInfo.CAMERA_FACING_FRONT, 7));
    }

    @Test
    public void connectsAndStreamsFramesWithTimestamps() throws Exception {
        // The target of 147456 pixels lies between the two offered previews, 76800 for 320x240 and
        // 307200 for 640x480, and the checks below expect the smaller one.
        Camera camera = connect(1, 147456);

        Camera.Parameters parameters = camera.getParameters();
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(PixelFormat.YUV_NV21_888, manager.getPixelFormat());
        assertEquals(new Size(320, 240), manager.getPreviewSize());
        assertEquals(320, parameters.getPreviewSize().width);
        int[] fpsRange = new int[2];
        parameters.getPreviewFpsRange(fpsRange);
        // Camera.Parameters scales frame rates by 1000, so this is 10 to 30 frames per second.
        assertArrayEquals(new int[] {10000, 30000}, fpsRange);

        manager.startPreview();
        // startPreview only hands the work on; the callback buffers are read only after the device
        // camera's startPreview has actually run.
        ShadowDeviceCamera.awaitPreviewCall("start");
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        byte[] buffer = buffers.get(buffers.size() - 1);
        // 320x240 NV21 frames take 115200 bytes, rounded up to a multiple of 8192.
        assertEquals(122880, buffer.length);

        long before = System.nanoTime();
        // Delivers that buffer as a frame; the timestamp must lie between the clock reading taken
        // before delivery and the one taken after the poll.
        shadowOf(camera).invokePreviewCallback(buffer);
        long timestamp = frameTimes.poll(5, TimeUnit.SECONDS);
        assertTrue(timestamp >= before && timestamp <= System.nanoTime());
        // After the frame the same array is handed back to the camera, giving two entries: the
        // first buffer and its return.
        assertSame(buffer, buffers.get(buffers.size() - 1));
        assertEquals(2, buffers.size());

        manager.disconnectCamera();
        manager = null;
        // Disconnecting releases the device camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutATargetAreaTheLargestPreviewIsUsed() throws Exception {
        connect(0, null);
        // With no target area on the back camera, the larger of the two offered sizes is chosen.
        assertEquals(new Size(640, 480), manager.getPreviewSize());
    }

    @Test
    public void targetAreaSkipsPreviewsOf200PixelsOrLessUnlessAllAre() {
        // The camera is opened only to get a Parameters object; its offered sizes are then
        // replaced through the raw "preview-size-values" key.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("preview-size-values", "176x144,320x240,1280x720");
        // 176x144 matches the target of 25344 pixels exactly, yet 320x240 is expected, because
        // 176x144 is among the previews of 200 pixels or less that are skipped.
        assertEquals(new Size(320, 240),
                CameraUtils.choosePreviewSizeForTarget(parameters, null, 176 * 144));

        parameters.set("preview-size-values", "160x120,176x144");
        // When every offered size is that small, one of them is still returned: 176x144, even
        // though the target equals 160x120.
        assertEquals(new Size(176, 144),
                CameraUtils.choosePreviewSizeForTarget(parameters, null, 160 * 120));
    }

    @Test
    public void displayRotationSetsThePreviewOrientation() throws Exception {
        connect(0, null);
        // The back camera is mounted at 90, so display rotation 270 gives (90 - 270 + 360) % 360 =
        // 180.
        manager.setDisplayRotation(Surface.ROTATION_270);
        ShadowDeviceCamera.awaitPreviewCall("orientation 180");
        // Releases camera 0 before camera 1 is connected; connect then replaces the field, so
        // tearDown only disconnects the second manager.
        manager.disconnectCamera();

        connect(1, null);
        // The front camera is mounted at 270: (270 + 90) % 360 = 0, mirrored to (360 - 0) % 360 =
        // 0; for rotation 0, (270 + 0) % 360 = 270, mirrored to 90.
        manager.setDisplayRotation(Surface.ROTATION_90);
        ShadowDeviceCamera.awaitPreviewCall("orientation 0");
        manager.setDisplayRotation(Surface.ROTATION_0);
        ShadowDeviceCamera.awaitPreviewCall("orientation 90");
    }

    @Test
    public void aCameraThatCannotOpenIsReportedAsCameraOpenException() throws Exception {
        // While inUse is set, ShadowDeviceCamera.open throws a RuntimeException, which must reach
        // onCameraError as a CameraOpenException.
        ShadowDeviceCamera.inUse = true;
        manager = new CameraManager(1).setCameraPreviewListener(previewListener);
        manager.connectCamera(cameraCallback);

        Object result = connections.poll(5, TimeUnit.SECONDS);
        // Compares exact classes, so neither a subclass nor the raw RuntimeException passes.
        assertEquals(CameraOpenException.class, result.getClass());
    }

    @Test
    public void withASurfaceThePreviewWaitsForIt() throws Exception {
        // Robolectric's holder has no Surface; this one's is not valid until it is created.
        final Surface surface = new Surface(new SurfaceTexture(0));
        surface.release();
        // The holder hands out the released surface, so the manager finds no valid Surface until
        // the holder's callbacks run.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        manager = new CameraManager(1).setCameraPreviewListener(previewListener)
                .setPreviewDisplay(holder);
        manager.connectCamera(cameraCallback);
        // With a preview display set, connectCamera opens nothing until the holder reports its
        // surface.
        assertTrue(ShadowDeviceCamera.opened.isEmpty());

        // Runs every callback registered on the holder, which is how the manager learns that the
        // surface now exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals("connected", connections.poll(5, TimeUnit.SECONDS));
        Camera camera = ShadowDeviceCamera.opened.get(0);
        // The opened camera was given this holder as its preview display.
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        manager.startPreview();
        // Gives the camera thread time to act; a "start" recorded during this wait would mean the
        // preview began before the surface had a size.
        Thread.sleep(100);
        assertFalse(ShadowDeviceCamera.previewCalls.contains("start"));

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Reporting a 480x640 surface is what lets the waiting preview start.
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        ShadowDeviceCamera.awaitPreviewCall("start");
    }

    @Test
    public void takesAPictureAndRestartsThePreview() throws Exception {
        // Drives CameraPreviewThread directly on camera 0, passing null for its third argument.
        final CameraPreviewThread thread = new CameraPreviewThread(0, cameraCallback, null);
        thread.start();
        assertEquals("connected", connections.poll(5, TimeUnit.SECONDS));
        final BlockingQueue<byte[]> pictures = new LinkedBlockingQueue<>();

        // Posting to the thread's own looper makes takePicture run on the camera thread.
        new Handler(thread.getLooper()).post(() -> thread.takePicture(
                (bytes, pictureCamera) -> pictures.add(bytes)));
        assertTrue(pictures.poll(5, TimeUnit.SECONDS) != null);
        // After the picture, the preview is started again on the device camera.
        ShadowDeviceCamera.awaitPreviewCall("start");

        // Shutdown is posted to the same looper, and join waits for the thread to end, so no
        // camera thread outlives the test.
        new Handler(thread.getLooper()).post(thread::shutdown);
        thread.join();
    }
}
