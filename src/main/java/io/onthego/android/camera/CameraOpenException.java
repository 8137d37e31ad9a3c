package io.onthego.android.camera;

/**
 * Thrown when the camera cannot be opened.
 */
public class CameraOpenException extends Exception {

    public CameraOpenException(String message) {
        super(message);
    }

    public CameraOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
