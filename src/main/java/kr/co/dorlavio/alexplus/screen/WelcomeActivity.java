/*
 * Shown right after sign-up. It tags crash reports with the stored user's email and offers one
 * button that opens first-time device registration. Back asks for confirmation before exiting the
 * app.
 */
package kr.co.dorlavio.alexplus.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.register_device.PreDeviceRegisterActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.acra.ACRA;

public class WelcomeActivity extends BaseActivity {

	private static final String TAG = "WelcomeActivity";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		setTag(TAG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// 이 이후의 ACRA 리포트는 자동으로 이메일정보를 포함하게 한다.
		ACRA.getErrorReporter().putCustomData("email", SharedPrefs.getUserEmail());

		findViewById(R.id.btn_do_start_alex_connection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				L.v(TAG, "start button clicked");
				// Disabling the button stops a second tap from launching registration twice during
				// the delay below.
				view.setEnabled(false);
				Intent intent = new Intent(WelcomeActivity.this, PreDeviceRegisterActivity.class);
				// The extra marks this as the first device registration, reached straight from
				// sign-up.
				intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, true);
				startActivitySlideInFromRight(intent);
				// This screen finishes 500 ms after the new one starts instead of at once; once it
				// is gone, Back from registration does not return here.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, TimeUnit.MILLISECONDS.toMillis(500));
			}
		});
	}

	@Override
	public void onBackPressed() {
		addDialog(new AlexDialogBuilder(this)
				.setMessage(R.string.sure_to_exit_app)
				.setNegativeButton(R.string.confirm_no, null)
				.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finishAffinity closes this activity and the ones beneath it in the task
						// that share its affinity, which exits the app flow rather than going back
						// to sign-up.
						finishAffinity();
					}
				}).show()
		);
	}
}
