/*
 * Abstract parent shared by directional swipes and swipe progress that adds no fields; its
 * Listener is the motion-level fallback callback in EventDispatcher.
 */
package io.onthego.ari.event;

import io.onthego.ari.geometry.Size;

public abstract class HandMotionEvent extends HandEvent {
  HandMotionEvent(Type type, Size imageSize, long timestampNs) {
    super(type, imageSize, timestampNs);
  }

  public interface Listener extends AriHandEventListener {
    void onHandMotionEvent(HandMotionEvent event);
  }
}
