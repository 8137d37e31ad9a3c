package io.onthego.apps.brainwave;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.common.base.Preconditions;
import com.google.common.base.VerifyException;

import io.onthego.android.camera.CameraOpenException;

/**
 * Helpers shared by the service and activities for camera errors and service state.
 */
public class BrainWaveUtils {

    /**
     * Optionally handle the given {@link Throwable} if it is one of a small set of Exceptions that
     * we know how to handle.
     *
     * @param context   to handle the error in.
     * @param throwable to handle.
     * @return true if the {@link Throwable} was handled, false otherwise.
     */
    public static boolean tryHandleCameraError(Context context, Throwable throwable) {
        Preconditions.checkNotNull(context, "context can't be null");

        // Only CameraOpenException is handled; every other throwable returns false.
        if (throwable instanceof CameraOpenException) {
            // If we're using a service, we launch an Activity to show the error.
            if (context instanceof Service) {
                Service service = (Service) context;
                // A service cannot show a dialog, so it starts an activity to show it.
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
                // context. The service then stops itself.
                Intent errorDialogActivity = new Intent(service, ErrorDialogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(errorDialogActivity);
                service.stopSelf();
            } else if (context instanceof Activity) {
                showCameraErrorDialog((Activity) context);
            } else {
                // A camera error with any other context throws instead of returning false.
                throw new VerifyException("Context not a Service or Activity");
            }

            return true;
        }

        return false;
    }

    public static void showCameraErrorDialog(final Activity activity) {
        Preconditions.checkNotNull(activity, "activity can't be null");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.camera_open_error)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // Any dismissal, by OK or otherwise, finishes the activity, so ErrorDialogActivity closes
        // along with its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });

        dialog.show();
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name; Integer.MAX_VALUE keeps the list of running services from being
        // truncated.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BrainWaveService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
