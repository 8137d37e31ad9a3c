package io.onthego.ari.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import io.onthego.android.camera.ShadowDeviceCamera;
import io.onthego.ari.ShadowLicensePayload;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.geometry.Size;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * PassiveAri and ActiveAri, begun behind the licence: ShadowLicensePayload hands on the licence
 * that the check would have produced, and everything after it runs for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLicensePayload.class, ShadowDeviceCamera.class},
        instrumentedPackages = ShadowLicensePayload.INSTRUMENTED)
public class AriBehindTheLicenceTest {

    private static final long SECOND_NS = TimeUnit.SECONDS.toNanos(1);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The start callback's "started", the swipes heard and the errors. Signs are left out: they
     * are found on other threads, and may come late.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final HandEvent.Listener listener = new HandEvent.Listener() {
        @Override
        public void onHandEvent(HandEvent event) {
            if (event.type.isSwipe()) {
                heard.add(event.type);
            }
        }
    };
    private final Ari.StartCallback startCallback = new Ari.StartCallback() {
        @Override
        public void onAriStart() {
            heard.add("started");
        }
    };
    private final Ari.ErrorCallback errorCallback = new Ari.ErrorCallback() {
        @Override
        public void onAriError(Throwable throwable) {
            heard.add(throwable);
        }
    };

    /** Runs the main looper until what is awaited has been heard, ten seconds at most. */
    private void await(Object awaited) throws InterruptedException {
        for (int i = 0; i < 1000 && !heard.contains(awaited); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(awaited + " not heard in " + heard, heard.contains(awaited));
    }

    private PassiveAri startPassiveAri(String tier) throws InterruptedException {
        ShadowLicensePayload.tier = tier;
        PassiveAri ari = new PassiveAri("key", context).addListeners(listener)
                .addErrorCallback(errorCallback);
        ari.start(startCallback);
        await("started");
        heard.clear();
        return ari;
    }

    /**
     * Writes an NV21 frame into data: a dark grey image of the given width with a bright square
     * of the given side at (x, y), and neutral colour.
     */
    private static byte[] frame(byte[] data, int width, int height, int x, int y, int side) {
        Arrays.fill(data, 0, width * height, (byte) 0);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        for (int row = y; row < y + side; row++) {
            Arrays.fill(data, row * width + x, row * width + x + side, (byte) 255);
        }
        return data;
    }

    /** A square crossing a 640x480 frame from left to right in six frames 33 ms apart. */
    private static void swipeRight(PassiveAri ari, Camera camera, long startNs) {
        for (int step = 0; step < 6; step++) {
            byte[] data = frame(new byte[640 * 480 * 3 / 2], 640, 480, 20 + 100 * step, 192, 96);
            ari.onPreviewFrame(data, camera, startNs + step * TimeUnit.MILLISECONDS.toNanos(33));
        }
    }

    @Test
    public void passiveAriTurnsNv21FramesIntoSwipesUntilStopped() throws Exception {
        PassiveAri ari = startPassiveAri("pro")
                .setPreviewSize(new Size(640, 480)).setPixelFormat(PixelFormat.YUV_NV21_888);
        swipeRight(ari, null, SECOND_NS);
        await(HandEvent.Type.RIGHT_SWIPE);

        // Without size and format, they are read from the camera that the frames come with.
        ari.onCameraParamsChanged(null);
        Camera camera = openNv21Camera();
        heard.clear();
        swipeRight(ari, camera, 3 * SECOND_NS);
        await(HandEvent.Type.RIGHT_SWIPE);

        // Neither set nor read from a camera.
        ari.onCameraParamsChanged(null);
        try {
            ari.onPreviewFrame(new byte[640 * 480 * 3 / 2], null, 5 * SECOND_NS);
            fail("expected IllegalStateException");
        } catch (IllegalStateException expected) {
        }

        // Once the signs looked for have been found, stop: later frames are dropped.
        Thread.sleep(100);
        ari.stop();
        heard.clear();
        swipeRight(ari, null, 7 * SECOND_NS);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), heard);
    }

    private static Camera openNv21Camera() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        return camera;
    }

    @Test
    public void stopWaitsForAFrameAlreadyPastItsCheckAndTheRotationMayChangeAfter()
            throws Exception {
        ShadowDeviceCamera.setUpPhone();
        final PassiveAri ari = startPassiveAri("pro");
        final Camera camera = openNv21Camera();
        // The frame waits in the camera's getParameters, after its check that Ari is running.
        final CountDownLatch gate = new CountDownLatch(1);
        ShadowDeviceCamera.parametersGate = gate;
        FutureTask<Void> frame = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                ari.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera, SECOND_NS);
            }
        }, null);
        new Thread(frame).start();
        ShadowDeviceCamera.awaitPreviewCall("parameters");
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                gate.countDown();
            }
        }, 200);

        ari.stop();
        frame.get(5, TimeUnit.SECONDS);
        ari.setDisplayRotation(Surface.ROTATION_90);
    }

    @Test
    public void aBasicKeyMayNotChangeTheEventTypes() throws Exception {
        PassiveAri ari = startPassiveAri("basic");
        try {
            ari.enable(HandEvent.Type.THUMB_UP);
            fail("expected UnsupportedOperationException");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            ari.disable(HandEvent.Type.OPEN_HAND);
            fail("expected UnsupportedOperationException");
        } catch (UnsupportedOperationException expected) {
        }
        ari.stop();
    }

    @Test
    public void activeAriDrivesTheFrontCameraAndTurnsItsFramesIntoHandEvents() throws Exception {
        ShadowDeviceCamera.setUpPhone();
        ShadowLicensePayload.tier = "pro";

        ActiveAri ari = ActiveAri.getInstance("key", context).addListeners(listener)
                .addErrorCallback(errorCallback);
        ari.start(startCallback);
        await("started");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ShadowDeviceCamera.awaitPreviewCall("start");

        // The front camera, mounted at 270, sees a square moving down its frame as a left swipe.
        Camera camera = ShadowDeviceCamera.opened.get(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int step = 0; step < 6; step++) {
            List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
            byte[] buffer = buffers.get(buffers.size() - 1);
            shadowOf(camera).invokePreviewCallback(frame(buffer, size.width, size.height,
                    size.width / 2 - 18, 10 + 37 * step, 36));
            Thread.sleep(33);
        }
        await(HandEvent.Type.LEFT_SWIPE);

        ari.stop();
        assertTrue(shadowOf(camera).isReleased());
    }
}
