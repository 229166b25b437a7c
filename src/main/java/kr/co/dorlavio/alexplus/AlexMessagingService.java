/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A new token is stored
 * in SharedPrefs and sent to the server through DAO. On success the returned endpoint ARN is
 * stored and the stored FCM token is cleared, so that token remains only while registration has
 * not succeeded. Incoming data messages are shown as a notification in the device language that
 * opens IntroActivity.
 */
package kr.co.dorlavio.alexplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.IntroActivity;

import org.json.JSONObject;

public class AlexMessagingService extends FirebaseMessagingService {
	private static final String TAG = "AlexMessagingService";
	/**
	 * These language codes are matched against Locale.getLanguage() and also used as keys into the
	 * message data map.
	 */
	private static final String KOREAN = "ko";
	private static final String JAPANESE = "ja";
	private static final String CHINESE = "zh";
	private static final String ENGLISH = "en";

	@Override
	public void onNewToken(String refreshedToken) {
		super.onNewToken(refreshedToken);
		L.v(TAG, "onTokenRefresh: " + refreshedToken);
		SharedPrefs.setFcmToken(refreshedToken);
		registerToken(refreshedToken);
	}

	/**
	 * Static, so it needs no service instance. A null token is logged and nothing is sent. A
	 * response without EndpointArn, or a request error, is reported through App.reportError and
	 * leaves the stored FCM token as it was.
	 */
	public static void registerToken(String refreshedToken) {
		L.v(TAG, "registerToken() called with: refreshedToken = [" + refreshedToken + "]");
		if (refreshedToken == null) {
			L.e(TAG, "registerToken exited - refreshedToken is null");
			return;
		}
		DAO.getInstance().registerMessageToken(TAG, refreshedToken,
				new DAO.AlexJsonListener() {
					@Override
					public void onResponse(JSONObject response) {
						String arnToken = getString("EndpointArn");
						if (arnToken != null) {
							SharedPrefs.setArnToken(arnToken);
							SharedPrefs.setFcmToken(null);
						} else {
							L.e(TAG, "arnToken is NULL");
							App.reportError("null_arnToken");
						}
					}
				},
				new DAO.AlexErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						L.e(TAG, "registerToken error -> " + error.getMessage());
						App.reportError(error);
					}
				}
		);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		super.onMessageReceived(remoteMessage);

		L.v(TAG, "From: " + remoteMessage.getFrom() + " remoteMessage = " + remoteMessage);

		// Check if message contains a data payload.
		String messageBody = "";
		// A message without data keeps the empty body, which showNotification ignores.
		if (remoteMessage.getData().size() > 0) {
			L.v(TAG, "Message data payload: " + remoteMessage.getData());
			// Any language other than the three listed uses the English entry. A listed language
			// with no entry also falls back to English, and if English is missing too, the body
			// stays null and nothing is shown.
			switch (Locale.getDefault().getLanguage()) {
				case KOREAN:
					messageBody = remoteMessage.getData().get(KOREAN);
					break;
				case JAPANESE:
					messageBody = remoteMessage.getData().get(JAPANESE);
					break;
				case CHINESE:
					messageBody = remoteMessage.getData().get(CHINESE);
					break;
				default:
					messageBody = remoteMessage.getData().get(ENGLISH);
					break;
			}
			if (messageBody == null) {
				messageBody = remoteMessage.getData().get(ENGLISH);
			}
		}

		showNotification(messageBody);
	}

	private void showNotification(String messageBody) {

		if (TextUtils.isEmpty(messageBody)) {
			return;
		}

		Intent intent = new Intent(this, IntroActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uses request code 0 with FLAG_ONE_SHOT, so this pending intent can launch the intro
		// screen only once, as a new task.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("Alex+")
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(getRandomMessageId(), notificationBuilder.build());
		L.i(TAG, "notification created = [" + messageBody + "]");
	}

	/**
	 * Formats the current time as day-of-month through millisecond digits, e.g. day 9 at
	 * 14:05:30.250 gives 9140530250, parses that as a long and narrows it to int.
	 */
	private static int getRandomMessageId() {
		Date date = new Date();
		//noinspection ALL
		return (int) Long.parseLong(new SimpleDateFormat("ddHHmmssSSS", Locale.US).format(date));
	}
}
