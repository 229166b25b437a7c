/*
 * The start command (not a test): starts the app as Android would, under Robolectric, on the
 * HostApp phone with the backend and device stand-ins, follows the screens the app opens, then
 * prints the texts the last screen shows and saves a PNG of it in target/start-screen.png.
 *
 *   mvn -q test -Dtest=LaunchApp [-Dstart.user=new|stored] [-Dstart.seconds=20] [-Dstart.push=TEXT]
 *
 * start.user=stored starts as a logged-in user whose Alex is registered (on to the main screen);
 * start.push hands AlexMessagingService a push message with that text once the app runs.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;
import device.AlexDevice;
import kr.co.dorlavio.alexplus.AlexMessagingService;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.model.User;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launch activity under Robolectric, then polls for each activity the app asks to
 * start and builds it itself, which Android would do on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if ("stored".equals(System.getProperty("start.user"))) {
            storedUser(app);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
        boolean pushed = System.getProperty("start.push") == null;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Each pass sleeps 50 ms of real time but advances the main looper's clock by 100 ms,
            // so delayed work on the main thread comes due about twice as fast as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = open(next);
            }
            if (!pushed) {
                pushed = true;
                push(app, System.getProperty("start.push"));
            }
        }
        print(screen);
        save(screen, new File("target/start-screen.png"));
    }

    /** A user who signed up on the server earlier, is logged in on this phone and has an Alex. */
    private static void storedUser(Application app) throws Exception {
        String email = "start@alex.example";
        BackendServer.start().signUp(email, "password1", "Start User", "f", "1990-01-05").profile.put("mac_address", AlexDevice.ADDRESS);
        SharedPrefs.setUser(new User(email, null, "f", "1990-01-05", "Start User", "2026-12-01"));
        SharedPrefs.setDeviceAddress(AlexDevice.ADDRESS);
        AlexDevice.get().pressButtonTwice();
        AlexDevice.get().wear(40, false);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== screen: " + type.getSimpleName());
        return activity;
    }

    private static void push(Application app, String text) {
        // The push goes straight into a freshly built service's onMessageReceived, not through
        // Firebase delivery.
        AlexMessagingService service = Robolectric.buildService(AlexMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("alex@push").addData("en", text).addData("ko", text).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(Activity screen) {
        System.out.println("== texts on " + screen.getClass().getSimpleName() + ":");
        printTexts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println("   " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
