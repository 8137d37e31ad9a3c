/*
 * Abstract base of every hand event. It holds the event type, the size of the image the hand was
 * detected in, and a nanosecond timestamp, and defines value equality and text form on those
 * three. Type maps each kind to its concrete class and groups the kinds into sign and swipe sets.
 */
package io.onthego.ari.event;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import io.onthego.ari.geometry.Size;

import java.util.Set;

public abstract class HandEvent {
  public static enum Type {
    NO_HAND(NoHandEvent.class),
    UP_SWIPE(UpSwipeEvent.class),
    DOWN_SWIPE(DownSwipeEvent.class),
    LEFT_SWIPE(LeftSwipeEvent.class),
    RIGHT_SWIPE(RightSwipeEvent.class),
    OPEN_HAND(OpenHandEvent.class),
    CLOSED_HAND(ClosedHandEvent.class),
    SWIPE_PROGRESS(SwipeProgressEvent.class),
    THUMB_UP(ThumbUpEvent.class),
    V_SIGN(VSignEvent.class);

    public static final Set<Type> SIGNS = Sets.immutableEnumSet(
        Type.OPEN_HAND, Type.CLOSED_HAND, Type.THUMB_UP, Type.V_SIGN);

    public static final Set<Type> HORIZONTAL_SWIPES = Sets.immutableEnumSet(
        Type.LEFT_SWIPE, Type.RIGHT_SWIPE);

    public static final Set<Type> VERTICAL_SWIPES = Sets.immutableEnumSet(
        Type.UP_SWIPE, Type.DOWN_SWIPE);

    /**
     * Copies the live view that Sets.union returns into an immutable enum set, so SWIPES stands on
     * its own.
     */
    public static final Set<Type> SWIPES = Sets.immutableEnumSet(
        Sets.union(VERTICAL_SWIPES, HORIZONTAL_SWIPES));

    /**
     * Concrete event class for this kind, for example UpSwipeEvent for UP_SWIPE.
     */
    public final Class<? extends HandEvent> clazz;

    Type(Class<? extends HandEvent> clazz) {
      this.clazz = clazz;
    }

    public boolean isSign() {
      return SIGNS.contains(this);
    }

    public boolean isSwipe() {
      return SWIPES.contains(this);
    }

    public boolean isHorizontalSwipe() {
      return HORIZONTAL_SWIPES.contains(this);
    }
  }

  public final Type type;
  final Size imageSize;
  public final long timestampNs;

  HandEvent(Type type, Size imageSize, long timestampNs) {
    // A null type or image size fails here with NullPointerException; the timestamp is not
    // range-checked.
    this.type = Preconditions.checkNotNull(type);
    this.imageSize = Preconditions.checkNotNull(imageSize);
    this.timestampNs = timestampNs;
  }

  @Override
  public String toString() {
    // Prints seconds, then milliseconds padded to three digits: 12345678901 ns of type UP_SWIPE
    // gives 12.345:UP_SWIPE.
    return String.format("%d.%03d:%s",
        timestampNs / 1000000000L,
        timestampNs % 1000000000L / 1000000L,
        type);
  }

  @Override
  public boolean equals(Object other) {
    boolean result = false;

    // isInstance is false for null, so comparing with null gives false; subclasses add their own
    // fields on top of this check.
    if (getClass().isInstance(other)) {
      HandEvent event = (HandEvent) other;
      result = imageSize.equals(event.imageSize) &&
          timestampNs == event.timestampNs &&
          type == event.type;
    }

    return result;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal events always have equal hashes.
    return Objects.hashCode(imageSize, timestampNs, type);
  }

  public interface Listener extends AriHandEventListener {
    void onHandEvent(HandEvent event);
  }
}
