package io.onthego.android.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, which also keeps the cameras that were opened and the preview calls made
 * on them, for the test thread to wait on, and refuses to open while another app holds the camera.
 * Unlike Robolectric's, setting the preview's orientation leaves the camera's mounting orientation
 * (CameraInfo.orientation) as it is. setUpPhone makes the device a phone with a back camera (id 0,
 * mounted at 90 degrees) and a front camera (id 1, at 270), each offering 320x240 and 640x480
 * previews.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    public static final List<Camera> opened = new CopyOnWriteArrayList<>();
    public static final BlockingQueue<String> previewCalls = new LinkedBlockingQueue<>();
    public static volatile boolean inUse;
    /**
     * When set, the next getParameters call adds "parameters" to previewCalls and waits for this
     * latch before it reads them.
     */
    public static volatile CountDownLatch parametersGate;

    public static void setUpPhone() {
        opened.clear();
        previewCalls.clear();
        inUse = false;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Waits, running the main looper, for the camera thread to make the given preview call on the
     * device camera.
     */
    public static void awaitPreviewCall(String call) throws InterruptedException {
        String made;
        int tries = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            made = previewCalls.poll(10, TimeUnit.MILLISECONDS);
        } while (!call.equals(made) && ++tries < 1000);
        assertEquals(call, made);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (inUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        opened.add(camera);
        return camera;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        CountDownLatch gate = parametersGate;
        if (gate != null) {
            parametersGate = null;
            previewCalls.add("parameters");
            Uninterruptibles.awaitUninterruptibly(gate);
        }
        return super.getParameters();
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewCalls.add("start");
    }

    @Override
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        previewCalls.add("orientation " + degrees);
    }
}
