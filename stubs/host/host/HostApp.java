/*
 * Stand-in for the phone the app runs on: the app's own App, started after the backend server's
 * replacement (DAO pointed at it), with the Alex device stand-in switched on beside the phone, and
 * with binding to BtService answered by the real service, as Android would create and bind it.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import backend.BackendServer;
import device.AlexDevice;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.SharedPrefs;

import static org.robolectric.Shadows.shadowOf;

public class HostApp extends App {
    @Override
    public void onCreate() {
        newProcess();
        BackendServer.start().reset();
        AlexDevice.switchOn(this);
        super.onCreate();
        BtService service = Robolectric.buildService(BtService.class).create().get();
        Intent intent = new Intent(this, BtService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, BtService.class), service.onBind(intent));
    }

    /**
     * Each start of the app is a new process on a phone, so what the app keeps in statics for the
     * life of its process (its preferences, its service and the service's state, the local
     * broadcast receivers) starts out empty again: Robolectric reuses one JVM for every start.
     */
    private static void newProcess() {
        try {
            Field context = SharedPrefs.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            for (Field field : BtService.class.getDeclaredFields()) { // none has an initial value
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        App.setService(null);
    }
}
