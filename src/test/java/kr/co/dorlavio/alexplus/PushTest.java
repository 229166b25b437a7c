/*
 * Tests the push messaging service: a new token is sent to the test server and the endpoint it
 * returns is stored, a token issued before login is kept until the next start, and a message
 * becomes a notification in the phone's language. service() creates a fresh service through
 * Robolectric on each call, so no state is kept in the service between calls.
 */
package kr.co.dorlavio.alexplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import kr.co.dorlavio.alexplus.common.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private AlexMessagingService service() {
        return Robolectric.buildService(AlexMessagingService.class).create().get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewTokenIsRegisteredAndTheEndpointKept() throws Exception {
        loggedIn("kim@alex.example", false);
        // Once the endpoint is stored, the server must hold the token and the locally kept token
        // must be empty.
        service().onNewToken("token-123");
        until(() -> SharedPrefs.getArnToken() != null);
        assertEquals("token-123", server.accounts.get("kim@alex.example").pushToken);
        assertTrue(SharedPrefs.getArnToken().startsWith("arn:alex:endpoint/"));
        assertEquals("", SharedPrefs.getFCMToken());
    }

    @Test
    public void aTokenIssuedBeforeLoginReachesTheServerAtTheNextStart() throws Exception {
        service().onNewToken("token-early");
        // With no user logged in, the token stays stored locally so the next start after login can
        // send it.
        run(500); // no user yet: the server gives no endpoint and the phone keeps the token
        assertEquals("token-early", SharedPrefs.getFCMToken());
        loggedIn("kim@alex.example", true);
        launchHome();
        until(() -> "token-early".equals(server.accounts.get("kim@alex.example").pushToken));
    }

    @Test
    @Config(qualifiers = "ja")
    public void aMessageInThePhonesLanguageBecomesANotificationOpeningTheApp() {
        // The message carries text for several languages; with the "ja" qualifier, the Japanese
        // text must be the one shown.
        service().onMessageReceived(new RemoteMessage.Builder("alex@push")
                .addData("en", "Time to stretch").addData("ja", "ストレッチの時間です").build());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // Android 8+ drops a notification without a channel from an app that targets 26 or later.
        assertTrue(app.getApplicationInfo().targetSdkVersion < 26 || notification.getChannelId() != null);
        assertEquals("ストレッチの時間です", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens IntroActivity.
        assertEquals(".screen.IntroActivity", opens.getComponent().getShortClassName());

        // A message whose only text is empty adds no notification, so the count stays at 1.
        service().onMessageReceived(new RemoteMessage.Builder("alex@push").addData("ko", "").build());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size()); // nothing to show
    }
}
