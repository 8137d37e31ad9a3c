/*
 * Open-hand sign event that fixes the type to OPEN_HAND and keeps the bounding rectangle;
 * EventDispatcher tries its Listener before HandSignEvent.Listener.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

public final class OpenHandEvent extends HandSignEvent {
  public OpenHandEvent(Size imageSize, long timestampNs, Rect boundingRect) {
    super(HandEvent.Type.OPEN_HAND, imageSize, timestampNs, boundingRect);
  }

  public interface Listener extends AriHandEventListener {
    void onOpenHandEvent(OpenHandEvent event);
  }
}
