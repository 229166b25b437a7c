/*
 * Lets the user set the neck angle at which the device warns about poor posture, either as a step
 * of first registration or later from settings. onStart asks the device to stream angles, and each
 * reading is clamped to 20–90 degrees and rotates the head image and the indicator. Confirming the
 * button's dialog sends the last clamped angle in a settings packet. The device's settings reply
 * triggers a stop command, and the stop reply then either moves on to AlertTimeSetupActivity
 * (registration) or returns the angle as this screen's result. Leaving before that point sends the
 * stop command from onStop instead.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.AlertTimeSetupActivity;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class PoorPostureActivity extends BaseToolbarActivity {
    public static final String EXTRA_POOR_ANGLE = "kr.co.dorlavio.alexplus.poor_angle";

    private static final String TAG = PoorPostureActivity.class.getSimpleName();

    private static final int POOR_POSTURE_ANGLE_MAX = 90;
    private static final int POOR_POSTURE_ANGLE_MIN = 20;

    private ImageView head;
    private ImageView angleIndicator;
    private TextView angleDisplay;
    /**
     * Both flags are read from intent extras in onCreate. isRegistrationMode picks registration
     * behaviour, and isFirstDeviceRegister decides whether leaving registration closes the whole
     * task.
     */
    private boolean isFirstDeviceRegister;
    /**
     * Becomes true only once the device answers the settings packet. onA4_avatar_stopped ignores
     * stop replies until then, and onStop sends its own stop command only while this is still
     * false.
     */
    private boolean isSettingComplete = false;
    private boolean isRegistrationMode = false;
    /**
     * Last clamped angle, always 20–90 once a reading has arrived. -1 means no reading yet, and
     * the set button does nothing in that state.
     */
    private int prevAngle = -1;
    /**
     * True while the confirm dialog is open, so new readings cannot change the angle about to be
     * sent. Only the No button clears it, so after Yes the display stays still until the device
     * replies.
     */
    private boolean btnPressed = false;

    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_A3_AVATAR_ANGLE, BluetoothSupport.ACTION_A5_SETTINGS,
            BluetoothSupport.ACTION_A4_AVATAR_STOPPED, BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {

        // Lets only the first reading reveal the angle indicator.
        boolean angleStarted = false;

        @Override
        public void onAlexDisconnected() {
            // 모든 다이얼로그 일단 날려주고
            closeAllDialogs();
            // 팝업 새로 추가
            addDialog(
                    new AlexDialogBuilder(PoorPostureActivity.this)
                            .setMessage(isRegistrationMode ? R.string.all_disconnected_start_over : R.string.all_got_disconnected_connect_again)
                            .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (isRegistrationMode) { //혹시 등록인 상태였으면
                                        // finishAffinity also closes the activities beneath this
                                        // one in the task, while finish closes only this screen.
                                        if (isFirstDeviceRegister) {
                                            finishAffinity();
                                        } else {
                                            finish();
                                        }
                                    } else { //일반 설정 중이었으면 연결 끊김 결과 코드를 돌려주고 종료
                                        PoorPostureActivity.this.setResult(DeviceSettingsActivity.RESULT_CODE_DEVICE_DISCONNECTED);
                                        finish();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show()
            );
        }

        @Override
        public void onNeckAngleReceived(int angle, int eX, int eY, int eZ) {
            if (!angleStarted) { //처음이면
                angleIndicator.setVisibility(View.VISIBLE);
                angleStarted = true;
            }
            setNeckAngle(angle);
        }

        @Override
        public void onA5_settings(byte[] data) {
            if (!isRegistrationMode) { //등록 과정이 아닐 때만 설정값에 저장함
                // Settings data from the device is stored only outside registration. In both modes
                // the device is then told to stop streaming. The completion flag is set before the
                // stop reply can be handled, because local broadcasts are delivered on this same
                // main thread.
                processPreferenceHistory(TAG, data);
            }
            App.sendDataToDevice(TAG, PoorPostureActivity.this, BluetoothSupport.A4_AVATAR_STOP);
            isSettingComplete = true;
        }

        @Override
        public void onA4_avatar_stopped() {
            if (!isSettingComplete) { //설정 완료한 경우에만
                return;
            }
            // Unregistered before moving on, so no further angle or disconnect broadcasts reach a
            // screen that is finishing.
            Util.unregisterLocalReceiver(TAG, PoorPostureActivity.this, receiver); //리시버 해제
            L.d(TAG, "Exiting poor posture screen");
            if (isRegistrationMode) {
                // Registration continues to alert-time setup with both flags passed along.
                // Settings mode hands the clamped angle back to the caller under EXTRA_POOR_ANGLE.
                Intent intent = new Intent(PoorPostureActivity.this, AlertTimeSetupActivity.class);
                intent.putExtra(Const.EXTRA_REGISTRATION, isRegistrationMode);
                intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, isFirstDeviceRegister);
                startActivitySlideInFromRight(intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_POOR_ANGLE, prevAngle);
                PoorPostureActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        }

    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poor_posture);
        isRegistrationMode = getIntent().getBooleanExtra(Const.EXTRA_REGISTRATION, false);
        isFirstDeviceRegister = getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false);

        if (!isRegistrationMode) {
            setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        }
        setToolbar(R.string.poorposture_title, isRegistrationMode ? R.color.action_bar_bg_intro : R.color.home_toolbar);
        if (!isRegistrationMode) {
            showBackButton();
            findViewById(R.id.progress_indicator).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_set_poorposture_angle)).setText(R.string.calibration_use_current_angle);
            findViewById(R.id.btn_set_poorposture_angle).setBackground(getResources().getDrawable(R.drawable.selector_mint_button_bg));
            // The preset marker's rotation is the angle minus 90, so a stored 50 degrees draws at
            // -40. Registration uses a fixed -20, which matches 70 degrees.
            int poorAngle = getIntent().getIntExtra(EXTRA_POOR_ANGLE, 0);
            L.d(TAG, "drawing preset poor angle as " + poorAngle + "degree");
            findViewById(R.id.poorposture_preset_angle).setRotation(poorAngle - 90);
        } else {
            L.d(TAG, "drawing preset poor angle as 70 degree");
            findViewById(R.id.poorposture_preset_angle).setRotation(-20);
        }
        findViewById(R.id.poorposture_preset_angle).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_poorposture_angle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing can be sent until a first angle has arrived.
                if (prevAngle < 0) {
                    return;
                }
                //여기서 바로 방금 받은 angle로 처리 하면 됨
                //커스텀 팝업
                btnPressed = true;
                addDialog(
                        new AlexDialogBuilder(PoorPostureActivity.this)
                                .setTitle(R.string.calibration_set_with_this_posture)
                                .setMessage(R.string.poorposture_alex_will_alert_when_your_posture_is_poor)
                                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        btnPressed = false;
                                    }
                                })
                                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Settings packet of 20 bytes: the command code in byte 0,
                                        // the angle in byte 2, and every other byte zero. The
                                        // angle fits in a byte because it is clamped to 20–90.
                                        byte[] data = new byte[20];
                                        data[0] = BluetoothSupport.A5_SETTINGS;
                                        data[2] = (byte) prevAngle;
                                        L.d(TAG, "Setting poor posture angle as " + prevAngle + "degree");
                                        App.sendDataToDevice(TAG, PoorPostureActivity.this, data);
                                    }
                                })
                                .setCancelable(false)
                                .show()
                );

            }
        });
        angleIndicator = findViewById(R.id.poorposture_angle);
        head = findViewById(R.id.poorposture_head);
        angleDisplay = findViewById(R.id.tv_angle);
    }

    private void setNeckAngle(int angle) {
        if (btnPressed) {
            return;
        }
        //1. 너무 앞으로 나오면 90도로, 너무 안 숙이면 20도로 선행 처리하기
        if (angle > POOR_POSTURE_ANGLE_MAX) {
            // A reading of 104 stores 90, one of 12 stores 20, and 45 is kept as is.
            this.prevAngle = POOR_POSTURE_ANGLE_MAX;
        } else if (angle < POOR_POSTURE_ANGLE_MIN) {
            this.prevAngle = POOR_POSTURE_ANGLE_MIN;
        } else {
            this.prevAngle = angle;
        }
        //2. 회전시켜주기
        angleIndicator.animate().rotation(prevAngle - 90).setDuration(200).start();
        // Rotation is the angle minus 90, so 90 degrees leaves both images upright and 20 turns
        // them to -70. The head turns about a pivot shifted right of and below its centre; for
        // example, a 280×200 image pivots at (150, 110).
        int widthQ = head.getWidth();
        int heightQ = head.getHeight();
        head.setPivotX((widthQ / 2f) + widthQ / 28f);
        head.setPivotY((heightQ / 2f) + heightQ / 20f);
        head.animate().rotation(prevAngle - 90).setDuration(200).start();
        angleDisplay.setText(String.format(getResources().getString(R.string.xdegree), prevAngle));
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // Asks the device to start streaming angles. The receiver is registered first so the first
        // reply is not missed.
        App.sendDataToDevice(TAG, this, new byte[]{BluetoothSupport.A3_ANGLE, 0});
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver); //리시버 해제
        if (!isSettingComplete) {//설정하지 않고 종료하면 알렉스 종료 시켜주기
            App.sendDataToDevice(TAG, this, BluetoothSupport.A4_AVATAR_STOP);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isRegistrationMode) {//설정 변경 화면일 때는 상관없이 뒤로 가기 할 수 있음
            super.onBackPressed();
        } else if (!isFirstDeviceRegister) {//등록 모드라면 등록 중단 여부를 묻는다
            addDialog(new AlexDialogBuilder(this)
                    .setMessage(R.string.deviceregister_stop_registration)
                    .setNegativeButton(R.string.confirm_no, null)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming abandons registration: the service's initialize is called
                            // before stepping back.
                            App.getService().initialize();
                            PoorPostureActivity.super.onBackPressed();
                        }
                    })
                    .show());
        } else {//첫 기기 등록으로 들어온 사람인 경우 종료하기
            addDialog(new AlexDialogBuilder(this)
                    .setMessage(R.string.sure_to_exit_app)
                    .setNegativeButton(R.string.confirm_no, null)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAffinity();
                        }
                    })
                    .show());
        }
    }
}
