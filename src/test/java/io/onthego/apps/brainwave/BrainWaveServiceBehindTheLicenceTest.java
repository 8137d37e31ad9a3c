/*
 * Checks what BrainWaveService does once Ari runs: the foreground notification and stopping
 * through it, the preview orientation following the display and, while the screen is off, the
 * gravity sensor, and stopping after a camera that will not open. setUp creates the service with
 * Spotify in the "app" extra; each test then starts it with startCommand and waits on the preview
 * calls ShadowDeviceCamera records, because the camera work happens on another thread. Every test
 * ends by destroying the service.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;

import io.onthego.android.camera.ShadowDeviceCamera;
import io.onthego.ari.ShadowLicensePayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * BrainWaveService begun behind the licence (ShadowLicensePayload), on the phone of
 * ShadowDeviceCamera.setUpPhone with a gravity sensor and Spotify installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicensePayload.class, ShadowDeviceCamera.class},
        instrumentedPackages = ShadowLicensePayload.INSTRUMENTED)
public class BrainWaveServiceBehindTheLicenceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    // Registered with the SensorManager in setUp; sensor events are later sent through this same
    // Sensor object.
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private ServiceController<BrainWaveService> controller;

    @Before
    public void setUp() {
        // The tier that ShadowLicensePayload reports; with it, a start goes on to open the camera
        // and start the preview.
        ShadowLicensePayload.tier = "pro";
        ShadowDeviceCamera.setUpPhone();
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(gravity);
        MusicApps.install(application, "com.spotify.music", "Spotify");
        // The intent's "app" extra names Spotify for every startCommand in these tests.
        controller = Robolectric.buildService(BrainWaveService.class,
                new Intent().putExtra("app", "com.spotify.music")).create();
    }

    /** Starts the service and waits for Ari to start the camera's preview. */
    private BrainWaveService startAri() throws InterruptedException {
        controller.startCommand(0, 1);
        // Blocks until the camera thread's startPreview has run on the device camera.
        ShadowDeviceCamera.awaitPreviewCall("start");
        return controller.get();
    }

    @Test
    public void startRunsAriInTheForegroundUntilTheNotificationIsTapped() throws Exception {
        BrainWaveService service = startAri();
        // The service opened camera 1, the phone's front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("BrainWave is running", shadowOf(notification).getContentTitle());
        assertEquals("Tap to stop BrainWave", shadowOf(notification).getContentText());

        // Sending the notification's PendingIntent records a service start; feeding that intent
        // back as start id 2 must make the service stop itself.
        notification.contentIntent.send();
        controller.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroying the service is what releases the camera it opened.
        controller.destroy();
        Camera camera = ShadowDeviceCamera.opened.get(0);
        assertTrue(shadowOf(camera).isReleased());
    }

    private void broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // Running the main looper lets the receivers handle the broadcast before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayRotationFollowsTheDisplayAndTheSensorWhileTheScreenIsOff() throws Exception {
        BrainWaveService service = startAri();

        // The front camera is mounted at 270: display rotation 90 gives a preview at 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A plain Configuration is enough; the rotation is read from the display.
        service.onConfigurationChanged(new Configuration());
        ShadowDeviceCamera.awaitPreviewCall("orientation 0");

        broadcast(Intent.ACTION_SCREEN_OFF);
        ShadowSensorManager sensorManager =
                shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        // Upside down: rotation 180.
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[] {0, -9.8f, 0}).build());
        // The front camera is mounted at 270, so rotation 180 gives (270 + 180) % 360 = 90,
        // mirrored to (360 - 90) % 360 = 270.
        ShadowDeviceCamera.awaitPreviewCall("orientation 270");

        broadcast(Intent.ACTION_SCREEN_ON);
        // With the screen on again, the display's rotation of 90 applies once more, giving 0.
        ShadowDeviceCamera.awaitPreviewCall("orientation 0");
        controller.destroy();
    }

    @Test
    public void aFrontCameraHeldByAnotherAppShowsTheErrorAndTheServiceStops() throws Exception {
        // Makes ShadowDeviceCamera.open throw, so the front camera cannot be opened.
        ShadowDeviceCamera.inUse = true;
        controller.startCommand(0, 1);
        BrainWaveService service = controller.get();
        // The error comes from another thread, so the main looper is run up to 1000 times, 10 ms
        // apart (about ten seconds), until the service has stopped itself.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog is started from a service, which Android allows only in a new task.
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        controller.destroy();
    }
}
