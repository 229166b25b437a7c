/*
 * Shows the state of the connected device (connection label, battery level, firmware version and a
 * signal-strength icon) and lets the user swap it for another one. refreshUI reads that state from
 * BtService on each resume and on each disconnect broadcast. While the screen is resumed, a Timer
 * asks BtService for a signal reading every 1500 ms. The reading comes back as a local broadcast,
 * and onReadRssi turns it into the icon's image level. The receiver and the timer are both started
 * in onResume and stopped in onPause, so neither runs while the screen is hidden.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.screen.register_device.DeviceRegisterActivity;

public class MyAlexActivity extends BaseToolbarActivity {

    private static final String TAG = MyAlexActivity.class.getSimpleName();

    // 스레드 관련 변수
    private ImageView imgRssi;
    private Timer rssiTimer;

    /**
     * Handles only two broadcasts: a disconnect redraws the whole screen and a signal reading
     * updates the icon.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_ALEX_DISCONNECTED, BluetoothSupport.ACTION_RSSI_SIGNAL}) {

        @Override
        public void onAlexDisconnected() {
            refreshUI();
        }

        @Override
        public void onReadRssi(int rssi) {
            L.i(TAG, "onReadRssi() called with: rssi = [" + rssi + "]");
            // Readings at or below -500 are skipped, as are readings while the icon is hidden
            // because no device is connected. The level is the magnitude, so a reading of -67 sets
            // image level 67.
            if (rssi > -500 && imgRssi.getVisibility() == View.VISIBLE) {
                imgRssi.setImageLevel(Math.abs(rssi));
            }
        }

    };


    private void refreshUI() {
        // Each branch also shows or hides the signal icon, and onReadRssi checks that visibility
        // before drawing.
        final boolean isConnected = BtService.isConnected();
        setText(R.id.label_conn_state, getResources().getString(isConnected ? R.string.myalex_connected : R.string.myalex_disconnected));

        if (isConnected) {
            setText(R.id.label_battery, String.format(getResources().getString(R.string.x_percent), BtService.getDevice().getBatteryLevel()));
            setText(R.id.label_fw_version, String.format(getString(R.string.all_version), BtService.getDevice().getFwVersionName()));
            findViewById(R.id.myalex_holder_connected_device).setVisibility(View.VISIBLE);

            // RSSI
            imgRssi.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.myalex_holder_connected_device).setVisibility(View.GONE);

            // RSSI
            imgRssi.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alex);
        setToolbar(R.string.myalex_title, R.color.home_toolbar);
        showBackButton();

        findViewById(R.id.btn_replace_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any current connection before the registration screen opens.
                if (BtService.isConnected()) {
                    App.getService().disconnect();
                }
                Intent intent = new Intent(MyAlexActivity.this, DeviceRegisterActivity.class);
                startActivitySlideInFromRight(intent);
            }
        });

        // refreshUI and the receiver both use this view, so they can only run after onCreate has
        // looked it up.
        imgRssi = findViewById(R.id.rssi_signal);

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // Thread
        rssiTimer = new Timer();
        // A cancelled Timer cannot take new tasks, so each resume builds a fresh one. The first
        // request goes out after 1 ms, then one every 1500 ms.
        rssiTimer.scheduleAtFixedRate(new RssiTimerTask(), TimeUnit.MILLISECONDS.toMillis(1), TimeUnit.MILLISECONDS.toMillis(1500));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Thread
        rssiTimer.purge();
        rssiTimer.cancel();

        Util.unregisterLocalReceiver(TAG, this, receiver);
    }

    /**
     * 연결필터 RSSI 체크 thread
     */
    private class RssiTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread, not the UI thread. The result reaches the screen
            // only through the RSSI broadcast.
            BtService.requestRssi();
        }
    }

}
