/*
 * Closed-hand sign event that fixes the type to CLOSED_HAND and keeps the bounding rectangle;
 * EventDispatcher tries its Listener before HandSignEvent.Listener.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

public final class ClosedHandEvent extends HandSignEvent {
  public ClosedHandEvent(Size imageSize, long timestampNs, Rect boundingRect) {
    super(HandEvent.Type.CLOSED_HAND, imageSize, timestampNs, boundingRect);
  }

  public interface Listener extends AriHandEventListener {
    void onClosedHandEvent(ClosedHandEvent event);
  }
}
