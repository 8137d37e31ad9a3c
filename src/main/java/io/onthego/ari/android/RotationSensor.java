/*
 * Listens to the rotation vector sensor and reports whether the device turned more than 3 degrees
 * between two isDeviceMoving calls. onSensorChanged only stores the newest values, plus the first
 * reading as the baseline. isDeviceMoving measures against that baseline and then replaces it, so
 * each call covers the time since the previous one. Both methods are synchronized. Until
 * startSensing has delivered an event, isDeviceMoving returns false.
 */
package io.onthego.ari.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.apache.commons.math3.complex.Quaternion;

class RotationSensor implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * ZERO, compared by reference, marks that no reading has arrived yet.
     */
    private Quaternion lastRotation = Quaternion.ZERO;
    private float[] latestValues = new float[0];
    /**
     * About 0.0524 rad.
     */
    private static final double MOVEMENT_THRESHOLD_RAD = Math.toRadians(3);

    public RotationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void startSensing() {
        Log.i("RotationSensor", "Starting rotation sensor");
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopSensing() {
        Log.i("RotationSensor", "Shutting down rotation sensor");
        sensorManager.unregisterListener(this);
    }

    public synchronized boolean isDeviceMoving() {
        boolean isMoving = false;
        if (lastRotation != Quaternion.ZERO) {
            final Quaternion newRotation = QuaternionConverter.toQuaternion(latestValues);
            final Quaternion relativeRotation =
                    newRotation.multiply(lastRotation.getConjugate());
            // The angle of a unit quaternion is 2·acos(|w|), since q and -q are the same rotation.
            // For example, w = 0.9997 gives about 0.049 rad, which is below the threshold.
            final double angularDistance = Math.acos(Math.abs(relativeRotation.getQ0())) * 2;
            // Moving the baseline forward makes the next call measure only the rotation since this
            // one.
            lastRotation = newRotation;
            isMoving = angularDistance > MOVEMENT_THRESHOLD_RAD;
        }
        return isMoving;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Only the first event sets the baseline; after that the baseline changes only in
        // isDeviceMoving.
        if (lastRotation == Quaternion.ZERO) {
            lastRotation = QuaternionConverter.toQuaternion(event.values);
        }
        // The buffer is reused unless the sensor's component count changes, and the copy keeps the
        // stored values independent of the event's array.
        if (latestValues.length != event.values.length) {
            latestValues = new float[event.values.length];
        }
        System.arraycopy(event.values, 0, latestValues, 0, event.values.length);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused, see SensorEventListener
    }
}
