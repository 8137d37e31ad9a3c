/*
 * Delivers one hand event to one listener by walking from the event's concrete class up its class
 * hierarchy and calling only the first callback the listener implements. Each concrete event has a
 * notify method that tries its own Listener interface and otherwise hands off to its parent's
 * notify method, ending at HandEvent.Listener. A listener that implements none of the interfaces
 * on that path receives nothing. The class holds no state, so calls are independent of each other.
 */
package io.onthego.ari.event;

public final class EventDispatcher {

  /**
   * Picks the notify chain by the event's concrete class and returns the event it was given,
   * because every notify method returns its argument. The branches test final classes, none of
   * which extends another, so their order does not change the outcome. A NoHandEvent or a null
   * event matches no branch, so no callback runs, not even for a HandEvent.Listener, and it is
   * returned as is. A null listener fails every instanceof test and is never called.
   */
  public static HandEvent dispatch(AriHandEventListener listener, HandEvent event) {
    if (event instanceof ClosedHandEvent) {
      event = notifyClosedHandEvent(listener, (ClosedHandEvent) event);
    } else if (event instanceof OpenHandEvent) {
      event = notifyOpenHandEvent(listener, (OpenHandEvent) event);
    } else if (event instanceof ThumbUpEvent) {
      event = notifyThumbUpEvent(listener, (ThumbUpEvent) event);
    } else if (event instanceof VSignEvent) {
      event = notifyVSignEvent(listener, (VSignEvent) event);
    } else if (event instanceof UpSwipeEvent) {
      event = notifyUpSwipeEvent(listener, (UpSwipeEvent) event);
    } else if (event instanceof DownSwipeEvent) {
      event = notifyDownSwipeEvent(listener, (DownSwipeEvent) event);
    } else if (event instanceof LeftSwipeEvent) {
      event = notifyLeftSwipeEvent(listener, (LeftSwipeEvent) event);
    } else if (event instanceof RightSwipeEvent) {
      event = notifyRightSwipeEvent(listener, (RightSwipeEvent) event);
    } else if (event instanceof SwipeProgressEvent) {
      event = notifySwipeProgressEvent(listener, (SwipeProgressEvent) event);
    }

    return event;
  }

  /**
   * Last step of every chain: calls onHandEvent if the listener is a HandEvent.Listener, and
   * otherwise drops the event without any error.
   */
  private static HandEvent notifyHandEvent(AriHandEventListener listener, HandEvent event) {
    if (listener instanceof HandEvent.Listener) {
      ((HandEvent.Listener) listener).onHandEvent(event);
    }
    return event;
  }

  /**
   * Shared fallback for the four sign events. A HandSignEvent.Listener takes precedence, so the
   * event does not reach onHandEvent even when the listener also implements HandEvent.Listener.
   */
  private static HandEvent notifyHandSignEvent(AriHandEventListener listener, HandSignEvent event) {
    HandEvent result = event;

    if (listener instanceof HandSignEvent.Listener) {
      ((HandSignEvent.Listener) listener).onHandSignEvent(event);
    } else {
      result = notifyHandEvent(listener, event);
    }

    return result;
  }

