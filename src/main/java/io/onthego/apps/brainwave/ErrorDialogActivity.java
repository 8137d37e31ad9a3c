package io.onthego.apps.brainwave;

import android.app.Activity;
import android.os.Bundle;

/**
 * Displays an error dialog in the foreground then finishes itself.
 */
public class ErrorDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown once per activity, not again on each resume; dismissing it finishes this activity.
        BrainWaveUtils.showCameraErrorDialog(this);
    }
}
