package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.onthego.ari.geometry.OpenCvConverters;
import io.onthego.ari.geometry.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Static helpers for object detection, scaling, future chaining and argument checks.
 */
public final class DetectionUtils {

  private static final Comparator<Rect> AREA_COMPARATOR = new Comparator<Rect>() {
    @Override
    public int compare(Rect lhs, Rect rhs) {
      return Double.compare(lhs.area(), rhs.area());
    }
  };

  /**
   * @return the largest object found by the given cascade or
   *     {@link io.onthego.ari.geometry.Rect#EMPTY} if none found
   */
  public static io.onthego.ari.geometry.Rect detectLargest(
      Mat img,
      CascadeClassifier cascadeClassifier,
      int minNeighbors,
      Size minimalSize) {

    final MatOfRect detected = new MatOfRect();

    // Serialize access to cascade object.
    synchronized (checkNotNull(cascadeClassifier)) {
      // Calls sharing one classifier are serialized by locking on it. The arguments are a scale
      // step of 1.1, flags 0, and Size.ZERO as the maximum size, which OpenCV treats as no upper
      // limit.
      cascadeClassifier.detectMultiScale(
          checkNotNull(img),
          detected,
          1.1,
          minNeighbors,
          0,
          OpenCvConverters.toCvSize(checkNotNull(minimalSize)),
          OpenCvConverters.toCvSize(Size.ZERO));
    }

    if (detected.empty()) {
      return io.onthego.ari.geometry.Rect.EMPTY;

    } else {
      Rect result = Collections.max(detected.toList(), AREA_COMPARATOR);
      return OpenCvConverters.fromCvRect(result);
    }
  }

  static io.onthego.ari.geometry.Rect mirrorRect(io.onthego.ari.geometry.Rect r, Size frameSize) {
    // This mirrors horizontally only. With a width of 100, left 10 and right 30 become left 70 and
    // right 90.
    return new io.onthego.ari.geometry.Rect(
        frameSize.width - r.right, r.top, frameSize.width - r.left, r.bottom);
  }

  /**
   * Calculates the factor that scales the given size so that its smaller side measures
   * {@code pixels}.
   */
  static double scaleFactorFor(Size size, double pixels) {
    double w = size.width;
    double h = size.height;
    double smallestSide = Math.min(w, h);
    // A 640x480 size with 64 pixels gives 0.1333. A zero side yields Infinity.
    return pixels / smallestSide;
  }

  /**
   * Returns a Future that resolves into the first value, in iteration order, produced by the given
   * futures that fulfills the condition expressed by the given {@code isValid} predicate.  If no
   * future produces an acceptable value, this resolves into {@code null}; if an examined future
   * fails, the returned one fails with the same error.
   */
  static <V> ListenableFuture<V> firstSuccessful(
      final Iterable<ListenableFuture<V>> futures,
      final Predicate<V> isValid,
      final Executor executor) {

    // This check guarantees the iterator.next() call below has an element.
    if (Iterables.isEmpty(futures)) {
      return Futures.immediateFuture(null);

    } else {
      final Iterator<ListenableFuture<V>> iterator = futures.iterator();

      final SettableFuture<V> settable = SettableFuture.create();

      FutureCallback<V> checkValue = new FutureCallback<V>() {
        @Override
        public void onSuccess(V value) {
          // A null value counts as invalid, so isValid never sees null.
          if ((value != null) && isValid.apply(value)) {
            settable.set(value);
          } else if (iterator.hasNext()) {
            ListenableFuture<V> next = iterator.next();
            // Futures are examined one at a time: the same callback is attached to the next future
            // only after the previous one resolved unacceptably.
            Futures.addCallback(next, this, executor);
          } else {
            settable.set(null);
          }
        }

        @Override
        public void onFailure(Throwable t) {
          // The first failure ends the chain, and later futures are never examined.
          settable.setException(t);
        }
      };

      Futures.addCallback(iterator.next(), checkValue, executor);
      return settable;
    }
  }

  //
  // Checker - fluent API for parameters sanitization
  //

  public static Checker newChecker(boolean condition, String failure) {
    return new Checker(condition, failure);
  }

  /**
   * Collects every failed requirement and reports them together as one IllegalStateException,
   * joined with "; ".
   */
  public static final class Checker {
    private final List<String> messages = new LinkedList<>();

    private Checker(boolean condition, String failure) {
      require(condition, failure);
    }

    public Checker require(boolean condition, String failure) {
      if (!condition) {
        messages.add(failure);
      }
      return this;
    }

    public void throwIfFailed() {
      if (!messages.isEmpty()) {
        throw new IllegalStateException(Joiner.on("; ").join(messages));
      }
    }
  }

}
