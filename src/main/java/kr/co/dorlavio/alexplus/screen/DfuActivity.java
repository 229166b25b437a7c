/*
 * Walks a connected Alex device through a firmware update and back into a normal connection. A tap
 * on the main button checks that the device is unbonded. It then records the device's address and
 * firmware version and sends it the init-DFU command. When the device drops its link, the system
 * ACL-disconnect broadcast for that address starts the DFU library's service with the firmware
 * file from the intent. On completion, a ten-second scan for the same address leads, through the
 * app's local broadcasts, to a reconnect, the done screen and a firmware-history record. The
 * dfuCommandSent flag and the deviceAddress field carry state between the button handler, both
 * receivers and the progress listener.
 */
package kr.co.dorlavio.alexplus.screen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.dd.processbutton.iml.ActionProcessButton;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.DfuService;
import kr.co.dorlavio.alexplus.E;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.screen.account.CalibrationActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import no.nordicsemi.android.dfu.DfuLogListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;

public class DfuActivity extends BaseToolbarActivity implements View.OnClickListener {
    /**
     * Intent key for the firmware File, passed as a Serializable. onCreate reads it and startDfu
     * hands its absolute path to the DFU initiator.
     */
    public static final String EXTRA_FW_FILE = "kr.co.dorlavio.alexplus.extra.fw_file";
    public static final int REQUEST_DFU_ACTIVITY = 4576;
    /**
     * Threshold for readyForDfu. The comparison there is strict, so a battery of exactly this
     * value does not qualify.
     */
    private static final int MIN_BATTERY_PERCENT_FOR_DFU = 20;
    private static final String TAG = DfuActivity.class.getSimpleName();

    private TextView header;
    private TextView desc;
    private Button btnGotoNext;
    private ActionProcessButton btnDfuInProgress;

    private File fwFile;

    /**
     * Stays -1 until showScreen(1) reads the connected device's version code. onAlexConnected
     * sends it as the "before" value of the update history.
     */
    private int fwVerBefore = -1;

    /**
     * Set once the init-DFU command has gone out and cleared on the first progress report. While
     * it is set, an ACL disconnect from deviceAddress starts the DFU, and an Alex-disconnected
     * broadcast shows no dialog.
     */
    private boolean dfuCommandSent = false;
    /**
     * Decides the exits. In registration, failures close the whole task with finishAffinity, and
     * the setup button continues to CalibrationActivity. Otherwise the screen only finishes.
     */
    private boolean isInRegistration = false;
    private boolean isFirstDevice = false;
    /**
     * Created only when showScreen(1) runs, so onDestroy must null-check it.
     */
    private Timer progressTimer;

