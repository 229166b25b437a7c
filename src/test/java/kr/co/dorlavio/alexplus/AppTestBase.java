package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import device.AlexDevice;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.model.User;
import kr.co.dorlavio.alexplus.screen.IntroActivity;
import kr.co.dorlavio.alexplus.screen.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone (HostApp) with its backend and device stand-ins, and helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The screens open on the phone, the top last: Android's back stack. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    protected Application app;
    protected BackendServer server;
    protected AlexDevice device;

    @Before
    public void setUpPhone() {
        screens.clear();
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        device = AlexDevice.get();
    }

    /** Lets the main looper run for the given (virtual) time while the server answers. */
    protected static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            closeFinished();
            sleep(5);
        }
    }

    protected static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            closeFinished();
            sleep(15);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens a screen on top: the one below is paused and stopped, as Android does. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        closeFinished();
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Destroys the screens that finished; the one that comes back on top gets the result it asked
     * for, if any, and is resumed.
     */
    private static void closeFinished() {
        boolean topClosed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                if (i == screens.size() - 1 && i > 0) {
                    Activity finished = screen.get();
                    try {
                        shadowOf(screens.get(i - 1).get()).receiveResult(finished.getIntent(),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        // the screen below did not ask for a result
                    }
                }
                topClosed |= i == screens.size() - 1;
                screens.remove(i);
                screen.pause().stop().destroy();
            }
        }
        if (topClosed && !screens.isEmpty()) {
            screens.get(screens.size() - 1).restart().start().resume();
        }
    }

    /** Opens the screen the app started last; fails when it started none. */
    @SuppressWarnings("unchecked")
    protected Activity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        try {
            return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected String nextScreen() {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    /** An account on the server, logged in on this phone, with the Alex registered when asked. */
    protected void loggedIn(String email, boolean withDevice) throws Exception {
        BackendServer.Account account = server.signUp(email, "password1", "Kim", "m", "1990-01-05");
        SharedPrefs.setUser(new User(email, null, "m", "1990-01-05", "Kim", "2026.12.01."));
        if (withDevice) {
            account.profile.put("mac_address", AlexDevice.ADDRESS);
            SharedPrefs.setDeviceAddress(AlexDevice.ADDRESS);
        }
    }

    /** From the launcher to the screen the stored user reaches: Home for a user with an Alex. */
    protected MainActivity launchHome() {
        start(IntroActivity.class);
        until(() -> nextScreen() != null);
        return (MainActivity) next();
    }

    /** As a logged-in user with a registered Alex, to Home with the Alex connected and synced. */
    protected MainActivity connectedHome() throws Exception {
        loggedIn("kim@alex.example", true);
        MainActivity main = launchHome();
        until(() -> BtService.isConnected() && !main.isConnectionScreenVisible());
        return main;
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String dialogMessage() {
        AlertDialog dialog = dialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a WebView shows for its last loadData: data that is not base64 is URL-encoded text, up to a '#'. */
    protected static String shownText(WebView view) throws Exception {
        ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : URLDecoder.decode(load.data.split("#")[0], "UTF-8");
    }

    /** Timer threads alive in this process. */
    protected static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(t -> !t.isAlive() || !t.getName().startsWith("Timer-"));
        return timers;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
