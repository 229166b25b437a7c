/*
 * Holds the shared constants for talking to the device over Bluetooth LE: the service and
 * characteristic UUIDs, one-byte message codes, and the broadcast action and extra names used to
 * pass device events around the app. createBroadcastingMap links received message codes to the
 * action string to broadcast for each one. The remaining static helpers fetch the system
 * BluetoothManager, log connection changes and report only some of them, and turn adapter states
 * into readable names.
 */
package kr.co.dorlavio.alexplus.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.E;
import kr.co.dorlavio.alexplus.common.L;

import no.nordicsemi.android.error.GattError;

public class BluetoothSupport {

    private static final String TAG = "BluetoothSupport";

    // UUIDs
    static final String PLUS_SERVICE_UUID_STRING = "8b4497598fd64d829a00d91c010090ce";
    static final UUID PLUS_SERVICE_UUID = UUID.fromString("ce900001-1cd9-009a-824d-d68f5997448b");
    static final UUID PLUS_RX_CHAR_UUID = UUID.fromString("ce900002-1cd9-009a-824d-d68f5997448b");
    static final UUID PLUS_TX_CHAR_UUID = UUID.fromString("ce900003-1cd9-009a-824d-d68f5997448b");
    /**
     * Standard Client Characteristic Configuration descriptor UUID, which is the descriptor
     * written to turn notifications or indications on for a characteristic.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Others
    public static final int VIBE_OFF = 0;
    public static final int VIBE_ON = 1;

    // Message codes
    public static final byte A1_DATA_RECEIPT_ACK = (byte) 0xA1;
    public static final byte A2_POSTURE_DATA = (byte) 0xA2;
    public static final byte A3_ANGLE = (byte) 0xA3;
    public static final byte A4_AVATAR_STOP = (byte) 0xA4;
    public static final byte AA_RESET_DEVICE_PARAMS = (byte) 0xAA;
    public static final byte AB_POSTURE_CHECKING_MODE = (byte) 0xAB;
    /**
     * Codes without the public modifier can be used only by classes in this bluetooth package,
     * while the public ones are also visible to other packages.
     */
    static final byte TIME_48_GET_TIME = 0x48;
    static final byte D0_POSTURE_END = (byte) 0xD0;
    static final byte D1_POSTURE_DATA = (byte) 0xD1;
    static final byte E1_POSTURE_START_TIME = (byte) 0xE1;
    static final byte E2_TOTAL_POSTURE_MINS = (byte) 0xE2;
    public static final byte A5_SETTINGS = (byte) 0xA5;
    static final byte A8_BATTERY = (byte) 0xA8;
    public static final byte A7_VIBRATE = (byte) 0xA7;
    static final byte AE_BLINK_RED = (byte) 0xAE;
    static final byte A0_DATE_SYNC = (byte) 0xA0;
    public static final byte X43_INIT_DFU = (byte) 0x43;
    static final byte C5_TIME = (byte) 0xC5;
    private static final byte B1_CLOSE_CONNECTION = (byte) 0xB1;

    // BT Broadcast Actions
    public static final String ACTION_DEVICE_FOUND = "kr.co.dorlavio.alexplus.ACTION_DEVICE_FOUND";
    public static final String ACTION_RSSI_SIGNAL = "kr.co.dorlavio.alexplus.ACTION_RSSI_SIGNAL";
    public static final String ACTION_ALEX_CONNECTED = "kr.co.dorlavio.alexplus.ACTION_ALEX_CONNECTED";
    public static final String ACTION_ALEX_DISCONNECTED = "kr.co.dorlavio.alexplus.ACTION_ALEX_DISCONNECTED";
    public static final String ACTION_BTSCAN_TIMED_OUT = "kr.co.dorlavio.alexplus.ACTION_BTSCAN_TIMED_OUT";
    public static final String ACTION_DEVICE_DOES_NOT_SUPPORT_UART = "kr.co.dorlavio.alexplus.ACTION_DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String ACTION_CONNECTION_TRIAL_FAILED = "kr.co.dorlavio.alexplus.ACTION_CONNECTION_TRIAL_FAILED";
    public static final String ACTION_CONNECT_REQUEST_CANCELED = "kr.co.dorlavio.alexplus.ACTION_CONNECT_REQUEST_CANCELED";

    // Broadcast intent actions, one per message code
    public static final String ACTION_A1_DATA_CLEARED = "alexplus.a1";
    public static final String ACTION_A2_POSTURE = "alexplus.a2";
    public static final String ACTION_A3_AVATAR_ANGLE = "alexplus.a3";
    public static final String ACTION_A4_AVATAR_STOPPED = "alexplus.a4";
    public static final String ACTION_AA_RESET = "alexplus.aa";
    public static final String ACTION_AB_POSTURE_CHECKING_MODE = "alexplus.ab";
    public static final String ACTION_D1_POSTURE_DATA = "alexplus.d1";
    public static final String ACTION_E2_POSTURE_COUNT_IN_MINUTE = "alexplus.e2";
    public static final String ACTION_D0_POSTURE_END = "alexplus.d0";
    public static final String ACTION_E1_POSTURE_START_TIME = "alexplus.e1";
    public static final String ACTION_A5_SETTINGS = "alexplus.a5";
    public static final String ACTION_A8_BATTERY = "alexplus.a8";

