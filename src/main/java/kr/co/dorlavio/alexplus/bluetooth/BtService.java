/*
 * Runs a bound Android service that scans for BLE peripherals with a given name and service UUID,
 * connects to one, and exchanges one-byte-opcode commands over a write characteristic and a notify
 * characteristic. Every outcome is reported as a local broadcast. connect() starts a handshake
 * through the GATT callback: link up, service discovery, a CCCD write to enable notifications,
 * then queued time and mode requests, ending in CONNECTED when the mode reply arrives. Outgoing
 * commands wait in a FIFO queue whose head is removed only by a matching reply. Shared static
 * state is reset by initialize() on every disconnection.
 */
package kr.co.dorlavio.alexplus.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Device;

import no.nordicsemi.android.error.GattError;

import org.acra.ACRA;

/**
 * Keeps its connection, scan and device state in static fields, so static helpers such as
 * isConnected() and getDevice() work without a bound instance, and those fields outlive any one
 * service object until initialize() resets them.
 */
public class BtService extends Service {
    private static final String TAG = "BtService";

    /**
     * Stops scanning after 30 seconds.
     */
    public static final long SCAN_PERIOD_IN_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Replaced on each initialize(); while null, connect() broadcasts a cancel, disconnect()
     * returns, isBonded() gives false and enableBluetooth() does nothing.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Handle for the single GATT connection; each callback writes its gatt argument back into it,
     * and initialize() closes it and sets it to null.
     */
    private static BluetoothGatt mBluetoothGatt;

    /**
     * Recreated by initialize() only after the old scan is stopped, because stopScan() must pass
     * the same callback object that started the scan.
     */
    private static AlexScanCallback leScanCallback;

    private static BluetoothLeScanner leScanner;
    private static ScanSettings leScanSettings;

    /**
     * Null until initialize() first runs; becomes CONNECTING in connect() and on link up,
     * CONNECTED only in completeConnectionProcess(), and DISCONNECTED on link loss or
     * initialize().
     */
    private static CONNECTION_STATE mConnectionState;

    /**
     * Outgoing commands; the head is the request awaiting its reply and leaves only when a
     * matching reply arrives, so at most one queued command is in flight at a time.
     */
    private static Queue<byte[]> payloadQueue;

