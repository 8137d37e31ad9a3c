package io.onthego.apps.brainwave;

import android.app.Activity;

/**
 * Displays an error dialog in the foreground then finishes itself.
 */
public class ErrorDialogActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; dismissing the dialog finishes this activity.
        BrainWaveUtils.showCameraErrorDialog(this);
    }
}
