/*
 * Runs the step of device registration that finds and connects to an Alex device. onCreate starts
 * in the looking state with a spinning indicator. onStart registers the local broadcast receiver
 * and starts a BLE scan, and the receiver's callbacks move the screen forward through
 * showStepScreen. The first device reported ends the looking state, and the scan restarts with no
 * timeout while waiting for a double click. The next Alex report with enough battery starts a
 * connection, and the connected callback arms the setup button, which leads to DfuActivity,
 * CalibrationActivity or an offline warning. The receiver and onStart both read currentStatus, so
 * the state must change before the scan that depends on it starts.
 */
package kr.co.dorlavio.alexplus.screen.register_device;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.processbutton.iml.ActionProcessButton;

import java.io.File;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.screen.DfuActivity;
import kr.co.dorlavio.alexplus.screen.account.CalibrationActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;
import kr.co.dorlavio.alexplus.widget.NotoTextView;

/**
 * 단말기 등록 절차 중, 알렉스를 찾고 선택하는 액티비티
 */
public class DeviceRegisterActivity extends BaseToolbarActivity {

    private static final String TAG = "DeviceRegisterActivity";

    /**
     * Read once from the launching intent, defaulting to false. Each exit path uses it to choose
     * between finishAffinity, which closes the whole task, and finish, which returns to the
     * previous screen. It also controls the back button and the back-press dialog.
     */
    private boolean isFirstDeviceRegisterMode;

    // View
    private ActionProcessButton btn;

    // Enum
    private enum Status {
        /**
         * Initial state, set in onCreate. In this state any device report moves on to step 2,
         * whether or not it is an Alex, and only in this state does a scan timeout show the
         * not-found dialog.
         */
        LOOKING_FOR_ALEX,
        /**
         * Entered only from showStepScreen(2). Here the scan runs without a timeout, and only Alex
         * reports with enough battery lead to a connection.
         */
        WAITING_FOR_DOUBLE_CLICK,
    }

    // Variable
    private Status currentStatus;