  /**
   * Example: a listener that implements both HandSignEvent.Listener and HandEvent.Listener gets a
   * closed hand through onHandSignEvent alone. A listener that implements ClosedHandEvent.Listener
   * gets it only through onClosedHandEvent.
   */
  private static HandEvent notifyClosedHandEvent(AriHandEventListener listener,
                                                 ClosedHandEvent event) {
    HandEvent result = event;

    if (listener instanceof ClosedHandEvent.Listener) {
      ((ClosedHandEvent.Listener) listener).onClosedHandEvent(event);
    } else {
      result = notifyHandSignEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyOpenHandEvent(AriHandEventListener listener, OpenHandEvent event) {
    HandEvent result = event;

    if (listener instanceof OpenHandEvent.Listener) {
      ((OpenHandEvent.Listener) listener).onOpenHandEvent(event);
    } else {
      result = notifyHandSignEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyThumbUpEvent(AriHandEventListener listener, ThumbUpEvent event) {
    HandEvent result = event;

    if (listener instanceof ThumbUpEvent.Listener) {
      ((ThumbUpEvent.Listener) listener).onThumbUpEvent(event);
    } else {
      result = notifyHandSignEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyVSignEvent(AriHandEventListener listener, VSignEvent event) {
    HandEvent result = event;

    if (listener instanceof VSignEvent.Listener) {
      ((VSignEvent.Listener) listener).onVSignEvent(event);
    } else {
      result = notifyHandSignEvent(listener, event);
    }

    return result;
  }

  /**
   * Shared fallback for directional swipes and swipe progress, tried before the generic HandEvent
   * callback.
   */
  private static HandEvent notifyHandMotionEvent(AriHandEventListener listener,
                                                 HandMotionEvent event) {
    HandEvent result = event;

    if (listener instanceof HandMotionEvent.Listener) {
      ((HandMotionEvent.Listener) listener).onHandMotionEvent(event);
    } else {
      result = notifyHandEvent(listener, event);
    }

    return result;
  }

  /**
   * SwipeProgressEvent is a HandMotionEvent but not a HandSwipeEvent, so its chain skips
   * HandSwipeEvent.Listener and goes straight to the motion callback.
   */
  private static HandEvent notifySwipeProgressEvent(AriHandEventListener listener,
                                                    SwipeProgressEvent event) {
    HandEvent result = event;

    if (listener instanceof SwipeProgressEvent.Listener) {
      ((SwipeProgressEvent.Listener) listener).onSwipeProgressEvent(event);
    } else {
      result = notifyHandMotionEvent(listener, event);
    }

    return result;
  }

  /**
   * Shared by the four directional swipes, so a HandSwipeEvent.Listener receives all of them but
   * never receives progress events.
   */
  private static HandEvent notifyHandSwipeEvent(AriHandEventListener listener,
                                                HandSwipeEvent event) {
    HandEvent result = event;

    if (listener instanceof HandSwipeEvent.Listener) {
      ((HandSwipeEvent.Listener) listener).onHandSwipeEvent(event);
    } else {
      result = notifyHandMotionEvent(listener, event);
    }

    return result;
  }

  /**
   * Trace: given an UpSwipeEvent, a listener that implements only HandMotionEvent.Listener fails
   * the UpSwipe and HandSwipe checks and ends in onHandMotionEvent.
   */
  private static HandEvent notifyUpSwipeEvent(AriHandEventListener listener, UpSwipeEvent event) {
    HandEvent result = event;

    if (listener instanceof UpSwipeEvent.Listener) {
      ((UpSwipeEvent.Listener) listener).onUpSwipeEvent(event);
    } else {
      result = notifyHandSwipeEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyDownSwipeEvent(AriHandEventListener listener,
                                                DownSwipeEvent event) {
    HandEvent result = event;

    if (listener instanceof DownSwipeEvent.Listener) {
      ((DownSwipeEvent.Listener) listener).onDownSwipeEvent(event);
    } else {
      result = notifyHandSwipeEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyLeftSwipeEvent(AriHandEventListener listener,
                                                LeftSwipeEvent event) {
    HandEvent result = event;

    if (listener instanceof LeftSwipeEvent.Listener) {
      ((LeftSwipeEvent.Listener) listener).onLeftSwipeEvent(event);
    } else {
      result = notifyHandSwipeEvent(listener, event);
    }

    return result;
  }

  private static HandEvent notifyRightSwipeEvent(AriHandEventListener listener,
                                                 RightSwipeEvent event) {
    HandEvent result = event;

    if (listener instanceof RightSwipeEvent.Listener) {
      ((RightSwipeEvent.Listener) listener).onRightSwipeEvent(event);
    } else {
      result = notifyHandSwipeEvent(listener, event);
    }

    return result;
  }
}
