/*
 * Immutable integer rectangles stored as four edges, with width and height derived as right minus
 * left and bottom minus top. Intersection, translation and scaling each build a new Rect, and
 * translate goes through topLeft, Point.add and size.
 */
package io.onthego.ari.geometry;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class Rect {

    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Equal edges pass these checks, so zero-width or zero-height rectangles are allowed, while
     * reversed edges throw IllegalArgumentException.
     */
    public Rect(int left, int top, int right, int bottom) {
        Preconditions.checkArgument(left <= right, "left must be less than right.");
        Preconditions.checkArgument(top <= bottom, "top must be less than bottom.");

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Size forbids negative extents, so this constructor skips the edge-order checks of the other
     * one.
     */
    public Rect(Point topLeft, Size size) {
        Preconditions.checkNotNull(topLeft, "topLeft may not be null.");
        Preconditions.checkNotNull(size, "size may not be null.");

        left   = topLeft.x;
        top    = topLeft.y;
        right  = topLeft.x + size.width;
        bottom = topLeft.y + size.height;
    }

    @Override
    public final String toString() {
        return String.format("%s %s", topLeft(), size());
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Rect) {
            Rect rect = (Rect) other;
            result = (left == rect.left)
                    && (top == rect.top)
                    && (right == rect.right)
                    && (bottom == rect.bottom);
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(left, top, right, bottom);
    }

    public final Point topLeft() {
        return new Point(left, top);
    }

    public final Size size() {
        return new Size(right - left, bottom - top);
    }

    public final Rect intersect(Rect other) {
        Preconditions.checkNotNull(other, "other may not be null.");

        // Because overlaps counts shared edges, rectangles that only touch give a zero-width or
        // zero-height result rather than EMPTY: (0,0,10,10) with (10,0,20,10) gives (10,0,10,10).
        return (!overlaps(other)) ? EMPTY : new Rect(Math.max(this.left, other.left),
                                                     Math.max(this.top, other.top),
                                                     Math.min(this.right, other.right),
                                                     Math.min(this.bottom, other.bottom));
    }

    /**
     * The comparisons are inclusive, so rectangles that share only an edge or a corner count as
     * overlapping.
     */
    public boolean overlaps(Rect other) {
        return ((this.right >= other.left)
                && (this.left <= other.right)
                && (this.bottom >= other.top)
                && (this.top <= other.bottom));
    }

    public Rect translate(Point point) {
        return new Rect(topLeft().add(point), size());
    }

    public final Rect scale(double factor) {
        return scale(factor, factor);
    }

    /**
     * Scales every edge rather than only the size, so the origin moves as well; the casts
     * truncate, so (3,3,7,7) scaled by 0.5 gives (1,1,3,3).
     */
    public final Rect scale(double xFactor, double yFactor) {
        return new Rect((int) (this.left * xFactor),
                        (int) (this.top * yFactor),
                        (int) (this.right * xFactor),
                        (int) (this.bottom * yFactor));
    }
}
