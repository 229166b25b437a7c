/*
 * Shows and edits the device's settings as a byte array, sent to and received from the device over
 * Bluetooth. onResume registers the broadcast receiver and, if no settings are held yet, asks the
 * device for them. The receiver's onA5_settings stores an untouched copy in deviceParam and an
 * edited copy in screenParam, and refreshUI draws the screen from screenParam. Preset radio
 * buttons, the two switches, the wheel-picker dialogs and the angle screen all write into
 * screenParam, and saving sends that array to the device. The next settings broadcast is then
 * taken as confirmation of the save, and the screen closes.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jeesoft.widget.pickerview.CharacterPickerView;
import cn.jeesoft.widget.pickerview.OnOptionChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Preference;
import kr.co.dorlavio.alexplus.screen.AlertTimeSetupActivity;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

/**
 * Listens both for clicks on the setting rows and for checked changes on the preset radio buttons
 * and switches, routing both through deviceParam-guarded handlers that edit screenParam.
 */
public class DeviceSettingsActivity extends BaseToolbarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final static String TAG = "DeviceSettingsActivity";
    /**
     * 1. 휴식 프리셋
     * Command Byte : 0xA5
     * 기울임 경고 각도 : 60도
     */
    private final static byte[] PRESET_REST = {(byte) 0xA5, 0x00, (byte) 0x3C, 0x0A, 0x02, 0x00, 0x00, 0x00, 0x1E, 0x1E, 0x1E, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x01, 0x00, 0x00};
    /**
     * 2. 공부 프리셋
     * Command Byte : 0xA5
     * 기울임 경고 각도 : 60도
     */
    private final static byte[] PRESET_STUDY = {(byte) 0xA5, 0x00, (byte) 0x3C, 0x0A, 0x02, 0x00, 0x00, 0x00, 0x5A, 0x5A, 0x5A, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x01, 0x00, 0x00};

    /**
     * 3. 업무 프리셋
     * Command Byte : 0xA5
     * 기울임 경고 각도 : 60도
     */
    private final static byte[] PRESET_WORK = {(byte) 0xA5, 0x00, (byte) 0x3C, 0x0A, 0x02, 0x00, 0x00, 0x00, 0x06, 0x06, 0x06, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x01, 0x00, 0x00};

    /**
     * 4. 운동 프리셋
     * Command Byte : 0xA5
     * 기울임 경고 각도 : 70도
     */
    private final static byte[] PRESET_TRAINING = {(byte) 0xA5, 0x00, (byte) 0x46, 0x14, 0x02, 0x00, 0x00, 0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x01, 0x00, 0x00};

    /**
     * Request code that lets onActivityResult recognise the reply from PoorPostureActivity and
     * pass all other results to the superclass.
     */
    private final static int REQUEST_CODE_POOR_ANGLE = 6638;
    /**
     * Extra key used both ways: it sends the current angle to PoorPostureActivity and reads the
     * chosen angle back from its result.
     */
    public final static String EXTRA_POOR_ANGLE = "kr.co.dorlavio.alexplus.poor_angle";

    /**
     * Result code that onActivityResult treats as a lost connection on the angle screen, closing
     * this screen as well.
     */
    public static final int RESULT_CODE_DEVICE_DISCONNECTED = 28416;

    /**
     * True while a settings query sent by onResume is pending. It tells onA5_settings whether an
     * arriving broadcast is that reply (just redraw) or the device's answer after a save (confirm
     * and close).
     */
    private boolean isA5Get = false;
    /**
     * Settings exactly as the device last reported them. It stays null until the first reply, and
     * the click and checked-change handlers ignore input until then.
     */
    private byte[] deviceParam;
    /**
     * Working copy that the user edits and that save sends. It keeps only bytes 0, 2, 3, 4, 8 to
     * 10, 12, 14 and 17 from the device, and zeroes the rest.
     */
    private byte[] screenParam;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Tag and exit animation are set before super.onCreate, presumably so the base activity
        // can read them while it initialises.
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_settings);
        setToolbar(R.string.devicesetting_title, R.color.home_toolbar);
        showBackButton();

        findViewById(R.id.btn_poor_posture).setOnClickListener(this);
        findViewById(R.id.btn_save_settings).setOnClickListener(this);
        findViewById(R.id.btn_reminding_time).setOnClickListener(this);
        findViewById(R.id.btn_vibration_length).setOnClickListener(this);
        ((RadioButton) findViewById(R.id.radio_rest)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_study)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_work)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_training)).setOnCheckedChangeListener(this);

        // The switches are kept in fields so refreshUI can detach and reattach their listeners
        // while setting their state in code.
        vibrationSwitch = (Switch) findViewById(R.id.vibration_switch);
        vibrationSwitch.setOnCheckedChangeListener(this);
        sedentarySwitch = (Switch) findViewById(R.id.sedentary_switch);
        sedentarySwitch.setOnCheckedChangeListener(this);
    }

    /**
     * UI를 갱신한다.
     *
     * @param clear true인 경우 현재 값과 일치하는 라디오 버튼을 선택한다
     */
    private void refreshUI(boolean clear) {
        // Each block checks the array length before reading its byte, so a short reply leaves
        // those labels unchanged instead of throwing.
        L.d(TAG, "refreshUI() : source = " + Util.printToIntString(screenParam)
                + ", updateRadioButton = [" + clear + "]");
        if (screenParam.length > 14) {
            String label;

            //14번 바이트가 1이면 잔소리가 1회인 케이스
            if (screenParam[14] == 1) {
                //12번 바이트가 1이면 즉시
                if (screenParam[12] == 1) {
                    //즉시
                    label = getString(R.string.alerttime_cfg_feed_instant);
                    L.i(TAG, "instant ");
                } else {
                    //3초
                    label = getString(R.string.alerttime_cfg_feed_3s);
                    L.i(TAG, "3 sec ");
                }

            } else {
                // Byte 8 counts tens of seconds. For example, 3 gives 30 and the label "30" plus
                // the seconds string, and 6 gives 60, which reaches the minute branch and shows
                // "1" plus the minutes string.
                int timeInSec = screenParam[8];
                timeInSec *= 10;
                if (timeInSec >= 60) {
                    //분
                    label = (timeInSec / 60) + getString(R.string.minute);
                } else {
                    //초
                    label = timeInSec + getString(R.string.second);
                }
            }
            setText(R.id.label_reminding_time, label);
        }
        if (screenParam.length > 4) {
            // Vibration counts as on only when byte 4 is 2. The switch handler writes 2 for on and
            // 1 for off.
            boolean vibrationEnabled = screenParam[4] == 2;

            //진동 설정 부분
            vibrationSwitch.setOnCheckedChangeListener(null);
            // The listener is removed while the state is set in code. Otherwise setChecked would
            // call onCheckedChanged, which writes screenParam and calls refreshUI again.
            vibrationSwitch.setChecked(vibrationEnabled);
            vibrationSwitch.setOnCheckedChangeListener(this);

            // The vibration length row and its divider are hidden while vibration is off.
            findViewById(R.id.btn_vibration_length).setVisibility(vibrationEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.divider_vibration).setVisibility(vibrationEnabled ? View.VISIBLE : View.GONE);
        }

        if (screenParam.length > 3) {
            //labeling
            setText(R.id.label_vibration_length, Preference.getVibrationLengthLabel(screenParam));
        }

        if (screenParam.length > 17) {
            //앉아서 페널티모드 설정
            sedentarySwitch.setOnCheckedChangeListener(null);
            // Sedentary mode uses the opposite coding: 1 is on. The switch handler writes 1 for on
            // and 2 for off.
            sedentarySwitch.setChecked(screenParam[17] == 1);
            sedentarySwitch.setOnCheckedChangeListener(this);
        }

        //기울임 경고 각도 설정 부분
        int angle = screenParam[2];
        // The angle is read with no length check, so screenParam must hold at least three bytes
        // whenever this method runs.
        setText(R.id.label_poor_angle, String.format(getResources().getString(R.string.xdegree), angle));

        // Callers pass false after choosing a preset, so the radio button the user just pressed is
        // left alone. After any other edit they pass true, which moves the selection to whichever
        // preset, or custom, now matches.
        if (clear) {
            //라디오 버튼 선택 부분
            //현재값과 일치하는 preset을 판별하여 그 preset에 해당하는 라디오 버튼을 눌러줌 (preset도 아니면 커스텀을 눌러줌)
            int id = getMatchingPresetRadioButtonViewId();
            ((RadioButton) findViewById(id)).setOnCheckedChangeListener(null);
            ((RadioButton) findViewById(id)).setChecked(true);
            ((RadioButton) findViewById(id)).setOnCheckedChangeListener(this);
        }
    }

    /**
     * Returns the radio button of the first preset that has the same array length and agrees with
     * screenParam at bytes 8, 14, 4, 3, 2 and 17, or radio_custom if none does. Other bytes are
     * ignored.
     */
    @IdRes
    private int getMatchingPresetRadioButtonViewId() {
        //alex의 값과 일치하는 프리셋을 찾는다 (비교할 바이트 위치)
        int[] targetPreferences = {8, 14, 4, 3, 2, 17};

        byte[][] presets = {PRESET_REST, PRESET_STUDY, PRESET_WORK, PRESET_TRAINING};
        int indexMatch = -1;
        int indexPresets;
        for (indexPresets = 0; indexPresets < presets.length; indexPresets++) {
            // A reply whose length differs from the presets never matches, so it always selects
            // custom.
            if (screenParam.length == presets[indexPresets].length) {
                int matchCount = 0;
                for (int indexTarget = 0; indexTarget < targetPreferences.length; indexTarget++) {
                    if (screenParam.length > targetPreferences[indexTarget] && screenParam[targetPreferences[indexTarget]] == presets[indexPresets][targetPreferences[indexTarget]]) {
                        matchCount++;
                    }
                }
                // All six bytes must agree. The loop stops at the first match, so the order of the
                // presets array decides any tie.
                if (matchCount == targetPreferences.length) {
                    indexMatch = indexPresets;
                    break;
                }
            }
        }

        @IdRes int id;
        switch (indexMatch) {
            case 0:
                //휴식 preset
                id = R.id.radio_rest;
                break;
            case 1:
                //공부 preset
                id = R.id.radio_study;
                break;
            case 2:
                //업무 preset
                id = R.id.radio_work;
                break;
            case 3:
                //트레이닝 preset
                id = R.id.radio_training;
                break;
            default:
                //그 외(프리셋 아닌 값)
                id = R.id.radio_custom;
                break;
        }

        return id;
    }

    private Switch vibrationSwitch;
    private Switch sedentarySwitch;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Nothing is edited before the device's settings have arrived.
        if (deviceParam == null) return;
        int id = buttonView.getId();
        if (buttonView instanceof RadioButton) {
            if (isChecked) {
                switch (id) {
                    case R.id.radio_rest:
                        // A copy is taken so later edits to screenParam don't change the shared
                        // preset constant. Choosing custom matches no case, so screenParam is kept
                        // as it is and only redrawn.
                        screenParam = Arrays.copyOf(PRESET_REST, PRESET_REST.length);
                        break;
                    case R.id.radio_study:
                        screenParam = Arrays.copyOf(PRESET_STUDY, PRESET_STUDY.length);
                        break;
                    case R.id.radio_work:
                        screenParam = Arrays.copyOf(PRESET_WORK, PRESET_WORK.length);
                        break;
                    case R.id.radio_training:
                        screenParam = Arrays.copyOf(PRESET_TRAINING, PRESET_TRAINING.length);
                        break;

                }
                refreshUI(false);
            }
        } else {
            //radio button이 아닌 컴포넌트
            if (id == R.id.vibration_switch) {
                // refreshUI(true) follows because editing a byte may make the screen stop matching
                // the selected preset, or start matching another.
                screenParam[4] = (byte) (isChecked ? 2 : 1);
                refreshUI(true);
            } else if (id == R.id.sedentary_switch) {
                screenParam[17] = (byte) (isChecked ? 1 : 2);
                refreshUI(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing is edited before the device's settings have arrived.
        if (deviceParam == null) return;
        int id = v.getId();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One picker layout is inflated per click and shared by whichever dialog the clicked case
        // opens.
        final View pickerView = inflater.inflate(R.layout.dialog_wheel_picker, null);
        switch (id) {
            case R.id.btn_poor_posture:
                if (BtService.isConnected()) {
                    // The angle screen is given the device's stored angle (deviceParam), not the
                    // possibly edited screenParam value.
                    int angle = deviceParam[2];
                    Intent intent = new Intent(DeviceSettingsActivity.this, PoorPostureActivity.class);
                    intent.putExtra(EXTRA_POOR_ANGLE, angle);
                    startActivityForResult(intent, REQUEST_CODE_POOR_ANGLE);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.do_nothing);
                } else {
                    new AlexDialogBuilder(this).setMessage(R.string.all_should_connect_alex_first).show();
                }
                break;

            case R.id.btn_vibration_length:
                // This is the same test refreshUI uses for the instant reminder label. In that
                // mode the length is fixed when the reminder time is chosen.
                if (screenParam[14] == 1
                        && screenParam[12] == 1) {
                    //즉시 잔소리일 때는 진동 길이를 설정할 수 없음
                    addDialog(new AlexDialogBuilder(this)
                            .setMessage(R.string.devicesetting_instant_vib_length_warning)
                            .setPositiveButton(R.string.confirm_confirm, null)
                            .show());
                    return;
                }

                final CharacterPickerView vibeLengthPicker = (CharacterPickerView) pickerView.findViewById(R.id.item_picker);
                // The map gives the byte value for each label, and the list fixes the order of the
                // wheel. Lookups go from the selected index to its label, then to its byte.
                final Map<String, Integer> vibeItemMap = new HashMap<>();
                vibeItemMap.put(getString(R.string.devicesetting_vibe_short), 2);
                vibeItemMap.put(getString(R.string.devicesetting_vibe_normal), 10);
                vibeItemMap.put(getString(R.string.devicesetting_vibe_long), 15);
                final List<String> vibeLabelList = new ArrayList<>();
                vibeLabelList.add(getString(R.string.devicesetting_vibe_short));
                vibeLabelList.add(getString(R.string.devicesetting_vibe_normal));
                vibeLabelList.add(getString(R.string.devicesetting_vibe_long));

                vibeLengthPicker.setPicker(vibeLabelList);
                vibeLengthPicker.setCyclic(false);
                // The wheel starts on the entry whose byte equals byte 3. If none does, the picker
                // keeps its default position.
                for (int index = 0; index < vibeLabelList.size(); index++) {
                    if (vibeItemMap.get(vibeLabelList.get(index)) == screenParam[3]) {
                        vibeLengthPicker.setCurrentItems(index, 0, 0);
                        break;
                    }
                }
                new AlexDialogBuilder(DeviceSettingsActivity.this)
                        .setView(pickerView)
                        .setTitle(R.string.devicesetting_set_vibe_length)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int index = vibeLengthPicker.getCurrentItems()[0];
                                // The chosen value is written only to byte 3, and refreshUI(true)
                                // then picks the matching radio button.
                                byte lengthByte = vibeItemMap.get(vibeLabelList.get(index)).byteValue();
                                screenParam[3] = lengthByte;
                                refreshUI(true);
                            }
                        })
                        .show();
                break;

            case R.id.btn_reminding_time:
                final CharacterPickerView picker = (CharacterPickerView) pickerView.findViewById(R.id.item_picker);
                // The labels and their byte values come from AlertTimeSetupActivity, so this
                // screen offers the same choices as that one.
                final Map<String, Integer> itemMap = AlertTimeSetupActivity.getRemindingTimeMap(DeviceSettingsActivity.this);
                final List<String> remindingTimeList = AlertTimeSetupActivity.getRemindingTimeList(itemMap);
                picker.setPicker(remindingTimeList);
                picker.setCyclic(false);
                picker.setOnOptionChangedListener(new OnOptionChangedListener() {
                    @Override
                    public void onOptionChanged(int index, int option2, int option3) {
                        // The instant vibration length warning is shown only while the first wheel
                        // entry is selected. It is the entry preselected below for the instant
                        // mode.
                        pickerView.findViewById(R.id.instant_vib_length_warning).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
                    }
                });

                L.v(TAG, "screenParam = " + Util.printToIntString(screenParam));
                // The wheel starts from the current mode. A single reminder selects entry 0
                // (instant) or 1 (the other one-time case). Otherwise it searches for the entry
                // whose value equals byte 8.
                if (screenParam[14] == 1) {
                    if (screenParam[12] == 1) {
                        picker.setCurrentItems(0, 0, 0);
                    } else {
                        picker.setCurrentItems(1, 0, 0);
                    }
                } else {
                    for (int index = 0; index < remindingTimeList.size(); index++) {
                        if (itemMap.get(remindingTimeList.get(index)) == screenParam[8]) {
                            picker.setCurrentItems(index, 0, 0);
                            break;
                        }
                    }
                }

                new AlexDialogBuilder(DeviceSettingsActivity.this)
                        .setView(pickerView)
                        .setTitle(R.string.alerttime_pick_alert_time)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int index = picker.getCurrentItems()[0];
                                byte timeByte = itemMap.get(remindingTimeList.get(index)).byteValue();
                                // The sign of the mapped value chooses the mode. A positive value
                                // is written to bytes 8 to 10 with byte 14 set to 2. Zero sets
                                // byte 14 to 1 and byte 12 to 2. A negative value sets both to 1.
                                if (timeByte > 0) {
                                    //일반 경우
                                    screenParam[8] = timeByte;
                                    screenParam[9] = timeByte;
                                    screenParam[10] = timeByte;
                                    screenParam[14] = 2;
                                } else if (timeByte == 0) {
                                    //3초의 경우
                                    screenParam[14] = 1;
                                    screenParam[12] = 2;
                                } else {
                                    //즉시 진동의 경우
                                    screenParam[14] = 1;
                                    screenParam[12] = 1;
                                    // 2 equals the value mapped to the short entry in the
                                    // vibration length dialog, so that dialog would preselect
                                    // short.
                                    screenParam[3] = 2;//즉시인 경우 진동길이는 짧게 고정
                                }
                                refreshUI(true);
                            }
                        })
                        .show();
                break;

            case R.id.btn_save_settings:
                new AlexDialogBuilder(this)
                        .setMessage(R.string.devicesetting_confirm_save_settings)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the edited array as it stands, including its zeroed bytes.
                                // The outcome is handled by onA5_settings, which sees isA5Get
                                // false and treats the reply as a completed save.
                                App.sendDataToDevice(TAG, DeviceSettingsActivity.this, screenParam);
                            }
                        })
                        .show();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_POOR_ANGLE) {
            if (resultCode == RESULT_OK) {
                int newPoorAngle = data.getIntExtra(EXTRA_POOR_ANGLE, -1);
                L.v(TAG, "onActivityResult() : new poor angle = " + newPoorAngle);
                if (newPoorAngle != -1) {
                    // Both copies are updated, so reopening the angle screen starts from the new
                    // angle and save sends it.
                    screenParam[2] = deviceParam[2] = (byte) newPoorAngle;
                    refreshUI(true);
                }
            } else if (resultCode == RESULT_CODE_DEVICE_DISCONNECTED) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Handles only the settings and disconnect broadcasts. It is registered in onResume and
     * unregistered in onPause, so it runs only while this screen is in the foreground.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG,
            new String[]{BluetoothSupport.ACTION_A5_SETTINGS, BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {
        @Override
        public void onAlexDisconnected() {

            // The dialog can't be cancelled, so the screen only closes through its confirm button.
            new AlexDialogBuilder(DeviceSettingsActivity.this)
                    .setMessage(R.string.all_got_disconnected_connect_again)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @Override
        public void onA5_settings(byte[] data) {
            L.v(TAG, "onA5_settings arrived : " + Util.printToIntString(data));

            // Both arrays are copies of the broadcast data, so edits to screenParam leave
            // deviceParam and the caller's array untouched.
            deviceParam = Arrays.copyOf(data, data.length);

            screenParam = Arrays.copyOf(data, data.length);
            for (int i = 0; i < screenParam.length; i++) {
                switch (i) {
                    //0=command, 2=poor degree, 3=vibration length, 4=vibration on/off,
                    //8~10=feeds, 12/14=reminding type, 17=sedentary mode
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 17:
                        //keep this byte
                        break;
                    default:
                        //reset others
                        screenParam[i] = 0;
                        break;
                }
            }
            L.d(TAG, "screenParam set as " + Util.printToIntString(screenParam));

            // isA5Get set means this is the reply to onResume's query, so the screen is just
            // redrawn with the preset selection recomputed. Otherwise the reply follows a save.
            if (isA5Get) {
                isA5Get = false;
                L.v(TAG, "isA5Get = FALSE");
                refreshUI(true);
            } else {
                L.v(TAG, "settings applied!");
                // After a save, the reply is recorded in the preference history and a toast
                // confirms it. The screen closes 500 ms later so the toast can be seen.
                processPreferenceHistory(TAG, data);

                Util.showToast(DeviceSettingsActivity.this, R.string.devicesetting_save_complete);

                //잠시 안내창이 나타나게 한 후에 액티비티 종료
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, TimeUnit.MILLISECONDS.toMillis(500));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        Util.unregisterLocalReceiver(TAG, this, receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the query is sent, so a fast reply is not missed.
        LocalBroadcastManager.getInstance(DeviceSettingsActivity.this).registerReceiver(receiver, receiver.getIntentFilter());
        // The query is sent only until settings have arrived. A resume with no reply yet sets the
        // flag again and repeats the query.
        if (deviceParam == null) {
            isA5Get = true;
            L.v(TAG, "isA5Get = TRUE");
            App.sendDataToDevice(TAG, DeviceSettingsActivity.this, BluetoothSupport.A5_SETTINGS);
        }
    }
}
