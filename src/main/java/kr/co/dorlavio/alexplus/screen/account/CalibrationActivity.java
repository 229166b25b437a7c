/*
 * Drives a screen where the user holds a neck posture and saves it as the device's calibration
 * angle. Each start registers a local receiver, optionally sends a reset byte in registration
 * mode, then sends a two-byte request, after which neck-angle broadcasts rotate the avatar and
 * recolour it through setNeckAngle. Confirming the posture sends a calibration payload built from
 * the last shown angles. A settings broadcast then marks calibration complete, and the
 * avatar-stopped broadcast that follows closes the screen, moving on to PoorPostureActivity during
 * registration. btnPressed, prevFrontalAngle and isCalibrationComplete are shared between the
 * click handlers, the receiver and the lifecycle methods.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;
import kr.co.dorlavio.alexplus.widget.NotoButton;

public class CalibrationActivity extends BaseToolbarActivity {
    private static final String TAG = "CalibrationActivity";
    /**
     * Frontal angles from 70 to 110 inclusive count as a good posture: only these enable the set
     * button and show the normal colours.
     */
    private static final int CALIBRATION_ANGLE_MIN = 70;
    private static final int CALIBRATION_ANGLE_MAX = 110;
    /**
     * Incoming frontal angles are clamped to 0–180 before being drawn or stored.
     */
    private static final int VISIBLE_ANGLE_MIN = 0;
    private static final int VISIBLE_ANGLE_MAX = 180;

    private ImageView outerCircle;
    private ImageView body;
    private ImageView angleIndicator;
    private ImageView head;
    private Button btnSetAngle;

    /**
     * Set only once the settings broadcast arrives; it gates leaving on the avatar-stopped
     * broadcast and stops onStop from sending its byte.
     */
    private boolean isCalibrationComplete = false;
    private boolean isRegistrationMode;
    private boolean isFirstDeviceRegister;

    /**
     * -1 means no angle has been drawn yet, which makes setNeckAngle pick the colours directly
     * instead of animating a change.
     */
    private int prevFrontalAngle = -1;
    private int prevLateralAngle = -1;
    /**
     * Counts consecutive identical raw frontal readings, starting at 1 for the first reading of a
     * run.
     */
    private int frozenAngleCount = 1;
    private int prevAngleOriginal = -1;

    /**
     * While true, setNeckAngle ignores readings so the stored angles stay those the user is
     * confirming.
     */
    private boolean btnPressed = false;
    private boolean isResetComplete = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        // Registration mode changes the toolbar colour, the button look, back handling and what
        // happens after calibration.
        isRegistrationMode = getIntent().getBooleanExtra(Const.EXTRA_REGISTRATION, false);
        isFirstDeviceRegister = getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false);
        setToolbar(R.string.calibration_title, isRegistrationMode ? R.color.action_bar_bg_intro : R.color.home_toolbar);

        outerCircle = (ImageView) findViewById(R.id.calibration_outer_circle);
        body = (ImageView) findViewById(R.id.calibration_body);
        angleIndicator = (ImageView) findViewById(R.id.calibration_angle);
        head = (ImageView) findViewById(R.id.calibration_head);

        btnSetAngle = (NotoButton) findViewById(R.id.btn_set_calibration_angle);

        /*
            Outside device registration: allow going back and hide the progress indicator.
         */
        if (!isRegistrationMode) {
            setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
            showBackButton();
            findViewById(R.id.progress_indicator).setVisibility(View.GONE);
            btnSetAngle.setText(R.string.calibration_use_current_angle);
            btnSetAngle.setBackgroundResource(R.drawable.selector_mint_button_bg);
        }

        btnSetAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog appears so the angle cannot change while the user decides;
                // only the No button clears it, so after Yes the display stays frozen.
                btnPressed = true;

                addDialog(new AlexDialogBuilder(CalibrationActivity.this)
                        .setTitle(R.string.calibration_set_with_this_posture)
                        .setMessage(R.string.calibration_this_posture_will_act_as_default)
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                btnPressed = false;
                            }
                        })
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                L.v(TAG, "Setting calibration angle as " + prevFrontalAngle + " degree");
                                // The payload uses the clamped frontal angle and the raw lateral
                                // angle last stored by setNeckAngle.
                                App.sendDataToDevice(TAG, CalibrationActivity.this, Const.getCalibrationPayload(prevFrontalAngle, prevLateralAngle));
                            }
                        })
                        .setCancelable(false)
                        .show()
                );
            }
        });

        // The how-to dialog is shown on every creation and cannot be cancelled; both of its
        // buttons only dismiss it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.calibration_how_to, null);
        final AlertDialog dialogCalibrationHowTo = new AlexDialogBuilder(this)
                .setView(view)
                .setCancelable(false)
                .show();
        addDialog(dialogCalibrationHowTo);

        view.findViewById(R.id.btn_close_calibration_how_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCalibrationHowTo.dismiss();
            }
        });

        view.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCalibrationHowTo.dismiss();
            }
        });
    }

    /**
     * Cross-fades the outer circle and body between normal and warning over 400 ms, starting from
     * whichever state the circle's tag names and writing the opposite state back into the tag. It
     * relies on the tag matching what is drawn, which setNeckAngle sets up on the first reading.
     */
    private void changeColor() {
        Drawable drawableOuter[] = new Drawable[2];
        Drawable drawableBody[] = new Drawable[2];
        Resources res = getResources();

        if (outerCircle.getTag().equals("normal")) {
            drawableOuter[0] = res.getDrawable(R.drawable.avatar_calibration_outer_normal);
            drawableOuter[1] = res.getDrawable(R.drawable.avatar_calibration_outer_warning);
            drawableBody[0] = res.getDrawable(R.drawable.avatar_body_normal);
            drawableBody[1] = res.getDrawable(R.drawable.avatar_body_warning);
            outerCircle.setTag("warning");
        } else {
            drawableOuter[0] = res.getDrawable(R.drawable.avatar_calibration_outer_warning);
            drawableOuter[1] = res.getDrawable(R.drawable.avatar_calibration_outer_normal);
            drawableBody[0] = res.getDrawable(R.drawable.avatar_body_warning);
            drawableBody[1] = res.getDrawable(R.drawable.avatar_body_normal);
            outerCircle.setTag("normal");
        }

        TransitionDrawable TransitionDrawableOuter = new TransitionDrawable(drawableOuter);
        TransitionDrawable TransitionDrawableBody = new TransitionDrawable(drawableBody);
        outerCircle.setImageDrawable(TransitionDrawableOuter);
        body.setImageDrawable(TransitionDrawableBody);
        TransitionDrawableOuter.startTransition(400);
        TransitionDrawableBody.startTransition(400);
    }

    /**
     * Clamps the reading, e.g. 200 becomes 180 and -5 becomes 0, then enables the button only
     * inside the calibration range and rotates the indicator and head by angle minus 90, so 90 is
     * upright and 180 is a 90-degree turn.
     */
    private void setNeckAngle(int frontalAngle, int lateralAngle) {
        if (btnPressed) {
            return;
        }
        frontalAngle = (frontalAngle > VISIBLE_ANGLE_MAX) ? VISIBLE_ANGLE_MAX : ((frontalAngle < VISIBLE_ANGLE_MIN) ? VISIBLE_ANGLE_MIN : frontalAngle);
        btnSetAngle.setEnabled(frontalAngle >= CALIBRATION_ANGLE_MIN && frontalAngle <= CALIBRATION_ANGLE_MAX);
        angleIndicator.animate().rotation(frontalAngle - 90).setDuration(200).start();

        int headX = head.getWidth();
        int headY = head.getHeight();

        // The head pivots slightly right of and below its centre: for a head 280 px wide the pivot
        // x is 140 + 10 = 150.
        head.setPivotX(headX / 2f + headX / 28f);
        head.setPivotY(headY / 2f + headY / 20f);
        head.animate().rotation(frontalAngle - 90).setDuration(200).start();

        // The first reading sets the drawables and tag directly without animation and reveals the
        // indicator.
        if (prevFrontalAngle == -1) {
            boolean isNormal = (frontalAngle >= CALIBRATION_ANGLE_MIN && frontalAngle <= CALIBRATION_ANGLE_MAX);
            outerCircle.setTag(isNormal ? "normal" : "warning");
            outerCircle.setImageDrawable(getResources().getDrawable(isNormal ? R.drawable.avatar_calibration_outer_normal : R.drawable.avatar_calibration_outer_warning));
            body.setImageDrawable(getResources().getDrawable(isNormal ? R.drawable.avatar_body_normal : R.drawable.avatar_body_warning));
            angleIndicator.setVisibility(View.VISIBLE);
        } else if (
                // colour changes only when the angle crosses into or out of the calibration range
                (prevFrontalAngle >= CALIBRATION_ANGLE_MIN || frontalAngle > CALIBRATION_ANGLE_MAX || frontalAngle < CALIBRATION_ANGLE_MIN)
                        && (prevFrontalAngle <= CALIBRATION_ANGLE_MAX || frontalAngle > CALIBRATION_ANGLE_MAX || frontalAngle < CALIBRATION_ANGLE_MIN)
                        && (prevFrontalAngle < CALIBRATION_ANGLE_MIN || prevFrontalAngle > CALIBRATION_ANGLE_MAX || frontalAngle <= CALIBRATION_ANGLE_MAX)
                        && (prevFrontalAngle < CALIBRATION_ANGLE_MIN || prevFrontalAngle > CALIBRATION_ANGLE_MAX || frontalAngle >= CALIBRATION_ANGLE_MIN)) {
        } else {
            // Reached only when the previous and current angles lie on different sides of the
            // range, e.g. 100 then 112 switches to warning and 65 then 70 switches back to normal.
            changeColor();
        }

        // Stored after clamping, so the next comparison and the calibration payload use the
        // clamped frontal angle.
        prevFrontalAngle = frontalAngle;
        prevLateralAngle = lateralAngle;
    }

    /**
     * Listens for angle, avatar-stopped, reset, settings and disconnect broadcasts; onStart
     * registers it and onStop unregisters it.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_A3_AVATAR_ANGLE, BluetoothSupport.ACTION_A4_AVATAR_STOPPED, BluetoothSupport.ACTION_AA_RESET,
            BluetoothSupport.ACTION_A5_SETTINGS, BluetoothSupport.ACTION_ALEX_DISCONNECTED
    }) {
        @Override
        public void onAlexDisconnected() {
            // Any open dialog, including an unanswered confirmation, is closed before the
            // disconnect message is shown.
            closeAllDialogs();
            addDialog(new AlexDialogBuilder(CalibrationActivity.this)
                    .setMessage(isRegistrationMode ? R.string.all_disconnected_start_over : R.string.all_got_disconnected_connect_again)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a first device registration closes the whole task with
                            // finishAffinity; otherwise only this screen closes.
                            if (isRegistrationMode && isFirstDeviceRegister) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show()
            );
        }

        // Uses the raw frontal value both for the frozen-sensor check and for drawing, and passes
        // the raw lateral value on as well.
        @Override
        public void onNeckAngleReceived(int mFrontalAngle, int frontalAngleOriginal, int mLateralAngle, int lateralAngleOriginal) {
            // Each raw frontal angle is compared with the one before it, and a different reading
            // resets the count.
            if (prevAngleOriginal != -1) {
                if (prevAngleOriginal == frontalAngleOriginal) {
                    frozenAngleCount++;
                    L.i(TAG, "onNeckAngleReceived() called with: relativeFrontalAngle = [" + mFrontalAngle + "], absoluteFrontalAngle = [" + frontalAngleOriginal + "], relativeLateralAngle = [" + mLateralAngle + "], absoluteLateralAngle = [" + lateralAngleOriginal + "]");
                    // Fires once per run: 40 identical readings in a row take the count from 1 to
                    // 40, and later repeats pass 40 without reporting again until a different
                    // reading resets it.
                    if (frozenAngleCount == 40) {
                        L.e(TAG, "possible sensor defect");
                        App.reportError("Possible_Sensor_Defect");
                    }
                } else {
                    frozenAngleCount = 1;
                    prevAngleOriginal = frontalAngleOriginal;
                }
            } else {
                prevAngleOriginal = frontalAngleOriginal;
            }
            setNeckAngle(frontalAngleOriginal, lateralAngleOriginal);
        }

        @Override
        public void onAA_reset_complete() {
            // Keeps onStart from sending the reset byte again when the screen restarts.
            isResetComplete = true;
            L.v(TAG, "settings reset complete");
            BtService.getDevice().setPcmEnabled(false);
        }

        @Override
        public void onA4_avatar_stopped() {
            // Avatar-stopped broadcasts that arrive before the settings broadcast are ignored.
            if (isCalibrationComplete) {
                // The receiver is unregistered here before finishing so no further broadcasts
                // reach this screen.
                Util.unregisterLocalReceiver(TAG, CalibrationActivity.this, CalibrationActivity.this.receiver);
                L.v(TAG, "Exiting calibration activity...");
                if (isRegistrationMode) {
                    Intent intent = new Intent(CalibrationActivity.this, PoorPostureActivity.class);
                    intent.putExtra(Const.EXTRA_REGISTRATION, isRegistrationMode);
                    intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, isFirstDeviceRegister);
                    startActivitySlideInFromRight(intent);
                }
                finish();
            }
        }

        @Override
        public void onA5_settings(byte[] payload) {
            isCalibrationComplete = true;
            // Preference history is processed only outside registration; in both modes the flag is
            // set first so the following avatar-stopped broadcast lets the screen close.
            if (!isRegistrationMode) processPreferenceHistory(TAG, payload);
            // Same single byte onStop sends, so the device gets it whether the settings arrive or
            // the screen stops first.
            App.sendDataToDevice(TAG, CalibrationActivity.this, (byte) -92);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start to pair with the unregister in onStop.
        LocalBroadcastManager.getInstance(CalibrationActivity.this).registerReceiver(receiver, receiver.getIntentFilter());
        // In registration mode the reset byte is sent on each start until the reset broadcast has
        // set isResetComplete.
        if (isRegistrationMode && !isResetComplete) {
            App.sendDataToDevice(TAG, CalibrationActivity.this, (byte) -86);
        }
        // Sent on every start, after the optional reset byte, with a zero second byte.
        App.sendDataToDevice(TAG, CalibrationActivity.this, new byte[]{-93, 0x00});
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver);
        // Skipped once calibration is complete, because onA5_settings has already sent this byte.
        if (!isCalibrationComplete) {
            L.v(TAG, "A4 at onStop()");
            App.sendDataToDevice(TAG, CalibrationActivity.this, (byte) -92);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside registration Back behaves normally; during registration it always asks first.
        if (!isRegistrationMode) {
            super.onBackPressed();
        } else {
            if (!isFirstDeviceRegister) {
                addDialog(new AlexDialogBuilder(this)
                        .setMessage(R.string.deviceregister_stop_registration)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The service is initialised before going back, so leaving a later
                                // device's registration starts from a fresh state.
                                App.getService().initialize();
                                CalibrationActivity.super.onBackPressed();
                            }
                        })
                        .show()
                );
            } else {
                addDialog(new AlexDialogBuilder(this)
                        .setMessage(R.string.sure_to_exit_app)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For the first device, leaving registration means leaving the
                                // app, so every activity in the task is finished.
                                finishAffinity();
                            }
                        })
                        .show()
                );
            }
        }
    }
}
