/*
 * Runs a guided neck exercise screen that counts front-then-back repetitions from angle readings
 * sent by the connected device. onResume registers the broadcast receiver and sends an A3_ANGLE
 * request. Each reading goes through onNeckAngleReceived, which turns raw3 into 180 - raw3, and
 * then into setNeckAngle, which rotates the indicator and avatar head and steps a two-flag state
 * machine. A repetition needs a reading at or below FRONT_LIMIT followed by one at or above
 * BACK_LIMIT, and it is counted when the back target's bounce ends. After MAX_EXERCISE_COUNT
 * repetitions a dialog returns RESULT_OK with the completion extras, and onPause unregisters the
 * receiver and sends A4_AVATAR_STOP.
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

public class ExerciseTutorialGyauddung extends BaseToolbarActivity {
    private static final String TAG = "ExerciseTutorialGyauddung";
    /**
     * Repetitions needed to finish. setNeckAngle ignores every reading once exerciseCount reaches
     * this value.
     */
    private static final int MAX_EXERCISE_COUNT = 10;

    private static final int FRONT_LIMIT = 75;
    /**
     * Evaluates to 105, mirroring FRONT_LIMIT around 90, so both targets sit 15 degrees from
     * upright. Readings from 76 to 104 change no state.
     */
    private static final int BACK_LIMIT = 180-75;

    private View angleIndicator;
    private ImageView targetAngleLeft, targetAngleRight;
    private View head;

    /**
     * Only compared against -1, so the indicator is shown on the first in-range reading. Nothing
     * here updates it afterwards.
     */
    private int prevAngle = -1; // 초기값
    /**
     * Left is set by a front-limit reading when nothing is pending, and right by a back-limit
     * reading after it. Both stay set until the right dot's bounce ends, so neither branch can
     * fire during that 300 ms.
     */
    private boolean leftTargetTouched = false, rightTargetTouched = false;
    private int exerciseCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_gyauddung_tutorial);

        setToolbar(R.string.exercise_gyauddung, R.color.monthly_report_bg_start);
        showBackButton();

        // Views are looked up once, after setContentView, and setNeckAngle reuses them on every
        // reading.
        angleIndicator = findViewById(R.id.current_angle_indicator);
        targetAngleLeft = findViewById(R.id.target_angle_left);
        targetAngleRight = findViewById(R.id.target_angle_right);
        head = findViewById(R.id.avatar_head);
    }

    /**
     * Takes one angle in degrees. For example, 60 rotates the indicator and head by -30 and 120
     * rotates them by 30. Readings outside 30..150 are dropped, as is everything after the last
     * repetition.
     */
    private void setNeckAngle(int angle) {
        if (angle > 150 || angle < 30 || exerciseCount >= MAX_EXERCISE_COUNT)
            return;
        angleIndicator.animate().rotation(angle - 90).setDuration(200).start();

        if (prevAngle == -1) {
            angleIndicator.setVisibility(View.VISIBLE);
            prevAngle = angle;
        }

        int headWidth = head.getWidth();
        int headHeight = head.getHeight();

        // rotate the head around a point slightly below its center
        head.setPivotX(headWidth / 2f);
        // For a 200 px tall head the pivot sits 110 px down and is centred horizontally. It is
        // recomputed from the current size on each reading.
        head.setPivotY(headHeight / 2f + headHeight / 20f);
        head.animate().rotation(angle - 90).setDuration(200).start();

        if (angle <= FRONT_LIMIT) { // front limit
            // Starts a repetition only when nothing is pending, so front readings after the left
            // touch do nothing until the cycle resets.
            if (!leftTargetTouched && !rightTargetTouched) {
                // touch happened
                App.sendDataToDevice( TAG, this, BluetoothSupport.A7_VIBRATE);
                leftTargetTouched = true;

                targetAngleLeft.animate().scaleX(1.05f).scaleY(1.05f).setDuration(300).setInterpolator(new BounceInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared first, because the animator keeps it and would
                        // otherwise rerun this callback when the shrink-back ends.
                        targetAngleLeft.animate().setListener(null);
                        targetAngleLeft.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new BounceInterpolator()).start();
                        // The left dot changes its look only once its bounce has finished.
                        changeColor(targetAngleLeft, true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }
        } else if (angle >= BACK_LIMIT && leftTargetTouched && !rightTargetTouched) { // back limit
            // A back-limit reading counts only after the left touch. Readings of 60 then 110
            // complete one repetition, while 110 alone does nothing.
            App.sendDataToDevice( TAG, this, BluetoothSupport.A7_VIBRATE);
            rightTargetTouched = true;
            // The right dot changes its look at once, before its bounce starts.
            changeColor(targetAngleRight, true);

            targetAngleRight.animate().scaleX(1.05f).scaleY(1.05f).setDuration(300).setInterpolator(new BounceInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    targetAngleRight.animate().setListener(null);
                    targetAngleRight.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new BounceInterpolator()).start();
                    // Clearing both flags rearms the cycle, so the next repetition needs a new
                    // front-limit reading.
                    leftTargetTouched = false;
                    rightTargetTouched = false;
                    // The count rises 300 ms after the back touch, when this bounce ends.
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

                    // Both dots return to the untouched look, so the next repetition starts from a
                    // blank pair.
                    changeColor(targetAngleLeft, false);
                    changeColor(targetAngleRight, false);

                    // True once, on the tenth repetition. After that, the guard at the top of
                    // setNeckAngle stops any later counting.
                    if (exerciseCount == MAX_EXERCISE_COUNT)
                        new AlexDialogBuilder(ExerciseTutorialGyauddung.this).setMessage(String.format(getString(R.string.exercise_all_success_msg), getResources().getString(R.string.exercise_gyauddung))).setPositiveButton(R.string.exercise_finish_exercise, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("kr.co.dorlavio.alexplus.is_exercise_complete", true);
                                // The extras mark the exercise as completed and identify it as
                                // type 2.
                                intent.putExtra("kr.co.dorlavio.alexplus.exercise_type", 2);
                                ExerciseTutorialGyauddung.this.setResult(Activity.RESULT_OK, intent);
                                ExerciseTutorialGyauddung.this.finish();
                                ExerciseTutorialGyauddung.this.finish();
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
    }

    /**
     * Replaces the image with a new TransitionDrawable and fades from its first layer to its
     * second: untouched to touched over 400 ms, or the reverse over 100 ms. The fade always starts
     * from the fixed first layer, whatever the view showed before.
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
        // The receiver is registered on each resume and removed in onPause, so readings reach
        // setNeckAngle only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // A3_ANGLE is sent only after registration, so a broadcast that follows the request
        // already has a listener.
        App.sendDataToDevice( TAG, this, new byte[]{BluetoothSupport.A3_ANGLE, 0});
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.unregisterLocalReceiver(TAG, this, receiver);
        // The stop command is sent after unregistering, so any stop broadcast it causes does not
        // reach this screen.
        App.sendDataToDevice( TAG, this, BluetoothSupport.A4_AVATAR_STOP);
    }

    /**
     * Created with the activity and given TAG and three actions. The overrides below handle
     * disconnection, readings and the stop notice.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_A3_AVATAR_ANGLE,
            BluetoothSupport.ACTION_A4_AVATAR_STOPPED,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED
    }) {
        @Override
        public void onAlexDisconnected() {
            // The dialog cannot be cancelled, so the confirm button, which finishes the screen, is
            // the only way out.
            new AlexDialogBuilder(ExerciseTutorialGyauddung.this).setMessage(R.string.all_got_disconnected_connect_again).setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ExerciseTutorialGyauddung.this.finish();
                }
            }).setCancelable(false).show();
        }

        @Override
        public void onNeckAngleReceived(int raw1, int raw2, int raw3, int angle) {
            // The reading is mirrored around 90. For example, raw3 = 120 gives 60, which hits the
            // front limit, and raw3 = 70 gives 110, which hits the back limit.
            setNeckAngle(180 - raw3);
        }

        @Override
        public void onA4_avatar_stopped() {
            // The stop notice closes the screen without setting a result.
            ExerciseTutorialGyauddung.this.finish();
        }
    };
}