    private final IBinder mBinder = new LocalBinder();
    @NonNull
    private final Map<Byte, String> broadcastingMap = BluetoothSupport.createBroadcastingMap();
    /**
     * Drives the handshake and the reply protocol; its two fields carry the handshake phase from
     * one callback to the next.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // True from when the initial set-time command is queued until the first mode reply
        // completes the connection; it tells that mode reply apart from later ones, which are
        // broadcast instead.
        private boolean isA0sent = false;
        // Last set-time command, kept so that a failure reply can be logged next to the bytes that
        // were sent.
        private byte[] currentTimeValue;

        // Handles link up by clearing any bond and starting service discovery, and link down by
        // closing the connection, resetting all state and telling listeners whether a connection
        // attempt failed or an established link dropped.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mBluetoothGatt = gatt;
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The state stays CONNECTING through discovery and the CCCD write; only the
                // handshake's final reply moves it on.
                mConnectionState = CONNECTION_STATE.CONNECTING;

                // Any existing bond with the peripheral is removed on every connection, before
                // discovery starts.
                BtService.this.removeBond(mBluetoothGatt.getDevice());

                // The discoverServices() result is only logged; the handshake continues in
                // onServicesDiscovered.
                L.i(TAG, "[Conn 3-1] BT Connected! Discovering services : " + gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BluetoothSupport.logConnectionChange(status, newState);

                // Read before the state is overwritten, since it decides which broadcast follows.
                final CONNECTION_STATE previousState = mConnectionState;

                mConnectionState = CONNECTION_STATE.DISCONNECTED;
                final String address = gatt.getDevice().getAddress();

                gatt.disconnect();
                gatt.close();

                // Both values are captured before initialize() clears the intermediate device
                // record and sets the callback flag back to true; read afterwards they would
                // already be reset.
                byte[] manufacturerSpecificData = currentDeviceIntermediate == null ? null : currentDeviceIntermediate.getManufData();
                Boolean shouldCallBackDisconnection = BtService.shouldCallBackDisconnection;
                initialize();

                // A drop while CONNECTING covers every handshake failure, including the
                // disconnect() calls made when discovery or the CCCD write fails, and it is always
                // broadcast; a drop from any other state broadcasts nothing.
                if (previousState == CONNECTION_STATE.CONNECTING) {
                    L.w(TAG, "[STATE_CONNECTING] -> [STATE_DISCONNECTED] from " + address);
                    intentAction = BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED;
                    broadcastUpdate(intentAction, address, manufacturerSpecificData);

                } else if (previousState == CONNECTION_STATE.CONNECTED) {
                    L.w(TAG, "[STATE_CONNECTED] -> [STATE_DISCONNECTED] from " + address);
                    intentAction = BluetoothSupport.ACTION_ALEX_DISCONNECTED;

                    // False only after disconnect(false) or the no-argument disconnect(), which
                    // mark the drop as intentional so listeners are not told.
                    if(shouldCallBackDisconnection) {
                        broadcastUpdate(intentAction, address);
                    } else {
                        L.i(TAG, "Skipped broadcast for intentional disconnection.");
                    }
                }

            } else {
                L.e(TAG, "onConnectionStateChange() called with: Unhandled state = gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");
            }
        }

        // Discovery success continues the handshake by enabling notifications; failure, or a CCCD
        // write that cannot be issued, ends it through disconnect(), which surfaces as a failed
        // connection trial.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The cache refresh result is only logged, so a failed refresh does not stop the
                // handshake.
                boolean refreshResult = refreshDeviceCache();
                L.i(TAG, "[Conn 3-2] Service discovered. Enabling TX! refreshing.." + refreshResult);
                if (!enableTXNotification(gatt)){
                    disconnect();
                }
            } else {
                L.e(TAG, "onServicesDiscovered():Service not found. Closing gatt connection...");
                App.reportError("Gatt service not found");
                disconnect();
            }
        }

        // Finishes link setup once notifications are on: scanning stops, a Device record is
        // created and four commands are queued in order, get time, set time in GMT, get time again
        // and the mode query. On failure the link is dropped, which reports a failed trial.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                stopScan();

                L.i(TAG, "[Conn 3-3] TXNotification enabled! Connection COMPLETE!");
                String deviceAddress = gatt.getDevice().getAddress();

                currentDevice = new Device();
                currentDevice.setGenericDevice(gatt.getDevice());
                currentDevice.setDeviceAddress(deviceAddress);

                L.i(TAG, "* User local time : " + Util.DATE_FORMAT_HHMMSS.format(new Date()) + " / timezone offset : " + Util.getTimeZoneOffset());

                // This first request lands in an empty queue and is written at once; each later
                // one goes out only after the reply to the one before.
                enqueueRequest(new byte[]{BluetoothSupport.TIME_48_GET_TIME});
                // set device time
                Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Each field is sent as one byte with the year cut to two digits, matching the
                // 20%02d pattern used to read device times back; the month is shifted from
                // Calendar's zero-based value to 1 to 12.
                int year = gmtCal.get(Calendar.YEAR) % 100;
                int month = gmtCal.get(Calendar.MONTH) + 1;
                int date = gmtCal.get(Calendar.DATE);
                int hour = gmtCal.get(Calendar.HOUR_OF_DAY);
                int minute = gmtCal.get(Calendar.MINUTE);
                int second = gmtCal.get(Calendar.SECOND);
                currentTimeValue = new byte[]{BluetoothSupport.A0_DATE_SYNC,
                        (byte) year, (byte) month, (byte) date, (byte) hour, (byte) minute, (byte) second};

                // Set before the set-time command is queued, so the mode reply that ends this
                // sequence is routed to completeConnectionProcess().
                isA0sent = true;
                enqueueRequest(currentTimeValue);
                enqueueRequest(new byte[]{BluetoothSupport.TIME_48_GET_TIME});
                enqueueRequest(new byte[]{BluetoothSupport.AB_POSTURE_CHECKING_MODE, (byte) 0x03}); // request PCM status

            } else {
                L.e(TAG, "onDescriptorWrite() failed : TX Notification not enabled. Closing gatt connection...");
                disconnect();
                App.reportError("onDescriptorWrite() failed");
            }
        }

        // Handles every notification: routes the reply by its opcode byte to a broadcast action,
        // updates device state for some replies, then advances the command queue when the reply
        // answers the queue head.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mBluetoothGatt = gatt;
            byte[] value = characteristic.getValue();
            Date pcmStartDate = null;
            Boolean pcmEnabled;
            String intentAction = null;
            // The head is read before the switch because completeConnectionProcess() may clear the
            // queue inside it; an empty queue gives 0, which never advances the queue below.
            byte lastSentPayload = payloadQueue.peek() == null ? 0x0 : payloadQueue.peek()[0];


            switch (value[0]) {
                case BluetoothSupport.A8_BATTERY:
                    intentAction = broadcastingMap.get(value[0]);
                    break;

                // Mode reply: byte 1 equal to 1, at least eight bytes and a nonzero byte 2 give
                // enabled plus a start time from bytes 2 to 7; every other shape is stored as off
                // with no start time.
                case BluetoothSupport.AB_POSTURE_CHECKING_MODE:
                    L.v(TAG, "AB : " + Util.printToIntString(value));
                    if (value.length > 1 && value[1] == 0x01) {
                        if (value.length > 7) {
                            if (value[2] != 0) {
                                // Each byte fills a two-digit field after a literal century prefix
                                // of 20, so a byte of 5 becomes 05; the UTC formatter matches the
                                // GMT values the set-time command writes.
                                String crntStrtDt = String.format("20%02d-%02d-%02d %02d:%02d:%02d", value[2], value[3], value[4], value[5], value[6], value[7]);
                                try {
                                    pcmStartDate = Util.DATE_FORMAT_HHMMSS_UTC.parse(crntStrtDt);
                                } catch (ParseException e) {
                                    L.e(TAG, e.getMessage());
                                }
                                pcmEnabled = true;
                            } else {
                                pcmEnabled = null; // undefined
                                L.e(TAG, "pcm ON but starting time is ZERO : original = " + Util.printToIntString(value));
                                App.reportError("pcm=ON but starting time=ZERO");
                            }
                        } else {
                            pcmEnabled = null; // unknown: no more data
                        }
                    } else { // pcm off || unknown
                        pcmEnabled = null; // undefined
                    }
                    // Null stands for unknown here and is stored as false.
                    currentDevice.setPcmEnabled(pcmEnabled == null ? false : pcmEnabled);
                    currentDevice.setPcmStartDate(pcmStartDate);

                    // To detect which a0-ok phase is, in initial or later
                    if (!isA0sent) { // later
                        intentAction = broadcastingMap.get(value[0]);

                    } else { // initial a0/ab phase reaches ok
                        // This reply sends no broadcast of its own; completeConnectionProcess()
                        // sends the connected broadcast instead.
                        completeConnectionProcess();
                    }

                    break;

                // Blink replies produce no broadcast and are also excluded from the
                // unmatched-reply warning below.
                case BluetoothSupport.AE_BLINK_RED:
                    break;

                // The reply must have at least nine bytes; bytes 2 to 7 hold the device time in
                // UTC.
                case BluetoothSupport.C5_TIME: // device time
                    if (value.length >= 9) {
                        String deviceTime = String.format("20%02d-%02d-%02d %02d:%02d:%02d", value[2], value[3], value[4], value[5], value[6], value[7]);
                        L.i(TAG, "* Device time : " + deviceTime);
                        try {
                            Date deviceDate = Util.DATE_FORMAT_HHMMSS_UTC.parse(deviceTime);
                            // Now is formatted and reparsed with the same formatter so both values
                            // carry only what it keeps; a device three minutes ahead gives diff
                            // -180000, beyond the 120000 ms limit, so it is reported, while a
                            // device behind is never reported.
                            long diff = Util.DATE_FORMAT_HHMMSS_UTC.parse(Util.DATE_FORMAT_HHMMSS_UTC.format(new Date())).getTime() - deviceDate.getTime();
                            if (diff < 0 && Math.abs(diff) > TimeUnit.MINUTES.toMillis(2)) {
                                L.e(TAG, "Device time is in future!!");
                                App.reportError("Device_time_future");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e(TAG, e.getMessage());
                            App.reportError(e.getMessage());
                        }
                    }
                    break;

                // These replies are forwarded unchanged under their mapped actions.
                case BluetoothSupport.D0_POSTURE_END:
                case BluetoothSupport.D1_POSTURE_DATA:
                case BluetoothSupport.E1_POSTURE_START_TIME:
                case BluetoothSupport.E2_TOTAL_POSTURE_MINS:
                case BluetoothSupport.A1_DATA_RECEIPT_ACK:
                case BluetoothSupport.A2_POSTURE_DATA:
                case BluetoothSupport.A3_ANGLE:
                case BluetoothSupport.A4_AVATAR_STOP:
                    intentAction = broadcastingMap.get(value[0]);
                    break;

                // Set-time replies are never broadcast; a second byte of 0xFF is reported as a
                // failed sync, compared after masking because the byte is signed, so -1 & 0xFF
                // gives 255.
                case BluetoothSupport.A0_DATE_SYNC:
                    if (value.length > 1 && (value[1] & 0xFF) == 0xFF) {
                        L.e(TAG, "DATE SYNC(A0) failed : request = " + Util.printToIntString(currentTimeValue)
                                + ", response={" + Util.printToHexString(value) + "}");
                        App.reportError("A0 error");
                    }
                    break;

                // A settings reply answering a reset request is broadcast under the reset action
                // instead of the settings action.
                case BluetoothSupport.A5_SETTINGS:
                    if (lastSentPayload == BluetoothSupport.AA_RESET_DEVICE_PARAMS) {
                        intentAction = broadcastingMap.get(BluetoothSupport.AA_RESET_DEVICE_PARAMS);
                    } else {
                        intentAction = broadcastingMap.get(value[0]);
                    }
                    break;

                // Unknown opcodes are still broadcast, under a fixed action name, with the raw
                // bytes attached.
                default:
                    L.e(TAG, "Received undefined data : " + Integer.toHexString(value[0]));
                    intentAction = "undefined_data_received";
                    break;
            }

            // Every broadcast from here carries the whole reply array as its response extra.
            if (intentAction != null) {
                Intent intent = new Intent(intentAction);
                intent.putExtra(BluetoothSupport.EXTRA_BT_RESPONSE, value);
                broadcastUpdate(intent);
            }

            // sending next payload after processing response.
            if (lastSentPayload != 0
                    && (Byte.compare(lastSentPayload, value[0]) == 0 // same response
                        || (lastSentPayload == BluetoothSupport.A2_POSTURE_DATA
                            && value[0] == BluetoothSupport.E2_TOTAL_POSTURE_MINS)
                        || (lastSentPayload == BluetoothSupport.AA_RESET_DEVICE_PARAMS
                            && value[0] == BluetoothSupport.A5_SETTINGS)
                        || (lastSentPayload == BluetoothSupport.TIME_48_GET_TIME && value[0] == BluetoothSupport.C5_TIME)
                        )) { // response received

                // Four pairings free the queue head: the same opcode, E2 after A2, A5 after AA,
                // and C5 after the get-time command; only then is the head removed and the next
                // command written.
                dequeueRequest();
                if (!payloadQueue.isEmpty()) {
                    L.d(TAG, "processing remaining payload : count = " + payloadQueue.size());
                    sendRequest(payloadQueue.peek());
                }

            } else if (value[0] != BluetoothSupport.A3_ANGLE && value[0] != BluetoothSupport.D1_POSTURE_DATA
                    && value[0] != BluetoothSupport.D0_POSTURE_END && value[0] != BluetoothSupport.E1_POSTURE_START_TIME
                    && value[0] != BluetoothSupport.AE_BLINK_RED) {
                // Replies that match nothing are only logged, except the A3, D1, D0, E1 and AE
                // kinds, which skip the warning; the queue head stays and keeps waiting.
                L.w(TAG, "what is this? head = " + Util.printToIntString(payloadQueue.peek()) + " received = " + Util.printToIntString(value));
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Only successful reads are broadcast; a failed RSSI read produces nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(BluetoothSupport.ACTION_RSSI_SIGNAL);
                intent.putExtra(BluetoothSupport.EXTRA_BT_RSSI, rssi);
                broadcastUpdate(intent);
            }
        }

        // Logs a GATT status code as the name GattError gives it.
        private void onError(String initial, int error) {
            L.e(TAG, initial + " due to " + GattError.parse(error));
        }


        // Ends the handshake: marks the link CONNECTED, copies firmware code and battery level
        // from the advertising data saved by connect() into the Device record, clears the
        // intermediate record and any queued commands, then broadcasts the connected action. It
        // requires the intermediate record that connect() sets.
        private void completeConnectionProcess() {
            L.v(TAG, "completeConnectionProcess() called");
            isA0sent = false;
            mConnectionState = CONNECTION_STATE.CONNECTED;

            L.d(TAG, "currentDeviceIntermediate = " + String.valueOf(currentDeviceIntermediate));
            int fwVerInt = currentDeviceIntermediate.getFwVersionCode();

            // Shown with two decimals of code times 0.01, so a code of 105 becomes 1.05.
            final String fwVersion = String.format("%.2f", fwVerInt * 0.01);
            ACRA.getErrorReporter().putCustomData("fw_ver", fwVersion);
            currentDevice.setFwVersionCode(fwVerInt);
            currentDevice.setBatteryLevel(currentDeviceIntermediate.getBattery());
            currentDeviceIntermediate = null;

            L.i(TAG, "* A0 success! FW v" + fwVersion);
            L.i(TAG, "* Battery : " + currentDevice.getBatteryLevel() + "%");
            L.i(TAG, "* PCM status : " + currentDevice.isPcmEnabled());

            // The mode reply that led here then finds the queue empty, and dequeueRequest() does
            // nothing in that case.
            if (!payloadQueue.isEmpty()) {
                payloadQueue.clear();
                L.v(TAG, "Queue cleared! size=" + payloadQueue.size());
            }

            Intent intent = new Intent(BluetoothSupport.ACTION_ALEX_CONNECTED);
            intent.putExtra(BluetoothSupport.EXTRA_BT_ADDRESS, currentDevice.getDeviceAddress());
            intent.putExtra(BluetoothSupport.EXTRA_BT_BATTERY, currentDevice.getBatteryLevel());
            intent.putExtra(BluetoothSupport.EXTRA_BT_FW_VER, fwVerInt);
            broadcastUpdate(intent);

        }

    };
    /**
     * Main-looper handler carrying the scan timeout; initialize() removes its pending messages
     * before replacing it.
     */
    private Handler scanHandler;
    /**
     * Read when an established link drops; false suppresses the disconnected broadcast, and
     * initialize() sets it back to true.
     */
    private static boolean shouldCallBackDisconnection;
    /**
     * Record for the connected peripheral; created when notifications are enabled and cleared by
     * initialize().
     */
    private static Device currentDevice;

