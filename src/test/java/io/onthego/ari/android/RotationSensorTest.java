/*
 * Drives RotationSensor with rotation-vector readings sent through Robolectric's shadow sensor
 * manager and checks which turns count as movement. After startSensing, a first reading of 10° and
 * a 2° turn do not count. A 4° turn does. A repeated check with no newer reading reports no
 * movement.
 */
package io.onthego.ari.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class RotationSensorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensorManager =
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    /** A rotation-vector reading: the device turned by the given degrees about its z axis. */
    private void turnTo(double degrees) {
        // A turn of θ about z is the unit quaternion (0, 0, sin θ/2, cos θ/2). For 10°, halfAngle
        // is about 0.0873 rad, giving roughly (0, 0, 0.0872, 0.9962).
        double halfAngle = Math.toRadians(degrees) / 2;
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor,
                new float[] {0, 0, (float) Math.sin(halfAngle), (float) Math.cos(halfAngle)})
                .build());
    }

    @Test
    public void turnsOfMoreThanThreeDegreesBetweenChecksAreMovement() {
        // The sensor is registered before RotationSensor is created, so the manager already offers
        // a rotation-vector sensor at that point.
        sensorManager.addSensor(sensor);
        RotationSensor rotationSensor = new RotationSensor(context);
        rotationSensor.startSensing();
        assertFalse(rotationSensor.isDeviceMoving());

        turnTo(10);
        assertFalse(rotationSensor.isDeviceMoving());
        turnTo(12);
        assertFalse(rotationSensor.isDeviceMoving());
        turnTo(16);
        assertTrue(rotationSensor.isDeviceMoving());
        assertFalse(rotationSensor.isDeviceMoving());
    }
}
