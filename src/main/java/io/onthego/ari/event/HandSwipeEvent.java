/*
 * Abstract base for completed directional swipes, carrying the ordered points of the hand's path
 * as an immutable list.
 */
package io.onthego.ari.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

import java.util.List;

public abstract class HandSwipeEvent extends HandMotionEvent {
  public final List<Point> points;

  HandSwipeEvent(Type type, Size imageSize, long timestampNs, Iterable<Point> points) {
    super(type, imageSize, timestampNs);
    // ImmutableList.copyOf takes a snapshot of the points and rejects null elements, so later
    // changes to the caller's iterable do not affect the event; a null iterable fails the check
    // first.
    this.points = ImmutableList.copyOf(Preconditions.checkNotNull(points));
  }

  @Override
  public boolean equals(Object other) {
    boolean result;

    if (getClass().isInstance(other)) {
      HandSwipeEvent event = (HandSwipeEvent) other;
      // Lists are compared element by element in order, so the same points in a different order
      // give unequal events.
      result = super.equals(other) && points.equals(event.points);
    } else {
      result = false;
    }

    return result;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), points);
  }

  public interface Listener extends AriHandEventListener {
    void onHandSwipeEvent(HandSwipeEvent event);
  }
}
