/*
 * Upward swipe event that fixes the type to UP_SWIPE and keeps the swipe's path points; its
 * Listener comes before HandSwipeEvent.Listener.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

public final class UpSwipeEvent extends HandSwipeEvent {
  public UpSwipeEvent(Size imageSize, long timestampNs, Iterable<Point> points) {
    super(HandEvent.Type.UP_SWIPE, imageSize, timestampNs, points);
  }

  public interface Listener extends AriHandEventListener {
    void onUpSwipeEvent(UpSwipeEvent event);
  }
}
