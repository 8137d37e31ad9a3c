/*
 * Abstract base for static hand signs. It adds a non-null bounding rectangle of the hand to the
 * base event fields and extends equality, hashing and text form to cover it.
 */
package io.onthego.ari.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

public abstract class HandSignEvent extends HandEvent {
  public final Rect boundingRect;

  public HandSignEvent(Type type, Size imageSize, long timestampNs, Rect boundingRect) {
    super(type, imageSize, timestampNs);
    this.boundingRect = Preconditions.checkNotNull(boundingRect, "boundingRect may not be null.");
  }

  @Override
  public boolean equals(Object other) {
    boolean result;

    if (getClass().isInstance(other)) {
      HandSignEvent event = (HandSignEvent) other;
      // Two sign events are equal only when both the base fields and the rectangle match.
      result = super.equals(other) && boundingRect.equals(event.boundingRect);
    } else {
      result = false;
    }

    return result;
  }

  @Override
  public int hashCode() {
    // Combines the base hash with the rectangle so that hashing agrees with equals.
    return Objects.hashCode(super.hashCode(), boundingRect);
  }

  @Override
  public String toString() {
    // Appends the rectangle after the base text, for example 12.345:OPEN_HAND: followed by the
    // rectangle's own text.
    return super.toString() + String.format(":%s", boundingRect);
  }

  public interface Listener extends AriHandEventListener {
    void onHandSignEvent(HandSignEvent event);
  }
}
