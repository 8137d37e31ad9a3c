/*
 * Runs as a foreground service that turns hand gestures reported by Ari into media button key
 * presses, addressed to one chosen music app's receiver. onStartCommand picks the target app from
 * the intent's app extra or the saved default; on the first start it also obtains Ari, registers
 * this service for errors and gesture events, and starts Ari. onAriStart then narrows Ari to
 * open-hand and swipe events and registers the screen-state receiver and the orientation sensor.
 * Swipes act at once, while open-hand events toggle play and pause under timing rules that share
 * mLastOpenHandEvent and mLastToggleTime.
 */
package io.onthego.apps.brainwave;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import io.onthego.ari.android.ActiveAri;
import io.onthego.ari.android.Ari;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.HandSignEvent;
import io.onthego.ari.event.LeftSwipeEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.event.RightSwipeEvent;

import java.util.concurrent.TimeUnit;

/**
 * The background service that integrates with {@link io.onthego.ari.android.Ari} to provide
 * BrainWave functionality.
 */
public class BrainWaveService extends Service implements ScreenOrientationSensor.Listener,
        Ari.ErrorCallback, Ari.StartCallback, LeftSwipeEvent.Listener, OpenHandEvent.Listener,
        RightSwipeEvent.Listener {
    /**
     * Minimum gap between two play/pause toggles; pastToggleWaitTime requires strictly more than
     * this.
     */
    public static final long TOGGLE_WAIT_TIME_NS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Two open-hand events count as one continuing gesture only when they are less than this far
     * apart; see lastOpenHandWasRecent.
     */
    public static final long MAX_NS_BETWEEN_SIGNS = TimeUnit.MILLISECONDS.toNanos(200);

    /**
     * Stays non-null from the first start until onDestroy, and also marks that one-time setup in
     * onStartCommand has already run.
     */
    private ActiveAri mAri;
    /**
     * Previous open-hand event. It is null at setup and after any swipe, and in that state the
     * next open hand only primes the timing state.
     */
    private HandSignEvent mLastOpenHandEvent;
    /**
     * Receiver component that every media button broadcast is addressed to; it is set from the
     * intent or the saved preference before any event is sent.
     */
    private ComponentName mMusicApp;
    /**
     * Time of the last toggle in nanoseconds, on the same clock as the hand event timestamps it is
     * compared with.
     */
    private long mLastToggleTime;
    private AudioManager mAudioManager;
    private WindowManager mWindowManager;
    private ScreenOrientationSensor mScreenOrientationSensor;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BrainWaveService", "onStartCommand called");

        // A stop request comes from the notification's pending intent. It stops the service before
        // any app lookup, and START_NOT_STICKY keeps the system from recreating the service for
        // it.
        if (intent != null && "io.onthego.apps.brainwave.ACTION_STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The intent's app extra takes priority. The saved default is used only when the extra is
        // missing, and with neither available the start fails.
        if (!setMusicApp(intent, sharedPreferences)) {
            if (!setMusicApp(sharedPreferences)) {
                throw new IllegalArgumentException(
                        "Not given a package for BrainWave to control.");
            }
        }

        PackageManager packageManager = getPackageManager();
        // This throws if the chosen package is not installed, so it runs before any Ari setup.
        showAppSelection(packageManager, mMusicApp.getPackageName());

        // A repeated start with a new app only switches mMusicApp and shows the toast; Ari, the
        // notification and the foreground state are set up just once.
        if (mAri == null) {
            Log.i("BrainWaveService", "Starting service");
            mAri = ActiveAri.getInstance(getString(R.string.ari_api_key), getApplicationContext())
                    .addErrorCallback(this)
                    .addListeners(this);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mLastOpenHandEvent = null;

            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // Start the Ari instance
            mAri.start(this);

            // Build an intent to stop BrainWave
            Intent stopIntent = new Intent(getApplicationContext(), BrainWaveService.class);
            stopIntent.setAction("io.onthego.apps.brainwave.ACTION_STOP");
            // FLAG_ONE_SHOT allows this pending intent to be sent only once. Tapping the
            // notification delivers ACTION_STOP back to onStartCommand.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Notify the user
            Notification musicNotification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(getString(R.string.notification_message))
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentIntent(stopPendingIntent)
                    .build();
            startForeground(1, musicNotification);
        } else {
            Log.i("BrainWaveService", "Service already running");
        }

        // START_STICKY asks the system to restart the service if it is killed. Such a restart can
        // deliver a null intent, and then the saved default package is used.
        return START_STICKY;
    }

    /**
     * Tries to update the music app based on the given intent.
     *
     * @return if we were able to use the intent to set the music app.
     */
    private boolean setMusicApp(Intent intent, SharedPreferences sharedPreferences) {
        if (intent == null) {
            return false;
        }

        String musicPackage = intent.getStringExtra("app");
        if (musicPackage == null) {
            return false;
        }

        // User changed the current music player.
        if (mMusicApp != null && mAudioManager.isMusicActive()) {
            // Send a media button PAUSE event to the old music player.
            sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }

        // This throws for a package that is not in MusicPackageList before the preference is
        // written, so an unsupported package is never saved.
        mMusicApp = MusicPackageList.getComponentNameForPackage(musicPackage);

        // apply() writes the preference asynchronously. The saved package becomes the fallback for
        // later starts that arrive without an app extra.
        sharedPreferences.edit().putString("default_package",
                musicPackage).apply();

        return true;
    }

    /**
     * Tries to update the music app based on the user's saved preferences.
     *
     * @return if we were able to read a saved package.
     */
    private boolean setMusicApp(SharedPreferences sharedPreferences) {
        String savedPackage = sharedPreferences.getString(
                "default_package", "no_package");

        // no_package is the default value passed to getString, so it stands for a preference that
        // was never saved.
        if (savedPackage.equals("no_package")) {
            return false;
        }

        mMusicApp = MusicPackageList.getComponentNameForPackage(savedPackage);
        return true;
    }

    private void showAppSelection(PackageManager packageManager, String musicPackage) {
        try {
            // The toast shows the app's visible label rather than its package name. A package that
            // cannot be found becomes a RuntimeException, which aborts the start.
            String displayString =
                    packageManager.getPackageInfo(musicPackage, 0).applicationInfo.
                            loadLabel(packageManager).toString();

            Context context = getApplicationContext();
            String toastMsg = String.format(getString(R.string.toast_brainwave_connecting), displayString);
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BrainWaveService", e.toString());

            throw new RuntimeException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Don't support remote binding
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BrainWaveService", "Stopping service");
        // Made, like the receiver's registration, only once Ari has started.
        if (mScreenOrientationSensor != null) {
            mScreenOrientationSensor.disable();
            // Stop listening for screen on and off system messages.
            unregisterReceiver(mPowerReceiver);
        }

        if (mAri != null) {
            mAri.stop();
            mAri = null;
        }
    }

    private void sendMediaButtonEvent(int keyCode) {
        Log.d("BrainWaveService", "Sending key code " + keyCode);
        // The down and up events share one timestamp, so the receiver gets one complete press of
        // the key.
        long eventTime = SystemClock.uptimeMillis();
        int[] actions = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP};
        for (int action : actions) {
            KeyEvent event = new KeyEvent(eventTime, eventTime, action, keyCode, 0);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON, null) .putExtra(
                    Intent.EXTRA_KEY_EVENT, event).setComponent(mMusicApp);
            // setComponent limits each broadcast to the chosen app's receiver, so other installed
            // players do not react to it.
            sendOrderedBroadcast(intent, null);
        }
    }

    @Override
    public void onAriStart() {
        // Every hand event type is disabled first, so only the three gestures this service handles
        // are delivered.
        mAri.disable(HandEvent.Type.values()).enable(
                HandEvent.Type.OPEN_HAND, HandEvent.Type.LEFT_SWIPE, HandEvent.Type.RIGHT_SWIPE);
        mScreenOrientationSensor = new ScreenOrientationSensor(this, this);
        // Listen for screen on and off system messages
        registerReceiver(mPowerReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Both actions go to the same receiver, which tells them apart by the intent's action.
        registerReceiver(mPowerReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Syncing once before the sensor is enabled gives Ari the current rotation even if no
        // orientation change follows. Because mDisplayRotation starts at 0, a current rotation of
        // 0 sends nothing.
        syncToCurrentDisplayRotation();

        mScreenOrientationSensor.enable();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // mScreenOn starts as true, so it only needs correcting when Ari starts while the screen
        // is already off.
        if (!powerManager.isScreenOn()) {
            mScreenOn = false;
        }
    }

    @Override
    public void onAriError(Throwable throwable) {
        Log.e("BrainWaveService", "Ari had an error: ", throwable);

        // A camera open failure is reported to the user and stops the service; any other Ari error
        // is rethrown and crashes the service.
        if (!BrainWaveUtils.tryHandleCameraError(this, throwable)) {
            throw new RuntimeException(throwable);
        }
    }

    private void showEvent(HandEvent handEvent) {
        Log.i("BrainWaveService", "Got hand event: " + handEvent);
    }

    @Override
    public void onOpenHandEvent(OpenHandEvent handEvent) {
        showEvent(handEvent);

        // The first open hand of a sequence only primes the state and never toggles.
        if (mLastOpenHandEvent == null) {
            // Set to TOGGLE_WAIT_TIME_NS before the current open hand event. Thus, letting us pause
            // a music app immediately after opening it, rather than waiting TOGGLE_WAIT_TIME_NS.
            mLastToggleTime = handEvent.timestampNs - TOGGLE_WAIT_TIME_NS;
            mLastOpenHandEvent = handEvent;
            return;
        }

        // A toggle needs more than one second since the last toggle and a previous open hand less
        // than 200 ms earlier. Example: open hands at 0, 0.15 s and 0.3 s. The first primes the
        // state with mLastToggleTime at -1 s. The second is 1.15 s past the last toggle and 0.15 s
        // after the first hand, so it toggles and sets mLastToggleTime to 0.15 s. The third is
        // only 0.15 s past that toggle, so it does nothing.
        if (pastToggleWaitTime(handEvent.timestampNs) && lastOpenHandWasRecent(handEvent)) {
            // isMusicActive reports whether music is playing on the device as a whole, not only in
            // the chosen app; this decides between play and pause.
            if (!mAudioManager.isMusicActive()) {
                Toast.makeText(this, R.string.toast_playing_music, Toast.LENGTH_SHORT).show();
                sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
            } else {
                Toast.makeText(this, R.string.toast_pausing_music, Toast.LENGTH_SHORT).show();
                sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }

            mLastToggleTime = handEvent.timestampNs;
        }

        // Record the last valid tracking event.
        mLastOpenHandEvent = handEvent;
    }

    private boolean lastOpenHandWasRecent(OpenHandEvent openHandEvent) {
        // This reads the previous event's timestamp, so mLastOpenHandEvent must be non-null;
        // onOpenHandEvent calls it only after its null check.
        return openHandEvent.timestampNs - mLastOpenHandEvent.timestampNs < MAX_NS_BETWEEN_SIGNS;
    }

    private boolean pastToggleWaitTime(long timeNs) {
        return timeNs - mLastToggleTime > TOGGLE_WAIT_TIME_NS;
    }

    @Override
    public void onRightSwipeEvent(RightSwipeEvent rightSwipeEvent) {
        showEvent(rightSwipeEvent);
        // Clearing the open-hand history makes the next open hand only prime the state, so a swipe
        // never also counts as part of a play/pause gesture.
        mLastOpenHandEvent = null;
        Toast.makeText(this, R.string.toast_skipping_song, Toast.LENGTH_SHORT).show();
        sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Override
    public void onLeftSwipeEvent(LeftSwipeEvent leftSwipeEvent) {
        showEvent(leftSwipeEvent);
        mLastOpenHandEvent = null;
        Toast.makeText(this, R.string.toast_restarting_song, Toast.LENGTH_SHORT).show();
        sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * Tracked from the screen on and off broadcasts. While the screen is off, the rotation comes
     * from the sensor's value instead of WindowManager.
     */
    private boolean mScreenOn = true;
    /**
     * Last rotation sent to Ari. A new value is forwarded only when it differs from this one.
     */
    private int mDisplayRotation = 0;

    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOn = true;
                // When the screen comes on, the rotation is read from the display again, replacing
                // any value that came from the sensor while the screen was off.
                syncToCurrentDisplayRotation();
            }
        }
    };

    /**
     * Sync the device display rotation to the Ari API.
     */
    private void syncToCurrentDisplayRotation() {
        // mWindowManager and mAri must already be set, which holds only after the first
        // onStartCommand.
        int newDisplayRotation = mWindowManager.getDefaultDisplay().getRotation();
        if (newDisplayRotation != mDisplayRotation) {
            mDisplayRotation = newDisplayRotation;
            mAri.setDisplayRotation(mDisplayRotation);
        }
    }

    /**
     * Update the Ari display rotation based on the given orientation.
     *
     * @param orientation the new screen rotation, used while the screen is off
     */
    @Override
    public void onScreenOrientationChanged(int orientation) {
        // With the screen on, the display's own rotation is used and the orientation argument is
        // ignored.
        if (mScreenOn) {
            syncToCurrentDisplayRotation();
        } else {
            // With the screen off, the sensor's orientation goes straight to Ari, using the same
            // only-on-change check as syncToCurrentDisplayRotation.
            if (orientation != mDisplayRotation) {
                mDisplayRotation = orientation;
                mAri.setDisplayRotation(mDisplayRotation);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display is synced only while the screen is on, the same rule
        // onScreenOrientationChanged follows.
        if (mScreenOn) {
            syncToCurrentDisplayRotation();
        }
    }
}
