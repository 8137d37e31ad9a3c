/*
 * V-sign event that fixes the type to V_SIGN and keeps the bounding rectangle; its Listener comes
 * before HandSignEvent.Listener in dispatch.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

public final class VSignEvent extends HandSignEvent {
  public VSignEvent(Size imageSize, long timestampNs, Rect boundingRect) {
    super(HandEvent.Type.V_SIGN, imageSize, timestampNs, boundingRect);
  }

  public interface Listener extends AriHandEventListener {
    void onVSignEvent(VSignEvent event);
  }
}
