package io.onthego.android.camera;

import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, which also keeps the cameras that were opened and the preview calls made
 * on them, for the test thread to wait on, and refuses to open while another app holds the camera.
 * Unlike Robolectric's, setting the preview's orientation leaves the camera's mounting orientation
 * (CameraInfo.orientation) as it is.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    static final List<Camera> opened = new CopyOnWriteArrayList<>();
    static final BlockingQueue<String> previewCalls = new LinkedBlockingQueue<>();
    static volatile boolean inUse;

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
