/*
 * Runs the alert-time step of device setup: the user picks a reminding time from a wheel picker,
 * the app sends a settings packet to the device over Bluetooth, and the device's settings reply
 * drives the rest of the flow. itemMap and the sorted key list are built once in onCreate and
 * shared by the picker listener and the confirm dialog through selectedItemIndex. When the device
 * answers with its settings, the user record is updated remotely, the preference history is
 * recorded and the device address and firmware are saved locally. Broadcasts are received only
 * between onStart and onStop.
 */
package kr.co.dorlavio.alexplus.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jeesoft.widget.pickerview.CharacterPickerView;
import cn.jeesoft.widget.pickerview.OnOptionChangedListener;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Device;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONObject;

public class AlertTimeSetupActivity extends BaseToolbarActivity {
    private static final String TAG = "AlertTimeSetupActivity";
    /**
     * Read from the launching intent; true means this is the first registration, so success opens
     * MainActivity and Back offers to leave the app.
     */
    private boolean isFirstDeviceRegister;
    // The picker starts on the first item and only reports later changes
    private int selectedItemIndex = 0;
    /**
     * Maps each picker label to the value placed in the settings packet; replaced in onCreate by
     * getRemindingTimeMap.
     */
    private Map<String, Integer> itemMap = new HashMap<>();
    /**
     * Set once the user confirms a time; from then on Back does nothing, so the flow can't be
     * abandoned while the device reply is pending.
     */
    private boolean isConfirmButtonClicked = false;

