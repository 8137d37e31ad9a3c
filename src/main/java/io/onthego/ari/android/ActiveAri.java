package io.onthego.ari.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.api.client.util.Preconditions;

import io.onthego.android.camera.CameraManager;
import io.onthego.android.camera.CameraPreviewListener;
import io.onthego.ari.Facing;
import io.onthego.ari.KeyDecodingException;
import io.onthego.ari.KeyExpiredException;

/**
 * Ari Active detector: drives the device camera itself and feeds its frames to a
 * {@link PassiveAri}.
 */
public final class ActiveAri extends DelegatingAri<PassiveAri, ActiveAri> {

  // Whether one of the detector and the camera has already finished initializing.
  private boolean firstStartDone;

  // Whether ActiveAri#stop() was previously invoked.
  private boolean stopped;

  // Camera callbacks are dispatched to the main thread's Looper.
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  // The device's default display, looked up once upon being constructed.
  private final Display display;

  // The inner guts of ActiveAri lies within this CameraManager
  private final CameraManager camera;

  ActiveAri(String key, Context context, int cameraId)
      throws KeyDecodingException, KeyExpiredException {
    super(new PassiveAri(key, context));

    // Query the physical display associated with the system's window manager.
    display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();

    // Get reference to the Android camera.
    camera = new CameraManager(cameraId);
    camera.setTargetPreviewArea(147456);
  }

  public static ActiveAri getInstance(String ariKey, Context context)
      throws KeyDecodingException, KeyExpiredException {

    return new ActiveAri(ariKey, context,
        CameraManager.getFirstCameraOrDefault(Camera.CameraInfo.CAMERA_FACING_FRONT, 0));
  }

  @Override
  public ActiveAri setDisplayRotation(int displayRotation) {
    super.setDisplayRotation(displayRotation);
    camera.setDisplayRotation(displayRotation);
    return this;
  }

  public ActiveAri setPreviewDisplay(SurfaceView sv) {
    Preconditions.checkNotNull(sv);
    camera.setPreviewDisplay(sv);
    return this;
  }

  /**
   * The detector and the camera initialize concurrently. finishStart runs when each completes and
   * proceeds only on the second call.
   */
  @Override
  public void start(final StartCallback startCallback) {
    // Reset internal state
    firstStartDone = false;
    // Both flags are reset so that a restart after stop() again waits for both initializations.
    stopped = false;

    Log.i("ActiveAri", "Initializing Ari detector");

    // First initialize ARI
    super.start(new StartCallback() {
      @Override
      public void onAriStart() {
        // Once ARI is initialized...
        Log.d("ActiveAri", "Detector successfully initialized");
        // ... check `stopped` state variable
        if (!stopped) {
          finishStart(startCallback);
        }
      }
    });

    // Concomitantly initialize the CameraManager.

    Log.i("ActiveAri", "Initializing Android camera");

    camera.setCameraPreviewListener(new CameraPreviewListener() {
      @Override
      public void onPreviewFrame(byte[] bytes, Camera camera) {
        // A null frame is reported through notifyError instead of being thrown back into the
        // camera.
        if (bytes == null) {
          NullPointerException ex =
              new NullPointerException("bytes parameter to onPreviewFrame can't be null");
          Log.e("ActiveAri", "Ari error while processing camera frame: ", ex);
          notifyError(ex);
        } else {
          // No timestamp passed, use the current time.
          onPreviewFrame(bytes, camera, System.nanoTime());
        }
      }

      @Override
      public void onPreviewFrame(byte[] data, Camera camera, long timestampNanos) {
        // Delegate exceptions become error callbacks, so this listener never throws to the camera.
        try {
          delegate.onPreviewFrame(data, camera, timestampNanos);
        } catch (Exception ex) {
          Log.e("ActiveAri", "Ari error while processing camera frame: " + ex);
          notifyError(ex);
        }
      }

      @Override
      public void onCameraParamsChanged(Camera camera) {
        try {
          delegate.onCameraParamsChanged(camera);
        } catch (Exception ex) {
          Log.e("ActiveAri", "Ari error while updating camera parameters: " + ex);
          notifyError(ex);
        }
      }
    });

    // The camera's completion is posted to the main looper, so finishStart runs on the main thread
    // on this path.
    camera.connectCamera(new CameraManager.CameraCallback() {
      @Override
      public void onCameraConnected() {
        // Hop context to the main thread and proceed with startCallback (if any)
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // ... check `stopped` state variable
            Log.d("ActiveAri", "Camera successfully initialized");
            if (!stopped) {
              finishStart(startCallback);
            }
          }
        });
      }

      @Override
      public void onCameraError(Throwable throwable) {
        Log.w("ActiveAri", "Camera suffered a fatal error");
        notifyError(throwable);
      }
    });
  }

  /**
   * If either initialization never completes, startCallback is never invoked and the preview never
   * starts.
   */
  private void finishStart(StartCallback startCallback) {
    // Proceed only once both the detector and the camera have finished initializing.
    if (!firstStartDone) {
      firstStartDone = true;
      return;
    }

    // ... all initialization was successful; now it's safe to invoke `startCallback`.

    Camera.CameraInfo cameraInfo = camera.getCameraInfo();
    int displayRotation = display.getRotation();

    try {
      // Setup the PassiveAri delegate.
      delegate
          .setPreviewSize(camera.getPreviewSize())
          .setPixelFormat(camera.getPixelFormat())
          .setCameraOrientation(cameraInfo.orientation)
          .setDisplayRotation(displayRotation)
          .setCameraPerspective(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
              ? Facing.TOWARDS_USER
              : Facing.AWAY_FROM_USER);
    } catch (Exception ex) {
      // Whoa, wait, something bad happened. Notify the developer of this error.
      Log.e("ActiveAri", "Failed to set Ari parameters: " + ex);
      notifyError(ex);
      // When delegate setup fails, neither startCallback nor the preview is started.
      return;
    }

    if (startCallback != null) {
      // startCallback runs before the camera preview is started.
      startCallback.onAriStart();
    }

    try {
      Log.d("ActiveAri", "Starting Android camera");
      // Finally start the Android camera.
      camera.setDisplayRotation(displayRotation)
          .startPreview();
      Log.i("ActiveAri", "Ari successfully initialized");
    } catch (Exception ex) {
      // Ouch, something bad happened here as well =(
      Log.e("ActiveAri", "Failed to start camera: " + ex);
      notifyError(ex);
    }
  }

  /**
   * stopped is set before disconnecting, so pending initialization callbacks skip finishStart.
   */
  @Override
  public void stop() {
    Log.i("ActiveAri", "Shutting down Ari, disconnecting camera");
    // Mark `stopped` state variable.
    stopped = true;
    // Close reference to Android camera.
    camera.disconnectCamera();
    // Tell super to shutdown as well.
    super.stop();
  }
}
