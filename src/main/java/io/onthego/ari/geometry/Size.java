/*
 * Immutable non-negative integer dimensions with value equality, scaling and area; the constructor
 * rejects a negative width or height with IllegalArgumentException.
 */
package io.onthego.ari.geometry;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class Size {

    public static final Size ZERO = new Size(0, 0);

    public final int width;
    public final int height;

    public Size(int width, int height) {
        Preconditions.checkArgument(width >= 0, "Size.width may not be negative.");
        Preconditions.checkArgument(height >= 0, "Size.height may not be negative.");
        this.width = width;
        this.height = height;
    }

    public final Size scale(double factor) {
        return scale(factor, factor);
    }

    public final Size scale(double xFactor, double yFactor) {
        // Products are truncated to int, so 5x3 scaled by 0.5 gives 2x1; any product of -1 or
        // below makes the constructor throw.
        return new Size((int) (width * xFactor), (int) (height * yFactor));
    }

    @Override
    public final String toString() {
        return String.format("%dx%d", width, height);
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        if (other instanceof Size) {
            Size size = (Size) other;
            result = ((width == size.width) && (height == size.height));
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(width, height);
    }

    public final int area() {
        // Computed in int arithmetic, so 640x480 gives 307200.
        return width * height;
    }
}
