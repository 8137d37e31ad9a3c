package io.onthego.android.camera;

import android.hardware.Camera;

/**
 * Forwards a taken picture and restarts the preview.
 */
class CameraPreviewThread$1 implements Camera.PictureCallback {
    Camera.PictureCallback val$pictureCallback;
    CameraPreviewThread val$previewThread;

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The wrapped callback gets the picture before the preview is touched again.
        val$pictureCallback.onPictureTaken(bytes, camera);
        val$previewThread.startPreview();
        val$previewThread.stopPreview();
        val$previewThread.startPreview();
    }
}
