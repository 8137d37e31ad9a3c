package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import io.onthego.ari.geometry.Size;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public final class ImageRotation {
    /**
     * Returns a size which takes into account the image rotation.
     * @param originalSize the size before rotation
     * @param rotation the rotation in degrees, a multiple of 90
     * @return the size after rotation
     */
    public static Size rotatedSize(Size originalSize, int rotation) {
        // normalize the rotation, so that it is properly mapped to the [0, 360) range
        rotation %= 360;
        // Java's % keeps the sign, so -90 becomes -90 and then 270.
        rotation = rotation < 0 ? rotation + 360 : rotation;
        // 90 and 270 swap width and height; any angle not a multiple of 90, such as 45, throws.
        switch (rotation % 180) {
            case 0:
                return originalSize;
            case 90:
                return new Size(originalSize.height, originalSize.width);
            default:
                throw new IllegalArgumentException(
                        String.format("Illegal rotation: %d degrees", rotation));
        }
    }

    public static void rotate(Mat in, Mat out, int rotation) {
        checkNotNull(in);
        checkNotNull(out);

        rotation %= 360;
        rotation = rotation < 0 ? rotation + 360 : rotation;
        // 90 is transpose then horizontal flip (clockwise), 270 is transpose then vertical flip,
        // and 180 flips both axes. Unlike rotatedSize, 0 throws here.
        if (rotation == 90) {
            Mat tr = in.t();
            Core.flip(tr, out, 1);
            tr.release();
        } else if (rotation == 180) {
            Core.flip(in, out, -1);
        } else if (rotation == 270) {
            Mat tr = in.t();
            Core.flip(tr, out, 0);
            tr.release();
        } else {
            throw new IllegalArgumentException(String.format("Illegal rotation: %d degrees", rotation));
        }
    }
}
