/*
 * Rightward swipe event that fixes the type to RIGHT_SWIPE and keeps the swipe's path points;
 * EventDispatcher tries its Listener before HandSwipeEvent.Listener.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

public final class RightSwipeEvent extends HandSwipeEvent {
  public RightSwipeEvent(Size imageSize, long timestampNs, Iterable<Point> points) {
    super(HandEvent.Type.RIGHT_SWIPE, imageSize, timestampNs, points);
  }

  public interface Listener extends AriHandEventListener {
    void onRightSwipeEvent(RightSwipeEvent event);
  }
}
