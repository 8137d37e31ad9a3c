/*
 * Converts rectangles and sizes between OpenCV's types and this package's, checking each argument
 * for null first. OpenCV rectangles hold an origin with a width and height, while Rect holds four
 * edges, so each direction adds or subtracts the extent.
 */
package io.onthego.ari.geometry;

import com.google.common.base.Preconditions;

public final class OpenCvConverters {

    public static Rect fromCvRect(org.opencv.core.Rect rect) {
        Preconditions.checkNotNull(rect);
        return new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
    }

    public static Size fromCvSize(org.opencv.core.Size size) {
        Preconditions.checkNotNull(size);
        // OpenCV sizes hold doubles, and the casts truncate toward zero, so a width of 3.9 becomes
        // 3.
        return new Size((int) size.width, (int) size.height);
    }

    public static org.opencv.core.Rect toCvRect(Rect rect) {
        Preconditions.checkNotNull(rect);
        Size size = rect.size();
        return new org.opencv.core.Rect(rect.left, rect.top, size.width, size.height);
    }

    public static org.opencv.core.Size toCvSize(Size size) {
        Preconditions.checkNotNull(size);
        return new org.opencv.core.Size(size.width, size.height);
    }
}