    /**
     * Registered in onStart and unregistered in onStop, so its callbacks arrive only while the
     * activity is started. It is also unregistered before moving to CalibrationActivity.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_BTSCAN_TIMED_OUT,
            BluetoothSupport.ACTION_DEVICE_FOUND,
            BluetoothSupport.ACTION_ALEX_CONNECTED,
            BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED
    }) {
        @Override
        public void onAlexDisconnected() {
            // Guards against showing a dialog on an activity that is already closing.
            if (!DeviceRegisterActivity.this.isFinishing()) {
                new AlexDialogBuilder(DeviceRegisterActivity.this)
                        .setMessage(R.string.all_disconnected_start_over)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // In first-registration mode there is no earlier screen to return
                                // to, so the whole task closes; otherwise only this screen closes.
                                if (isFirstDeviceRegisterMode)
                                    finishAffinity();
                                else
                                    finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public void onConnectionTrialFailed(String address, byte[] scanRecord) {
            // Retries the same address with the same scan record after each failed trial, with no
            // limit in this code, so attempts continue until a connected or disconnected event.
            App.getService().connect(address, scanRecord);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, boolean
                isOADMode, boolean isAlex, int batteryMilliVolt) {
            // Any device found ends this state. Stopping the scan first and then calling
            // showStepScreen(2) replaces the timed scan with one that has no timeout.
            if (currentStatus == Status.LOOKING_FOR_ALEX) {
                // 기기 하나 찾음
                App.getService().stopScan();
                showStepScreen(2);
            } else if (currentStatus == Status.WAITING_FOR_DOUBLE_CLICK) {
                if (!isAlex) return; // 알렉스가 아닌 기기는 관심없음.

                // Stopping the scan before the dialog means no more reports arrive while the user
                // reads it. The return below leaves this callback without connecting.
                if (!BtService.isBatteryEnoughToConnect(batteryMilliVolt)) {
                    App.getService().stopScan();

                    L.w(TAG, "battery too low to connect : " + batteryMilliVolt);
                    new AlexDialogBuilder(DeviceRegisterActivity.this)
                            .setMessage(R.string.deviceregister_battery_too_low_charge_and_try_again)
                            .setPositiveButton(R.string.deviceregister_quit_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (isFirstDeviceRegisterMode) {
                                        L.e(TAG, "exiting... isFirstDeviceRegisterMode = " + isFirstDeviceRegisterMode);
                                        finishAffinity();
                                    } else {
                                        L.e(TAG, "exiting... isFirstDeviceRegisterMode = " + isFirstDeviceRegisterMode);
                                        finish();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // Connects to the double-clicked Alex; step 3 only changes the progress button to
                // show "connecting".
                App.getService().connect(device.getAddress(), scanRecord);

                showStepScreen(3);
            }
        }

        @Override
        public void onAlexConnected(boolean terminated, Boolean fwUpdateAvailable, File fwFile, boolean appUpdateRequired, int batteryMilliVolt, int fwVerCode) {
            L.v(TAG, "onAlexConnected() called with: shouldTerminate = [" + terminated + "], fwUpdateAvailable = [" + fwUpdateAvailable + "], fwFile = [" + fwFile + "], appUpdateRequired = [" + appUpdateRequired + "], battery = [" + batteryMilliVolt + "], fwVerCode = [" + fwVerCode + "]");
            L.i(TAG, "Alex connected!");

            // The listener is set here, not in onCreate, because it captures this connection's
            // firmware flag, file and app-update flag. A later connection replaces it with new
            // values.
            findViewById(R.id.btn_start_device_setup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Handles three cases: null leads to the offline warning, true leads to DFU or
                    // the app-update prompt, and false leads to calibration.
                    if (fwUpdateAvailable != null) {
                        if (fwUpdateAvailable) {
                            // 펌웨어 업데이트 필요
                            if (appUpdateRequired) {
                                // 앱 업데이트 필요
                                new AlexDialogBuilder(DeviceRegisterActivity.this)
                                        .setMessage(R.string.deviceregister_please_update_app_first_for_dfu)
                                        .setPositiveButton(R.string.deviceregister_app_update, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // 플레이스토어에서 알렉스 앱 다운로드
                                                dialogInterface.dismiss();
                                                Util.guideAppUpdate(DeviceRegisterActivity.this);
                                                // After sending the user to update the app, the
                                                // whole task closes rather than continuing
                                                // registration with an outdated app.
                                                finishAffinity();
                                            }
                                        })
                                        .show();
                            } else {
                                // 펌웨어 업데이트 진행
                                Intent intent = new Intent(DeviceRegisterActivity.this, DfuActivity.class);
                                // The firmware file travels to DfuActivity with both flags, so
                                // registration can continue there in the same mode.
                                intent.putExtra(DfuActivity.EXTRA_FW_FILE, fwFile);
                                intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, isFirstDeviceRegisterMode);
                                intent.putExtra(Const.EXTRA_REGISTRATION, true);
                                startActivitySlideInFromRight(intent);
                                finish();// DfuActivity로 넘어가면 더이상 이 액티비티가 필요 없음.
                            }

                        } else {
                            // 펌웨어 업데이트 필요 없음. ▶ 앱 정보 교정 진행
                            Util.unregisterLocalReceiver(TAG, DeviceRegisterActivity.this, receiver);
                            // The receiver was unregistered just before this, so no further Alex
                            // events reach this activity while it finishes.
                            Intent intent = new Intent(DeviceRegisterActivity.this, CalibrationActivity.class);
                            intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, isFirstDeviceRegisterMode);
                            intent.putExtra(Const.EXTRA_REGISTRATION, true);
                            startActivitySlideInFromRight(intent);
                            finish();// CalibrationActivity로 넘어가면 더이상 이 액티비티가 필요 없음.
                        }
                    } else {
                        // 서버 연결이 안되서 fwFile 번들이 없는 경우
                        new AlexDialogBuilder(DeviceRegisterActivity.this)
                                .setMessage(R.string.deviceregister_offline_warning)
                                .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (isFirstDeviceRegisterMode)
                                            finishAffinity();
                                        else
                                            finish();
                                    }
                                })
                                .show();
                    }
                }
            });
            // Step 4 reveals the setup button whose listener was set just above.
            showStepScreen(4);
        }

        @Override
        public void onScanTimedOut() {
            // The timeout matters only while looking. In the waiting state the scan has no
            // timeout.
            if (currentStatus == Status.LOOKING_FOR_ALEX) {
                // A progress of 100 shows the button as complete, ending the in-progress look
                // while the dialog is up.
                btn.setProgress(100);
                addDialog(new AlexDialogBuilder(DeviceRegisterActivity.this)
                        .setTitle(R.string.connection_device_not_found)
                        .setMessage(R.string.connection_device_not_found_direction)
                        .setPositiveButton(R.string.connection_let_me_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 현재 리시버에서 계속 연결 시도를 하고 있음. ▶ 참고 : `.onConnectionTrialFailed(address, scanRecord)`
                                // 그래서 이 기능만으로도 충분
                                btn.setProgress(1);
                                // Retrying restores the in-progress button and starts a new scan
                                // with the normal period, so another timeout can bring this dialog
                                // back.
                                btn.setVisibility(View.VISIBLE);
                                // The location permission is only checked and logged after the
                                // scan starts; the scan runs either way.
                                App.getService().startScan(BtService.SCANMODE.ALL, BtService.SCAN_PERIOD_IN_MILLIS);
                                if (ContextCompat.checkSelfPermission(DeviceRegisterActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    L.e(TAG, "Location permission is missing");
                                }
                                // Every retry reports a scan timeout.
                                App.reportError("Scan_timed_out");
                            }
                        })
                        .setCancelable(false)
                        .show());
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The tag is set before super.onCreate, so it is already available while the base class
        // runs its own onCreate.
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_register);
        setToolbar(R.string.deviceregister_connect_alex, R.color.action_bar_bg_intro);

        // When the extra is missing, the screen behaves as adding a further device: the back
        // button shows and exits call finish.
        isFirstDeviceRegisterMode = getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false);

        // 스캔 진행 상황 표시 버튼
        btn = findViewById(R.id.btn_searching_alex);
        // In ActionProcessButton, a value from 1 to 99 shows progress and 100 shows completion, so
        // 1 starts the button in its scanning state.
        btn.setProgress(1);

        // 검색중 아이콘 회전시키기
        View scanningIndicator = findViewById(R.id.scanning_indicator);
        // Rotates from 0 to 359 degrees around the view's centre (0.5 of its own width and
        // height). With a 1000 ms duration, infinite repeat and a linear interpolator, it turns
        // steadily once per second.
        RotateAnimation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        scanningIndicator.setAnimation(rotation);

        // Set before onStart runs, so the first scan uses the normal timed period.
        currentStatus = Status.LOOKING_FOR_ALEX;

        // Only a later registration can go back. First registration relies on the exit dialog in
        // onBackPressed.
        if (!isFirstDeviceRegisterMode)
            showBackButton();
    }

    /**
     * @param step : 1(does not change layout) |   2(looking for alex -> alex has been found) |    3(alex has been found -> connect to alex) |   4(connecting -> connection complete)
     */
    private void showStepScreen(int step) {
        // Each step changes views and, for step 2, the state. Step 2 also restarts the scan
        // without a timeout, step 3 only relabels the progress button, and step 4 shows the setup
        // button. Step 1 and any other value change nothing.
        NotoTextView tvHeader = findViewById(R.id.tv_header);
        NotoTextView tvDesc = findViewById(R.id.tv_desc);
        View imgContainerScanning = findViewById(R.id.img_container_scanning);
        View imgContainerDoubleClick = findViewById(R.id.img_container_double_click);
        View imgContainerComplete = findViewById(R.id.img_container_complete);

        switch (step) {
            case 1:
                // do nothing
                break;
            case 2:
                imgContainerScanning.setVisibility(View.INVISIBLE);
                imgContainerDoubleClick.setVisibility(View.VISIBLE);
                tvHeader.setText(R.string.connection_alex_has_been_found);
                tvDesc.setText(R.string.connection_please_double_click_alex);
                tvHeader.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);

                currentStatus = Status.WAITING_FOR_DOUBLE_CLICK;

                App.getService().startScan(BtService.SCANMODE.ALL, -1); // -1 : 스캔 timeout 무시 (스캔을 계속 진행)
                break;
            case 3:
                btn.setText(R.string.connection_connecting);
                btn.setVisibility(View.VISIBLE);
                break;
            case 4:
                imgContainerDoubleClick.setVisibility(View.INVISIBLE);
                imgContainerComplete.setVisibility(View.VISIBLE);
                tvHeader.setText(R.string.deviceregister_connection_complete);
                tvDesc.setText(R.string.deviceregister_now_adjust_settings_for_you);

                findViewById(R.id.btn_start_device_setup).setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before the scan starts, so results from the first moments of
        // the scan are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());

        // Every onStart starts a scan, including when returning to this screen: with the normal
        // period, or without a timeout while waiting for the double click, as showStepScreen(2).
        App.getService().startScan(BtService.SCANMODE.ALL, currentStatus == Status.WAITING_FOR_DOUBLE_CLICK ? -1 : BtService.SCAN_PERIOD_IN_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scan stops with the receiver, whose results it would lose; onStart starts it again.
        Util.unregisterLocalReceiver(TAG, this, receiver);
        App.getService().stopScan();
    }

    @Override
    public void onBackPressed() {
        // 알렉스 디바이스를 새로 등록하고 있던 중이라면, 해당 기기 등록을 중지함.
        if (!isFirstDeviceRegisterMode) {
            // Stopping a later registration asks for confirmation, then calls the service's
            // initialize before the default back handling closes this screen.
            addDialog(new AlexDialogBuilder(this)
                    .setMessage(R.string.deviceregister_stop_registration)
                    .setNegativeButton(R.string.confirm_no, null)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            App.getService().initialize();
                            DeviceRegisterActivity.super.onBackPressed();
                        }
                    })
                    .show());
        } else {
            // During first registration, going back means leaving the app, so confirming closes
            // the whole task.
            addDialog(new AlexDialogBuilder(this)
                    .setMessage(R.string.sure_to_exit_app)
                    .setNegativeButton(R.string.confirm_no, null)
                    .setPositiveButton(kr.co.dorlavio.alexplus.R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAffinity();
                        }
                    })
                    .show());
        }
    }
}
