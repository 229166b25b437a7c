/*
 * Runs a guided link check of the saved Alex device and then submits the result together with the
 * user's contact details. Bluetooth is first restarted through the adapter-state receiver. A scan
 * then averages advertisement RSSI for 15 seconds, the app connects and fetches the device
 * settings with the A5 command, and in-connection RSSI is averaged for another 15 seconds.
 * Callbacks from the local receiver drive each step, while RssiTimer and the display timer run the
 * timed phases, and the shared rssiSum carries values between them. visibleView records which of
 * the three pages is shown, and both back and disconnect handling branch on it.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONObject;

public class DiagnosisActivity extends BaseToolbarActivity implements View.OnClickListener {
    private static final String TAG = "DiagnosisActivity";

    /**
     * Length in seconds of each measurement phase, both scanning and in connection; it also sets
     * the start of the on-screen countdowns and is sent with the report.
     */
    private static final int RSSI_SCAN_PERIOD_IN_SECOND = 15;
    /**
     * True from onCreate until Bluetooth is back on; while it is set, adapter state changes
     * re-enable the adapter and then start the scan.
     */
    private boolean bluetoothOffRequested = false;
    /**
     * Set only when the user confirms leaving while connected, so that onAlexDisconnected finishes
     * the activity instead of treating the drop as a lost link.
     */
    private boolean disconnectRequested = false;
    private boolean isAlexAlreadyInConnection = false;
    /**
     * False until the first onDeviceFound; that first hit only restarts the scan and is not
     * counted.
     */
    private boolean isAlexFound = false;
    /**
     * Hits counted during the scan phase; divisor for scanRssi and sent with the report.
     */
    private int scannedCount = 0;
    /**
     * Sum of absolute RSSI values, first of scan hits and then, after a reset when the scan phase
     * ends, of in-connection replies.
     */
    private int rssiSum = 0;
    private int rssiReplyCount = 0; // replies to the in-connection RSSI requests
    /**
     * Non-null while the scan phase runs; onDeviceFound uses null to start that phase only once.
     */
    private Date rssiStartDate = null;
    private RssiTimer rssiTimer = null;
    private View loadingCircle;
    /**
     * Scan record of the latest hit, passed to connect when the scan phase ends.
     */
    private byte[] manufData;
    /**
     * Its tag holds the remaining seconds of whichever countdown is running, as an Integer.
     */
    private TextView progressDisplay;
    /**
     * Tracks the page on screen, so back presses and disconnects know which step the user is in.
     */
    @IdRes private int visibleView = R.id.diagnose_page_1;

    // values to be sent using diagnosis page
    private String contactEmail;
    private String phone;
    private String symptomDesc;
    private double scanRssi; // result of RSSI in scanning
    private double commRssi; // result of RSSI in connection
    private String deviceAddress;
    private String deviceSettings;
    private int fwVerCode;
    private int battery;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        setToolbar(R.string.diagnosis_title, R.color.home_toolbar);
        loadingCircle = findViewById(R.id.loading_circle);
        registerOnClickListener(R.id.diagnosis_btn_start);
        registerOnClickListener(R.id.diagnosis_btn_submit);
        registerOnClickListener(R.id.diagnosis_btn_exit_result);

        // turn on BT always
        isAlexAlreadyInConnection = BtService.isConnected();
        showLoadingCircle(true);
        // Passes true when the adapter is off and false when it is on; aclDisconnectedReceiver
        // then re-enables the adapter on STATE_OFF and starts the scan on STATE_ON.
        BtService.enableBluetooth(!BtService.isBluetoothEnabled());
        progressDisplay = findViewById(R.id.diagnosis_progress);
        progressDisplay.setText(R.string.diagnosis_initializing_bluetooth);
        // The adapter state receiver is registered in onStart, which runs after this, so it sees
        // the coming state changes with the flag already set.
        bluetoothOffRequested = true;
    }

    @Override
    public void onClick(View v) {
        // Submit sends the report and, on success, moves from page 2 to page 3; exit closes the
        // activity.
        switch (v.getId()) {
            case R.id.diagnosis_btn_submit:
                // submits result test to server
                if (validateInput()) {
                    // Sends the entered contact data with all values gathered during measurement;
                    // on a server error the user stays on page 2 and can submit again.
                    DAO.getInstance().insertDiagnosisResult(TAG, contactEmail, phone, symptomDesc,
                            deviceAddress, deviceSettings, fwVerCode, scanRssi, commRssi, scannedCount,
                            RSSI_SCAN_PERIOD_IN_SECOND, battery, new DAO.AlexJsonListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // displays next page for simple thank you message
                                    findViewById(R.id.diagnose_page_2).setVisibility(View.GONE);
                                    findViewById(R.id.diagnose_page_3).setVisibility(View.VISIBLE);
                                    visibleView = R.id.diagnose_page_3;
                                }
                            }, new DAO.AlexErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // notify user
                                    addDialog(new AlexDialogBuilder(DiagnosisActivity.this)
                                            .setTitle(R.string.all_attention)
                                            .setMessage(R.string.diagnosis_try_again_later)
                                            .setPositiveButton(R.string.confirm_confirm, null)
                                            .setCancelable(false)
                                            .show());
                                }
                            });
                }

                break;
            case R.id.diagnosis_btn_exit_result:
                // leave the result page
                finish();

                break;
        }

    }

    /**
     * Reads the three fields into the report fields and checks them in order: email present,
     * symptom present, email well formed, then phone. Only the first failing check shows a dialog.
     * The phone is optional, but if one is given it must start with '+' and pass
     * Util.isValidPhone, so "010-1234-5678" is rejected while an empty phone passes.
     */
    private boolean validateInput() {
        contactEmail = getEditTextText(R.id.input_email);
        phone = getEditTextText(R.id.input_phone);
        symptomDesc = getEditTextText(R.id.input_diagnose_cause);
        // 이메일 칸이 비어 있는 경우
        if (contactEmail.isEmpty()) {
            showWarningDialog(R.string.diagnosis_error_email_is_missing);
        } else if (symptomDesc.isEmpty()) {
            showWarningDialog(R.string.diagnosis_error_symptom_is_missing);
        } else if (!Util.isValidEmail(contactEmail)) { // 이메일 형식에 맞지 않는 경우
            showWarningDialog(R.string.email_malformatted);
        } else if (!phone.isEmpty() && (!phone.startsWith("+") || !Util.isValidPhone(phone))) {
            showWarningDialog(R.string.diagnosis_error_phone_is_malformatted);
        } else {
            // 모두 정상인 경우 여기로 나옴
            return true;
        }

        return false;
    }

    private void showLoadingCircle(boolean show) {
        loadingCircle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 1.5초 후에 Runnable을 실행시켜주는 함수
     * @param runnable 날려보낼 Runnable
     */
    private void pauseAndRun(final Runnable runnable) {
        // The Handler binds to the looper of the calling thread, which must have one; after 1500
        // ms the runnable is handed to the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DiagnosisActivity.this.runOnUiThread(runnable);

            }
        }, TimeUnit.MILLISECONDS.toMillis(1500));
    }

    /**
     * Resets the service, then scans for the saved device address with a 15000 ms timeout; a
     * timeout reaches onScanTimedOut, which ends the diagnosis.
     */
    private void readRssiWhileScanning() {
        L.v(TAG, "readRssiWhileScanning() called with: ");
        App.getService().initialize();
        App.getService().startScan(BtService.SCANMODE.CERTAIN, SharedPrefs.getDeviceAddress(),
                TimeUnit.SECONDS.toMillis(RSSI_SCAN_PERIOD_IN_SECOND));
        progressDisplay.setText(R.string.diagnosis_finding_alex);
        showLoadingCircle(true);
    }

    /**
     * Subscribes through the local broadcast manager to connection, scan, RSSI and A5 settings
     * events from the Bluetooth service; each callback advances the diagnosis by one step.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED, BluetoothSupport.ACTION_DEVICE_FOUND,
            BluetoothSupport.ACTION_RSSI_SIGNAL, BluetoothSupport.ACTION_A5_SETTINGS,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED, BluetoothSupport.ACTION_ALEX_CONNECTED,
            BluetoothSupport.ACTION_BTSCAN_TIMED_OUT}) {
        // Failed connection attempts since the activity started, shared by all retries.
        private int failedTrialCount = 0;

        @Override
        public void onConnectionTrialFailed(String macAddress, byte[] data) {
            L.v(TAG, "onConnectionTrialFailed() called with: deviceAddress = [" + macAddress + "], scanRecord = [" + data + "]");
            App.reportError("Conn_trial_failed");
            // This retries at once with the same address and scan record, three attempts in all.
            // After that the diagnosis ends as when the Alex is not found.
            if (++failedTrialCount < 3) {
                App.getService().connect(macAddress, data);
            } else {
                onScanTimedOut();
            }
        }

        @Override
        public void onAlexConnected(boolean verified, Boolean shouldUpdateFirmware, File firmware,
                                    boolean shouldUpdateApp, int battery, int versionCode) {
            L.v(TAG, "onAlexConnected() called with: shouldTerminate = [" + verified + "], fwUpdateAvailable = [" + shouldUpdateFirmware + "], fwFile = [" + firmware + "], appUpdateRequired = [" + shouldUpdateApp + "], battery = [" + battery + "], fwVer = [" + versionCode + "]");
            // Waits 1.5 s after the link is up before asking for the settings; (byte) -91 is 0xA5,
            // and the reply arrives in onA5_settings.
            pauseAndRun(new Runnable() {
                @Override
                public void run() {
                    progressDisplay.setText(R.string.diagnosis_retreving_a5_settings);
                    // A5 command: request device settings
                    App.sendDataToDevice(TAG, DiagnosisActivity.this, (byte) -91);
                }
            });
        }

        @Override
        public void onAlexDisconnected() {
            L.v(TAG, "onAlexDisconnected() called with: ");
            // Only the user's exit choice sets this flag, so any other drop is handled as a lost
            // link.
            if (disconnectRequested) {
                // disconnect was requested by user who clicked back button
                // terminate activity when disconnect completes
                finish();
            } else {
                // connection could be lost even before A5 command exchange is finished
                boolean isAnyViewShown = visibleView == R.id.diagnose_page_1;
                // Once page 2 or 3 is shown the measurement is complete, and a later drop is
                // ignored.
                if (isAnyViewShown) {
                    // The measurement cannot go on without the link.
                    if (rssiTimer != null) rssiTimer.cancel();
                    Util.showToast(DiagnosisActivity.this, R.string.diagnosis_disconnected_try_again);
                    App.reportError("DISCONNECTED");
                }

            }

        }

        @Override
        public void onA5_settings(byte[] values) {
            L.v(TAG, "onA5_settings() called with: data = " + Util.printToIntString(values));
            // Drops the first byte and joins the rest with colons; for example, [5, 1, 2, 30]
            // becomes "[1, 2, 30]" and then "1:2:30". An empty array makes copyOfRange throw,
            // because its start index 1 would exceed the length.
            deviceSettings = Arrays.toString(Arrays.copyOfRange(values, 1, values.length))
                    .replace(", ", ":")
                    .replace("[", "")
                    .replace("]", "");
            L.i(TAG, "deviceSettings = " + deviceSettings);
            // Relies on rssiTimer having been created when the scan phase started; the
            // in-connection phase begins 1.5 s after the settings arrive.
            pauseAndRun(new Runnable() {
                @Override
                public void run() {
                    rssiTimer.readRssiInConnection();
                }
            });
        }

        @Override
        public void onReadRssi(int rssiBT) {
            L.v(TAG, "onReadRssi() called with: rssi = [" + rssiBT + "]");
            // Absolute values are summed and the sign is restored when averaging; for example,
            // replies of -60 and -70 add 130 and give -65.0.
            rssiSum += Math.abs(rssiBT);
            ++rssiReplyCount;
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, boolean isFound, boolean isTwoPressed, int pinCode) {
            // The first hit only restarts the scan with no timeout (-1) and is not counted; later
            // hits are measured.
            if (!isAlexFound) {
                isAlexFound = true;
                // stop scan process with full scan mode
                App.getService().stopScan();
                App.getService().startScan(BtService.SCANMODE.CERTAIN, SharedPrefs.getDeviceAddress(), -1);
            } else {
                // on certain scan
                if (rssiStartDate == null) {
                    rssiStartDate = new Date();
                    rssiTimer =  new RssiTimer();
                    rssiTimer.startMonitorScanRssi();
                    // The countdown shows 15 down to 0, one step per second, and cancels itself on
                    // the tick that reads -1.
                    progressDisplay.setTag(RSSI_SCAN_PERIOD_IN_SECOND);
                    timerDisplayTimer = new Timer();
                    timerDisplayTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            DiagnosisActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int val = (int) progressDisplay.getTag();
                                    if (val <= -1) {
                                        // when time is over
                                        timerDisplayTimer.cancel();
                                        timerDisplayTimer.purge();
                                        timerDisplayTimer = null;
                                    } else {
                                        progressDisplay.setText(String.format(
                                                getString(R.string.diagnosis_measuring_rssi_before_connection),
                                                val, getString(R.string.second_short)));
                                    }
                                    --val;
                                    progressDisplay.setTag(val);
                                }
                            });

                        }
                    }, 0, TimeUnit.SECONDS.toMillis(1));
                }
                // Every hit after the first is counted, including the one that started the phase.
                ++scannedCount;
                rssiSum += Math.abs(rssi);
                manufData = scanRecord;

                L.v(TAG, "onDeviceFound() called with: device = [" + device + "], rssi = [" + rssi + "], scanRecord = [" + scanRecord + "], alreadyRegistered = [" + isFound + "], doubleClicked = [" + isTwoPressed + "], battery = [" + pinCode + "]");
            }
        }

        @Override
        public void onScanTimedOut() {
            // Reached both on a scan timeout and after the third failed connection attempt; the
            // non-cancelable dialog leaves only the exit path, which resets the service and
            // finishes.
            addDialog(new AlexDialogBuilder(DiagnosisActivity.this)
                    .setMessage(R.string.connection_device_not_found_direction)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoadingCircle(false);
                            App.reportError("scan_failed");
                            App.getService().initialize();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show());
        }
    };
    /**
     * Drives the scan-phase countdown; it nulls itself once the count passes zero and is cancelled
     * in onDestroy.
     */
    private Timer timerDisplayTimer;

    /**
     * Listens for system adapter state changes and completes the Bluetooth restart begun in
     * onCreate.
     */
    private final BroadcastReceiver aclDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int prevBtState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    final int currBtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    L.i(TAG, "BT prev[" + BluetoothSupport.parseBluetoothState(prevBtState) + "] --> curr["
                            + BluetoothSupport.parseBluetoothState(currBtState) + "]");
                    // The flag is cleared 1.5 s after STATE_ON, so later adapter changes no longer
                    // start the scan again.
                    if (bluetoothOffRequested) {
                        if (currBtState == BluetoothAdapter.STATE_OFF)
                            BtService.enableBluetooth(true);
                        else if (currBtState == BluetoothAdapter.STATE_ON) {
                            showLoadingCircle(false);
                            pauseAndRun(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothOffRequested = false;
                                    readRssiWhileScanning();
                                }
                            });

                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers are active only between onStart and onStop, so events arriving while the
        // activity is stopped are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        registerReceiver(aclDisconnectedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver);
        // unregisterReceiver throws if the receiver is not registered, and that case is swallowed.
        try {
            unregisterReceiver(aclDisconnectedReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showWarningDialog(@StringRes int messageId) {
        addDialog(new AlexDialogBuilder(this).setMessage(messageId).setPositiveButton(R.string.confirm_confirm, null).show());
    }

    @Override
    public void onBackPressed() {
        // Page 1 is the measurement, page 2 the report form and page 3 the thank-you page.
        switch (visibleView) {
            case R.id.diagnose_page_1:
                // ask user whether to stop the process in progress
                // if user choose to stay, do nothing
                showExitDialog(R.string.diagnosis_dialog_stop_process_in_progress);
                break;
            case R.id.diagnose_page_2:
                // ask user whether to abort the report
                // if user choose to stay, do nothing
                showExitDialog(R.string.diagnosis_dialog_abort_report);
                break;
            case R.id.diagnose_page_3:
                // in this case, user done the task
                // back is ignored on the result page
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Choosing "no" closes the dialog and leaves the user on the current page.
     */
    private void showExitDialog(@StringRes int messageId) {
        addDialog(new AlexDialogBuilder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If connected, finishing is deferred to onAlexDisconnected. A connection
                        // still in progress is dropped by initialize().
                        App.getService().stopScan();
                        if (BtService.isConnected()) {
                            disconnectRequested = true;
                            App.getService().disconnect(true);
                        } else {
                            App.getService().initialize();
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_no, null)
                .show());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel discards the pending tasks, so a phase-end task cannot touch views after the
        // activity is gone.
        if (rssiTimer != null) {
            L.w(TAG, "rssiTimer.cancel(), purge()");
            rssiTimer.cancel();
            rssiTimer.purge();
        }
        if (timerDisplayTimer != null) timerDisplayTimer.cancel();
        // Reported on every exit, whichever page was reached.
        App.reportError("Diagnosis_result");
    }

    /**
     * Runs both timed phases on one timer thread, so a single cancel stops whichever phase is
     * pending. Its tasks switch to the UI thread before touching views or activity fields.
     */
    private class RssiTimer extends Timer {
        private Date rssiInConnectionStartDate = null;
        private TimerTask readRssiTimerTask;

        /**
         * After 15 s plus 400 ms the scan phase ends: the scan average is computed and a
         * connection to the saved address begins. scannedCount is at least 1 here, because the hit
         * that started the phase was counted.
         */
        void startMonitorScanRssi() {
            L.v(TAG, "startMonitorScanRssi() called with: ");
            schedule(new TimerTask() {
                @Override
                public void run() {
                    DiagnosisActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // connect
                            rssiStartDate = null;
                            // For example, 30 hits whose absolute values sum to 2100 give -70.0;
                            // rssiSum is then reset so the connection phase starts from zero.
                            scanRssi = -rssiSum * 1.0 / scannedCount;
                            rssiSum = 0;
                            L.i(TAG, "15초간 " + scannedCount + "번 발견, 평균 rssi 감도 : " + scanRssi);
                            // do connecting!
                            progressDisplay.setText(R.string.diagnosis_connecting_alex);
                            App.getService().stopScan();
                            // Reuses the last scan record; failures come back through
                            // onConnectionTrialFailed.
                            App.getService().connect(SharedPrefs.getDeviceAddress(), manufData);
                        }
                    });

                }
            }, TimeUnit.SECONDS.toMillis(RSSI_SCAN_PERIOD_IN_SECOND) + 400);
        }

        /**
         * Runs the 15 s in-connection phase. Each second an RSSI request is sent and the countdown
         * is shown, replies accumulate in onReadRssi, and a one-shot task at 15 s stops the
         * requests and moves to the report page.
         */
        void readRssiInConnection() {
            L.v(TAG, "readRssiInConnection() called with: ");
            progressDisplay.setTag(RSSI_SCAN_PERIOD_IN_SECOND);
            rssiInConnectionStartDate = new Date();
            readRssiTimerTask = new TimerTask() {
                @Override
                public void run() {
                    BtService.requestRssi();
                    DiagnosisActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int val = (int) progressDisplay.getTag();
                            // Negative values are not shown, so the display stops at 0 while the
                            // tag keeps counting down.
                            if (val >= 0) {
                                progressDisplay.setText(String.format(
                                        getString(R.string.diagnosis_measuring_rssi_in_connection),
                                        val, getString(R.string.second_short)));
                            }
                            progressDisplay.setTag(--val);
                        }
                    });

                }
            };
            scheduleAtFixedRate(readRssiTimerTask, 0, TimeUnit.SECONDS.toMillis(1));
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only the request task is cancelled; the timer itself stays alive until
                    // onDestroy.
                    readRssiTimerTask.cancel();
                    DiagnosisActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This divides by the number of onReadRssi replies. For example, 14
                            // replies of -65 sum to 910 and give -65.0; no reply gives 0.
                            commRssi = -rssiSum * 1.0 / Math.max(1, rssiReplyCount);
                            // Battery, firmware version and address for the report are read from
                            // the connected device.
                            battery = BtService.getDevice().getBatteryLevel();
                            fwVerCode = BtService.getDevice().getFwVersionCode();
                            deviceAddress = BtService.getDevice().getDeviceAddress();
                            L.i(TAG, "15초간 15번 시도, 평균 rssi 감도 : " + commRssi);
                            progressDisplay.setText(R.string.diagnosis_done_title);
                            // Moving to page 2 also makes a later disconnect harmless and changes
                            // what back does.
                            findViewById(R.id.diagnose_page_1).setVisibility(View.GONE);
                            findViewById(R.id.diagnose_page_2).setVisibility(View.VISIBLE);
                            visibleView = R.id.diagnose_page_2;
                        }
                    });

                }
            }, TimeUnit.SECONDS.toMillis(RSSI_SCAN_PERIOD_IN_SECOND));
        }
    }
}
