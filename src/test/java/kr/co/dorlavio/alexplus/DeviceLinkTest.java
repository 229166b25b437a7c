/*
 * Drives BtService directly, without any screen, against AlexDevice. It binds the service, scans
 * for the Alex's address and connects, then checks the connect events, a settings frame round trip
 * and a drop from the device side. A broadcast receiver plays the part of a screen: it records
 * found, connected and disconnected events in order and keeps the last settings frame. The tests
 * wait on those two fields.
 */
package kr.co.dorlavio.alexplus;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.AlexDevice;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceLinkTest extends AppTestBase {
    /**
     * Filled in broadcast order: index 0 is found, 1 is connected and 2 is disconnected, and the
     * tests compare by index.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the last settings frame received. It is reset to null before a new request so that
     * until waits for a fresh answer.
     */
    private byte[] settings;

    private final AlexBroadcastReceiver screen = new AlexBroadcastReceiver("LinkTest", new String[]{
            BluetoothSupport.ACTION_DEVICE_FOUND, BluetoothSupport.ACTION_ALEX_CONNECTED,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED, BluetoothSupport.ACTION_A5_SETTINGS}) {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record, boolean registered, boolean doubleClicked, int battery) {
            events.add("found " + device.getAddress() + " battery " + battery);
            // Stops the scan first, then connects to the found address with its advertising
            // record.
            App.getService().stopScan();
            App.getService().connect(device.getAddress(), record);
        }

        @Override
        public void onAlexConnected(boolean terminate, Boolean update, File file, boolean appUpdate, int battery, int fw) {
            events.add("connected fw " + fw + " update " + update);
        }

        @Override
        public void onA5_settings(byte[] buff) {
            settings = buff;
        }

        @Override
        public void onAlexDisconnected() {
            events.add("disconnected");
        }
    };

    /** Binds BtService as IntroActivity does and connects to the Alex as HomeFragment does. */
    private void connect() {
        app.bindService(new Intent(app, BtService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                App.setService(((BtService.LocalBinder) binder).getService());
                App.getService().initialize();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the main looper deliver onServiceConnected, so App.getService() is set before the
        // receiver is registered and the scan starts.
        run(100);
        LocalBroadcastManager.getInstance(app).registerReceiver(screen, screen.getIntentFilter());
        App.getService().startScan(BtService.SCANMODE.CERTAIN, AlexDevice.ADDRESS, BtService.SCAN_PERIOD_IN_MILLIS);
        until(BtService::isConnected);
        // The connected broadcast can arrive after isConnected turns true, so the test also waits
        // until both events are recorded.
        until(() -> events.size() == 2);
    }

    @Test
    public void btServiceConnectsToTheAlexAndSyncsItsTime() {
        connect();
        assertEquals("found " + AlexDevice.ADDRESS + " battery 80", events.get(0));
        assertEquals("connected fw 26 update false", events.get(1));
        // 80 is the battery level and 26 the firmware version that AlexDevice reports; they reach
        // the test through the broadcasts and the service.
        assertEquals(80, BtService.getDevice().getBatteryLevel());
        // The time sync on connect wrote six bytes to the device.
        assertEquals(6, device.syncedTime.length);
    }

    @Test
    public void aWrittenSettingsFrameComesBackAsTheStoredSettings() {
        connect();
        // A 20-byte frame led by 0xA5 writes settings with 45 at index 2. The device's answer
        // keeps that 45 and has 10 at index 3.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xA5;
        frame[2] = 45;
        App.getService().enqueueRequest(frame);
        until(() -> settings != null);
        assertEquals(45, settings[2]);
        assertEquals(10, settings[3]);

        settings = null;
        // A lone 0xA5 byte reads the settings back, and they must equal what the device stores.
        App.getService().enqueueRequest(new byte[]{(byte) 0xA5});
        until(() -> settings != null);
        assertArrayEquals(device.settings, settings);
    }

    @Test
    public void aDropFromTheDeviceReachesTheScreen() {
        connect();
        // The drop starts on the device side; run(100) lets the disconnect broadcast arrive as the
        // third event.
        device.disconnect();
        run(100);
        assertEquals("disconnected", events.get(2));
        assertTrue(BtService.isDisconnected());
    }
}