    // Packet Receipt Notification values: default, and for Galaxy Note9 (SM-N960)
    private static final int PRN_DEFAULT = 20;
    private static final int PRN_SM_N960 = 6;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        // The cast assumes the extra is a File. A null here is only touched when startDfu reads
        // its path.
        fwFile = (File) getIntent().getSerializableExtra(EXTRA_FW_FILE);
        isInRegistration = getIntent().getBooleanExtra(Const.EXTRA_REGISTRATION, false);
        isFirstDevice = getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, true);

        // The toolbar title is set only for the registration flow.
        if(isInRegistration) {
            setToolbar(R.string.dfu_toolbar_title_fw_update, R.color.action_bar_bg_intro);
        }

        header = (TextView) findViewById(R.id.tv_header);
        desc = (TextView) findViewById(R.id.tv_desc);

        btnDfuInProgress = (ActionProcessButton) findViewById(R.id.btn_dfu_in_progress);

        btnGotoNext = (Button) findViewById(R.id.btn_start_device_setup);
        btnGotoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current label picks the branch. showScreen(2) relabels it to
                // dfu_setup_device, so the same button first starts the DFU and later moves on to
                // setup.
                String btnText = btnGotoNext.getText().toString();
                if(btnText.equals(getString(R.string.connection_start_dfu))) {
                    // If the service holds no generic device, the DFU cannot target anything. The
                    // app is then reported as being in an abnormal state and the task is closed.
                    BluetoothDevice bd = BtService.getDevice().getGenericDevice();
                    if(bd != null) {
                        // DFU는 본딩되지 않은 상태(BOND_NONE)에서만 진행한다.
                        if (bd.getBondState() != BluetoothDevice.BOND_NONE) {
                            L.e(TAG, "Failed to DFU: due to abnormal bond state = " + bd.getBondState());

                            new AlexDialogBuilder(DfuActivity.this)
                                    .setTitle(R.string.all_attention)
                                    .setMessage(R.string.failed_due_to_pairing)
                                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // A first-device registration has no earlier screen to
                                            // return to, so the whole task is closed. In every
                                            // other case the link is dropped with
                                            // disconnect(false) before this screen finishes.
                                            if (isInRegistration && isFirstDevice) {
                                                finishAffinity();
                                            }
                                            else {
                                                App.getService().disconnect(false);
                                                finish();
                                            }
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            // Returning here keeps showScreen(1) from sending the DFU command to a
                            // bonded device.
                            return;
                        }
                        showScreen(1);
                    }
                    else {
                        AlexDialogBuilder ad = new AlexDialogBuilder(DfuActivity.this)
                                .setMessage(R.string.mainactivity_app_in_abnormal_state)
                                .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                })
                                .setCancelable(false);
                        addDialog(ad.show());
                    }
                }
                else if(btnText.equals(getString(R.string.dfu_setup_device))) {
                    // device setup
                    if(isInRegistration) {
                        // Passes the registration flags on so the calibration screen keeps the
                        // same flow.
                        Intent i = new Intent(DfuActivity.this, CalibrationActivity.class);

                        i.putExtra(Const.EXTRA_REGISTRATION, true);
                        i.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER,
                                getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false));
                        startActivitySlideInFromRight(i);
                    }
                    // Finishes in both cases. Outside registration, the setup button only closes
                    // this screen.
                    finish();
                }
                else {
                    L.e(TAG, "no, never");
                }
            }
        });
    }

    /**
     * Mode 1 starts the transfer phase and mode 2 shows completion. Any other value changes
     * nothing.
     */
    private void showScreen(int mode) {
        switch(mode) {
            case 1:		// DFU in progress
                findViewById(R.id.img_dfu_progress).setVisibility(View.VISIBLE);

                // Cycles the progress image level 25, 50, 75, 100, then back to 25. After 100 it
                // adds 25 to get 125, which is over 100, so the level resets to 25.
                final Runnable myImplementationRunnable = new Runnable() {
                    ImageView dfuProgressView = (ImageView) findViewById(R.id.img_dfu_progress);
                    int level = 25;
                    @Override
                    public void run() {
                        dfuProgressView.setImageLevel(level);
                        level += 25;
                        if(level > 100) {
                            level = 25;
                        }
                    }
                };

                // TimerTask runs on a timer thread, so the image update is posted to the UI
                // thread. The first tick comes after 200 ms and later ticks every 800 ms, until
                // onDestroy cancels the timer.
                progressTimer = new Timer();
                progressTimer.scheduleAtFixedRate(new TimerTask() {	// Run every 800ms
                    @Override
                    public void run() {
                        runOnUiThread(myImplementationRunnable);
                    }
                }, TimeUnit.MILLISECONDS.toMillis(200), TimeUnit.MILLISECONDS.toMillis(800));

                // showScreen(1) is reached from a click handler on the UI thread, so runOnUiThread
                // runs this block at once. The version and address are therefore captured before
                // the command is sent and before the flag is raised.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fwVerBefore = BtService.getDevice().getFwVersionCode();
                        // Every later step targets this address: the ACL check, startDfu, its
                        // retries and the reconnect in onDeviceFound.
                        deviceAddress = BtService.getDevice().getDeviceAddress();

                        App.sendDataToDevice(TAG, DfuActivity.this, BluetoothSupport.COMMAND_INIT_DFU);
                        dfuCommandSent = true;
                    }
                });

                btnGotoNext.setVisibility(View.GONE);
                btnDfuInProgress.setVisibility(View.VISIBLE);
                // Sets the progress button to 1 so it shows as in progress. Mode 2 resets it to 0
                // and hides it.
                btnDfuInProgress.setProgress(1);
                header.setText(R.string.dfu_is_in_progress);
                desc.setText(R.string.dfu_keep_bt_connected_some_minutes_required);
                break;
            case 2:		// DFU done
                // Swaps the status image for the completion image. The progress image shown in
                // mode 1 is left as it is.
                findViewById(R.id.img_dfu_status).setVisibility(View.INVISIBLE);
                findViewById(R.id.img_dfu_complete).setVisibility(View.VISIBLE);

                // The new label routes the next button tap to the setup branch.
                btnGotoNext.setText(R.string.dfu_setup_device);
                btnGotoNext.setVisibility(View.VISIBLE);
                btnDfuInProgress.setVisibility(View.GONE);
                btnDfuInProgress.setProgress(0);
                header.setText(R.string.dfu_is_complete);
                desc.setText(R.string.deviceregister_now_adjust_settings_for_you);
                break;
        }
    }

    /**
     * Listens on the app's local broadcasts for the four Alex actions. onStart registers it and
     * onStop unregisters it.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG,
            new String[]{BluetoothSupport.ACTION_ALEX_CONNECTED, BluetoothSupport.ACTION_ALEX_DISCONNECTED,
            BluetoothSupport.ACTION_DEVICE_FOUND, BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED}) {

        @Override
        public void onConnectionTrialFailed(String address, byte[] serviceUuids) {
            // Retries with the same address and service UUIDs on each failed connection attempt.
            App.getService().connect(address, serviceUuids);
        }

        @Override
        public void onAlexConnected(boolean checkConnected, Boolean createNewSession, File accountPreset, boolean isDeviceCalibrationDone, int alarmFlag, int fwVersionCode) {
            L.v(TAG, "onAlexConnected");
            // Any Alex connection reported while this screen is registered switches to the done
            // screen. After a completed DFU, this connection comes from the post-DFU scan.
            showScreen(2);

            // Records the version before and after the update. Both listeners are empty, so
            // success or failure of the request does not affect the screen.
            DAO.getInstance().insertFwUpdateHistory(TAG, fwVerBefore, fwVersionCode, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject response) {}
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
        }

        @Override
        public void onAlexDisconnected() {
            L.w(TAG,"onAlexDisconnected() called");
            // A disconnect before the command is sent means the user must start over. A disconnect
            // after it is expected, because the device drops the link to enter DFU.
            if(!dfuCommandSent) {
                new AlexDialogBuilder(DfuActivity.this)
                        .setMessage(R.string.all_disconnected_start_over)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isInRegistration) {
                                    finishAffinity();
                                } else {
                                    finish();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, boolean isThisDevice, boolean scanCertainFlag, int scanMode) {
            // Connects to the recorded deviceAddress rather than the found device's address, using
            // the scan record from the result. The scan that leads here is started in
            // onDfuCompleted.
            App.getService().connect(deviceAddress, scanRecord);
        }
    };

    /**
     * A system receiver, separate from the local one, because ACL events come from the Bluetooth
     * stack. Only the disconnect case acts; the connect and disconnect-requested cases just log.
     */
    private final BroadcastReceiver aclDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    L.e(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED to "+device.getAddress());
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    L.e(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    L.e(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED from "+device.getAddress());
                    // startDfu and every retry from onError use deviceAddress, the Alex that was
                    // sent the DFU command; another device's disconnect is ignored.
                    // DFU 명령을 보낸 뒤 연결이 끊기면 DFU 서비스를 시작해 펌웨어를 전송한다.
                    if(dfuCommandSent && device.getAddress().equals(deviceAddress)) {
                        L.i(TAG, "Dfu started...");
                        startDfu();
                        // Removes itself so later ACL disconnects during the transfer cannot start
                        // a second DFU. From here on, retries come only from onError.
                        unregisterReceiver(aclDisconnectedReceiver);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // This filter serves only aclDisconnectedReceiver. The local receiver builds its own
        // filter from its action list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        registerReceiver(aclDisconnectedReceiver, filter);
        // The progress listener must be registered to get onProgressChanged, onDfuCompleted and
        // onError while the screen is started.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering the ACL receiver throws if it already removed itself after starting DFU.
        // The catch keeps onStop from crashing in that case, so it goes last.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
            unregisterReceiver(aclDisconnectedReceiver);
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the image animation. The timer thread would otherwise keep posting to a destroyed
        // activity.
        if (progressTimer != null) progressTimer.cancel();
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Set in showScreen(1) from the connected device. The progress listener's callbacks take a
     * parameter with the same name, which shadows this field inside them.
     */
    private String deviceAddress;

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // Set in onDfuProcessStarted and read in onDfuCompleted to log how long the transfer took.
        private Date startDate = null;

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            L.d(TAG, "Connecting dfu...");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            L.d(TAG, "onDfuProcessStarting : Starting dfu...");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            L.d(TAG, "onDeviceConnected() called with: deviceAddress = [" + deviceAddress + "]");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            L.d(TAG, "onDfuProcessStarted() called with: deviceAddress = [" + deviceAddress + "]");
            startDate = new Date();
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            L.d(TAG, "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {

            // The first progress report clears the flag. After that, an Alex-disconnected
            // broadcast shows the start-over dialog again.
            dfuCommandSent = false;

            L.i(TAG, "onProgressChanged() called with: deviceAddress = [" + deviceAddress + "], percent = [" + percent + "], speed = [" + speed + "], avgSpeed = [" + avgSpeed + "], currentPart = [" + currentPart + "], partsTotal = [" + partsTotal + "]");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            L.d(TAG, "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            L.d(TAG, "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            L.d(TAG, "onDeviceDisconnected() called with: deviceAddress = [" + deviceAddress + "]");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            L.d(TAG, "onDfuCompleted : time took " + TimeUnit.MILLISECONDS.toMillis(new Date().getTime() - startDate.getTime()) + "ms");
            // Uses the callback's own deviceAddress parameter. A CERTAIN-mode scan of ten seconds
            // for that device leads to onDeviceFound in the local receiver and so to the
            // reconnect.
            App.getService().startScan(BtService.SCANMODE.CERTAIN, deviceAddress, TimeUnit.SECONDS.toMillis(10));
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            L.d(TAG, "onDfuAborted");
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            L.e(TAG, "onError() called with: deviceAddress = [" + deviceAddress + "], error = [" + error +
                    "], errorType = [" + errorType + "], message = [" + message + "]");

            // 연결 관련 오류인 경우 1초 후 다시 시도한다.
            if(error == 4102 ||
                    error == 133 ||
                    error == 4096) {

                // Each matching error schedules one more startDfu a second later on the main
                // thread. Retries therefore continue for as long as these errors keep coming back.
                L.w(TAG, "Restarting dfu...");
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDfu();
                    }
                }, TimeUnit.SECONDS.toMillis(1));
            }
            else {
                // Any other error is logged and reported through App.reportError. The screen stays
                // as it was, with no retry.
                L.e(TAG, String.format("Error[%d] errorType[%d] : %s", error, errorType, message));
                App.reportError(new E("[DFU]onError:deviceAddress = [" + deviceAddress + "], error = [" + error +
                        "], errorType = [" + errorType + "], message = [" + message + "]"));
            }
        }
    };

    /**
     * Builds a DFU request for the recorded deviceAddress and the firmware file. It is called from
     * the ACL receiver and from onError retries.
     */
    private void startDfu() {
        final int prn;
        // Only models whose name starts with "SM-N960" get the smaller receipt interval. Every
        // other model gets the default of 20 packets.
        if(Build.MODEL != null && Build.MODEL.startsWith("SM-N960")) {   // -> only when Note 9.
            prn = PRN_SM_N960;
        }
        else {
            prn = PRN_DEFAULT;
        }
        L.i(TAG, "startDfu(): prn = " + prn);

        // setKeepBond(false) matches the bond check before the command, which requires the device
        // to be unbonded. setDisableNotification(true) stops the DFU service from posting its own
        // notification.
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setKeepBond(false)
                .setBinOrHex(4, null, fwFile.getAbsolutePath())
                .setDisableNotification(true);

        // Enables Packet Receipt Notifications every prn packets.
        starter.setPacketsReceiptNotificationsEnabled(true);
        starter.setPacketsReceiptNotificationsValue(prn);

        // Starts the app's DfuService. Progress and results come back through
        // mDfuProgressListener.
        starter.start(DfuActivity.this, DfuService.class);
    }

    /**
     * True only above 20 percent. For example, 20 returns false and 21 returns true.
     */
    public static boolean readyForDfu(final int devBattery) {
        return devBattery > MIN_BATTERY_PERCENT_FOR_DFU;
    }

    private DfuLogListener dfuLogListener = new DfuLogListener() {
        @Override
        public void onLogEvent(String deviceAddress, int level, String message) {
            switch (level) {
                case 0:
                    L.d("[DFU]", message);
                    break;
                case 1:
                    L.v("[DFU]", message);
                    break;
                case 5:
                    L.i("[DFU]", message);
                    break;
                case 15:
                    L.w("[DFU]", message);
                    break;
                case 20:
                    L.e("[DFU]", message);
                    break;
                default:
                    L.e("[DFU]", message);
                    break;
            }
        }
    };
}
