/*
 * Starts ErrorDialogActivity and checks that it shows an AlertDialog with the camera_open_error
 * text, stays open while the dialog is showing and finishes once the dialog is dismissed.
 */
package io.onthego.apps.brainwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogActivityTest {

    @Test
    public void showsTheCameraErrorAndFinishesWhenDismissed() {
        ErrorDialogActivity activity =
                Robolectric.buildActivity(ErrorDialogActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.camera_open_error),
                shadowOf(dialog).getMessage().toString());
        // The activity stays open for as long as its dialog is showing.
        assertFalse(activity.isFinishing());

        dialog.dismiss();
        // Runs the main looper so the dismissal is handled before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
