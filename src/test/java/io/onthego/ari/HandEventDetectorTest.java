/*
 * Tests HandEventDetector and HandPoseDetector with OpenCV on synthetic grey frames. A swipe is a
 * bright 96-pixel square moved across a dark 640x480 frame. A sign is a block split into a bright
 * and a dark half, set in random black-and-white noise, where the bright half's side selects the
 * pose. Each helper resets the detector, clears the shared event list and moves the fake clock a
 * second ahead, so earlier frames cannot affect the next check. Further tests cover mirroring,
 * rotation, disabled types, hold-offs after screen frames and swipes, and pose tasks that are held
 * back or cancelled.
 */
package io.onthego.ari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.MoreExecutors;

import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.HandSignEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Feeds drawn grey frames to the detector, built as PassiveAri builds it, with the models read by
 * ModelLoader's default provider from the class path.
 */
public class HandEventDetectorTest {

    private static final long SECOND_NS = TimeUnit.SECONDS.toNanos(1);
    private static final long MILLISECOND_NS = TimeUnit.MILLISECONDS.toNanos(1);
    /**
     * One frame at roughly 30 fps; six frames span 5 × 33 = 165 ms.
     */
    private static final long FRAME_NS = 33 * MILLISECOND_NS;

    /** Where the sign tests draw their pattern in a 640x480 frame. */
    private static final org.opencv.core.Rect PATTERN = new org.opencv.core.Rect(60, 120, 240, 240);

    /**
     * Synchronized because the listener may be called on the detector's pool threads while the
     * test reads the list.
     */
    private final List<HandEvent> events = Collections.synchronizedList(new ArrayList<HandEvent>());
    private final HandEvent.Listener listener = new HandEvent.Listener() {
        @Override
        public void onHandEvent(HandEvent event) {
            events.add(event);
        }
    };
    private HandEventDetector detector;
    /**
     * The fake frame clock in nanoseconds; the helpers only ever move it forward.
     */
    private long timeNs = SECOND_NS;

