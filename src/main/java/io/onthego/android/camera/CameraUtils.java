package io.onthego.android.camera;

import android.hardware.Camera;
import android.util.Log;

import com.google.common.base.Preconditions;

import io.onthego.ari.android.Convert;
import io.onthego.ari.geometry.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class CameraUtils {

    /**
     * Used to pick the largest size: after sorting, index 0 has the largest width times height.
     */
    private static final Comparator<Camera.Size> areaComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return compareSizes(lhs, rhs);
        }

        public int compareSizes(Camera.Size a, Camera.Size b) {
            int aArea = getArea(a);
            int bArea = getArea(b);

            return Integer.valueOf(bArea).compareTo(aArea); // bArea and aArea are switched intentionally to order biggest to smallest
        }
    };

    private static int getArea(Camera.Size a) {
        return a.width * a.height;
    }

    private static Size toLandscape(Size size) {
        // e.g. 480x640 becomes 640x480; square and landscape sizes pass through unchanged.
        return size.height > size.width ? new Size(size.height, size.width) : size;
    }

    private static double getAspectRatio(Camera.Size size) {
        return (double) size.width / size.height;
    }

    private static double getAspectRatio(Size size) {
        return (double) size.width / size.height;
    }

    private static double ratioSimilarity(double a, double b) {
        // Result in (0, 1], 1 for equal values: 4:3 against 16:9 gives 1.333 / 1.778 = 0.75.
        return Math.min(a, b) / Math.max(a, b);
    }

    /**
     * Finds the biggest available Size and return it.
     */
    public static Size choosePreviewSize(Camera.Parameters cameraParameters) {
        Preconditions.checkNotNull(cameraParameters);

        // Sorts the parameters' own list in place; an empty list makes get(0) throw.
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        // Sort from biggest to smallest area
        Collections.sort(sizes, areaComparator);
        return Convert.toAri(sizes.get(0));
    }

    /**
     * Finds a preview Size to capture at that is as close to the desired Size as possible,
     * while taking into account the camera's own internal limitations and camera preview APIs
     */
    public static Size choosePreviewSizeForTarget(Camera.Parameters cameraParameters,
                                                  Size targetRatio,
                                                  Integer targetPreviewArea) {
        Preconditions.checkNotNull(cameraParameters);

        // With no surface size, the sensor's picture size sets the target ratio.
        targetRatio = targetRatio == null ? getSensorSize(cameraParameters)
                                          : targetRatio;
        // .. but we want it to be in landscape, so we don't misconstrue the angles
        // (invert width / height)
        targetRatio = toLandscape(targetRatio);

        // Example: a 1080x1920 surface becomes 1920x1080, and without a target area the goal is
        // 2073600 pixels.
        targetPreviewArea = targetPreviewArea != null ?
                            targetPreviewArea : targetRatio.area();

        Log.d("CameraUtils", String.format("Target ratio: %s (%f)", targetRatio.toString(), getAspectRatio(targetRatio)));
        Log.d("CameraUtils", String.format("Target area: %d", targetPreviewArea));

        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new PreviewSizeComparator(targetRatio, targetPreviewArea));

        for (Camera.Size size : sizes) {
            Log.d("CameraUtils", String.format("Preview size: %dx%d (%f)", size.width, size.height, getAspectRatio(size)));
        }

        // The best is the best, but we don't want to show a really tiny cropped preview on screen,
        // accidentally. Even if the dimensions match, do we know anything about how zoomed in that
        // aspect ratio should be?
        // TODO: figure out how to know the best zoom of the preview
        // Right now this uses a magic number 200, this may be too big or too small, depending on the
        // camera specs (also depends in how the camera driver interprets the image being too small)
        for (Camera.Size size : sizes) {
            if (size.height > 200) return Convert.toAri(size);
        }

        // If we filtered out everything, return to biggest appropiate
        Collections.sort(sizes, areaComparator);
        // Reached only when every supported size is 200 pixels tall or shorter.
        return Convert.toAri(sizes.get(0));
    }

    /**
     * Get the sensor's size as the biggest supported picture size.
     * Through `Camera.Size` it has no rotation (there is no way to know whether it is portrait or landscape)
     */
    public static Size getSensorSize(Camera.Parameters cameraParameters) {
        final List<Camera.Size> sizes = cameraParameters.getSupportedPictureSizes();
        // Sort from biggest to smallest area
        Collections.sort(sizes, areaComparator);

        // Orientation is unknown here, which is why choosePreviewSizeForTarget converts it to
        // landscape.
        Size sensorSize = Convert.toAri(sizes.get(0));
        Log.d("CameraUtils", String.format("Sensor size: %s (%f)", sensorSize.toString(), getAspectRatio(sensorSize)));
        return sensorSize;
    }

    private static class PreviewSizeComparator implements Comparator<Camera.Size> {

        private final double targetRatio;
        private final int targetArea;

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return compareSizes(lhs, rhs);
        }

        public PreviewSizeComparator(Size targetRatio, int targetArea) {
            this.targetRatio = getAspectRatio(Preconditions.checkNotNull(targetRatio, "null targetSize."));
            this.targetArea = targetArea;
        }

        private double sizeScore(Camera.Size size) {
            Preconditions.checkNotNull(size);

            double areaSimilarity = ratioSimilarity(getArea(size), targetArea);
            double ratioSimilarity = ratioSimilarity(getAspectRatio(size), targetRatio);
            // Example, target 640x480: 1280x720 scores 0.333 for area times 0.75 for ratio, 0.25;
            // 640x480 scores 1.0.
            return areaSimilarity * ratioSimilarity;
        }

        public int compareSizes(Camera.Size a, Camera.Size b) {
            Preconditions.checkNotNull(a);
            Preconditions.checkNotNull(b);

            // Equal scores keep supported-list order, as Collections.sort is stable.
            return Double.compare(sizeScore(b), sizeScore(a)); // biggest first
        }
    }
}
