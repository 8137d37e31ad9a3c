/*
 * Preview callback that also gets a timestamp per frame and is told when camera parameters change.
 */
package io.onthego.android.camera;

import android.hardware.Camera;

public interface CameraPreviewListener extends Camera.PreviewCallback {

    void onCameraParamsChanged(Camera camera);

    void onPreviewFrame(byte[] data, Camera camera, long timestamp);
}
