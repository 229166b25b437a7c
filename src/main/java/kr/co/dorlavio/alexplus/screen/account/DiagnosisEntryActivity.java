/*
 * Shows the diagnosis entry page and, when start is pressed, opens DiagnosisActivity and closes
 * itself. If a device is connected it is disconnected first, and the move waits for the
 * disconnected broadcast. buttonClicked keeps a disconnect that arrives before the press from
 * moving on.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

public class DiagnosisEntryActivity extends BaseToolbarActivity {
    private static final String TAG = "DiagnosisEntryActivity";
    /**
     * Set by the click, so goToNextPage acts only after the user asked to start.
     */
    private boolean buttonClicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_entry);
        setToolbar(R.string.diagnosis_title, R.color.home_toolbar);
        showBackButton();
        registerOnClickListener(R.id.diagnosis_btn_start);
    }

    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {
        @Override
        public void onAlexDisconnected() {
            L.i(TAG, "ready to go next page!");
            goToNextPage();
        }
    };

    /**
     * Only the start button is registered here, so any click starts the diagnosis.
     */
    @Override
    public void onClick(View v) {
        buttonClicked = true;
        if (BtService.isConnected()) {
            // The next page opens from onAlexDisconnected once the link is down.
            App.getService().disconnect(true);
        } else {
            goToNextPage();
        }
    }

    private void goToNextPage() {
        if (buttonClicked) {
            startActivitySlideInFromRightAndKill(new Intent(DiagnosisEntryActivity.this, DiagnosisActivity.class), this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a disconnect broadcast arriving while stopped is
        // missed and the page does not move on.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver);
    }
}
