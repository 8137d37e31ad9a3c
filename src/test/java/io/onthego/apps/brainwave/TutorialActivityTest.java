/*
 * Drives TutorialActivity through its whole tutorial with a pro licence and a fake phone camera.
 * Hand events go straight to the activity's handlers with chosen nanosecond timestamps. The main
 * looper's clock is advanced by hand so that each 1.5 s feedback screen gives way to the next
 * step. The text and image shown are checked after each step. The closing dialog's negative button
 * restarts the tutorial, and its positive button finishes the activity.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import io.onthego.android.camera.ShadowDeviceCamera;
import io.onthego.ari.ShadowLicensePayload;
import io.onthego.ari.event.LeftSwipeEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.event.RightSwipeEvent;
import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The tutorial begun behind the licence (ShadowLicensePayload), on the phone of
 * ShadowDeviceCamera.setUpPhone; Ari's hand events are handed to the activity as Ari hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicensePayload.class, ShadowDeviceCamera.class,
        TutorialActivityTest.ShadowPhoneSurfaceView.class},
        instrumentedPackages = ShadowLicensePayload.INSTRUMENTED)
public class TutorialActivityTest {

    /** A phone's SurfaceView, whose holder has a Surface; Robolectric's has none. */
    @Implements(SurfaceView.class)
    public static class ShadowPhoneSurfaceView extends ShadowSurfaceView {
        /**
         * There is one holder per shadowed view, so every getHolder call on that view returns the
         * same holder and Surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // The Surface is created once with the holder, so repeated getSurface calls return the
            // same object.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        /**
         * While this shadow is configured, Robolectric calls this method in place of
         * SurfaceView.getHolder for every SurfaceView.
         */
        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    // The frame size stamped on every hand event built here.
    private static final Size SIZE = new Size(640, 480);
    // Event times are in nanoseconds, so every offset between events is built from this constant.
    private static final long SECOND_NS = TimeUnit.SECONDS.toNanos(1);

    private TutorialActivity activity;

    // The text is compared with the string resource, and the image with the drawable resource id
    // that the drawable's shadow recorded when it was created.
    private void assertShows(int textId, int drawableId) {
        TextView text = activity.findViewById(R.id.tutorialTextView);
        ImageView image = activity.findViewById(R.id.tutorialImage);
        assertEquals(activity.getString(textId), text.getText().toString());
        assertEquals(drawableId, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // Moves the main looper's clock forward and runs every delayed post that falls due, such as
    // the timed move off a feedback screen.
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Only the timestamp varies between the open-hand events built here; the size and box are
    // fixed.
    private static OpenHandEvent openHand(long timeNs) {
        return new OpenHandEvent(SIZE, timeNs, new Rect(0, 0, 100, 100));
    }

    /** Takes each step of the tutorial from the open-hand instruction; returns the end dialog. */
    private AlertDialog walkThroughTheSteps(long startNs) {
        // The first open hand shows "good" with a checkmark.
        activity.onOpenHandEvent(openHand(startNs));
        assertShows(R.string.good, R.drawable.checkmark);
        // Waiting 1499 ms and then 1 ms pins the switch to exactly 1500 ms after the event.
        idleFor(1499);
        assertShows(R.string.good, R.drawable.checkmark);
        idleFor(1);
        assertShows(R.string.repeat_to_pause, R.drawable.open_hand_tutorial);

        // An open hand sooner than 2.5 s after the last one is ignored.
        activity.onOpenHandEvent(openHand(startNs + 5 * SECOND_NS / 2 - 1));
        assertShows(R.string.repeat_to_pause, R.drawable.open_hand_tutorial);
        // An event at exactly 2.5 s is accepted, so the ignored window is strictly shorter than
        // 2.5 s.
        activity.onOpenHandEvent(openHand(startNs + 5 * SECOND_NS / 2));
        assertShows(R.string.toggle_learned, R.drawable.checkmark);
        idleFor(1500);
        assertShows(R.string.swipe_right_skips, R.drawable.right_arrow);

        // The swipe times keep rising after the open hands, at 3 s and then 4 s from the start.
        activity.onRightSwipeEvent(new RightSwipeEvent(SIZE, startNs + 3 * SECOND_NS,
                Collections.singletonList(Point.ORIGIN)));
        assertShows(R.string.skipped_track_text, R.drawable.checkmark);
        idleFor(1500);
        assertShows(R.string.swipe_left, R.drawable.left_arrow);

        activity.onLeftSwipeEvent(new LeftSwipeEvent(SIZE, startNs + 4 * SECOND_NS,
                Collections.singletonList(Point.ORIGIN)));
        // The left swipe ends the tutorial with a dialog instead of another feedback screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_title), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void teachesEachGestureThenOffersToTryAgainOrExit() throws Exception {
        // The static tier survives between tests, so it must be set before the activity starts and
        // checks its licence.
        ShadowLicensePayload.tier = "pro";
        ShadowDeviceCamera.setUpPhone();
        // setup() takes the activity through create, start and resume before the first screen is
        // checked.
        activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Waits for the fake camera to report its preview start.
        ShadowDeviceCamera.awaitPreviewCall("start");
        assertShows(R.string.open_hand_instruction, R.drawable.open_hand_tutorial);

        // A real clock value is used as the base; only the differences between event times matter
        // to the steps.
        long startNs = System.nanoTime();
        walkThroughTheSteps(startNs).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posts queued by the button click, which bring back the first instruction.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(R.string.open_hand_instruction, R.drawable.open_hand_tutorial);

        // Starting 10 s later puts the second walk's first open hand far beyond 2.5 s after the
        // first walk's last one.
        walkThroughTheSteps(startNs + 10 * SECOND_NS)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
