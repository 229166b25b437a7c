/*
 * Stand-in for the phone's Bluetooth radio (part of HostApp's phone): Robolectric's adapter
 * switches on and off at once without telling anyone, while on a phone the radio takes a moment
 * and Android then broadcasts the state change.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class PhoneBluetooth extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        return switchTo(BluetoothAdapter.STATE_ON, super.enable());
    }

    @Implementation
    @Override
    protected boolean disable() {
        return switchTo(BluetoothAdapter.STATE_OFF, super.disable());
    }

    private boolean switchTo(int state, boolean done) {
        int previous = state == BluetoothAdapter.STATE_ON ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state);
        new Handler(Looper.getMainLooper()).postDelayed(() -> RuntimeEnvironment.getApplication().sendBroadcast(changed), 300);
        return done;
    }
}
