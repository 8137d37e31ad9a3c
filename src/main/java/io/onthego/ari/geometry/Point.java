/*
 * Immutable integer points with value equality, translation and scaling, where each operation
 * returns a new Point. scaleFrom and PointTo.to form a two-step call that maps a point from one
 * image size to another by the ratio of their widths and heights.
 */
package io.onthego.ari.geometry;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class Point {

    public static final Point ORIGIN = new Point(0, 0);

    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final String toString() {
        return String.format("(%d, %d)", x, y);
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Point) {
            Point point = (Point) other;
            result = ((x == point.x) && (y == point.y));
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(x, y);
    }

    public final Point translate(int deltaX, int deltaY) {
        return new Point(x + deltaX, y + deltaY);
    }

    public final Point add(Point other) {
        Preconditions.checkNotNull(other, "other may not be null");
        return translate(other.x, other.y);
    }

    public final Point scale(double xFactor, double yFactor) {
        // Each product is cast to int, which truncates toward zero: (5, -3) scaled by 0.5 gives
        // (2, -1).
        return new Point((int) (this.x * xFactor), (int) (this.y * yFactor));
    }

    public final PointTo scaleFrom(Size sizeFrom) {
        Preconditions.checkNotNull(sizeFrom, "sizeFrom may not be null.");
        return new PointTo(this, sizeFrom);
    }

    /**
     * Holds a point and its source size until to supplies the target size; only Point.scaleFrom
     * creates one.
     */
    public static final class PointTo {

        private final Point point;
        private final Size sizeFrom;

        private PointTo(Point point, Size sizeFrom) {
            Preconditions.checkNotNull(point, "point may not be null.");
            Preconditions.checkNotNull(sizeFrom, "sizeFrom may not be null.");
            this.point = point;
            this.sizeFrom = sizeFrom;
        }

        public final Point to(Size sizeTo) {
            Preconditions.checkNotNull(sizeTo, "sizeTo may not be null.");
            // The division is done in doubles so that ratios below one survive: mapping (100, 50)
            // from 640x480 to 320x240 uses 0.5 on both axes and gives (50, 25).
            double scaleX = (double) sizeTo.width / (double) sizeFrom.width;
            double scaleY = (double) sizeTo.height / (double) sizeFrom.height;
            return point.scale(scaleX, scaleY);
        }
    }
}
