/*
 * Stand-in for the phone the app runs on: the app's own App, started after the backend server's
 * replacement (DAO pointed at it), with the Alex device stand-in switched on beside the phone, and
 * with binding to BtService answered by the real service, as Android would create and bind it.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import backend.BackendServer;
import device.AlexDevice;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.bluetooth.BtService;

import static org.robolectric.Shadows.shadowOf;

public class HostApp extends App {
    @Override
    public void onCreate() {
        BackendServer.start().reset();
        AlexDevice.switchOn(this);
        super.onCreate();
        BtService service = Robolectric.buildService(BtService.class).create().get();
        Intent intent = new Intent(this, BtService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, BtService.class), service.onBind(intent));
    }
}
