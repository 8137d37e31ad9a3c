package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Verify.verify;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

import io.onthego.ari.event.DownSwipeEvent;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.LeftSwipeEvent;
import io.onthego.ari.event.NoHandEvent;
import io.onthego.ari.event.RightSwipeEvent;
import io.onthego.ari.event.SwipeProgressEvent;
import io.onthego.ari.event.UpSwipeEvent;
import io.onthego.ari.geometry.OpenCvConverters;
import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Size;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Turns a stream of grayscale frames into hand events. Frame differencing locates a moving blob,
 * and accepted blobs are queued for pollEvent to search for a swipe. All public methods are
 * synchronized, so the queue and buffers are only touched under the instance lock.
 */
class SwipeDetector {

  //
  // Internal tuning parameters
  //

  // Maximum number of ImageBlobs to consider in search of a swipe gesture
  private static final int MAX_FRAMES = 15;

  // Frames older than this interval (relative to the newest one) are discarded.
  private static final long ONE_SECOND_NANOS = NANOSECONDS.convert(1, TimeUnit.SECONDS);

  // Minimal delay between consecutive swipe events
  private static final long COOLDOWN_NANOS = NANOSECONDS.convert(750, TimeUnit.MILLISECONDS);

  // If 2 successive frames are more than this amount (relative to image width) apart, consider
  // the hand has disappeared from previous location.
  private static final double MAX_CONSECUTIVE_FRAMES_DISTANCE = 0.35;


  //
  // Fields accessed only through synchronized methods
  //

  private boolean disposed = false;

  /**
   * Long.MIN_VALUE means no swipe yet. Adding COOLDOWN_NANOS to it stays negative without
   * overflowing, so the cooldown check passes for any ordinary timestamp.
   */
  private long lastSwipeNanos = Long.MIN_VALUE;

  // Recently accepted ImageBlobs, oldest first
  private final Deque<ImageBlob> frames = new ArrayDeque<>(MAX_FRAMES);

  // All of these Mats are reused, and are meant to be created only once then resized as needed
  private final Mat resized = new Mat();
  /**
   * While null, the next process() call takes its frame as the reference and reports no motion.
   */
  private Mat previousGray;
  private Mat diffMask;

  // Which way the camera faces
  private Facing facing = Facing.AWAY_FROM_USER;


  //
  // Public API
  //

  public synchronized SwipeDetector setFacing(Facing f) {
    checkState(!disposed, "Cannot use SwipeDetector after calling dispose().");
    checkNotNull(f);

    // Buffers and queued frames from the previous facing are dropped, so the next frame becomes a
    // fresh reference.
    if (facing != f) {
      releaseBuffers();
    }
    facing = f;
    return this;
  }

  public synchronized HandEvent process(Mat grayImage, long timestampNanos, Size mainDisplaySize) {
    checkState(!disposed, "Cannot use SwipeDetector after calling dispose().");
    checkNotNull(grayImage, "grayImage can't be null");

    final Size originalSize = OpenCvConverters.fromCvSize(grayImage.size());

    // Resize to smallest reasonable size to improve speed.
    final double scale = DetectionUtils.scaleFactorFor(originalSize, 64);
    // The shorter side becomes 64 px, so a 640x480 frame scales by 64/480 ≈ 0.133 to about 85x64.
    Imgproc.resize(
        grayImage,
        resized,
        OpenCvConverters.toCvSize(originalSize.scale(scale)),
        0,
        0,
        Imgproc.INTER_NEAREST);

    // Create a mask of pixels that have changed from previous captured frame
    if (previousGray == null) {
      // If this is the first frame, we use it as the reference for future frames,
      // and produce an all-zero mask.
      previousGray = resized.clone();
      // An all-zero mask of the same size and type means the first frame never yields a blob
      // position from motion.
      diffMask = Mat.zeros(resized.size(), resized.type());
    } else {
      // The frame that was given to us *must* be of the same type of previous ones.
      if (previousGray.type() != resized.type()) {
        // absdiff needs matching types, so a changed type is rejected rather than compared.
        throw new RuntimeException("image type changed since previous invocation");
      }

      // Paint diffMask with the difference of the incoming and the previous frame.
      Core.absdiff(previousGray, resized, diffMask);

      // Update previous grayscale.
      resized.copyTo(previousGray);
    }

    // Keep only the pixels that changed by more than 15
    Imgproc.threshold(diffMask, diffMask, 15, 255, Imgproc.THRESH_BINARY);

    // Erosion in place shrinks small specks of change before the blob is located.
    ErosionUtil.erode(diffMask, diffMask, false);

    final boolean isRightHand = facing == Facing.TOWARDS_USER;

    // Compute where we found the hand in this frame.
    final ImageBlob blob = ImageBlob.detect(diffMask, timestampNanos, isRightHand)
        .scaleTo(mainDisplaySize);

    // process() only ever yields NoHandEvent or SwipeProgressEvent; swipe events come from
    // pollEvent().
    return handleFrame(blob);
  }

