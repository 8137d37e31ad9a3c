package io.onthego.ari.android;

import io.onthego.ari.event.AriHandEventListener;
import io.onthego.ari.event.HandEvent;

/**
 * Base class of the Android Ari detectors, which turn camera frames into hand events.
 */
public abstract class Ari {

  //
  // Abstract stuff - non API.
  //

  Ari() {
  }

  /**
   * Subclasses route failures through here to the error callbacks.
   */
  abstract void notifyError(Throwable ex);

  //
  // Abstract stuff - API.
  //

  public abstract Ari setDisplayRotation(int displayRotation);

  /**
   * The setters return the detector, so calls can be chained.
   */
  public abstract Ari enable(HandEvent.Type... eventTypes);

  public abstract Ari disable(HandEvent.Type... eventTypes);

  public abstract Ari addListeners(AriHandEventListener... listeners);

  public abstract Ari addErrorCallback(ErrorCallback cb);

  /**
   * ActiveAri accepts a null callback here.
   */
  public abstract void start(StartCallback cb);

  public abstract void stop();

  //
  // Callback for start() API.
  //
  public interface StartCallback {

    void onAriStart();
  }

  //
  // Callback for addErrorCallback() API.
  //
  public interface ErrorCallback {

    void onAriError(Throwable throwable);
  }
}
