/*
 * Shows one program's details and starts it on the connected device. The start takes several
 * steps: the user confirms in a dialog, the server's startProgram is called, and on success the
 * device is asked for its current A5 settings. The first A5 reply is saved as the settings from
 * before the program and triggers applyNewSettings, which sends the program's values. The next A5
 * reply marks the program as in progress and closes the screen after one second.
 * awaitingA5Settings tells the two replies apart, and isStartButtonPressed blocks back navigation
 * while this runs.
 */
package kr.co.dorlavio.alexplus.screen.program;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Preference;
import kr.co.dorlavio.alexplus.model.Program;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONObject;

public class ProgramPreviewActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_PROGRAM = "kr.co.dorlavio.alex.plus.EXTRA_PROGRAM";
    private static final String TAG = ProgramPreviewActivity.class.getSimpleName();
    private Program program;
    /**
     * True from a successful server start until the first A5 reply, a disconnect or onStop. It
     * decides which branch of onA5_settings runs.
     */
    private boolean awaitingA5Settings;
    /**
     * Blocks back navigation while a start is in flight. It is cleared on server failure, network
     * error, a disconnect, when the screen stops, or one second after a successful start.
     */
    private boolean isStartButtonPressed = false;
    /**
     * Listens only for the A5 settings and disconnect actions, and its callbacks read and set the
     * two flags above.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG,
            new String[]{BluetoothSupport.ACTION_A5_SETTINGS, BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {
        @Override
        public void onAlexDisconnected() {
            // No reply can come now, so the start no longer blocks leaving.
            isStartButtonPressed = false;
            awaitingA5Settings = false;
        }

        @Override
        public void onA5_settings(byte[] a5data) {

            // This is the first reply after the server start, so it holds the settings from before
            // the program, not yet the program's own.
            if (awaitingA5Settings) {
                awaitingA5Settings = false;
                String a5 = "";
                // Byte 0 is skipped, and the rest are joined as signed ints with colons. For
                // example, bytes {b0, 5, -3, 7} give "5:-3:7".
                for (int i = 1; i < a5data.length; i++) {
                    a5 += (int) a5data[i] + ":";
                }
                // Drops the trailing colon left by the loop.
                a5 = a5.substring(0, a5.length() - 1);
                SharedPrefs.setSettingBeforeProgram(a5);
                applyNewSettings();
            } else {
                // Any A5 reply that arrives while not awaiting is taken as confirmation of the new
                // settings. The program code is stored as in progress before the screen closes.
                SharedPrefs.setProgramInProgress(program.getCode());
                Util.showToast(ProgramPreviewActivity.this, R.string.programpreview_program_started);
                // Back stays blocked during the one-second delay, until the runnable clears the
                // flag and finishes.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isStartButtonPressed = false;
                        finish();
                    }
                }, TimeUnit.SECONDS.toMillis(1));
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_preview_activity);
        int imageRes;
        // Assumes the intent carries a Program, whose fields fill every label below.
        program = (Program) getIntent().getSerializableExtra(EXTRA_PROGRAM);
        // Only codes 200–203 have icons. Any other code leaves imageRes at -1 and shows none.
        switch (program.getCode()) {
            case 200:
                imageRes = R.drawable.program_200_program_card_icon_extra;
                break;
            case 201:
                imageRes = R.drawable.program_201_program_card_icon_extra;
                break;
            case 202:
                imageRes = R.drawable.program_202_program_card_icon_extra;
                break;
            case 203:
                imageRes = R.drawable.program_203_program_card_icon_extra;
                break;
            default:
                imageRes = -1;
        }
        ((TextView) findViewById(R.id.program_title)).setText(program.getTitle());
        ((TextView) findViewById(R.id.program_desc)).setText(program.getPurpose());
        ((TextView) findViewById(R.id.program_difficulty)).setText(program.getDifficulty().toString(this));
        ((TextView) findViewById(R.id.program_duration)).setText(
                String.format(getString(R.string.programpreview_days), program.getDays()));
        ((TextView) findViewById(R.id.program_alarm_interval)).setText(
                String.format(getString(R.string.x_seconds), program.getSetting_opt_reminding_length() * 10));
        ((TextView) findViewById(R.id.program_alarm_angle)).setText(
                String.format(getString(R.string.xdegree), program.getSetting_opt_poor_angle()));
        ((ImageView) findViewById(R.id.program_icon)).setImageDrawable(imageRes == -1 ? null : getResources().getDrawable(imageRes));
        findViewById(R.id.btn_start_program).setOnClickListener(this);
        findViewById(R.id.btn_show_mission).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_program:
                // Start is refused while any program is in progress, when the device is not
                // connected, or when the device has PCM enabled. Only the remaining case reaches
                // the confirmation dialog and then the server.
                if (SharedPrefs.isProgramInProgress()) {
                    new AlexDialogBuilder(ProgramPreviewActivity.this)
                            .setTitle(R.string.programpreview_dialog_program_in_progress)
                            .setMessage(R.string.programpreview_dialog_quit_current_program)
                            .setPositiveButton(R.string.confirm_confirm, null)
                            .show();
                } else if (BtService.isConnected()) {
                    if (BtService.getDevice().isPcmEnabled()) {
                        new AlexDialogBuilder(this)
                                .setTitle(R.string.programpreview_dialog_unavailable_during_pcm_title)
                                .setMessage(R.string.programpreview_dialog_unavailable_during_pcm)
                                .setPositiveButton(R.string.confirm_confirm, null).show();
                    } else {
                        // The negative button proceeds with the start and the positive one leaves
                        // to measure the neck angle. The labels, not the button roles, carry the
                        // meaning.
                        new AlexDialogBuilder(ProgramPreviewActivity.this)
                                .setTitle(R.string.programpreview_go_to_check_neck_angle)
                                .setMessage(R.string.programpreview_desc_before_starting_program)
                                .setNegativeButton(R.string.programpreview_dialog_proceed, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set before the request so that back is blocked while the
                                        // request is in flight.
                                        isStartButtonPressed = true;
                                        DAO.getInstance().startProgram(TAG, program.getCode(),
                                                new DAO.AlexJsonListener() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        if (isResultOK()) {
                                                            // The flag is set before the request so that the
                                                            // reply is read as the pre-program snapshot.
                                                            awaitingA5Settings = true;
                                                            App.sendDataToDevice(TAG, ProgramPreviewActivity.this, BluetoothSupport.A5_SETTINGS);
                                                        } else {
                                                            // The server refused, so leaving is allowed again
                                                            // and nothing is sent to the device.
                                                            isStartButtonPressed = false;
                                                            Util.showToast(ProgramPreviewActivity.this, R.string.programpreview_toast_unable_to_start_program);
                                                        }
                                                    }
                                                }, new DAO.AlexErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        isStartButtonPressed = false;
                                                        Util.showToast(ProgramPreviewActivity.this, R.string.check_network);
                                                    }
                                                });
                                    }
                                })
                                .setPositiveButton(R.string.programpreview_dialog_go_to_measure_neck_angle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Returns RESULT_OK with action "measure_neck" to the
                                        // caller without starting the program.
                                        setResult(RESULT_OK, new Intent("measure_neck"));
                                        finish();
                                    }
                                }).show();
                    }
                } else {
                    new AlexDialogBuilder(this).setMessage(R.string.all_should_connect_alex_first)
                            .setPositiveButton(R.string.confirm_confirm, null)
                            .show();
                }
                break;
            case R.id.btn_show_mission:
                // Only the program code is passed, so the mission list opens in list mode with no
                // day count and shows no success or failure icons.
                Intent intent = new Intent(this, ProgramMissionListActivity.class);
                intent.putExtra(ProgramMissionListActivity.EXTRA_PROGRAM_CODE, program.getCode());
                startActivitySlideInFromRight(intent);
                break;
            case R.id.btn_exit:
                // Goes through onBackPressed, so Exit is also blocked while a start is in flight.
                onBackPressed();
        }
    }

    /**
     * Builds the program's settings packet and sends it. The device's next A5 reply then completes
     * the start in the receiver.
     */
    private void applyNewSettings() {
        byte[] prefs = Preference.getEmptyPref();
        // Slots are written as their 1-based position minus one. The angle is stored as 90 minus
        // the poor angle, so 30 gives 60.
        prefs[3 - 1] = (byte) (90 - program.getSetting_opt_poor_angle());
        // onCreate shows this same value times 10 as seconds, so 3 shows 30. The byte cast keeps
        // only the low 8 bits, so values above 127 turn negative and take the else branch.
        byte intervalLength = (byte) program.getSetting_opt_reminding_length(); // unit 10,000ms
        if (intervalLength > 0) {
            prefs[9 - 1] = intervalLength;
            prefs[10 - 1] = prefs[9 - 1];
            prefs[11 - 1] = prefs[9 - 1];
            prefs[15 - 1] = 2;
        } else {
            // For zero or less, positions 9 to 11 keep their empty-pref values and position 15
            // gets 1 instead of 2.
            prefs[15 - 1] = 1;
        }
        // No flag is set here. awaitingA5Settings is already false, so the next A5 reply takes the
        // completion branch.
        App.sendDataToDevice(TAG, this, prefs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is only active between onStart and onStop. A5 replies arriving while
        // stopped are missed, so onStop clears the flags.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver);
        isStartButtonPressed = false;
        awaitingA5Settings = false;
    }

    @Override
    public void onBackPressed() {
        // Back is dropped, not deferred, while a start is in flight.
        if (!isStartButtonPressed) {
            super.onBackPressed();
        }
    }
}
