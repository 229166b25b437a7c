/*
 * Shows the neck angle streamed from the device as a rotating head and an angle indicator. onStart
 * registers a broadcast receiver, requests the device settings and starts the stream; onStop
 * unregisters and stops it. Each reading is clamped to 0..180 and compared with a preset
 * poor-posture angle taken from the settings. Crossing that threshold crossfades the outer circle
 * between its normal and warning images. onDestroy reports a possible sensor defect when readings
 * came in for more than 10 seconds without the angle ever changing.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class AvatarActivity extends BaseToolbarActivity {
	
	private static final String TAG = AvatarActivity.class.getSimpleName();
	
	private static final int VISIBLE_ANGLE_MIN = 0;
	private static final int VISIBLE_ANGLE_MAX = 180;
	
	private ImageView outerCircle;
	private ImageView angleIndicator;
	private ImageView head;
	private TextView angleDisplay;
	/**
	 * Becomes true once a reading differs from the last shown angle. onDestroy uses it to decide
	 * whether to report a defect.
	 */
	private boolean isValueChanged = false;
	/**
	 * -1 means no reading has been shown yet. The first reading sets the circle image directly,
	 * with no transition.
	 */
	private int prevAngle = -1;
	
	private Date animationStartTime;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		setTag(TAG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);
		setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
		setToolbar(R.string.avatar_title, R.color.home_toolbar);
		showBackButton();
		
		outerCircle = findViewById(R.id.avatar_outer_circle);
		angleIndicator = findViewById(R.id.avatar_angle);
		head = findViewById(R.id.avatar_head);
		angleDisplay = findViewById(R.id.tv_angle);
	}
	
	/**
	 * Toggles the circle between normal and warning with a 400 ms crossfade, using the view tag to
	 * know the current state. It is only reached after the first reading has set that tag.
	 */
	private void changeColor() {
		Drawable[] drawables = new Drawable[2];
		Resources res = getResources();
		
		if (outerCircle.getTag().equals("normal")) {
			drawables[0] = res.getDrawable(R.drawable.avatar_outer_normal);
			drawables[1] = res.getDrawable(R.drawable.avatar_outer_warning);
			outerCircle.setTag("warning");
		} else {
			drawables[0] = res.getDrawable(R.drawable.avatar_outer_warning);
			drawables[1] = res.getDrawable(R.drawable.avatar_outer_normal);
			outerCircle.setTag("normal");
		}
		
		final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
		outerCircle.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(400);
	}
	
	/**
	 * Stays -1 until settings arrive. Any clamped angle is 0 or more, so until then every reading
	 * counts as normal posture.
	 */
	private int presetPoorPostureAngle = -1;
	
	private void setNeckAngle(int visibleAngle) {
		// For example, 200 becomes 180 and -5 becomes 0.
		if (visibleAngle > VISIBLE_ANGLE_MAX) {
			visibleAngle = VISIBLE_ANGLE_MAX;
		} else if (visibleAngle < VISIBLE_ANGLE_MIN) {
			visibleAngle = VISIBLE_ANGLE_MIN;
		}
		
		// The view is rotated by angle minus 90, so 90 is drawn upright, 0 is -90 and 180 is +90.
		angleIndicator.animate().rotation(visibleAngle - 90).setDuration(200L).start();
		
		int width = head.getWidth();
		int height = head.getHeight();
		// The head pivots slightly right of and below its centre instead of at the exact centre.
		head.setPivotX(width / 2f + width / 28f);
		head.setPivotY(height / 2f + height / 20f);
		head.animate().rotation(visibleAngle - 90).setDuration(200L).start();
		
		if (prevAngle == -1) {
			boolean isNormalPosture = visibleAngle >= presetPoorPostureAngle;
			outerCircle.setTag(isNormalPosture ? "normal" : "warning");
			outerCircle.setImageDrawable(getResources().getDrawable(isNormalPosture ? R.drawable.avatar_outer_normal : R.drawable.avatar_outer_warning));
			angleIndicator.setVisibility(View.VISIBLE);
		} else if (prevAngle < presetPoorPostureAngle && visibleAngle >= presetPoorPostureAngle || (prevAngle >= presetPoorPostureAngle && visibleAngle < presetPoorPostureAngle)) {
			changeColor();
		}
		
		angleDisplay.setText(String.format(getResources().getString(R.string.xdegree), visibleAngle));
		prevAngle = visibleAngle;
	}
	
	/**
	 * Listens for angle readings, the stop notice, settings and disconnects.
	 */
	private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
			BluetoothSupport.ACTION_A3_AVATAR_ANGLE, BluetoothSupport.ACTION_A4_AVATAR_STOPPED,
			BluetoothSupport.ACTION_A5_SETTINGS, BluetoothSupport.ACTION_ALEX_DISCONNECTED}) {
		@Override
		public void onNeckAngleReceived(int neckAngle_in_deg, int top, int bottom, int back) {
			// Set at the first reading, so onDestroy measures the time since readings began.
			if (animationStartTime == null) animationStartTime = new Date();
			
			// The first reading never sets the flag, because prevAngle is still -1. Later readings
			// are compared raw against the last clamped value.
			if (!isValueChanged && prevAngle != -1 && prevAngle != neckAngle_in_deg)
				isValueChanged = true;
			
			setNeckAngle(neckAngle_in_deg);
		}
		
		@Override
		public void onA4_avatar_stopped() {
		}
		
		@Override
		public void onA5_settings(byte[] a5) {
			// The third byte of the settings packet is the preset angle. Its marker uses the same
			// minus-90 rotation as the indicator.
			presetPoorPostureAngle = a5[2];
			findViewById(R.id.avatar_preset_angle).setRotation(presetPoorPostureAngle - 90);
			findViewById(R.id.avatar_preset_angle).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAlexDisconnected() {
			// The dialog cannot be cancelled, so the only way out is confirming, which closes the
			// screen.
			new AlexDialogBuilder(AvatarActivity.this)
					.setMessage(R.string.all_got_disconnected_connect_again)
					.setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
					.setCancelable(false)
					.show();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registering before sending the requests ensures the settings reply and the first angles
		// are received.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.getIntentFilter());
		// request the device settings, answered through onA5_settings
		App.sendDataToDevice(TAG, this, (byte) -91);
		// start streaming the neck angle
		App.sendDataToDevice(TAG, this, new byte[]{-93, 1});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering first means readings that arrive after the stop command are not handled.
		Util.unregisterLocalReceiver(TAG, this, receiver);
		// stop streaming the neck angle
		App.sendDataToDevice(TAG, this, (byte) -92);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With no reading ever received, the defect check is skipped.
		if (animationStartTime == null)
			return;
		long usageDurationOfAvatarMode = new Date().getTime() - animationStartTime.getTime();
		// A defect is reported only if the angle never changed and more than 10 s passed since the
		// first reading. For example, 12 s with a constant angle is reported.
		if (!isValueChanged && usageDurationOfAvatarMode > TimeUnit.SECONDS.toMillis(10)) {
			L.e(TAG, "possible sensor defect");
			App.reportError("Possible_Sensor_Defect");
		}
	}
}
