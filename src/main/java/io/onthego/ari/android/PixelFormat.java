package io.onthego.ari.android;

import android.graphics.ImageFormat;

/**
 * The pixel format of the image frames provided to Ari.
 */
public enum PixelFormat {
    /**
     * A pixel format of 8 bits per channel gray scale.
     */
    GRAYSCALE_8,
    /**
     * The camera data in Y'CbCr space.
     * <p>
     * Corresponds to {@code android.graphics.ImageFormat.NV21}.
     */
    YUV_NV21_888,
    /**
     * The camera data in Red, Green, Blue, Alpha space.
     */
    RGBA_8888;

    /**
     * Only NV21 maps. GRAYSCALE_8 and RGBA_8888 can be chosen only through
     * PassiveAri.setPixelFormat.
     */
    public static PixelFormat fromAndroidImageFormat(int format) {
        switch (format) {
            case ImageFormat.NV21:
                return YUV_NV21_888;
            default:
                throw new IllegalArgumentException(String.format(
                        "android.graphics.ImageFormat %d is not supported in Ari", format));
        }
    }
}