    // BT Broadcast Extras
    public static final String EXTRA_BT_ADDRESS = "kr.co.dorlavio.alexplus.EXTRA_ADDRESS";
    public static final String EXTRA_BT_RESPONSE = "kr.co.dorlavio.alexplus.EXTRA_RESPONSE";
    public static final String EXTRA_BT_RSSI = "kr.co.dorlavio.alexplus.rssi";
    public static final String EXTRA_BT_MANUF_DATA = "kr.co.dorlavio.alexplus.manuf_record";
    public static final String EXTRA_BT_ALREADY_REGISTERED = "kr.co.dorlavio.alexplus.already_registered";
    public static final String EXTRA_BT_DEVICE = "kr.co.dorlavio.alexplus.device";
    public static final String EXTRA_BT_FW_VER = "kr.co.dorlavio.alexplus.fw_version";
    public static final String EXTRA_BT_BATTERY = "kr.co.dorlavio.alexplus.battery";
    public static final String EXTRA_BT_DOUBLE_CLICKED = "kr.co.dorlavio.alexplus.double_clicked";



    /**
     * Builds a new HashMap on every call, with 12 entries, each mapping a received message code to
     * its broadcast action. Codes with no entry, such as A7_VIBRATE, A0_DATE_SYNC,
     * TIME_48_GET_TIME, C5_TIME or X43_INIT_DFU, return null from get.
     */
    static Map<Byte, String> createBroadcastingMap() {
        Map<Byte, String> map = new HashMap<>();
        map.put(A1_DATA_RECEIPT_ACK, ACTION_A1_DATA_CLEARED);
        map.put(A2_POSTURE_DATA, ACTION_A2_POSTURE);
        map.put(A3_ANGLE, ACTION_A3_AVATAR_ANGLE);
        map.put(A8_BATTERY, ACTION_A8_BATTERY);
        map.put(E2_TOTAL_POSTURE_MINS, ACTION_E2_POSTURE_COUNT_IN_MINUTE);
        map.put(D1_POSTURE_DATA, ACTION_D1_POSTURE_DATA);
        map.put(A4_AVATAR_STOP, ACTION_A4_AVATAR_STOPPED);
        map.put(A5_SETTINGS, ACTION_A5_SETTINGS);
        map.put(D0_POSTURE_END, ACTION_D0_POSTURE_END);
        map.put(E1_POSTURE_START_TIME, ACTION_E1_POSTURE_START_TIME);
        map.put(AA_RESET_DEVICE_PARAMS, ACTION_AA_RESET);
        map.put(AB_POSTURE_CHECKING_MODE, ACTION_AB_POSTURE_CHECKING_MODE);
        return map;
    }


    /**
     * Six-byte command whose first byte equals X43_INIT_DFU; as a byte array it fits the array
     * overload of App.sendDataToDevice.
     */
    public static final byte[] COMMAND_INIT_DFU = new byte[] {(byte) 0x43, 0x04, 0, 0, 0, 0};



    // GENERAL
    static BluetoothManager getBluetoothManager(Context context) {
        // Asks the given context for the system service on each call; nothing is cached here.
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
    /**
     * Logs every call at error level with the text "Disconnected!" and the parsed status. It then
     * files a silent report only when the status text matches none of the expected outcomes.
     */
    static void logConnectionChange(int status, int newState) {

        String s = GattError.parseConnectionError(status);
        L.e(TAG, "Disconnected! Status:" + s + " newState:" + newState);
        final String ss = "Status:" + s + " newState:" + newState;

        // ERROR REPORT
        if (!s.toLowerCase().contains("success")
                && !s.toLowerCase().contains("PEER".toLowerCase())
                && !s.toLowerCase().contains("gatt error".toLowerCase())
                && !s.toLowerCase().contains("gatt conn timeout".toLowerCase())) {
            // Every test lowercases both sides, so matching ignores case. A parsed status
            // containing "success", "peer", "gatt error" or "gatt conn timeout" in any case is
            // skipped, and any other text is reported.
            App.reportError(new E(ss));
        }
    }
    /**
     * Maps the four BluetoothAdapter power states to their constant names; for example,
     * STATE_TURNING_ON gives "STATE_TURNING_ON". Any other int gives the four-letter string
     * "null", never a null reference, so the result can be concatenated or compared without a null
     * check.
     */
    public static String parseBluetoothState(int state) {

        String s;
        switch (state) {
            case BluetoothAdapter.STATE_ON: s = "STATE_ON"; break;
            case BluetoothAdapter.STATE_OFF: s = "STATE_OFF"; break;
            case BluetoothAdapter.STATE_TURNING_ON: s = "STATE_TURNING_ON"; break;
            case BluetoothAdapter.STATE_TURNING_OFF: s = "STATE_TURNING_OFF"; break;
            default: s = "null";
        }
        return s;
    }
}
