/*
 * Runs a gesture tutorial over the camera preview that walks the user through an open hand, a
 * right swipe and a left swipe. ActiveAri delivers hand events to this activity, and nextState
 * advances mStage while enabling only the gesture the next stage waits for. Between gestures a
 * checkmark shows for 1.5 seconds before a posted runnable installs the next instruction and
 * enables the next gesture. After the left swipe a dialog offers to exit or restart at the
 * open-hand stage. onResume starts detection and onPause stops it, completing any pending
 * transition first.
 */
package io.onthego.apps.brainwave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.onthego.ari.android.ActiveAri;
import io.onthego.ari.android.Ari;
import io.onthego.ari.event.HandEvent;
import io.onthego.ari.event.LeftSwipeEvent;
import io.onthego.ari.event.OpenHandEvent;
import io.onthego.ari.event.RightSwipeEvent;

import java.util.concurrent.TimeUnit;

public class TutorialActivity extends Activity implements Ari.StartCallback, Ari.ErrorCallback,
    RightSwipeEvent.Listener, LeftSwipeEvent.Listener, OpenHandEvent.Listener {

  private ActiveAri mAri;
  private TextView mTextView;
  private ImageView mImageView;
  private Runnable mUiRunnable;
  /**
   * TRANSITION marks the checkmark pause, during which no gesture is enabled.
   */
  private Stage mStage = Stage.INTRO;
  /**
   * Time of the last accepted open hand; repeats closer than OPEN_HAND_WAIT_TIME_NS are ignored.
   */
  private long mOpenHandTimestampNs;

  private enum Stage {
    INTRO, TRANSITION, PLAY, PAUSE, SKIP, BACK, DIALOG
  }

  /**
   * One second plus 1500 ms, so accepted open hands are at least 2.5 seconds apart.
   */
  private static final long OPEN_HAND_WAIT_TIME_NS =
      TimeUnit.SECONDS.toNanos(1) + TimeUnit.MILLISECONDS.toNanos(1500);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_tutorial);

    final SurfaceView cameraView = (SurfaceView) findViewById(R.id.surfaceView);
    mTextView = (TextView) findViewById(R.id.tutorialTextView);
    mImageView = (ImageView) findViewById(R.id.tutorialImage);

    mAri = ActiveAri.getInstance(getString(R.string.ari_api_key), this)
        .addListeners(this)
        .setPreviewDisplay(cameraView)
        .addErrorCallback(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mTextView.setVisibility(View.GONE);
    mImageView.setVisibility(View.GONE);
    // A pending transition is cancelled; if it had not run yet it is run now, so the activity does
    // not resume stuck in TRANSITION with no gesture enabled.
    if (mUiRunnable != null) {
      mTextView.removeCallbacks(mUiRunnable);
      if (mStage == Stage.TRANSITION) {
        mUiRunnable.run();
      }
      mUiRunnable = null;
    }
    if (mAri != null) {
      mAri.stop();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    mAri.start(this);
  }

  @Override
  public void onAriError(Throwable throwable) {
    if (!BrainWaveUtils.tryHandleCameraError(this, throwable)) {
      throw new RuntimeException(throwable);
    }
  }

  @Override
  public void onAriStart() {
    mTextView.setVisibility(View.VISIBLE);
    mImageView.setVisibility(View.VISIBLE);
    // Only the first start advances from INTRO; later resumes keep the current stage.
    if (mStage == Stage.INTRO) {
      nextState();
      // Backdates the timestamp by the full wait so the first open hand is accepted at once.
      mOpenHandTimestampNs = System.nanoTime() - OPEN_HAND_WAIT_TIME_NS;
    }
  }

  private void nextState() {
    // Turns off every gesture so only the one enabled for the next stage can fire; in TRANSITION
    // and DIALOG none stays enabled.
    mAri.disable(HandEvent.Type.values());
    switch (mStage) {
      case INTRO:
      case DIALOG:
        mAri.enable(HandEvent.Type.OPEN_HAND);
        mTextView.setText(R.string.open_hand_instruction);
        mImageView.setImageResource(R.drawable.open_hand_tutorial);
        mStage = Stage.PLAY;
        break;
      case PLAY:
        startStateTransition(
            R.string.repeat_to_pause, R.drawable.open_hand_tutorial,
            R.string.good, HandEvent.Type.OPEN_HAND, Stage.PAUSE);
        break;
      case PAUSE:
        startStateTransition(
            R.string.swipe_right_skips, R.drawable.right_arrow,
            R.string.toggle_learned, HandEvent.Type.RIGHT_SWIPE, Stage.SKIP);
        break;
      case SKIP:
        startStateTransition(
            R.string.swipe_left, R.drawable.left_arrow,
            R.string.skipped_track_text, HandEvent.Type.LEFT_SWIPE, Stage.BACK);
        break;
      case BACK:
        showDialog();
        mStage = Stage.DIALOG;
        break;
      // Only TRANSITION lands here, since no stage-advancing gesture is enabled then.
      default:
        throw new IllegalStateException(
            "Attempted to transition from " + mStage + " state in tutorial");
    }
  }

  /**
   * Shows the checkmark and feedback text now; after 1500 ms the runnable shows the next
   * instruction, enables nextEventType and sets nextStage. mUiRunnable is kept so onPause can
   * cancel or finish it.
   */
  private void startStateTransition(
      final int stateLabelId,
      final int drawableId,
      int checkmarkTextId,
      final HandEvent.Type nextEventType,
      final Stage nextStage) {

    mStage = Stage.TRANSITION;
    mTextView.setText(checkmarkTextId);
    mImageView.setImageResource(R.drawable.checkmark);
    mUiRunnable = new Runnable() {
      @Override
      public void run() {
        mTextView.setText(stateLabelId);
        mImageView.setImageResource(drawableId);
        mAri.enable(nextEventType);
        mStage = nextStage;
      }
    };
    mTextView.postDelayed(mUiRunnable, 1500);
  }

  private void showDialog() {
    // Try again calls nextState from DIALOG, which restarts at the open-hand instruction.
    final OnClickListener resetStateListener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        nextState();
      }
    };
    final OnClickListener exitListener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    };
    new AlertDialog.Builder(this).setMessage(R.string.dialog_message)
        .setTitle(R.string.dialog_title).setPositiveButton(R.string.tutorial_exit, exitListener)
        .setNegativeButton(R.string.try_again, resetStateListener).show();
  }

  @Override
  public void onOpenHandEvent(OpenHandEvent openHandEvent) {
    // Example: with the last accepted event at 1.0 s, one at 3.0 s is dropped and one at 3.5 s or
    // later advances the stage.
    if (openHandEvent.timestampNs >= mOpenHandTimestampNs + OPEN_HAND_WAIT_TIME_NS) {
      mOpenHandTimestampNs = openHandEvent.timestampNs;
      nextState();
    }
  }

  @Override
  public void onRightSwipeEvent(RightSwipeEvent rightSwipeEvent) {
    nextState();
  }

  @Override
  public void onLeftSwipeEvent(LeftSwipeEvent leftSwipeEvent) {
    nextState();
  }
}
