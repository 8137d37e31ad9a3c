package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import io.onthego.ari.geometry.OpenCvConverters;
import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

import org.opencv.core.Mat;

/**
 * Class describing an image blob.
 *
 * <p/>The image blob is the set of non-zero pixels of an image.
 * Characteristics include the location of the central point, the size of
 * the image, the coverage of the blob in the image.
 *
 * <p/>Those components are themselves time stamped.
 */
final class ImageBlob {

  public final long timestampNs;
  public final Size size;
  public final Point point;
  public final double coverage;
  public final boolean found;

  private ImageBlob(
      long timestampNs,
      Size size,
      Point point,
      double coverage,
      boolean found) {
    this.timestampNs = timestampNs;
    this.size = checkNotNull(size);
    this.point = checkNotNull(point);
    this.coverage = coverage;
    this.found = found;
  }

  /**
   * Detects the position of an image blob in an image.
   *
   * <p/>In fact detects the barycenter of the non-zero pixels in the
   * incoming image.
   *
   * @param image         The input image to process. Must not be null.
   * @param timestampNs   The timestamp of the image.
   * @param mirror        Whether to mirror the x coordinate.
   * @return the detected blob; its found flag tells whether a point was found.
   */
  static ImageBlob detect(Mat image, long timestampNs, boolean mirror) {
    checkNotNull(image, "image can't be null");

    final Size size = OpenCvConverters.fromCvSize(image.size());
    final int rows[] = new int[size.height];
    final int columns[] = new int[size.width];

    final int foundPixels = countPixels(image, columns, rows);

    final ImageBlob blob;
    if (foundPixels == 0) {
      // If no point is found, these values are insignificant
      blob = new ImageBlob(timestampNs, size, Point.ORIGIN, 0, false);
    }

    else {
      final int x = centroid(columns);
      final int y = centroid(rows);

      final Point point = new Point(mirror ? (size.width - x) : x, y);
      final double coverage = foundPixels / (double) size.area();
      blob = new ImageBlob(timestampNs, size, point, coverage, true);
    }

    return blob;
  }

  /**
   * Computes a centroid from a distribution.
   * @param frequencies The distribution. Must not be null, nor empty.
   * @return the integral part of the centroid.
   */
  private static int centroid(int[] frequencies) {
    checkNotNull(frequencies);
    int total = 0;
    double mass = 0;
    for (int i = 0; i < frequencies.length; i++) {
      total += (i * frequencies[i]);
      mass += frequencies[i];
    }
    return (int) (total / mass);
  }

  /**
   * Iterate over the input matrix, counting the pixels and
   * building the rows and columns frequency distributions.
   *
   * @param matrix    The matrix of pixels to count. Must not be null.
   * @param columns   The column distribution. Must not be null.
   * @param rows      The row distribution. Must not be null.
   * @return the number of non-zero pixels counted.
   */
  private static int countPixels(Mat matrix, int[] columns, int[] rows) {
    checkNotNull(matrix);
    checkNotNull(columns);
    checkNotNull(rows);

    final Size size = OpenCvConverters.fromCvSize(matrix.size());
    final int columnRuns[] = new int[size.width];
    final byte pixels[] = new byte[size.area()];
    matrix.get(0, 0, pixels);
    int count = 0;

    // Go scanline by scanline
    for (int y = 0, p = 0; y < size.height; y++) {
      int rowRun = 0;

      // Scan all pixels of the current line
      for (int x = 0; x < size.width; x++, p++) {
        if ((pixels[p] & 0x0ff) > 0) { columnRuns[x]++; rowRun++; columns[x] += columnRuns[x]; rows[y] += rowRun; count++; }
        else {             columnRuns[x] = 0; rowRun = 0;}
      }
    }

    return count;
  }

  @Override
  public String toString() {
    return String.format("%s %5.2f%% %3d",
        point.toString(),
        coverage * 100,
        timestampNs / 1000000);
  }

  /**
   * Scale an image blob.
   * @param target the target size.
   * @return the image blob scaled to the target size.
   */
  public ImageBlob scaleTo(final Size target) {
    checkNotNull(target);

    return new ImageBlob(
        timestampNs,
        target,
        point.scaleFrom(size).to(target),
        coverage,
        found);
  }

}
