/*
 * Shows the start screen for a neck inspection and, on a button press, either opens the progress
 * screen or asks the connected device to begin. The button label and the click branch both come
 * from the device's isPcmEnabled state, read once in onCreate. When it is not enabled and no
 * program is in progress, two commands are sent. The broadcast receiver, registered only between
 * onResume and onPause, then waits for the posture-checking-mode reply and rechecks isPcmEnabled
 * to either open NeckInspectionProgressActivity or show a failure toast.
 */
package kr.co.dorlavio.alexplus.screen.neck_status;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class InspectNeckActivity extends BaseToolbarActivity {
    private static final String TAG = InspectNeckActivity.class.getSimpleName();

    /**
     * Listens only for ACTION_AB_POSTURE_CHECKING_MODE broadcasts, which this screen expects as the
     * device's reply to the start request below.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_AB_POSTURE_CHECKING_MODE}) {
        @Override
        public void onAB_PostureCheckMode(byte[] data) {
            L.w(TAG, "ab received");

            // The payload is ignored; success is judged only by the device object's isPcmEnabled
            // flag at the moment the reply arrives.
            if (BtService.getDevice().isPcmEnabled()) {
                L.w(TAG, "pcm start time = " + BtService.getDevice().getPcmStartDate().toString());
                startActivitySlideInFromRightAndKill(new Intent(InspectNeckActivity.this, NeckInspectionProgressActivity.class), InspectNeckActivity.this);
            } else {
                Util.showToast(InspectNeckActivity.this, "Failed to start PCM, please try again");
                App.reportError("Failed to start PCM");
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspect_neck);
        setToolbar(R.string.inspectneck_title, R.color.monthly_report_bg_start);
        showBackButton();

        Button button = findViewById(R.id.btn_start_inspect_neck);
        // Captured once, so the label and the click branch stay fixed for this activity's life
        // even if the device state changes while the screen is open.
        final boolean isPcmOn = BtService.getDevice().isPcmEnabled();

        button.setText(isPcmOn ? R.string.inspect_neck_check_elapsed_time : R.string.inspect_neck_measure_now);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connection is checked at click time rather than at creation, so a disconnect
                // after the screen opened still gets the connect-first dialog.
                if(BtService.isConnected()) {
                    if(isPcmOn) {
                        startActivitySlideInFromRightAndKill(new Intent(InspectNeckActivity.this, NeckInspectionProgressActivity.class), InspectNeckActivity.this);
                    } else if (SharedPrefs.isProgramInProgress()) {
                        new AlexDialogBuilder(InspectNeckActivity.this)
                                .setTitle(R.string.all_attention)
                                .setMessage(R.string.inspectneck_unable_to_start_during_program)
                                .setPositiveButton(R.string.confirm_confirm, null).show();
                    } else {
                        // The two commands go out in this order with no wait between them; the
                        // screen changes only when the reply broadcast reaches the receiver above.
                        App.sendDataToDevice(TAG, InspectNeckActivity.this, new byte[]{-85, 1});
                        App.sendDataToDevice(TAG, InspectNeckActivity.this, new byte[]{-85, 3});
                    }
                } else {
                    new AlexDialogBuilder(InspectNeckActivity.this).setMessage(R.string.all_should_connect_alex_first).setPositiveButton(R.string.confirm_confirm, null).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means a reply that arrives while the
        // screen is paused is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.unregisterLocalReceiver(TAG, this, receiver);
    }
}
