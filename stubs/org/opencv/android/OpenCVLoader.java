package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, whose Android-only native libraries can't load here. It
 * loads the native library that the org.openpnp:opencv package ships for this machine instead.
 */
public class OpenCVLoader {

    /**
     * @return whether the OpenCV native library is loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            return false;
        }
    }
}