  public synchronized HandEvent pollEvent() {
    checkState(!disposed, "Cannot use SwipeDetector after calling dispose().");

    final HandEvent event;
    // With nothing queued there is no frame time to report, hence the Long.MIN_VALUE timestamp.
    if (frames.isEmpty()) {
      // No frames were processed?
      event = new NoHandEvent(Long.MIN_VALUE);
    } else {
      // Find out if any of those frames is interesting to us
      event = findSwipe(frames);
      if (event.type.isSwipe()) {
        // Once we have a swipe event, discard all previously collected frames and start over.
        lastSwipeNanos = frames.getLast().timestampNs;
        frames.clear();
      }
    }
    return event;
  }

  /**
   * This also clears queued frames, so the next process() call starts a new sequence from a new
   * reference frame.
   */
  public synchronized void releaseBuffers() {
    checkState(!disposed, "Cannot use SwipeDetector after calling dispose().");

    clearFrames();
    resized.release();
    if (previousGray != null) {
      previousGray.release();
      previousGray = null;
    }
    if (diffMask != null) {
      diffMask.release();
      diffMask = null;
    }
  }

  public synchronized void clearFrames() {
    checkState(!disposed, "Cannot use SwipeDetector after calling dispose().");

    frames.clear();
  }

  public synchronized void dispose() {
    checkState(!disposed, "SwipeDetector.dispose() has already been called.");
    // Buffers are released before disposed is set, because releaseBuffers() rejects a disposed
    // instance.
    releaseBuffers();
    disposed = true;
  }

  //
  // "private" stuff
  //

  /**
   * Records an ImageBlob, simply storing it for later use if it's considered valid, or discarding
   * it if not.
   */
  private HandEvent handleFrame(ImageBlob blob) {
    final HandEvent event;

    // The cooldown is checked first, so frames right after a swipe are never queued, whatever
    // their coverage.
    if (blob.timestampNs < lastSwipeNanos + COOLDOWN_NANOS) {
      // We've detected a swipe too recently; not interested.
      event = new NoHandEvent(blob.timestampNs);

    } else if (!blob.found) {
      // The current frame is uninteresting
      event = new NoHandEvent(blob.timestampNs);

    } else if (blob.coverage < 0.01) {
      // The current frame is interesting, but isn't useful. It's too small.
      event = new NoHandEvent(blob.timestampNs);

    } else if (blob.coverage > 0.50) {
      // The current frame is interesting, but isn't useful. It's too large.
      frames.clear();
      // Unlike a too-small blob, a blob covering more than half the mask breaks the current
      // sequence.
      event = new NoHandEvent(blob.timestampNs);

    } else {
      // The frame looks good, but we need to verify the hand wasn't teleported

      if (!frames.isEmpty()) {
        // If hand positions of current and previous frame are too far apart,
        // then we need to discard all previous ones, as the position
        // data is no longer valid.
        ImageBlob last = frames.getLast();
        // The limit is 35% of the last blob's width on either axis. For a width of 1280, a jump
        // beyond 448 resets the queue.
        if (maxAxisDistance(last, blob) > (last.size.width * MAX_CONSECUTIVE_FRAMES_DISTANCE)) {
          frames.clear();
          // The current blob is not queued either, so the next sequence starts from the following
          // frame.
          return new NoHandEvent(blob.timestampNs);
        }
      }

      // This is a legitimate frame in a yet to be concluded sequence; record it.
      frames.addLast(blob);

      // Drop frames older than one second, and keep no more than MAX_FRAMES frames
      trimFrames(blob.timestampNs - ONE_SECOND_NANOS);

      event = new SwipeProgressEvent(blob.size, blob.timestampNs, blob.point);
    }

    return event;
  }

  private void trimFrames(long oldestAcceptableTimestampNs) {
    // The blob just appended is exactly one second newer than the cutoff, so this loop stops
    // before the deque is empty and getFirst never throws.
    while (frames.getFirst().timestampNs < oldestAcceptableTimestampNs) {
      frames.removeFirst();
    }
    while (frames.size() > MAX_FRAMES) {
      frames.removeFirst();
    }
  }

