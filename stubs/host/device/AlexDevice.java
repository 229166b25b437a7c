/*
 * Stand-in for the Alex posture sensor (a device, not rebuilt here), on Robolectric's Bluetooth
 * shadows. It advertises itself to BLE scans, accepts the GATT connection, exposes the service and
 * the RX/TX characteristics of BluetoothSupport, and answers the commands BtService writes from its
 * own state, in the byte layouts BtService and AlexBroadcastReceiver read. For a firmware update it
 * plays the device's side of DFU: it reads the file handed to DfuService and reports progress and
 * completion through the DFU library's own broadcasts.
 */
package device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public class AlexDevice {
    public static final String ADDRESS = "C0:FF:EE:A1:E8:01";
    static final UUID SERVICE = UUID.fromString("ce900001-1cd9-009a-824d-d68f5997448b");
    static final UUID RX = UUID.fromString("ce900002-1cd9-009a-824d-d68f5997448b");
    static final UUID TX = UUID.fromString("ce900003-1cd9-009a-824d-d68f5997448b");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Settings after a reset (0xAA): poor angle 60, vibration on and normal, alerts every minute. */
    static final byte[] DEFAULT_SETTINGS = {(byte) 0xA5, 0, 60, 10, 2, 90, 0, 0, 6, 6, 6, 0, 2, 0, 2, 0, 0, 2, 0, 90};
    private static final long ADVERTISING_INTERVAL_MILLIS = 500;
    private static final long ANGLE_INTERVAL_MILLIS = 300;
    private static final String TAKEN = "device.taken";

    private static AlexDevice current;

    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;

    public int battery = 80;
    public int fwVersion = 26;
    public boolean doubleClicked;
    /** Absolute angles of the sensor; 90 is upright for the frontal angle. */
    public int frontalAngle = 90;
    public int lateralAngle = 90;
    public final byte[] settings = Arrays.copyOf(DEFAULT_SETTINGS, 20);
    public boolean pcmOn;
    public Date pcmStart;
    /** Posture records kept since the last sync, one minute each from recordStart, two bytes each. */
    public final List<byte[]> records = new ArrayList<>();
    public Date recordStart;
    /** Set by 0xA0 (time sync): the UTC fields the app sent. */
    public byte[] syncedTime;

    private boolean inDfu;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app2;
    private boolean streaming;

    private AlexDevice(Application app) {
        this.app = app;
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON); // the phone starts with Bluetooth on
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("Alex");
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        handler.postDelayed(advertise, ADVERTISING_INTERVAL_MILLIS);
    }

    /** Switches the device on (it starts advertising) and grants the app its Bluetooth permissions. */
    public static AlexDevice switchOn(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT");
        current = new AlexDevice(app);
        return current;
    }

    public static AlexDevice get() {
        return current;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The wearer presses the button twice: the advertisement says so until the next connection. */
    public void pressButtonTwice() {
        doubleClicked = true;
    }

    /** The device drops the link, as when it goes out of range. */
    public void disconnect() {
        if (gatt != null) {
            streaming = false;
            gatt.disconnect();
        }
    }

    /**
     * The device is worn for the given minutes at its current angle; each minute becomes one
     * record, the last one ending now. Below the poor-posture angle (settings byte 2) a minute is
     * poor and, with vibration on, buzzes once.
     */
    public void wear(int minutes, boolean moving) {
        long now = System.currentTimeMillis();
        if (records.isEmpty()) {
            recordStart = new Date(now - minutes * 60000L);
        }
        int angle = relative(frontalAngle, settings[5]);
        boolean good = angle >= settings[2];
        int vibe = !good && !moving && settings[4] == 2 ? 1 : 0;
        int a = (good ? 0x80 : 0) | (moving ? 0 : 0x40) | (vibe << 2) | (pcmOn ? 0x02 : 0);
        for (int i = 0; i < minutes; i++) {
            records.add(new byte[]{(byte) a, (byte) angle});
        }
    }

    private static int relative(int absolute, int calibration) {
        int c = calibration == 0 ? 90 : calibration & 0xFF;
        return Math.max(0, Math.min(255, absolute - c + 90));
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inDfu && !isConnected()) {
                ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter().getBluetoothLeScanner());
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    /** Flags, the service UUID, and Nordic (89) manufacturer data: double click, battery, firmware. */
    private byte[] advertisement() {
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        buffer.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        byte[] manufacturer = new byte[15];
        manufacturer[6] = (byte) (doubleClicked ? 0x32 : 0);
        manufacturer[13] = (byte) battery;
        manufacturer[14] = (byte) fwVersion;
        buffer.put(new byte[]{18, (byte) 0xFF, 89, 0}).put(manufacturer);
        return buffer.array();
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        shadowGatt.setRssi(-62);
        app2 = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(app2));
        handler.post(() -> {
            if (!inDfu) {
                doubleClicked = false;
                newGatt.connect();
            }
        });
    }

    /** Passes every callback to the app's and hears the writes on RX. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        /** Delivered later, as the radio would: the app may call disconnect() from inside. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothGatt.STATE_CONNECTED) {
                streaming = false;
            }
            handler.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            to.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] command = characteristic.getValue().clone();
            handler.post(() -> receive(command));
        }
    }

    /** Sends a packet over the TX characteristic, as the Alex does on its own or in answer. */
    public void notifyApp(byte... value) {
        if (isConnected()) {
            tx.setValue(value);
            app2.onCharacteristicChanged(gatt, tx);
        }
    }

    private static byte[] utc(byte head, byte first, Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(date);
        return new byte[]{head, first, (byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), 0};
    }

    void receive(byte[] c) {
        switch (c[0]) {
            case 0x48:
                notifyApp(utc((byte) 0xC5, (byte) 0, new Date()));
                break;
            case (byte) 0xA0:
                syncedTime = Arrays.copyOfRange(c, 1, c.length);
                notifyApp((byte) 0xA0, (byte) 0);
                break;
            case (byte) 0xAB:
                if (c.length > 1 && c[1] == 1) {
                    pcmOn = true;
                    pcmStart = new Date();
                    notifyApp((byte) 0xAB, (byte) 1);
                } else if (c.length > 1 && c[1] == 2) {
                    pcmOn = false;
                    pcmStart = null;
                    notifyApp((byte) 0xAB, (byte) 2);
                } else if (pcmOn) {
                    notifyApp(Arrays.copyOf(utc((byte) 0xAB, (byte) 1, pcmStart), 8));
                } else {
                    notifyApp((byte) 0xAB, (byte) 2);
                }
                break;
            case (byte) 0xA5:
                // A bare 0xA5 reads the settings; a longer frame writes its non-zero bytes.
                for (int i = 1; i < Math.min(c.length, settings.length); i++) {
                    if (c[i] != 0) {
                        settings[i] = c[i];
                    }
                }
                notifyApp(settings.clone());
                break;
            case (byte) 0xAA:
                System.arraycopy(DEFAULT_SETTINGS, 0, settings, 0, settings.length);
                notifyApp(settings.clone());
                break;
            case (byte) 0xA3:
                streaming = true;
                handler.removeCallbacks(angleTick);
                angleTick.run();
                break;
            case (byte) 0xA4:
                streaming = false;
                handler.removeCallbacks(angleTick);
                notifyApp((byte) 0xA4);
                break;
            case (byte) 0xA7: // one buzz, no answer
                break;
            case (byte) 0xA2:
                sendRecords();
                break;
            case (byte) 0xA1:
                records.clear();
                recordStart = null;
                notifyApp((byte) 0xA1);
                break;
            case 0x43:
                enterDfu();
                break;
            case (byte) 0xAE:
                notifyApp((byte) 0xAE);
                break;
            default:
                break;
        }
    }

    private final Runnable angleTick = new Runnable() {
        @Override
        public void run() {
            if (streaming && isConnected()) {
                notifyApp((byte) 0xA3, (byte) relative(frontalAngle, settings[5]), (byte) frontalAngle,
                        (byte) relative(lateralAngle, settings[19]), (byte) lateralAngle);
                handler.postDelayed(this, ANGLE_INTERVAL_MILLIS);
            }
        }
    };

    /** E2 (count), E1 (start, UTC), D1 packets of up to four records, then D0. */
    private void sendRecords() {
        int count = records.size();
        notifyApp((byte) 0xE2, (byte) (count >> 8), (byte) count);
        Date start = recordStart == null ? new Date() : recordStart;
        byte[] time = utc((byte) 0xE1, (byte) 0, start);
        notifyApp((byte) 0xE1, time[2], time[3], time[4], time[5], time[6], time[7]);
        for (int i = 0; i < count; i += 4) {
            int n = Math.min(4, count - i);
            byte[] packet = new byte[1 + 2 * n];
            packet[0] = (byte) 0xD1;
            for (int k = 0; k < n; k++) {
                packet[1 + 2 * k] = records.get(i + k)[0];
                packet[2 + 2 * k] = records.get(i + k)[1];
            }
            notifyApp(packet);
        }
        notifyApp((byte) 0xD0);
    }

    private void enterDfu() {
        inDfu = true;
        streaming = false;
        gatt.disconnect();
        gatt.close();
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(acl);
        handler.postDelayed(waitForDfuService, 200);
    }

    /** Waits for the app to start DfuService, then takes the firmware it was given. */
    private final Runnable waitForDfuService = new Runnable() {
        @Override
        public void run() {
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                ComponentName component = started.getComponent();
                if (component != null && component.getClassName().endsWith(".DfuService") && !started.hasExtra(TAKEN)) {
                    started.putExtra(TAKEN, true);
                    flash(started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
                    return;
                }
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Reads the Intel HEX file, checks every record's checksum, reports progress per tenth of the
     * data, and on success restarts with the version the file is named after.
     */
    private void flash(String path) {
        List<String> lines = new ArrayList<>();
        boolean valid = path != null;
        if (valid) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } catch (IOException e) {
                valid = false;
            }
        }
        for (String line : lines) {
            valid &= validHexRecord(line);
        }
        if (!valid || lines.isEmpty()) {
            broadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID)
                    .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
            return;
        }
        broadcastProgress(DfuBaseService.PROGRESS_CONNECTING);
        broadcastProgress(DfuBaseService.PROGRESS_STARTING);
        for (int percent = 0; percent <= 100; percent += 10) {
            broadcastProgress(percent);
        }
        String name = new File(path).getName();
        fwVersion = Integer.parseInt(name.replaceAll("\\D", ""));
        broadcastProgress(DfuBaseService.PROGRESS_DISCONNECTING);
        broadcastProgress(DfuBaseService.PROGRESS_COMPLETED);
        inDfu = false;
    }

    private static boolean validHexRecord(String line) {
        if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < line.length(); i += 2) {
            sum += Integer.parseInt(line.substring(i, i + 2), 16);
        }
        return (sum & 0xFF) == 0;
    }

    private void broadcastProgress(int progress) {
        broadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1f).putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 1f));
    }

    private void broadcast(Intent intent) {
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }
}
