/*
 * Erodes an OpenCV image with a rectangular kernel that is either fixed at 3x3 or grown in
 * proportion to the image height.
 */
package io.onthego.ari;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class ErosionUtil {
    private static final Size BASE_KERNEL = new Size(3, 3);

    public static void erode(Mat in, Mat out, boolean scaleWithHeight) {
        Mat kernel = scaleWithHeight ? 
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, scaleKernel(in.size(), BASE_KERNEL)) :
                    Imgproc.getStructuringElement(Imgproc.MORPH_RECT, BASE_KERNEL);
        Imgproc.erode(in, out, kernel);
    }

    private static Size scaleKernel(Size size, Size kernel) {
        Size ret = new Size();
        // One kernel step per 72 rows, never below 1; for example, a 288-row image gives scale 4
        // and a 12x12 kernel.
        double scale = Math.max(1, size.height / 72);
        ret.width = kernel.width * scale;
        ret.height = kernel.height * scale;
        return ret;
    }
}
