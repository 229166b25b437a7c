/*
 * Runs a guided neck exercise screen that counts back-then-front repetitions from angle readings
 * sent by the connected device. onResume registers the broadcast receiver and sends an A3_ANGLE
 * request. Each angle broadcast goes through onNeckAngleReceived into setNeckAngle, which rotates
 * the indicator and avatar head and steps a two-flag state machine. A repetition needs a reading
 * at or past BACK_LIMIT followed by one at or below FRONT_LIMIT, and it is counted when the front
 * target's bounce ends. After MAX_EXERCISE_COUNT repetitions a dialog returns RESULT_OK with the
 * completion extras, and onPause unregisters the receiver and sends A4_AVATAR_STOP.
 */
package kr.co.dorlavio.alexplus.screen.exercise;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class ExerciseTutorialGgaDdac extends BaseToolbarActivity {
    private static final String TAG = "ExerciseTutorialGgaDdac";
    /**
     * Repetitions needed to finish. setNeckAngle drops every reading once exerciseCount reaches
     * this value, and the completion dialog opens when it is reached.
     */
    private static final int MAX_EXERCISE_COUNT = 10;

    /**
     * Readings of 100 or more arm a repetition and readings of 75 or less complete it. Readings
     * from 76 to 99 change no state, only the drawing.
     */
    private static final int BACK_LIMIT = 100;
    private static final int FRONT_LIMIT = 75;

    private View angleIndicator;
    private ImageView targetAngleLeft, targetAngleRight;
    private View head;

    /**
     * Only compared against -1, so the indicator is made visible on the first in-range reading.
     * Nothing here changes it after that.
     */
    private int prevAngle = -1; // 초기값
    /**
     * Right is set by a back-limit reading, and left by a front-limit reading after it. Both are
     * cleared only when the left dot's bounce ends, so back-limit readings are also ignored during
     * that 300 ms bounce.
     */
    private boolean leftTargetTouched = false, rightTargetTouched = false;
    private int exerciseCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_ggaddac_tutorial);

        setToolbar(R.string.exercise_ggaddac, R.color.monthly_report_bg_start);
        showBackButton();

        // Views are looked up once, after setContentView, and setNeckAngle reuses them on every
        // reading.
        angleIndicator = findViewById(R.id.current_angle_indicator);
        targetAngleLeft = findViewById(R.id.target_angle_left);
        targetAngleRight = findViewById(R.id.target_angle_right);
        head = findViewById(R.id.avatar_head);
    }

    /**
     * Handles one angle in degrees. For example, 60 rotates the indicator and head by -30, 90
     * leaves them upright and 120 rotates them by 30.
     */
    private void setNeckAngle(int angle) {
        // Readings outside 30..150 are dropped before anything is drawn, as is every reading after
        // the last repetition.
        if (angle > 150 || angle < 30 || exerciseCount >= MAX_EXERCISE_COUNT)
            return;
        angleIndicator.animate().rotation(angle - 90).setDuration(200).start();

        if (prevAngle == -1) {
            angleIndicator.setVisibility(View.VISIBLE);
            prevAngle = angle;
        }

        int headWidth = head.getWidth();
        int headHeight = head.getHeight();

        // rotate the head around a point slightly right of and below its center
        head.setPivotX(headWidth / 2f + headWidth / 28f);
        // For a 280 by 200 px head the pivot lands at (150, 110). It is recomputed from the
        // current view size on every reading.
        head.setPivotY(headHeight / 2f + headHeight / 20f);
        head.animate().rotation(angle - 90).setDuration(200).start();

        // A front-limit reading counts only when a back-limit reading came first and no front
        // touch is pending, so repeated front readings do nothing.
        if (angle <= FRONT_LIMIT) { // front limit
            if (!leftTargetTouched && rightTargetTouched) {
                // touch happened
                App.sendDataToDevice( TAG, this, BluetoothSupport.A7_VIBRATE);
                leftTargetTouched = true;

                // The left dot turns to the touched look at once, while it bounces to 1.05 scale
                // for 300 ms.
                changeColor(targetAngleLeft, true);
                targetAngleLeft.animate().scaleX(1.05f).scaleY(1.05f).setDuration(300).setInterpolator(new BounceInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared before the shrink-back animation starts; the
                        // animator keeps its listener, so leaving it would rerun this callback and
                        // count again.
                        targetAngleLeft.animate().setListener(null);
                        targetAngleLeft.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new BounceInterpolator()).start();
                        // Clearing both flags rearms the cycle, so the next repetition needs a new
                        // back-limit reading.
                        leftTargetTouched = false;
                        rightTargetTouched = false;
                        // The label shows the new count; after the third front touch it reads 3.
                        exerciseCount++;
                        ((TextView) findViewById(R.id.exercise_counter_label)).setText(String.valueOf(exerciseCount));

                        // animation for text
                        findViewById(R.id.exercise_counter_label).animate().scaleY(1.9f).scaleX(1.9f).setDuration(90).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                findViewById(R.id.exercise_counter_label).animate().setListener(null);
                                findViewById(R.id.exercise_counter_label).animate().scaleY(1f).scaleX(1f).setDuration(300).setInterpolator(new BounceInterpolator()).start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).start();

                        // Both dots go back to the untouched look, so the next repetition starts
                        // from a blank pair.
                        changeColor(targetAngleLeft, false);
                        changeColor(targetAngleRight, false);

                        // True once, on the tenth repetition. After that, the guard at the top of
                        // setNeckAngle stops further counting.
                        if (exerciseCount == MAX_EXERCISE_COUNT)
                            new AlexDialogBuilder(ExerciseTutorialGgaDdac.this).setMessage(String.format(getString(R.string.exercise_all_success_msg), getResources().getString(R.string.exercise_ggaddac))).setPositiveButton(R.string.exercise_finish_exercise, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    // The result extras tell the caller that the exercise was
                                    // completed and identify it as type 3.
                                    intent.putExtra("kr.co.dorlavio.alexplus.is_exercise_complete", true);
                                    intent.putExtra("kr.co.dorlavio.alexplus.exercise_type", 3);
                                    ExerciseTutorialGgaDdac.this.setResult(Activity.RESULT_OK, intent);
                                    ExerciseTutorialGgaDdac.this.finish();
                                }
                            }).setCancelable(false).show();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        } else if (angle >= BACK_LIMIT && !leftTargetTouched && !rightTargetTouched) { // back limit
            // A back-limit reading with no touch pending arms the repetition. While right stays
            // set, further back readings are ignored.
            App.sendDataToDevice( TAG, this, BluetoothSupport.A7_VIBRATE);
            rightTargetTouched = true;

            targetAngleRight.animate().scaleX(1.05f).scaleY(1.05f).setDuration(300).setInterpolator(new BounceInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    targetAngleRight.animate().setListener(null);
                    targetAngleRight.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new BounceInterpolator()).start();
                    // The right dot changes its look only after its bounce finishes.
                    changeColor(targetAngleRight, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Replaces the image with a new two-layer TransitionDrawable and fades from the first layer to
     * the second: untouched to touched over 400 ms, or touched to untouched over 100 ms. The fade
     * always starts from the fixed first layer, not from what the view currently shows.
     */
    private void changeColor(ImageView target, boolean isToTouch) {
        TransitionDrawable transition;
        Drawable[] drawableArray = new Drawable[2];
        Resources resources = getResources();

        if (isToTouch) {
            drawableArray[0] = resources.getDrawable(R.drawable.exercise_dot_indicator_untouched);
            drawableArray[1] = resources.getDrawable(R.drawable.exercise_dot_indicator_touched);
            transition = new TransitionDrawable(drawableArray);
            target.setImageDrawable(transition);
            transition.startTransition(400);
        } else {
            drawableArray[0] = resources.getDrawable(R.drawable.exercise_dot_indicator_touched);
            drawableArray[1] = resources.getDrawable(R.drawable.exercise_dot_indicator_untouched);
            transition = new TransitionDrawable(drawableArray);
            target.setImageDrawable(transition);
            transition.startTransition(100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume and unregistered in onPause, so angle
        // broadcasts reach setNeckAngle only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // The receiver is registered before A3_ANGLE is sent, so any broadcast that follows the
        // request already has a listener.
        App.sendDataToDevice( TAG, this, new byte[]{BluetoothSupport.A3_ANGLE, 0});
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.unregisterLocalReceiver(TAG, this, receiver);
        // A4_AVATAR_STOP is sent after the receiver is unregistered, so a stop broadcast that
        // follows it is not delivered to this screen.
        App.sendDataToDevice( TAG, this, BluetoothSupport.A4_AVATAR_STOP);
    }

    /**
     * Created with the activity and given TAG and three actions. The overrides below handle
     * disconnection, angle readings and the stop notice.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_A3_AVATAR_ANGLE,
            BluetoothSupport.ACTION_A4_AVATAR_STOPPED,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED
    }) {
        @Override
        public void onAlexDisconnected() {
            // The dialog cannot be cancelled, so the only way out is the confirm button, which
            // finishes the screen.
            new AlexDialogBuilder(ExerciseTutorialGgaDdac.this).setMessage(R.string.all_got_disconnected_connect_again).setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ExerciseTutorialGgaDdac.this.finish();
                }
            }).setCancelable(false).show();
        }

        @Override
        public void onNeckAngleReceived(int raw1, int raw2, int raw3, int angle) {
            // Only raw1 drives the exercise. For example, raw1 = 110 arms the back target, and
            // raw1 = 70 then completes the repetition.
            setNeckAngle(raw1);
        }

        @Override
        public void onA4_avatar_stopped() {
            // The stop notice closes the screen without setting a result.
            ExerciseTutorialGgaDdac.this.finish();
        }
    };
}