    /*******************************
     * BluetoothLE Service Operation
     ******************************/
    private static boolean isScanning;
    /**
     * Holds battery and firmware values parsed from advertising data between connect() and
     * completeConnectionProcess(), plus the raw data sent with a failed-trial broadcast.
     */
    private static AlexDevice currentDeviceIntermediate;
    /**
     * Acts only if no link exists or is being set up and scanning is still on; then it stops the
     * scan and broadcasts the timeout.
     */
    private final Runnable scanTimedOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected() && isScanning && (mConnectionState != CONNECTION_STATE.CONNECTING)) {
                L.w(TAG, "scan timed out !! (" + SCAN_PERIOD_IN_MILLIS + "ms)");
                stopScan();
                broadcastUpdate(BluetoothSupport.ACTION_BTSCAN_TIMED_OUT);
            }
        }
    };

    /**
     * The result arrives later in onReadRemoteRssi(); nothing is requested unless connected.
     */
    public static void requestRssi() {
        if (mBluetoothGatt != null && isConnected()) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Removes the queue head; does nothing on an empty queue.
     */
    private void dequeueRequest() {
        byte[] polled;
        if (!payloadQueue.isEmpty()) {
            polled = payloadQueue.poll();
            L.v(TAG, "Queue OUT <- " + Util.printToIntString(polled) + " Q size=" + payloadQueue.size());
        }
    }

    /**
     * A7_VIBRATE commands bypass the queue and are written at once, even while another command
     * awaits its reply. Other commands are appended; one that lands in an empty queue is written
     * immediately, otherwise it waits until replies drain the commands ahead of it.
     */
    public void enqueueRequest(byte[] payload) {
        if (payload[0] == BluetoothSupport.A7_VIBRATE) {
            sendRequest(payload);
        } else {
            if (payloadQueue.offer(payload)) {
                L.v(TAG, "Queue IN -> " + Util.printToIntString(payload) + " queue size = " + payloadQueue.size());
                if (payloadQueue.size() == 1) {
                    sendRequest(payloadQueue.peek());
                }
            }
        }
    }

    /**
     * Writes one command to the RX characteristic. A refused write is retried after 150 ms on the
     * main looper, again on every refusal. A missing GATT handle, service or characteristic ends
     * in a broadcast that the device lacks the UART interface; after a successful write the reply
     * arrives later in onCharacteristicChanged.
     */
    private void sendRequest(final byte[] value) {
        if (value == null) {
            L.e(TAG, "sendRequest() : Unable to write NULL data");
            return;
        }

        BluetoothGattService RxService = null;
        if (mBluetoothGatt != null) {
            RxService = mBluetoothGatt.getService(BluetoothSupport.PLUS_SERVICE_UUID);
            if (RxService != null) {
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(BluetoothSupport.PLUS_RX_CHAR_UUID);
                if (RxChar != null) {
                    RxChar.setValue(value);
                    boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
                    if (!status) {
                        L.e(TAG, "send data FAILED : " + Util.printToIntString(value) + ". Will retry after 150ms");

                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequest(value);
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(150));

                    } else {
                        // Bytes 1 to 6 are read here because byte 0 is the opcode.
                        if (value[0] == BluetoothSupport.A0_DATE_SYNC) {
                            L.i(TAG, "* Setting device time as [" +
                                    String.format("20%02d-%02d-%02d %02d:%02d:%02d", value[1], value[2], value[3], value[4], value[5], value[6]) + " (GMT)]");
                        }
                    }
                    return;
                } else {
                    L.e(TAG, "sendRequest() failed : Rx charateristic not found!");
                }
            } else {
                L.e(TAG, "sendRequest() failed : service not found!");
            }

        } else {
            L.e(TAG, "sendRequest() failed : gatt is null!");
        }

        broadcastUpdate(BluetoothSupport.ACTION_DEVICE_DOES_NOT_SUPPORT_UART);
    }

    /**
     * Builds a broadcast shaped like a notification-driven one, with the given bytes as the
     * response extra.
     */
    private void sendFakeBroadcast(String intentAction, byte[] response) {
        Intent intent = new Intent(intentAction);
        intent.putExtra(BluetoothSupport.EXTRA_BT_RESPONSE, response);
        broadcastUpdate(intent);
    }

    /**
     * The checks and the connect attempt run on the main looper, so this returns before anything
     * is decided. Every rejection broadcasts ACTION_CONNECT_REQUEST_CANCELED; only a state other
     * than CONNECTED or CONNECTING, with an enabled adapter and a valid address, proceeds.
     */
    public void connect(@NonNull final String address, final byte[] manufData) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                CONNECTION_STATE state = mConnectionState;
                if (bluetoothAdapter == null
                        || !BluetoothAdapter.checkBluetoothAddress(address)
                        || !bluetoothAdapter.isEnabled()) {

                    broadcastUpdate(BluetoothSupport.ACTION_CONNECT_REQUEST_CANCELED);
                    L.e(TAG, "connect() failed : BluetoothAdapter not initialized or unspecified address or BT is OFF");

                } else if (state == CONNECTION_STATE.CONNECTED) {
                    broadcastUpdate(BluetoothSupport.ACTION_CONNECT_REQUEST_CANCELED);
                    L.e(TAG, "connect() failed : Already in connection with " + (currentDevice == null ? "device:(null)" : currentDevice.getDeviceAddress()));

                } else if (state == CONNECTION_STATE.CONNECTING) {
                    broadcastUpdate(BluetoothSupport.ACTION_CONNECT_REQUEST_CANCELED);
                    L.e(TAG, "connect() failed : Already connecting to device...please wait");

                } else {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    if (device == null) {
                        broadcastUpdate(BluetoothSupport.ACTION_CONNECT_REQUEST_CANCELED);
                        L.e(TAG, "connect() failed : Failed to get remote device : " + address);
                        return;
                    }
                    // Commands from an earlier link are dropped before a new one starts.
                    payloadQueue.clear();
                    currentDeviceIntermediate = new AlexDevice();
                    currentDeviceIntermediate.setManufData(manufData);
                    currentDeviceIntermediate.setDeviceAddress(address);
                    // Battery and firmware come from fixed offsets in the advertising data; each
                    // is -1 when the data is null or too short.
                    currentDeviceIntermediate.setBattery(getBatteryLevelFromManufData(manufData));
                    currentDeviceIntermediate.setFwVersionCode(getFwVerFromManufData(manufData));
                    L.w(TAG, "currentDeviceIntermediate = " + String.valueOf(currentDeviceIntermediate));
                    // Set before connectGatt so that a second connect() is rejected and a drop
                    // during setup counts as a failed trial.
                    mConnectionState = CONNECTION_STATE.CONNECTING;
                    // autoConnect is false, so this is a direct connection attempt.
                    mBluetoothGatt = device.connectGatt(BtService.this, false, mGattCallback);
                    L.i(TAG, "Trying to connecting to " + address);

                    // Its result is only logged; the refresh is tried again after service
                    // discovery.
                    refreshDeviceCache();
                }
            }
        });
    }

    /**
     * Addresses are matched ignoring case; false when there is no adapter or no bonded set.
     */
    public static boolean isBonded(String address) {
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice pairedDevice : bondedDevices) {
                    if (pairedDevice.getAddress() != null && pairedDevice.getAddress().equalsIgnoreCase(address)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns at once with no broadcast when no adapter or GATT handle exists. Otherwise the flag
     * is stored and the disconnect issued on the main looper; the link loss then arrives in
     * onConnectionStateChange, which uses the flag to decide whether an established link's drop is
     * broadcast.
     */
    public void disconnect(final boolean shouldCallBack) {
        L.v(TAG, "disconnect() called with: shouldCallBack = [" + shouldCallBack + "]");

        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BtService.shouldCallBackDisconnection = shouldCallBack;
                if (mBluetoothGatt != null) {
                    L.w(TAG, "mBluetoothGatt.disconnect();");
                    mBluetoothGatt.disconnect();
                }
            }
        });
    }

    /**
     * Marks the drop as intentional, so losing an established link is not broadcast.
     */
    public void disconnect(){
        disconnect(false);
    }

    /**
     * Scans without a target address, which keeps any address stored by an earlier call.
     */
    public void startScan(SCANMODE scanmode, long aliveThreshold) {
        startScan(scanmode, null, aliveThreshold);
    }

    //Start scanning for BLE Slave devices
    public void startScan(SCANMODE scanmode, @Nullable String address, long aliveThreshold) {
        // Needs initialize() to have run, since the adapter is used here without a null check.
        if (!bluetoothAdapter.isEnabled()) {
            L.e(TAG, "Unable to start scan: BT is not enabled");
            return;
        }

        // Logs connected and bonded devices and reports any bonded LE device named alex before
        // scanning.
        getDevicesInConnection();

        // A scan starts only when none runs and no link is established; an aliveThreshold of 0 or
        // less scans until stopScan() is called.
        if (!isScanning && !isConnected()) {
            isScanning = true;
            L.i(TAG, "Scan for [" + address + "] started : mode=" + scanmode + " timeout=" + (aliveThreshold > 0 ? aliveThreshold : "forever ") + "ms");
            leScanCallback.setMode(scanmode, address);
            // Clearing lets devices skipped in an earlier session be logged again.
            leScanCallback.clearKnownDeviceList();
            // Taken now that Bluetooth is on: while it is off, the adapter has no scanner to give.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // No filters are passed, so every advertiser is reported and AlexScanCallback does the
            // filtering.
            leScanner.startScan(null, leScanSettings, leScanCallback);

            if (aliveThreshold > 0) {
                scanHandler.postDelayed(scanTimedOutRunnable, aliveThreshold);
            }
        } else {
            if (isScanning) {
                L.w(TAG, "startScan ignored : already started scanning");
            } else if (isConnected()) {
                L.w(TAG, "startScan ignored : currently in connection with device");
            }
        }

    }

    //Stop Scanning for BLE devices
    public void stopScan() {
        // The flag guard makes repeated calls harmless and keeps leScanner from being used before
        // a scan started; besides the timeout, every other message queued on scanHandler is
        // dropped too.
        if (isScanning) {
            isScanning = false;
            scanHandler.removeCallbacks(scanTimedOutRunnable);
            scanHandler.removeCallbacksAndMessages(null);
            leScanner.stopScan(leScanCallback);
            L.i(TAG, "stopScan()");
        }
    }

    /**
     * Returns true once the CCCD write has been accepted. The connection continues in
     * onDescriptorWrite, and false leads the caller to disconnect.
     */
    private boolean enableTXNotification(final BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothGattService RxService = gatt.getService(BluetoothSupport.PLUS_SERVICE_UUID);
            if (RxService != null) {
                BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(BluetoothSupport.PLUS_TX_CHAR_UUID);
                if (TxChar != null) {
                    // Local notification routing is switched on before the descriptor write asks
                    // the peripheral to notify; onCharacteristicChanged needs both.
                    gatt.setCharacteristicNotification(TxChar, true);
                    BluetoothGattDescriptor descriptor = TxChar.getDescriptor(BluetoothSupport.CCCD);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor);
                } else {
                    L.e(TAG, "enableTXNotification() failed : TX characteristic not found");
                }
            } else {
                L.e(TAG, "enableTXNotification() failed : AlexPlus service uuid not found");
            }
        }

        return false;
    }

    /**
     * Only logs peripherals connected under the GATT_SERVER profile.
     */
    private void checkConnectedDevices() {
        BluetoothManager bm = BluetoothSupport.getBluetoothManager(this);
        List<BluetoothDevice> devices = bm.getConnectedDevices(BluetoothProfile.GATT_SERVER);

        for (BluetoothDevice device : devices) {
            L.w(TAG, "Connected with " + device.toString());
        }
    }

    /**
     * Logs devices connected under the GATT_SERVER and GATT profiles and every bonded device with
     * its UUIDs; a bonded device named alex of type 2, BluetoothDevice.DEVICE_TYPE_LE, is reported
     * as an error.
     */
    private void getDevicesInConnection() {
        L.v(TAG, "getDevicesInConnection() called");
        BluetoothManager bm = BluetoothSupport.getBluetoothManager(this);
        List<BluetoothDevice> devices = bm.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for (BluetoothDevice device : devices) {
            L.d(TAG, "Conencted with GATT SERVER > " + device.getAddress() + " name:" + device.getName() + " type:" + device.getType() + " bond:" + device.getBondState());

            if (device.getUuids() != null) {
                for (ParcelUuid uuid : device.getUuids()) {
                    L.v(TAG, "uuid= " + uuid.toString());
                }
            }
        }

        devices = bm.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : devices) {
            L.d(TAG, "Conencted with GATT > " + device.getAddress() + " name:" + device.getName() + " type:" + device.getType() + " bond:" + device.getBondState());

            if (device.getUuids() != null) {

                for (ParcelUuid uuid : device.getUuids()) {
                    L.v(TAG, "uuid= " + uuid.toString());
                }
            }

        }

        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            L.d(TAG, "Paired with " + device.getAddress() + " name:" + device.getName() + " type:" + device.getType() + " bond:" + device.getBondState());

            if (!TextUtils.isEmpty(device.getName()) && device.getName().equalsIgnoreCase("alex") && device.getType() == 2) {
                App.reportError("Detected paired alex:" + device.getAddress() + " (type:" + device.getType() + ")");
            }

            if (device.getUuids() != null) {
                for (ParcelUuid uuid : device.getUuids()) {
                    L.v(TAG, "uuid= " + uuid.toString());
                }
            }
        }
    }

    /**
     * Never returns null: with no connected record it returns a new empty Device on each call, so
     * changes made to that object are not kept.
     */
    @NonNull
    public static Device getDevice() {
        if (currentDevice == null) {
            Device deviceNull = new Device();
            return deviceNull;
        } else {
            return currentDevice;
        }
    }

    /**
     * Byte 14 read unsigned, so 0xC8 gives 200 rather than -56; -1 when the data has 14 bytes or
     * fewer.
     */
    private static int getFwVerFromManufData(byte[] manufData) {
        if (manufData == null || manufData.length <= 14) {
            return -1;
        }

        return manufData[14] & 0xFF;
    }

    /**
     * Byte 13 read signed; -1 when the data has 13 bytes or fewer, so a 14-byte array yields a
     * battery value but firmware -1.
     */
    private static int getBatteryLevelFromManufData(byte[] manufData) {
        if (manufData == null || manufData.length <= 13) {
            return -1;
        }
        return manufData[13];
    }

    /**
     * All three checks compare against the static state; before initialize() has run the state is
     * null and each returns false.
     */
    public static boolean isConnected() {
        return mConnectionState == CONNECTION_STATE.CONNECTED;
    }

    public static boolean isConnecting() {
        return mConnectionState == CONNECTION_STATE.CONNECTING;
    }

    public static boolean isDisconnected() {
        return mConnectionState == CONNECTION_STATE.DISCONNECTED;
    }

    /**
     * An rssi of -1 means no value, and the extra is then left out.
     */
    private Intent buildScanResultIntent(BluetoothDevice device, final int rssi, byte[] manufData) {
        Intent intent = new Intent(BluetoothSupport.ACTION_DEVICE_FOUND);
        intent.putExtra(BluetoothSupport.EXTRA_BT_DEVICE, device);
        intent.putExtra(BluetoothSupport.EXTRA_BT_MANUF_DATA, manufData);
        intent.putExtra(BluetoothSupport.EXTRA_BT_BATTERY, getBatteryLevelFromManufData(manufData));
        intent.putExtra(BluetoothSupport.EXTRA_BT_DOUBLE_CLICKED, isAlexDoubleClicked(manufData));
        intent.putExtra(BluetoothSupport.EXTRA_BT_FW_VER, getFwVerFromManufData(manufData));

        if (rssi != -1) {
            intent.putExtra(BluetoothSupport.EXTRA_BT_RSSI, rssi);
        }
        return intent;
    }

    /**
     * Both must hold: the advertised name equals alex in any case, and the scan record lists the
     * service UUID, compared as strings ignoring case.
     */
    private boolean isAlexDevice(BluetoothDevice device, ScanRecord scanRecord) {
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return false;
        }

        if (!device.getName().equalsIgnoreCase("alex")) {
            return false;
        }

        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        if (serviceUuids != null) {
            for (ParcelUuid uuid : serviceUuids) {
                if (uuid.toString().equalsIgnoreCase(new ParcelUuid(BluetoothSupport.PLUS_SERVICE_UUID).toString())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Byte 6 equal to 0x32 sets the double-click flag; false for null data or data of 6 bytes or
     * fewer.
     */
    private static boolean isAlexDoubleClicked(byte[] manufData) {
        return (manufData != null && manufData.length > 6) && (manufData[6] == 0x32);
    }

    /**
     * Every overload ends in the Intent one, which sends through LocalBroadcastManager, so only
     * receivers in this process get these broadcasts.
     */
    private void broadcastUpdate(@NonNull final String action) {
        broadcastUpdate(action, null);
    }

    /**
     * The address extra is added even when it is null.
     */
    private void broadcastUpdate(@NonNull final String action, @Nullable String deviceAddress) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothSupport.EXTRA_BT_ADDRESS, deviceAddress);
        broadcastUpdate(intent);
    }

    private void broadcastUpdate(@NonNull final String action, @NonNull String deviceAddress, byte[] manufacturerSpecificData) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothSupport.EXTRA_BT_ADDRESS, deviceAddress);
        intent.putExtra(BluetoothSupport.EXTRA_BT_MANUF_DATA, manufacturerSpecificData);
        broadcastUpdate(intent);
    }

    private void broadcastUpdate(@Nullable Intent intent) {
        if (intent != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Toggles the adapter directly; does nothing before initialize() has found an adapter.
     */
    public static void enableBluetooth(boolean enable) {
        if (bluetoothAdapter != null) {
            if (enable) {
                bluetoothAdapter.enable();
                L.v(TAG, "enableBluetooth(enable) called to forcefully turn ON BT function");
            } else {
                bluetoothAdapter.disable();
                L.i(TAG, "enableBluetooth(disable) called to forcefully turn OFF BT function");
            }
        }
    }

    public static boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Rebuilds all static state: fresh adapter, closed GATT handle, stopped scan, new scan
     * callback and settings, DISCONNECTED state, empty queue, no device records, the disconnect
     * flag back to true and a new scan handler. Returns false with the adapter null and the other
     * fields as they were when no adapter is obtained. Runs on every link loss and on unbind.
     */
    public boolean initialize() {
        bluetoothAdapter = null;
        BluetoothManager bluetoothManager = BluetoothSupport.getBluetoothManager(this);
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            L.e(TAG, "initialize() failed : Unable to get BluetoothAdapter");
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothGatt = null;

        // Must precede replacing the callback and scanner, because stopping uses the objects that
        // started the scan.
        stopScan();
        leScanCallback = new AlexScanCallback();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0) // by setting 0, scan results are immediately delivered.
                .build();


        mConnectionState = CONNECTION_STATE.DISCONNECTED;

        if (payloadQueue != null) {
            payloadQueue.clear();
        }
        payloadQueue = new LinkedList<>();

        currentDevice = null;
        currentDeviceIntermediate = null;
        L.w(TAG, "currentDeviceIntermediate set to null");

        isScanning = false;
        shouldCallBackDisconnection = true;

        // Pending timeouts on the old handler are removed so they cannot fire after the reset.
        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanTimedOutRunnable);
            scanHandler.removeCallbacksAndMessages(null);
        }
        scanHandler = new Handler(Looper.getMainLooper());

        L.i(TAG, "initialize() : Bluetooth service initialization completed");

        return true;
    }

    /**
     * Invokes BluetoothGatt's non-public refresh method by reflection; false when there is no GATT
     * handle, the method reports failure or any exception is thrown.
     */
    private boolean refreshDeviceCache() {
        if (mBluetoothGatt != null) {
            try {
                BluetoothGatt localBluetoothGatt = mBluetoothGatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    boolean bool = ((Boolean) localMethod.invoke(mBluetoothGatt));
                    if(bool) {
                        L.i(TAG, "Force BT refresh success");
                    } else {
                        L.w(TAG, "Force BT refresh failed");
                    }
                    return bool;
                }
            } catch (Exception localException) {
                L.e(TAG, "refreshDeviceCache() Exception : " + localException.getMessage());
            }
        }
        return false;
    }


    /**
     * Calls the non-public removeBond method by reflection when the device is bonded; any
     * exception is printed and ignored, so connecting goes on either way.
     */
    private void removeBond(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                L.e(TAG, "Detected bond information, tried removing bond");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * disconnect() only queues an intentional disconnect on the main looper, while initialize()
     * runs right away, closing the GATT handle and resetting all state.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        L.e(TAG, "BtService onUnBind() called");
        disconnect();
        initialize();

        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Service will not be recreated after process was killed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        L.w(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        L.e(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Inclusive threshold: 20 passes, 19 fails.
     */
    public static boolean isBatteryEnoughToConnect(int battery) {
        return battery >= 20;
    }

    /**
     * How AlexScanCallback filters matching devices: ALL reports each one, IGNORE each one except
     * the stored address, CERTAIN only that address.
     */
    public enum SCANMODE {
        ALL,
        IGNORE,
        CERTAIN
    }

    /**
     * Gives clients binding in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public BtService getService() {
            return BtService.this;
        }
    }

    /**
     * Broadcasts matching devices according to the mode; other devices are logged once per scan
     * session.
     */
    private class AlexScanCallback extends ScanCallback {

        private SCANMODE mode;
        private String deviceAddress;

        /**
         * Addresses of non-matching devices already logged in this session.
         */
        private List<String> knownDevice = new ArrayList<>();

        /**
         * A null address keeps the previous one, so IGNORE or CERTAIN after a scan started without
         * an address use whichever address was last stored.
         */
        void setMode(SCANMODE mode, String deviceAddress) {
            this.mode = mode;
            if (deviceAddress != null) {
                this.deviceAddress = deviceAddress;
            }
        }

        void clearKnownDeviceList() {
            knownDevice.clear();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can still arrive after stopScan(), so they are dropped once the flag is off.
            if (!isScanning) {
                //BLE scan session already manually stopped
                L.v(TAG, "onLeScan: ignored scan result as not scanning");
                return;
            }

            final BluetoothDevice device = result.getDevice();
            if (device == null || device.getAddress() == null || result.getScanRecord() == null) {
                return;
            }

            ScanRecord scanRecord = result.getScanRecord();

            final byte[] original = scanRecord.getBytes();
            // Manufacturer-specific data under id 89; the parsers read battery, firmware and
            // double-click from it, and devices without it are treated as non-matching.
            final byte[] scanStrRecord = scanRecord.getManufacturerSpecificData(89);
            boolean isUnknownDevice = !knownDevice.contains(device.getAddress());

            if (scanStrRecord != null && isAlexDevice(device, scanRecord)) {
                final int rssi = result.getRssi();

                L.v(TAG, "onLeScan(): " + device.getAddress() + "(" + device.getName() + ")[" + rssi + "]"
                                + " battery=" + getBatteryLevelFromManufData(scanStrRecord)
                                + "%"
                                + " scanRecord: " + Util.printToHexString(scanStrRecord)
                );


                // Matching devices are broadcast on every advertisement received, with no
                // deduplication; IGNORE and CERTAIN send nothing while no address is stored.
                if (mode == SCANMODE.ALL) {
                    broadcastUpdate(buildScanResultIntent(device, rssi, scanStrRecord));

                } else if (mode == SCANMODE.IGNORE && deviceAddress != null && !deviceAddress.equalsIgnoreCase(device.getAddress())) {
                    // reports every device except the ignored address
                    broadcastUpdate(buildScanResultIntent(device, rssi, scanStrRecord));

                } else if (mode == SCANMODE.CERTAIN && deviceAddress != null && deviceAddress.equalsIgnoreCase(device.getAddress())) {
                    broadcastUpdate(buildScanResultIntent(device, rssi, scanStrRecord));
                }

            } else {
                // Only the first sighting of each address per session is logged.
                if (isUnknownDevice) {
                    knownDevice.add(device.getAddress());
                    L.d(TAG, "Not ALEX: " + device.getAddress() + " name:" + device.getName() + " type:" + device.getType() + " bond:" + device.getBondState()
                            + " scanRecord:" + Util.printToHexString(original));
                }
            }
        }

        /**
         * Failures are only logged; isScanning stays true, so startScan() ignores new requests
         * until stopScan() or initialize() runs.
         */
        @Override
        public void onScanFailed(int errorCode) {
            L.e(TAG, "onScanFailed() called with: errorCode = [" + errorCode + "]");
        }

    }

    /**
     * Temporary record built in connect() from advertising data and read by
     * completeConnectionProcess() and the failed-trial broadcast.
     */
    private class AlexDevice implements Serializable {

        private static final long serialVersionUID = 1849826;
        private BluetoothDevice device;
        private String deviceAddress;
        private int battery;
        private int fwVerCode;
        private byte[] manufData;

        public byte[] getManufData() {
            return manufData;
        }

        public void setManufData(byte[] manufData) {
            this.manufData = manufData;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        void setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        int getBattery() {
            return battery;
        }

        void setBattery(int battery) {
            this.battery = battery;
        }

        int getFwVersionCode() {
            return fwVerCode;
        }

        void setFwVersionCode(int fwVerCode) {
            this.fwVerCode = fwVerCode;
        }

        @Override
        public String toString() {
            return "AlexDevice{" +
                    "device=" + device +
                    ", deviceAddress='" + deviceAddress + '\'' +
                    ", battery=" + battery +
                    ", fwVerCode=" + fwVerCode +
                    ", manufData=" + Arrays.toString(manufData) +
                    '}';
        }
    }

    /**
     * CONNECTED is reached only after the handshake's mode reply, not when the link comes up.
     */
    private enum CONNECTION_STATE {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
}
