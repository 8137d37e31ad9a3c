/*
 * Checks ScreenOrientationSensor against Robolectric's shadow sensor manager. Each test installs
 * one sensor of a chosen type and enables a ScreenOrientationSensor whose listener records every
 * reported rotation. It then pushes x, y, z readings through read and compares the recorded
 * rotations with the expected list.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenOrientationSensorTest {

    /**
     * Earth's gravity in m/s², rounded; G on a single axis stands for the device held with that
     * axis up.
     */
    private static final float G = 9.8f;

    /**
     * Every rotation passed to the listener, in the order it was reported.
     */
    private final List<Integer> heard = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensorManager =
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    /**
     * Set by enableWith, so enableWith must run before read sends any event from it.
     */
    private Sensor sensor;

    /** Enables the orientation sensor on a device that has only a sensor of the given type. */
    private void enableWith(int type) {
        sensor = ShadowSensor.newInstance(type);
        sensorManager.addSensor(sensor);
        new ScreenOrientationSensor(context, new ScreenOrientationSensor.Listener() {
            @Override
            public void onScreenOrientationChanged(int screenOrientation) {
                heard.add(screenOrientation);
            }
        }).enable();
    }

    private void read(float x, float y, float z) {
        // Delivers the reading to every listener registered on the shadow manager, including the
        // enabled ScreenOrientationSensor.
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
    }

    @Test
    public void gravityReadingsGiveRotationsAndOnlyChangesAreHeard() {
        enableWith(Sensor.TYPE_GRAVITY);

        // Trace: upright gives 0, which is not heard; (G, 1) gives 1; (G, 0) is 1 again and is not
        // heard; (0, -G) gives 2.
        read(0, G, 0);
        read(G, 1, 0);
        read(G, 0, 0);
        read(0, -G, 0);
        // Gravity lies almost entirely along z when the device is flat, so no new rotation is
        // heard.
        read(0.5f, 0.5f, 9.5f);
        read(-G, 0, 0);
        // (-G, 0) gives 3, and a mostly upright (1, G) returns to 0.
        read(1, G, 0);

        assertEquals(List.of(1, 2, 3, 0), heard);
    }

    @Test
    public void accelerometerReadingsAreAveragedOverTheLastFive() {
        enableWith(Sensor.TYPE_ACCELEROMETER);

        for (int i = 0; i < 5; i++) {
            // Five upright readings fill the averaging window.
            read(0, G, 0);
        }
        // After two sideways readings the mean is x = 2G/5 ≈ 3.9 and y = 3G/5 ≈ 5.9, so y still
        // dominates and nothing is heard.
        read(G, 0, 0);
        read(G, 0, 0);
        assertEquals(List.of(), heard);
        // With the third reading x = 3G/5 now exceeds y = 2G/5, so rotation 1 is reported.
        read(G, 0, 0);
        assertEquals(List.of(1), heard);
    }
}
