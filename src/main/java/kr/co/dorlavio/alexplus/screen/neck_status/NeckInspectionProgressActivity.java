/*
 * Displays how long the device's neck inspection has been running and lets the user stop it.
 * onCreate derives the starting count from the device's pcm start date and schedules a one-second
 * java.util.Timer whose background task increments elapsedSeconds and posts the new text to the UI
 * thread. A stop is confirmed in a dialog and sent to the device; the broadcast receiver then
 * either leaves for MainActivity once isPcmEnabled is false or reports a failure. A disconnect
 * broadcast stops the counter and shows a dialog that can only be closed by returning to
 * MainActivity.
 */
package kr.co.dorlavio.alexplus.screen.neck_status;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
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
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class NeckInspectionProgressActivity extends BaseToolbarActivity {
    private static final String TAG = NeckInspectionProgressActivity.class.getSimpleName();

    /**
     * Written by the timer thread and read by UI-thread code through getTimerText.
     */
    private int elapsedSeconds;
    /**
     * A cancelled Timer cannot schedule again, so after a stop or disconnect this counter stays
     * stopped for the rest of the activity's life. onDestroy cancels it too.
     */
    private final Timer timer = new Timer();
    private TextView elapsedTimeDisplay;

    private Date pcmStartDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inspect_neck_ing);
        setToolbar(R.string.neckinspectprogress_toolbar_title, R.color.monthly_report_bg_start);

        elapsedTimeDisplay = findViewById(R.id.remaining_time);

        findViewById(R.id.btn_stop_inspect_neck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop command is only sent here; the screen stays until the reply broadcast
                // reaches the receiver below.
                new AlexDialogBuilder(NeckInspectionProgressActivity.this)
                        .setMessage(R.string.neckinspectprogress_will_you_finish_measure)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send pcm stop code to alex
                                App.sendDataToDevice(TAG, NeckInspectionProgressActivity.this, new byte[]{-85, 2});
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, null).show();
            }
        });

        pcmStartDate = BtService.getDevice().getPcmStartDate();
        if (pcmStartDate != null) {
            Date currentDate = new Date();
            long diffInMs = currentDate.getTime() - pcmStartDate.getTime();
            // For example, a start 125,900 ms ago gives 125 seconds, since toSeconds drops the
            // fraction, shown as 2 minutes 5 seconds.
            elapsedSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            elapsedTimeDisplay.setText(getTimerText());
            // The first tick comes a second later. After that, time is counted locally rather than
            // read from the clock.
            timer.schedule(new ElapsedTimerTask(), 1000, 1000);
        } else {
            // Without a start date there is nothing to count from, so the error is reported and
            // the screen closes.
            Util.showToast(this, "Error occurred please try again.");
            finish();
            App.reportError("pcm_start_date_null");
        }
    }

    private String getTimerText() {
        // Minutes are not wrapped into hours: 3,725 seconds shows as 62 minutes and 5 seconds.
        int min = elapsedSeconds / 60;
        int sec = elapsedSeconds % 60;
        return String.format(getString(R.string.neckinspectprogress_time_elapsed), min, sec);
    }

    private class ElapsedTimerTask extends TimerTask {
        @Override
        public void run() {
            elapsedSeconds++;

            // The timer runs on its own thread, so the TextView is updated through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedTimeDisplay.setText(getTimerText());
                }
            });
        }
    }

    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_AB_POSTURE_CHECKING_MODE, BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {
        @Override
        public void onAB_PostureCheckMode(byte[] data) {
            // The data argument is not read, which lets onResume call this with null.
            if(!BtService.getDevice().isPcmEnabled()) {
                elapsedTimeDisplay.setText("-- : --");
                timer.purge();
                timer.cancel();

                // A new one-shot Timer is needed because the field's timer was just cancelled and
                // a cancelled Timer rejects new tasks; it delays the switch to MainActivity by 300
                // ms after the placeholder text is shown.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(NeckInspectionProgressActivity.this, MainActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                                // MainActivity in the task, including this one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_right);
                            }
                        });
                    }
                }, 300);

            } else {
                L.e(TAG, "Can't exit pcm");
                Util.showToast(NeckInspectionProgressActivity.this, R.string.neckinspectprogress_failed_to_stop_pcm);
                App.reportError("Can't_exit_pcm");
            }
        }

        @Override
        public void onAlexDisconnected() {
            elapsedTimeDisplay.setText("-- : --");
            timer.purge();
            timer.cancel();

            // With setCancelable(false) the button is the only way out, and it always returns to
            // MainActivity.
            addDialog(new AlexDialogBuilder(NeckInspectionProgressActivity.this)
                    .setMessage(R.string.all_got_disconnected_connect_again)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(NeckInspectionProgressActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
                        }
                    })
                    .setCancelable(false)
                    .show());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only while resumed. A stop reply or disconnect during pause is
        // missed, so the device state is checked here as the receiver would have.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
        // Skipped when onCreate found no start date, as that path already called finish.
        if (pcmStartDate != null) {
            if (!BtService.isConnected()) receiver.onAlexDisconnected();
            else if (!BtService.getDevice().isPcmEnabled()) receiver.onAB_PostureCheckMode(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.unregisterLocalReceiver(TAG, this, receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the counter if neither the stop reply nor a disconnect did, so the timer thread
        // does not outlive the activity; cancelling again is harmless.
        timer.cancel();
    }
}
