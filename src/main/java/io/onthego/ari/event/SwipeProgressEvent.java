/*
 * Motion event for one intermediate hand position while a swipe is under way, holding a single
 * non-null point.
 */
package io.onthego.ari.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

public final class SwipeProgressEvent extends HandMotionEvent {
  public final Point point;

  public SwipeProgressEvent(Size imageSize,
                            long timestampNs,
                            Point point) {
    super(HandEvent.Type.SWIPE_PROGRESS, imageSize, timestampNs);
    this.point = Preconditions.checkNotNull(point, "SwipeProgressEvent.point may not be null.");
  }

  @Override
  public boolean equals(Object other) {
    boolean result;

    // Unlike the other events, this checks for null and the exact class; because the class is
    // final, the result is the same as an instance check.
    if (other != null && getClass() == other.getClass()) {
      SwipeProgressEvent event = (SwipeProgressEvent) other;
      result = super.equals(other) && point.equals(event.point);
    } else {
      result = false;
    }

    return result;
  }

  @Override
  public int hashCode() {
    // Combines the base hash with the point, matching the fields that equals compares.
    return Objects.hashCode(super.hashCode(), point);
  }

  public interface Listener extends AriHandEventListener {
    void onSwipeProgressEvent(SwipeProgressEvent event);
  }
}
