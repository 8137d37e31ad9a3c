/*
 * Tracks which way the screen is rotated from gravity readings and reports each change to one
 * listener. The constructor picks the gravity sensor when the device has one, otherwise the
 * accelerometer, whose readings onSensorChanged first averages into artificial gravity data.
 * enable registers this object for sensor events and disable unregisters it; both do nothing when
 * neither sensor exists. Each reading is mapped to the nearest Surface rotation and compared with
 * mOrientation, the last reported rotation, which starts at the display's rotation.
 */
package io.onthego.apps.brainwave;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayDeque;

final class ScreenOrientationSensor implements SensorEventListener {

  interface Listener {
    void onScreenOrientationChanged(int screenOrientation);
  }

  private static final String TAG = "ScreenOrientationSensor";

  /** Number of accelerometer readings averaged into artificial gravity data. */
  private static final int ACCELEROMETER_DATA_MAX_LENGTH = 5;

  private final SensorManager mSensorManager;
  /**
   * True when no gravity sensor exists, so raw accelerometer values must be averaged before they
   * are used as gravity.
   */
  private final boolean mUseAccelerometer;
  private final Listener mListener;
  private final Sensor mSensor;

  /**
   * Recent accelerometer readings, oldest first, capped at ACCELEROMETER_DATA_MAX_LENGTH; only
   * filled when mUseAccelerometer is true.
   */
  private final ArrayDeque<float[]> mAccelerometerData = new ArrayDeque<>();

  /**
   * Stays 0 when no sensor exists, which is harmless because enable then never registers for
   * events.
   */
  private int mOrientation;

  public ScreenOrientationSensor(Context context, Listener listener) {
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    mUseAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) == null;

    mSensor = mUseAccelerometer ?
        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) :
        mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

    mListener = listener;

    if (mSensor == null) {
      Log.w(TAG, "Device doesn't have a gravity or accelerometer " +
          "sensor. Orientation detection will be disabled.");
    } else {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      //noinspection deprecation
      mOrientation = wm.getDefaultDisplay().getRotation();
    }
  }

  public void enable() {
    if (mSensor != null) {
      Log.i(TAG, "Starting screen orientation sensor");
      mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  public void disable() {
    if (mSensor != null) {
      Log.i(TAG, "Shutting down screen orientation sensor");
      mSensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Gravity sensor values are used as they come; accelerometer values are first averaged with up
    // to four earlier readings.
    final float[] values = mUseAccelerometer ?
        makeArtificialGravityData(checkNotNull(event.values)) :
        checkNotNull(event.values);

    // Ignore readings while the device lies nearly flat.
    if (Math.abs(values[2]) > 9) {
      return;
    }

    final int screenOrientation = getOrientation(values);
    if (screenOrientation != mOrientation) {
      mOrientation = screenOrientation;
      mListener.onScreenOrientationChanged(screenOrientation);
    }
  }

  /**
   * Picks the axis with the larger gravity component, and its sign picks the rotation: x=2, y=9
   * gives ROTATION_0, while x=-8, y=3 gives ROTATION_270. Equal magnitudes fall to the x axis.
   */
  private int getOrientation(float[] gravityData) {
    int nearestOrientation;
    if (Math.abs(gravityData[1]) > Math.abs(gravityData[0])) {
      nearestOrientation = gravityData[1] > 0 ? Surface.ROTATION_0 : Surface.ROTATION_180;
    } else {
      nearestOrientation = gravityData[0] > 0 ? Surface.ROTATION_90 : Surface.ROTATION_270;
    }
    return nearestOrientation;
  }

  private float[] makeArtificialGravityData(float[] rawAccelerometerData) {
    // Copied, because the sensor framework reuses the values array for later events.
    mAccelerometerData.addLast(rawAccelerometerData.clone());
    // Drops the oldest readings so at most five stay in the average.
    while (mAccelerometerData.size() > ACCELEROMETER_DATA_MAX_LENGTH) {
      mAccelerometerData.pop();
    }
    final float[] sum = new float[3];
    int size = mAccelerometerData.size();
    for (final float[] slice : mAccelerometerData) {
      // Each component is divided by the count before adding, so the sum is the mean: two readings
      // with y=8 and y=10 give 4+5=9.
      sum[0] += slice[0] / size;
      sum[1] += slice[1] / size;
      sum[2] += slice[2] / size;
    }
    return sum;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Do nothing.
  }

}
