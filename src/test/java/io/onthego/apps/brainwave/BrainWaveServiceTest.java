/*
 * Tests BrainWaveService without a licence shadow, so every full start ends in a
 * KeyDecodingException at the licence; what happens before that point is checked through start,
 * which returns the exception that ended startCommand. This covers choosing, saving and toasting
 * the app, the stop action, and rejecting apps that cannot be used. The gesture tests then call
 * the service's event methods directly and read the media-button broadcasts it sends to Spotify's
 * receiver, and the error tests call onAriError. Before each test, Spotify is installed and a
 * fresh service is created.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import io.onthego.android.camera.CameraOpenException;
import io.onthego.ari.KeyDecodingException;
import io.onthego.ari.event.LeftSwipeEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.event.RightSwipeEvent;
import io.onthego.ari.geometry.Point;
import io.onthego.ari.geometry.Rect;
import io.onthego.ari.geometry.Size;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrainWaveServiceTest {

    private static final String SPOTIFY = "com.spotify.music";
    /**
     * The component that Spotify's media-button intents are addressed to.
     */
    private static final String SPOTIFY_RECEIVER =
            "com.spotify.music.internal.receiver.MediaButtonReceiver";
    private static final Size SIZE = new Size(640, 480);
    /**
     * One millisecond in nanoseconds (1000000), the unit of the event timestamps.
     */
    private static final long MS = TimeUnit.MILLISECONDS.toNanos(1);

    private Application application;
    private ServiceController<BrainWaveService> controller;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        MusicApps.install(application, SPOTIFY, "Spotify");
        // The service is created but not started; each test's start or direct call decides what
        // happens.
        controller = Robolectric.buildService(BrainWaveService.class).create();
    }

    private static Intent withApp(String app) {
        return new Intent().putExtra("app", app);
    }

    /**
     * The package saved under "default_package" in the default shared preferences, or null if
     * nothing is saved.
     */
    private String savedPackage() {
        return PreferenceManager.getDefaultSharedPreferences(application)
                .getString("default_package", null);
    }

    /** Starts the service and returns what ended the start. */
    private RuntimeException start(Intent intent) {
        // withIntent sets the intent that the next startCommand delivers.
        controller.withIntent(intent);
        try {
            controller.startCommand(0, 1);
        } catch (RuntimeException e) {
            return e;
        }
        // Reached only if startCommand returned normally.
        fail("the start was expected to end in an exception");
        return null;
    }

    @Test
    public void startSavesTheAppNamesItAndStopsAtTheLicence() {
        // The named app is saved and announced by a toast before the licence check throws.
        assertEquals(KeyDecodingException.class, start(withApp(SPOTIFY)).getClass());
        assertEquals(SPOTIFY, savedPackage());
        assertEquals("BrainWave is controlling Spotify", ShadowToast.getTextOfLatestToast());

        // Resets the toasts, so the toast checked next must come from the second start.
        ShadowToast.reset();
        // An intent without an "app" extra falls back to the saved package, so the same toast
        // appears.
        assertEquals(KeyDecodingException.class, start(new Intent()).getClass());
        assertEquals("BrainWave is controlling Spotify", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopActionStopsTheService() {
        controller.withIntent(new Intent("io.onthego.apps.brainwave.ACTION_STOP"));
        controller.startCommand(0, 1);
        // No exception is expected here, so the stop action stops the service before any licence
        // check.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutAUsableAppFails() {
        // Neither an intent with no extra and nothing saved nor a package that is not a supported
        // music app is accepted, and neither start saves anything.
        assertEquals(IllegalArgumentException.class, start(new Intent()).getClass());
        assertEquals(IllegalArgumentException.class,
                start(withApp("org.example.notes")).getClass());
        assertEquals(null, savedPackage());

        // Pandora is supported but not installed yet, and the start ends in a plain
        // RuntimeException, which is checked by exact class.
        RuntimeException notInstalled = start(withApp("com.pandora.android"));
        assertEquals(RuntimeException.class, notInstalled.getClass());
    }

    // Gesture control, from the first point behind the licence.

    /** The service after a start that reached the licence, with its AudioManager set. */
    private BrainWaveService startedService() throws Exception {
        start(withApp(SPOTIFY));
        BrainWaveService service = controller.get();
        // Fills the private mAudioManager field by reflection with the system AudioManager, whose
        // music-active flag the tests then set through setMusicActive.
        Field audioManager = BrainWaveService.class.getDeclaredField("mAudioManager");
        audioManager.setAccessible(true);
        audioManager.set(service, service.getSystemService(Context.AUDIO_SERVICE));
        // Drops the broadcasts made by the start, so mediaButtons sees only those sent by
        // gestures.
        shadowOf(application).clearBroadcastIntents();
        return service;
    }

    private void setMusicActive(boolean active) {
        // Robolectric's music-active flag, which decides whether a held open hand plays or pauses.
        shadowOf((AudioManager) application.getSystemService(Context.AUDIO_SERVICE))
                .setIsMusicActive(active);
    }

    /** The media-button presses sent, as "RECEIVER KEYCODE ACTION". */
    private List<String> mediaButtons() {
        // Keeps only ACTION_MEDIA_BUTTON broadcasts and clears the record afterwards, so each call
        // returns only the presses sent since the previous call.
        List<String> presses = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                presses.add(intent.getComponent().getClassName() + " "
                        + key.getKeyCode() + " " + key.getAction());
            }
        }
        shadowOf(application).clearBroadcastIntents();
        return presses;
    }

    private static List<String> press(String receiver, int keyCode) {
        // A single press is a key-down event followed by a key-up event, in that order.
        return List.of(receiver + " " + keyCode + " " + KeyEvent.ACTION_DOWN,
                receiver + " " + keyCode + " " + KeyEvent.ACTION_UP);
    }

    private static OpenHandEvent openHand(long timeNs) {
        return new OpenHandEvent(SIZE, timeNs, new Rect(0, 0, 100, 100));
    }

    @Test
    public void heldOpenHandPlaysThenPauses() throws Exception {
        BrainWaveService service = startedService();

        // A single open hand sends nothing; the next one, 100 ms later, completes a held hand and
        // presses play.
        service.onOpenHandEvent(openHand(0));
        assertEquals(Collections.emptyList(), mediaButtons());
        service.onOpenHandEvent(openHand(100 * MS));
        assertEquals(press(SPOTIFY_RECEIVER, KeyEvent.KEYCODE_MEDIA_PLAY), mediaButtons());
        assertEquals("Playing music", ShadowToast.getTextOfLatestToast());

        // From here music counts as active, so the next completed hold presses pause instead of
        // play.
        setMusicActive(true);
        // Open hands every 100 ms from 200 to 1100 ms send nothing; the next toggle comes only at
        // 1200 ms, 1100 ms after the play.
        for (long t = 200; t <= 1100; t += 100) {
            service.onOpenHandEvent(openHand(t * MS));
        }
        assertEquals(Collections.emptyList(), mediaButtons());
        service.onOpenHandEvent(openHand(1200 * MS));
        assertEquals(press(SPOTIFY_RECEIVER, KeyEvent.KEYCODE_MEDIA_PAUSE), mediaButtons());
        assertEquals("Pausing music", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openHandsTwoHundredMillisecondsApartDoNotToggle() throws Exception {
        BrainWaveService service = startedService();

        // Open hands 200 ms apart never count as held, unlike the 100 ms gap above, so no button
        // is pressed.
        service.onOpenHandEvent(openHand(0));
        service.onOpenHandEvent(openHand(200 * MS));
        service.onOpenHandEvent(openHand(400 * MS));
        assertEquals(Collections.emptyList(), mediaButtons());
    }

    @Test
    public void swipesSkipAndGoBackAndDisarmTheOpenHand() throws Exception {
        BrainWaveService service = startedService();
        List<Point> points = Collections.singletonList(Point.ORIGIN);

        service.onOpenHandEvent(openHand(0));
        // A right swipe 50 ms after the open hand presses next.
        service.onRightSwipeEvent(new RightSwipeEvent(SIZE, 50 * MS, points));
        assertEquals(press(SPOTIFY_RECEIVER, KeyEvent.KEYCODE_MEDIA_NEXT), mediaButtons());
        assertEquals("Skipping to the next song", ShadowToast.getTextOfLatestToast());

        // This open hand comes 100 ms after the first, the gap that plays in the held-hand test,
        // yet nothing is sent, because the swipe disarmed the earlier open hand.
        service.onOpenHandEvent(openHand(100 * MS));
        assertEquals(Collections.emptyList(), mediaButtons());

        // A left swipe presses previous.
        service.onLeftSwipeEvent(new LeftSwipeEvent(SIZE, 150 * MS, points));
        assertEquals(press(SPOTIFY_RECEIVER, KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaButtons());
        assertEquals("Going back a song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAnotherAppWhileMusicPlaysPausesTheOldOne() throws Exception {
        startedService();
        MusicApps.install(application, "com.pandora.android", "Pandora");
        setMusicActive(true);

        // With music playing, switching to Pandora sends pause to the old app's receiver and saves
        // the new package; the start still ends at the licence.
        start(withApp("com.pandora.android"));
        assertEquals(press(SPOTIFY_RECEIVER, KeyEvent.KEYCODE_MEDIA_PAUSE), mediaButtons());
        assertEquals("com.pandora.android", savedPackage());
    }

    // Camera errors.

    @Test
    public void cameraErrorOpensTheErrorDialogAndStopsTheService() {
        // The service is never started; onAriError is called directly.
        BrainWaveService service = controller.get();

        // A CameraOpenException is handled by starting the error dialog and stopping the service.
        service.onAriError(new CameraOpenException("Could not open camera 1"));
        Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void otherErrorsAreRethrown() {
        IllegalStateException error = new IllegalStateException("frame failed");
        try {
            controller.get().onAriError(error);
            fail("expected the error to be rethrown");
        } catch (RuntimeException e) {
            // Any other error comes back wrapped in a RuntimeException whose cause is the original
            // error, and the service keeps running.
            assertEquals(error, e.getCause());
        }
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }
}
