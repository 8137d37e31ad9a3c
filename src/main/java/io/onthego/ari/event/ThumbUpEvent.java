/*
 * Thumb-up sign event that fixes the type to THUMB_UP and keeps the bounding rectangle; its
 * Listener comes before HandSignEvent.Listener.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

public final class ThumbUpEvent extends HandSignEvent {
  public ThumbUpEvent(Size imageSize, long timestampNs, Rect boundingRect) {
    super(HandEvent.Type.THUMB_UP, imageSize, timestampNs, boundingRect);
  }

  public interface Listener extends AriHandEventListener {
    void onThumbUpEvent(ThumbUpEvent event);
  }
}