    /**
     * Listens for three Bluetooth actions: the device's settings reply, a disconnection, and the
     * cleared-data notice.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG,
            new String[]{BluetoothSupport.ACTION_A5_SETTINGS, BluetoothSupport.ACTION_ALEX_DISCONNECTED,
                    BluetoothSupport.ACTION_A1_DATA_CLEARED}) {
        @Override
        public void onAlexDisconnected() {
            // Show alert message to inform disconnection and finish App
            closeAllDialogs();

            addDialog(new AlexDialogBuilder(AlertTimeSetupActivity.this)
                    .setMessage(R.string.all_disconnected_start_over)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishAffinity();
                        }
                    })
                    .setCancelable(false)
                    .show());
        }

        @Override
        public void onA1_data_cleared() {
            L.i(TAG, "onA1_data_cleared : ALEX reset complete");
            // After the reset the receiver is unregistered, so later device events no longer reach
            // this screen; onStop's unregister call then finds it already removed.
            Util.unregisterLocalReceiver(TAG, AlertTimeSetupActivity.this, receiver);
        }

        @Override
        public void onA5_settings(final byte[] data) {
            App.sendDataToDevice(TAG, AlertTimeSetupActivity.this, BluetoothSupport.A1_DATA_RECEIPT_ACK);

            addDialog(new AlexDialogBuilder(AlertTimeSetupActivity.this)
                    .setTitle(R.string.alerttime_change_cfg_along_your_habit_change)
                    .setMessage(R.string.alerttime_registration_done_desc)
                    .setPositiveButton(R.string.alerttime_i_got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The connected device supplies the address and firmware code that are
                            // sent remotely and, on success, stored in SharedPrefs.
                            final Device device = BtService.getDevice();

                            // Update remote DB
                            DAO.getInstance().updateUser(TAG, SharedPrefs.getUserEmail(), device.getDeviceAddress(), device.getFwVersionCode(), new DAO.AlexJsonListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Only on a successful result is the reply recorded and the
                                    // device stored; any other result, or a network error below,
                                    // shows the same dialog and ends the task.
                                    if (isResultOK()) {

                                        // Record Preference History
                                        processPreferenceHistory(TAG, data);

                                        // Register device address into SharedPrefs
                                        SharedPrefs.setDeviceAddress(device.getDeviceAddress());
                                        SharedPrefs.setDeviceFwVer(device.getFwVersionCode());

                                        if (isFirstDeviceRegister) {
                                            startActivityFadeIn(new Intent(
                                                    AlertTimeSetupActivity.this, MainActivity.class));
                                        }

                                        // Finishes in both cases; on a later registration this
                                        // returns to whatever screen launched setup.
                                        finish();

                                    } else {
                                        L.e(TAG, "Failed to register device into Remote DB");

                                        addDialog(new AlexDialogBuilder(AlertTimeSetupActivity.this)
                                                .setMessage(R.string.alerttime_network_error)
                                                .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finishAffinity();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show());
                                    }
                                }
                            }, new DAO.AlexErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    L.e(TAG, "Failed to register device into Remote DB");

                                    addDialog(new AlexDialogBuilder(AlertTimeSetupActivity.this)
                                            .setMessage(R.string.alerttime_network_error)
                                            .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finishAffinity();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show());
                                }
                            });
                        }
                    })
                    .setCancelable(false)
                    .show());
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // TAG is set before super.onCreate so the base class logs onCreate under this screen's
        // tag.
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_time_setup);

        setToolbar(R.string.alerttime_setup_alert_time, R.color.action_bar_bg_intro);

        isFirstDeviceRegister = getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false);
        CharacterPickerView pickerView = findViewById(R.id.item_picker);

        // The labels come from string resources, so the list order is set by the mapped values,
        // not by the text.
        itemMap = getRemindingTimeMap(AlertTimeSetupActivity.this);
        final List<String> keySet = getRemindingTimeList(itemMap);
        pickerView.setPicker(keySet);
        pickerView.setCyclic(false);
        // Matches the initial selectedItemIndex of 0, which after sorting is the entry with the
        // lowest value (-1).
        pickerView.setCurrentItems(0, 0, 0);

        pickerView.setOnOptionChangedListener(new OnOptionChangedListener() {
            @Override
            public void onOptionChanged(int option1, int option2, int option3) {
                // Only the first column is used; the picker has a single list, so option2 and
                // option3 are ignored.
                selectedItemIndex = option1;
                L.v(TAG, "selectedItemIndex = " + selectedItemIndex + " val = " + keySet.get(selectedItemIndex));
            }
        });

        findViewById(R.id.btn_set_reminding_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog(new AlexDialogBuilder(AlertTimeSetupActivity.this)
                        .setTitle(R.string.alerttime_set_with_this_time)
                        .setMessage(String.format(getString(R.string.alerttime_alex_will_vibrate_after_s_time), keySet.get(selectedItemIndex)))
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isConfirmButtonClicked = true;
                                // Looks up the value through the label at the selected index; for
                                // example, index 0 gives the label mapped to -1.
                                int remindingTimeSecond = itemMap.get(keySet.get(selectedItemIndex));
                                // Build the settings packet for the chosen reminding time
                                byte[] commands = new byte[20];
                                commands[0] = BluetoothSupport.A5_SETTINGS; //Command ID
                                // Three cases by value: positive values are copied into bytes 8 to
                                // 10, zero and the negative entry each set a different combination
                                // of bytes 3, 12 and 14. The largest value, 90, still fits in a
                                // signed byte (at most 127), so the cast keeps it intact.
                                if (remindingTimeSecond > 0) {
                                    commands[8] = (byte) remindingTimeSecond;
                                    commands[9] = commands[8];
                                    commands[10] = commands[8];
                                    commands[14] = 0x02;
                                } else if (remindingTimeSecond == 0) {
                                    commands[14] = 0x01;
                                    commands[12] = 0x02;
                                } else {
                                    commands[14] = 0x01;
                                    commands[12] = 0x01;
                                    commands[3] = 0x02;
                                }
                                // The device's answer arrives later as the settings broadcast
                                // handled by the receiver above.
                                App.sendDataToDevice(TAG, AlertTimeSetupActivity.this, commands);
                            }
                        })
                        .setCancelable(false)
                        .show());
            }
        });
    }

    /**
     * Builds the label-to-value table from eight string resources; if two labels resolve to the
     * same text, the later put replaces the earlier one and the picker shows one entry fewer.
     * Public and static so other screens can build the same table.
     */
    public static Map<String, Integer> getRemindingTimeMap(Context context) {
        final Map<String, Integer> itemMap = new HashMap<>();
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_instant), -1);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_3s), 0);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_10s), 1);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_30s), 3);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_1m), 6);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_5m), 30);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_10m), 60);
        itemMap.put(context.getString(R.string.alerttime_cfg_feed_15m), 90);
        return itemMap;
    }

    /**
     * Returns the map's labels sorted by their mapped value, ascending; with the table above the
     * order runs from the -1 entry to the 90 entry.
     */
    public static List<String> getRemindingTimeList(final Map<String, Integer> map) {
        final List<String> keySet = new ArrayList<>(map.keySet());

        Collections.sort(keySet, new Comparator<String>() {
            @Override
            public int compare(String stringA, String stringB) {
                if (map.get(stringA) == map.get(stringB))
                    return 0;
                if (map.get(stringA) > map.get(stringB))
                    return 1;
                return -1;
            }
        });
        return keySet;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so device events that arrive while the
        // screen is hidden are not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, this, receiver);
    }

    @Override
    public void onBackPressed() {
        // Once a time is confirmed, Back is swallowed until the device reply finishes the screen.
        if (!isConfirmButtonClicked) {
            if(isFirstDeviceRegister) {
                addDialog(new AlexDialogBuilder(this)
                        .setMessage(R.string.sure_to_exit_app)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishAffinity();
                            }
                        }).show());
            } else {
                addDialog(new AlexDialogBuilder(this)
                        .setMessage(R.string.deviceregister_stop_registration)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the Bluetooth service before leaving, so the partial
                                // registration is dropped and the base back handling closes this
                                // screen.
                                App.getService().initialize();
                                AlertTimeSetupActivity.super.onBackPressed();
                            }
                        }).show());
            }
        }
    }

}
