/*
 * Event for a frame with no hand, carrying only a timestamp, with the image size fixed to
 * Size.ZERO.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Size;

public final class NoHandEvent extends HandEvent {

  public NoHandEvent(long timestampNs) {
    super(Type.NO_HAND, Size.ZERO, timestampNs);
  }
}