  /**
   * Returns the most recent event type describing a swipe.
   */
  private static HandEvent findSwipe(Deque<ImageBlob> list) {
    verify(!list.isEmpty(), "list of frames must have at least one element");

    final ImageBlob last = list.peekLast();

    HandEvent event;
    // Windows always end at the newest frame and grow backwards from 4 frames. The shortest window
    // that classifies as a swipe wins.
    if (list.size() < 4) {
      // Let's have *at least* 4 frames to play with.
      event = new NoHandEvent(last.timestampNs);

    } else {
      final ImageBlob[] sortedByTime = list.toArray(new ImageBlob[list.size()]);

      // Let's consider all sized sub-arrays, from 4..N
      for (int len = 4; len <= sortedByTime.length; len++) {

        // With 6 frames the windows are [2..5], [1..5] and [0..5].
        final ImageBlob[] range = Arrays.copyOfRange(sortedByTime,
            sortedByTime.length - len, sortedByTime.length);

        final HandEvent.Type type = classifySwipe(range);

        if (type.isSwipe()) {
          // We detected a swipe.  Return now, as we no longer care for older frames.
          switch (type) {
            case UP_SWIPE:
              return new UpSwipeEvent(last.size, last.timestampNs, toPoints(range));
            case DOWN_SWIPE:
              return new DownSwipeEvent(last.size, last.timestampNs, toPoints(range));
            case LEFT_SWIPE:
              return new LeftSwipeEvent(last.size, last.timestampNs, toPoints(range));
            case RIGHT_SWIPE:
              return new RightSwipeEvent(last.size, last.timestampNs, toPoints(range));
            default:
              break;
          }
        }
      }

      // No interesting subRanges, fall through to returning NoHandEvent.
      event = new NoHandEvent(last.timestampNs);
    }
    return event;
  }


  private static List<Point> toPoints(ImageBlob[] array) {
    final List<Point> result = new ArrayList<>(array.length);
    for (ImageBlob blob : array) {
      result.add(blob.point);
    }
    return result;
  }

  /**
   * Classifies the possible swipe within a list of {@link ImageBlob}.
   */
  private static HandEvent.Type classifySwipe(ImageBlob[] range) {
    verify(range.length >= 2, "sub-range must have at least 2 elements");

    // Let's start to estimate the type of swipe using the first and the last
    final HandEvent.Type type = directionOf(range[0], range[range.length - 1]);
    if (type == HandEvent.Type.NO_HAND) {
      return HandEvent.Type.NO_HAND;
    }

    // The maximum distance traveled in one axis must be half of the appropriate screen size.
    // For example: a left swipe must travel half the screen width.
    final int dist1 = maxAxisDistance(range[0], range[range.length - 1]);
    // The reference size is taken from the window's first frame.
    final int max = type.isHorizontalSwipe() ? range[0].size.width : range[0].size.height;
    // With a width of 1280, a horizontal swipe must cover at least 640 between its first and last
    // frames.
    if (dist1 < 0.5 * max) {
      return HandEvent.Type.NO_HAND;
    }

    // Now examine all pairs of consecutive frames.
    //   * If more than one pair moves noticeably in another direction, it is no swipe.
    //   * If more than one pair barely moves, it is no swipe.
    int movesCount = 0, strikes = 0;
    for (int j = 0; j < range.length - 1; j++) {
      final HandEvent.Type localType = directionOf(range[j], range[j + 1]);
      final int dist = maxAxisDistance(range[j], range[j + 1]);

      // With a width of 1280, a step longer than 128 in another direction counts as a stray move.
      // A second one rejects the window.
      if (localType != type) {
        if (dist > 0.1 * max) {
          if (++movesCount > 1) {
            return HandEvent.Type.NO_HAND;
          }
        }
      }

      // A step of under 2 counts as a stall, whatever its direction; the second stall rejects the
      // window.
      if (dist < 2) {
        if (++strikes > 1) {
          return HandEvent.Type.NO_HAND;
        }
      }
    }

    // We made it all the way here?  Then this is a swipe of the estimated type.
    return dist1 >= max * 0.5 ? type : HandEvent.Type.NO_HAND;
  }

  private static HandEvent.Type directionOf(ImageBlob p1, ImageBlob p2) {
    int dx = Math.abs(p2.point.x - p1.point.x);
    int dy = Math.abs(p2.point.y - p1.point.y);
    // Equal movement on both axes, including no movement at all, gives NO_HAND. A larger y is
    // treated as down.
    if (dx > dy) {
      return p2.point.x > p1.point.x ? HandEvent.Type.RIGHT_SWIPE : HandEvent.Type.LEFT_SWIPE;
    } else if (dy > dx) {
      return p2.point.y > p1.point.y ? HandEvent.Type.DOWN_SWIPE : HandEvent.Type.UP_SWIPE;
    } else {
      return HandEvent.Type.NO_HAND;
    }
  }

  private static int maxAxisDistance(ImageBlob p1, ImageBlob p2) {
    int dx = Math.abs(p2.point.x - p1.point.x);
    int dy = Math.abs(p2.point.y - p1.point.y);
    return Math.max(dx, dy);
  }
}
