package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.HandSignEvent;
import io.onthego.ari.event.NoHandEvent;
import io.onthego.ari.event.SwipeProgressEvent;
import io.onthego.ari.geometry.OpenCvConverters;
import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Detects static hand signs in a frame.
 */
class HandPoseDetector {
    /**
     * This order sets the order in which pose detections are submitted.
     */
    private static final ImmutableList<HandPose> HAND_POSES = ImmutableList.of(
            HandPose.OPEN_HAND,
            HandPose.CLOSED_HAND,
            HandPose.THUMB_UP,
            HandPose.V_SIGN
    );

    /**
     * How long a recent sign or swipe progress keeps narrowing the region of interest.
     */
    private static final long TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Only a real detection counts as success when picking the first result.
     */
    private static final Predicate<HandEvent> VALID_EVENT = new Predicate<HandEvent>() {
        @Override
        public boolean apply(HandEvent event) {
            return event != null && !(event instanceof NoHandEvent);
        }
    };

    private volatile Facing facing;
    private final ListeningExecutorService executor;

    private final ImmutableMap<HandEvent.Type, CascadeClassifier> classifiers;

    private final DetectorContext context;

    /**
     * @throws ExecutionException if a classifier could not be loaded
     */
    public HandPoseDetector(
            ListeningExecutorService executor) throws ExecutionException {

        facing = Facing.AWAY_FROM_USER;

        this.executor = checkNotNull(executor);
        ImmutableMap.Builder<HandEvent.Type, CascadeClassifier> builder = ImmutableMap.builder();
        for(HandPose pose : HAND_POSES) {
            builder.put(pose.type, CachedCascadeClassifier.get(pose.resourceName));
        }
        classifiers = builder.build();

        context = null;
    }

    public HandPoseDetector setFacing(Facing facing) {
        this.facing = checkNotNull(facing);
        return this;
    }

    /**
     * Will scan the image to see if the user is displaying a sign to the camera
     * with his hand.
     * @param frame the scaled frame to scan
     * @param frameTimeNs timestamp of the frame
     * @param size original width/height of the image (before scaling)
     * @param lastSignTimeNs timestamp of the frame on which sign detection last ran
     * @param lastSign the last detected sign
     * @param lastSwipeProgress the last swipe progress event
     * @param enabledTypes the event types to look for
     * @return a future with the first valid detected event
     */
    public ListenableFuture<HandEvent> detect(
            Mat frame, 
            long frameTimeNs,
            final Size size,
            long lastSignTimeNs,
            HandSignEvent lastSign,
            SwipeProgressEvent lastSwipeProgress,
            Set<HandEvent.Type> enabledTypes) {

        List<ListenableFuture<HandEvent>> futures = Lists.newLinkedList();

        Rect roi = regionOfInterest(size, lastSign, lastSwipeProgress, frameTimeNs);
        // Returns frame itself when the region covers the whole frame, else a submat sharing its
        // data. Only the submat is released below.
        final Mat toClassify = cropTo(frame, size, roi);
        // Derived from the scaled frame, then shrunk per pose. Example: a 128x96 frame gives
        // 96x96, and OPEN_HAND's 1/3 gives 32x32.
        int minDim = Math.min(frame.width(), frame.height());
        final Size maxObjectSize = new Size(minDim, minDim);
        
        for(final HandPose pose : HAND_POSES) {
            if(shouldRun(enabledTypes.contains(pose.type), pose.type, lastSign, lastSignTimeNs)) {
                ListenableFuture<HandEvent> future = executor.submit(new Callable<HandEvent>() {
                    @Override
                    public HandEvent call() throws Exception {
                        return detectPose(roi, toClassify, maxObjectSize, pose,
                                size, frameTimeNs);
                    }
                });
                futures.add(future);
            }
        }

        ListenableFuture<HandEvent> ret = DetectionUtils.firstSuccessful(futures, VALID_EVENT, executor);
        // Released once every detection is over, not just the first valid one.
        Futures.successfulAsList(futures).addListener(new Runnable() {
            @Override
            public void run() {
                if(toClassify != frame) {
                    toClassify.release();
                }
            }
        }, executor);
        return ret;
    }

