/*
 * Shows the installed version name and asks the server for the latest one. The response sets two
 * fields, the remote version name and a status. setLatestVersion then draws the label, button and
 * toast from those fields alone. The status starts as UNKNOWN, so a failed request or a non-OK
 * result both end in the unknown display.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

import kr.co.dorlavio.alexplus.BuildConfig;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

import org.json.JSONObject;

public class AppVersionActivity extends BaseToolbarActivity {
	
	private static final String TAG = AppVersionActivity.class.getSimpleName();
	
	private enum APP_STATUS {
		UP_TO_DATE,
		OUT_OF_DATE,
		UNKNOWN
	}
	
	/**
	 * Stays empty until an OK response. While the status is UNKNOWN it is never displayed.
	 */
	private String remoteLatestAppVersion = "";
	/**
	 * Only an OK response changes this value.
	 */
	private APP_STATUS appStatus = APP_STATUS.UNKNOWN;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		setTag(TAG);
		setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_version);
		
		setToolbar(R.string.appversion_title, R.color.home_toolbar);
		showBackButton();
		
		((TextView) findViewById(R.id.tv_current_version)).setText(String.format(getString(R.string.all_version), BuildConfig.VERSION_NAME));
		
		DAO.getInstance().checkLatestAppVersion(TAG, new DAO.AlexJsonListener() {
			@Override
			public void onResponse(JSONObject response) {
				// A server code above this build's VERSION_CODE gives OUT_OF_DATE, and the same or a
				// lower one gives UP_TO_DATE.
				if (isResultOK()) {
					remoteLatestAppVersion = getString("app_version_name");
					appStatus = (getInt("app_version_code") > BuildConfig.VERSION_CODE) ? APP_STATUS.OUT_OF_DATE : APP_STATUS.UP_TO_DATE;
				}
				
				// Runs for non-OK results too, which then show the UNKNOWN state.
				setLatestVersion();
			}
		}, new DAO.AlexErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLatestVersion();
			}
		});
	}
	
	/**
	 * Sets the label colour and text, the button text and enabled state, and a toast, all from
	 * appStatus.
	 */
	private void setLatestVersion() {
		((TextView) findViewById(R.id.tv_latest_version)).setTextColor(getResources().getColor(
				appStatus == APP_STATUS.OUT_OF_DATE ? android.R.color.holo_red_light : android.R.color.black));
		((TextView) findViewById(R.id.tv_latest_version)).setText(appStatus != APP_STATUS.UNKNOWN ? "v" + remoteLatestAppVersion : "?");
		
		// Each of the three enum values reassigns this, so getString never receives -1.
		int resId = -1;
		switch (appStatus) {
			case UNKNOWN:
				resId = R.string.appversion_network_error;
				break;
			case UP_TO_DATE:
				resId = R.string.appversion_up_to_date;
				break;
			case OUT_OF_DATE:
				resId = R.string.appversion_out_of_date;
				break;
		}
		((Button) findViewById(R.id.btn_app_version)).setText(getString(resId));
		
		// The button is enabled, and given an update handler, only when the app is out of date.
		findViewById(R.id.btn_app_version).setEnabled(appStatus == APP_STATUS.OUT_OF_DATE);
		
		if (findViewById(R.id.btn_app_version).isEnabled()) {
			findViewById(R.id.btn_app_version).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.guideAppUpdate(AppVersionActivity.this);
				}
			});
		}
		
		// The unknown state also brings a toast asking the user to check the network.
		if (appStatus == APP_STATUS.UNKNOWN)
			Util.showToast(this, R.string.loginactivity_check_network);
	}
}