    @BeforeClass
    public static void loadOpenCv() {
        // Loads OpenCV's native library once for the whole class; every test below needs it.
        assertTrue(OpenCVLoader.initDebug());
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh detector on a three-thread pool, and tearDown disposes of it.
        detector = new HandEventDetector(listener,
                MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3)));
    }

    @After
    public void tearDown() {
        detector.dispose();
    }

    private void process(Mat frame, int rotation) throws Exception {
        // The boolean false marks an ordinary frame; true, used in the hold-off test, marks a
        // screen frame. get waits at most 5 s, and a failure in processing surfaces as
        // ExecutionException.
        detector.process(frame, false, timeNs, rotation).get(5, TimeUnit.SECONDS);
        // The frame is released only after its future completes, since processing may read the
        // frame until then.
        frame.release();
    }

    /** A bright block crossing a dark 640x480 frame in six steps of 100 pixels. */
    private List<HandEvent.Type> swipe(int direction) throws Exception {
        detector.reset();
        events.clear();
        timeNs += SECOND_NS;
        for (int step = 0; step < 6; step++) {
            // A right swipe moves x through 20, 120, …, 520, and a left swipe through 524 down to
            // 24; 520 + 96 = 616 keeps the square inside the 640-pixel width.
            int x = direction > 0 ? 20 + 100 * step : 524 - 100 * step;
            Mat frame = Mat.zeros(480, 640, CvType.CV_8UC1);
            // A thickness of -1 fills the rectangle.
            Imgproc.rectangle(frame, new Point(x, 192), new Point(x + 96, 288), new Scalar(255), -1);
            process(frame, 0);
            timeNs += FRAME_NS;
        }
        // Only swipe types are kept, so any sign found in the block is ignored.
        List<HandEvent.Type> swipes = new ArrayList<>();
        for (HandEvent event : events) {
            if (event.type.isSwipe()) {
                swipes.add(event.type);
            }
        }
        return swipes;
    }

    @Test
    public void blockCrossingTheFrameGivesOneSwipeMirroredWhenFacingTheUser() throws Exception {
        assertEquals(Collections.singletonList(HandEvent.Type.RIGHT_SWIPE), swipe(1));
        assertEquals(Collections.singletonList(HandEvent.Type.LEFT_SWIPE), swipe(-1));

        // Facing the user mirrors x, so the same left-to-right block now gives a left swipe.
        detector.setFacing(Facing.TOWARDS_USER);
        assertEquals(Collections.singletonList(HandEvent.Type.LEFT_SWIPE), swipe(1));
    }

    /**
     * A frame of random black and white pixels with PATTERN split into a bright and a dark half:
     * bright on the given side.
     */
    private static Mat signFrame(HandEvent.Type pose) {
        Mat frame = new Mat(480, 640, CvType.CV_8UC1);
        // randu's upper bound is exclusive, so values run from 0 to 255; thresholding at 127 turns
        // them into roughly half black and half white noise.
        Core.randu(frame, 0, 256);
        Imgproc.threshold(frame, frame, 127, 255, Imgproc.THRESH_BINARY);
        // submat shares the frame's memory, so writing into pattern writes into the frame.
        Mat pattern = frame.submat(PATTERN);
        pattern.setTo(new Scalar(0));
        // half is 120. For OPEN_HAND, the bright part is (0, 0, 120, 240) in the pattern, which is
        // x 60 to 180 and y 120 to 360 in the frame.
        int half = PATTERN.width / 2;
        org.opencv.core.Rect bright;
        switch (pose) {
            case OPEN_HAND: bright = new org.opencv.core.Rect(0, 0, half, 2 * half); break;
            case CLOSED_HAND: bright = new org.opencv.core.Rect(half, 0, half, 2 * half); break;
            case THUMB_UP: bright = new org.opencv.core.Rect(0, 0, 2 * half, half); break;
            default: bright = new org.opencv.core.Rect(0, half, 2 * half, half); break;
        }
        pattern.submat(bright).setTo(new Scalar(255));
        // Releasing the submat header leaves the data in place, because the frame still holds it.
        pattern.release();
        return frame;
    }

    /** Processes one frame on a fresh detector state and returns the sign events it gave. */
    private List<HandSignEvent> signs(HandEvent.Type pose, int rotation) throws Exception {
        detector.reset();
        events.clear();
        timeNs += SECOND_NS;
        process(signFrame(pose), rotation);
        List<HandSignEvent> signs = new ArrayList<>();
        for (HandEvent event : events) {
            if (event.type.isSign()) {
                signs.add((HandSignEvent) event);
            }
        }
        return signs;
    }

    /**
     * Only the box's integer-divided centre must lie strictly inside the bounds, so a box of any
     * size passes.
     */
    private static void assertCentredIn(int left, int top, int right, int bottom, Rect box) {
        int x = (box.left + box.right) / 2;
        int y = (box.top + box.bottom) / 2;
        assertTrue(box + " not in the pattern", x > left && x < right && y > top && y < bottom);
    }

    @Test
    public void eachPosePatternGivesItsSignWithItsBox() throws Exception {
        // Enabling these two means each pose in SIGNS, all checked below, can be delivered.
        detector.enable(HandEvent.Type.THUMB_UP, HandEvent.Type.V_SIGN);
        for (HandEvent.Type pose : HandEvent.Type.SIGNS) {
            List<HandSignEvent> signs = signs(pose, 0);
            assertEquals(pose + ": " + signs, 1, signs.size());
            assertEquals(pose, signs.get(0).type);
            assertCentredIn(PATTERN.x, PATTERN.y, PATTERN.x + PATTERN.width,
                    PATTERN.y + PATTERN.height, signs.get(0).boundingRect);
        }

        detector.setFacing(Facing.TOWARDS_USER);
        HandSignEvent mirrored = signs(HandEvent.Type.OPEN_HAND, 0).get(0);
        // Mirrored, pattern columns 60 to 300 become 640 − 300 = 340 to 640 − 60 = 580, while the
        // rows stay the same.
        assertCentredIn(640 - PATTERN.x - PATTERN.width, PATTERN.y, 640 - PATTERN.x,
                PATTERN.y + PATTERN.height, mirrored.boundingRect);
    }

    @Test
    public void frameRotatedBy90IsDetectedUpright() throws Exception {
        detector.enable(HandEvent.Type.THUMB_UP);
        // Turned clockwise, the bright left half of the open hand's pattern is on top.
        List<HandSignEvent> signs = signs(HandEvent.Type.OPEN_HAND, 90);
        assertEquals(signs.toString(), 1, signs.size());
        assertEquals(HandEvent.Type.THUMB_UP, signs.get(0).type);
        // The rotated frame is 480 wide. Rows 120 to 360 become columns 480 − 360 = 120 to 480 −
        // 120 = 360, and columns 60 to 300 become rows 60 to 300.
        assertCentredIn(480 - PATTERN.y - PATTERN.height, PATTERN.x, 480 - PATTERN.y,
                PATTERN.x + PATTERN.width, signs.get(0).boundingRect);
    }

    @Test
    public void screenFramesAndSwipesHoldDetectionBackFor200Milliseconds() throws Exception {
        // The block's six frames take 165 ms, all within 200 ms of the screen frame.
        detector.process(Mat.zeros(480, 640, CvType.CV_8UC1), true, timeNs + SECOND_NS, 0)
                .get(5, TimeUnit.SECONDS);
        // The clock starts at 1 s, so the screen frame is at 2 s. swipe adds a second, putting the
        // block's frames at 2.000 to 2.165 s, within 200 ms; swipe's reset does not lift this
        // hold-off.
        assertEquals(Collections.emptyList(), swipe(1));
        // After the first swipe the clock reads 2.198 s, so the next block runs from 3.198 to
        // 3.363 s, clear of the screen frame.
        assertEquals(Collections.singletonList(HandEvent.Type.RIGHT_SWIPE), swipe(1));

        // No sign is looked for within 200 ms of the swipe's last frame.
        events.clear();
        // The clock reads 3.396 s after the swipe. Adding 100 ms puts this frame at 3.496 s, 133
        // ms after the last block frame.
        timeNs += 100 * MILLISECOND_NS;
        process(signFrame(HandEvent.Type.OPEN_HAND), 0);
        assertEquals(Collections.emptyList(), events);
        detector.reset();
        // This frame lands at 3.696 s, 333 ms after the last swipe frame and beyond the 200 ms
        // hold-off.
        timeNs += 200 * MILLISECOND_NS;
        process(signFrame(HandEvent.Type.OPEN_HAND), 0);
        assertEquals(HandEvent.Type.OPEN_HAND, events.get(0).type);
    }

    @Test
    public void posesStillRunningOnTheCroppedRegionFinishAfterTheFirstSignIsFound()
            throws Exception {
        // An open hand at PATTERN and a closed hand beside it, scaled as process() scales frames.
        Mat frame = signFrame(HandEvent.Type.OPEN_HAND);
        // The closed hand's 240x240 pattern is copied to x 340, beside the open hand at x 60.
        signFrame(HandEvent.Type.CLOSED_HAND).submat(PATTERN)
                .copyTo(frame.submat(new org.opencv.core.Rect(340, 120, 240, 240)));
        Mat scaled = new Mat();
        // 171x128 is 640x480 scaled by about 0.267. Nearest-neighbour scaling keeps every pixel at
        // either 0 or 255.
        Imgproc.resize(frame, scaled, new org.opencv.core.Size(171, 128), 0, 0,
                Imgproc.INTER_NEAREST);

        // Runs every task at once but the closed hand's detection, which is held back.
        final List<Runnable> held = new ArrayList<>();
        // execute is overridden and never hands work to the pool. Every task runs inline on the
        // caller, except the second one, which is stored unrun in held.
        HandPoseDetector poseDetector = new HandPoseDetector(MoreExecutors.listeningDecorator(
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
                    private int tasks;

                    @Override
                    public void execute(Runnable task) {
                        if (++tasks == 2) {
                            held.add(task);
                        } else {
                            task.run();
                        }
                    }
                }));
        // A recent sign makes the region of interest (40,120)-(601,360), which holds both hands.
        Size size = new Size(640, 480);
        HandSignEvent lastSign = new OpenHandEvent(size, timeNs, new Rect(227, 200, 414, 280));
        // detect completes with the open hand while the held task has not yet run.
        HandEvent first = poseDetector.detect(scaled, timeNs + FRAME_NS, size, timeNs + 1, lastSign,
                null, EnumSet.of(HandEvent.Type.OPEN_HAND, HandEvent.Type.CLOSED_HAND)).get();
        assertEquals(HandEvent.Type.OPEN_HAND, first.type);

        // The held task is a Future, so running it afterwards still yields its result, the closed
        // hand.
        held.get(0).run();
        assertEquals(HandEvent.Type.CLOSED_HAND, ((HandEvent) ((Future<?>) held.get(0)).get()).type);
    }

    @Test
    public void aFailedPoseDetectionLeavesSignDetectionRunning() throws Exception {
        // The first pose detection is cancelled, as shutting its executor down would do.
        detector.dispose();
        detector = new HandEventDetector(listener, MoreExecutors.listeningDecorator(
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
                    private int tasks;

                    @Override
                    public void execute(Runnable task) {
                        // Only the first submitted task is cancelled before it runs; all later
                        // ones run inline.
                        if (++tasks == 1) {
                            ((Future<?>) task).cancel(false);
                        } else {
                            task.run();
                        }
                    }
                }));
        try {
            // The cancelled pose detection fails this frame's future, which process's get reports
            // as ExecutionException.
            signs(HandEvent.Type.OPEN_HAND, 0);
            fail("expected the cancellation");
        } catch (ExecutionException expected) {
        }
        // The next frame is detected normally, so the failure did not stop sign detection.
        assertEquals(HandEvent.Type.OPEN_HAND, signs(HandEvent.Type.OPEN_HAND, 0).get(0).type);
    }

    @Test
    public void disabledTypeIsNotDelivered() throws Exception {
        // The frame still holds the open-hand pattern, so an empty list shows that disabling
        // blocks delivery and not detection of the pattern.
        detector.disable(HandEvent.Type.OPEN_HAND);
        assertEquals(Collections.emptyList(), signs(HandEvent.Type.OPEN_HAND, 0));
        detector.disable(HandEvent.Type.RIGHT_SWIPE);
        assertEquals(Collections.emptyList(), swipe(1));
    }
}