    private static boolean shouldRun(
            boolean enabled, HandEvent.Type type, HandSignEvent lastSign, long lastSignTimeNs) {

        // When the last sign came from the most recent run, only that sign's pose is rechecked;
        // otherwise every enabled pose runs.
        return enabled &&
            (lastSign == null || lastSign.type == type || lastSign.timestampNs != lastSignTimeNs);
    }

    private HandEvent detectPose(
            Rect roi,
            Mat frameToClassify,
            Size maxObjectSize,
            HandPose pose,
            Size frameSize,
            long frameTimeNs)
            throws ReflectiveOperationException {

        Rect detectedRect = DetectionUtils.detectLargest(
                frameToClassify, classifiers.get(pose.type), pose.minNeighbors, maxObjectSize.scale(pose.scaleFactor));
        double scaleFactor = DetectionUtils.scaleFactorFor(frameSize, 128);

        // The detection is in scaled crop coordinates: dividing by the scale and adding the region
        // origin gives full-frame coordinates.
        return detectedRect.equals(Rect.EMPTY) ?
                new NoHandEvent(frameTimeNs) :
                buildEvent(pose.type, detectedRect.scale(1 / scaleFactor).translate(roi.topLeft()), frameSize, frameTimeNs);
    }

    private HandEvent buildEvent(
            HandEvent.Type type,
            Rect rect,
            Size frameSize,
            long frameTimeNs)
            throws ReflectiveOperationException {

        Class<?> clazz = type.clazz;
        // Each event class must have a public (Size, long, Rect) constructor.
        Constructor<?> ctor = clazz.getConstructor(Size.class, long.class, Rect.class);
        // Mirrored when the camera faces the user.
        return (HandEvent) ctor.newInstance(frameSize, frameTimeNs,
                facing == Facing.TOWARDS_USER ? DetectionUtils.mirrorRect(rect, frameSize) : rect);
    }

    /**
     * Once the user starts doing a sign, or a swipe is in progress, we only scan
     * the region around it for further detections.
     * <p/>
     * After 500ms we reset the region of interest to allow the user to do a new sign.
     */
    private static Rect regionOfInterest(
            Size frameSize,
            HandSignEvent signEvent,
            SwipeProgressEvent swipeProgressEvent,
            long frameTimeNs) {
        long cutoff = frameTimeNs - TIMEOUT_NS;

        Rect ret = new Rect(Point.ORIGIN, frameSize);

        // A recent sign takes precedence over recent swipe progress.
        if(signEvent != null && signEvent.timestampNs > cutoff) {
            ret = ret.intersect(signRegion(signEvent));
        }
        else if(swipeProgressEvent != null && swipeProgressEvent.timestampNs > cutoff) {
            ret = ret.intersect(progressRegion(frameSize, swipeProgressEvent));
        }

        return ret;
    }

    private static Rect signRegion(HandSignEvent signEvent) {
        Rect boundingRect = signEvent.boundingRect;
        Size size = boundingRect.size();
        // Produces a region three times the sign's box, with the sign in the middle. Example: a
        // 40x30 box at (100,50) gives a 120x90 region at (60,20).
        Point origin = boundingRect.topLeft().translate(-size.width, -size.height);
        return new Rect(origin, size.scale(3));
    }

    /**
     * @param frameSize size of the frame
     * @return a square region centred on the swipe progress point
     */
    private static Rect progressRegion(Size frameSize, SwipeProgressEvent progressEvent) {
        final int side = Math.min(frameSize.width, frameSize.height);
        // The caller intersects this with the frame. Example: on 640x480 with the point at
        // (600,240), the 480 square from (360,0) clips to 280 wide.
        Point topLeft = progressEvent.point.translate(-side / 2, -side / 2);
        return new Rect(topLeft, new Size(side, side));
    }

    private static Mat cropTo(Mat frame, Size frameSize, Rect roi) {
        // The region is in full-frame coordinates, so it is scaled with the same 128 target as the
        // frame before cropping.
        return roi.size().equals(frameSize) ? frame : Verify.verifyNotNull(frame.submat(OpenCvConverters.toCvRect(roi.scale(
                DetectionUtils.scaleFactorFor(frameSize, 128)))));
    }
}
