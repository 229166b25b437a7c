/*
 * Builds the account tab: a device status card plus a sectioned menu list that opens the various
 * settings and info screens. Menu rows and their targets are linked only by position. getMenuItems
 * fixes the row order, and MenuAdapter.getItemId turns a position into a view id that openMenu
 * dispatches on. The device card's "my Alex" button and its label share that dispatcher through
 * onClick. The connection label and battery row are refreshed when the view is created, on every
 * resume, and whenever a disconnect broadcast arrives while the fragment is visible.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseFragment;
import kr.co.dorlavio.alexplus.screen.PrivacyPolicyActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "AccountFragment";


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		setTag(TAG);
		super.onCreate(savedInstanceState);
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_my_account, container, false);
		setView(mainView);

		Util.setLightStatusBar(getMyActivity(), false);
		Util.setToolbarConfig(getMyActivity(), getString(R.string.menu_account), R.color.home_toolbar, R.color.home_toolbar);

		ListView menuListView = (ListView) findViewById(R.id.account_list_view);
		menuListView.setAdapter(new MenuAdapter(getMenuItems()));
		menuListView.setOnItemClickListener(this);

		findViewById(R.id.btn_my_alex_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the label behaves exactly like tapping the button, so both open the same
				// screen.
				findViewById(R.id.btn_my_alex).performClick();
			}
		});
		findViewById(R.id.btn_my_alex).setOnClickListener(this);

		refreshDeviceStatusLabel();

		return mainView;
	}

	/**
	 * Connected: the status label reads connected, the indicator tint is cleared, and the battery
	 * row shows the device's current battery level formatted into the string resource.
	 * Disconnected: the indicator is tinted red and the battery row is hidden.
	 */
	private void refreshDeviceStatusLabel() {
		boolean connected = BtService.isConnected();

		((TextView) findViewById(R.id.label_conn_state)).setText(getResources().getString(connected ? R.string.account_menu_connected : R.string.account_menu_disconnected));
		if (!connected) {
			((ImageView)findViewById(R.id.device_status_indicator)).setColorFilter(Color.parseColor("#b34e4f"));
		} else {
			((ImageView)findViewById(R.id.device_status_indicator)).clearColorFilter();
		}
		if (connected) {
			findViewById(R.id.battery_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.label_battery)).setText(String.format(getResources().getString(R.string.account_menu_battery), BtService.getDevice().getBatteryLevel()));
		} else {
			findViewById(R.id.battery_container).setVisibility(View.GONE);
		}
	}

	@NonNull
	private List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<>();

		menuItems.add(new MenuItem(true, getString(R.string.account_menu_alex_setting)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_reminding_setting)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_calibration)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_avatar)));

		menuItems.add(new MenuItem(true, getString(R.string.account_menu_my_info)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_profile)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_badge)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_app_version)));

		menuItems.add(new MenuItem(true, getString(R.string.account_menu_more)));

		menuItems.add(new MenuItem(false, getString(R.string.diagnosis_title)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_notice)));
		menuItems.add(new MenuItem(false, getString(R.string.account_menu_privacy_policy)));

		return menuItems;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
		// Header rows carry id 0 and are skipped here, so only real entries reach openMenu.
		if (!menuItem.isHeader()) {
			openMenu((int) id);
		}
	}

	@Override
	public void onClick(View view) {
		openMenu(view.getId());
	}

	/**
	 * Calibration, avatar and device settings need a connected device; without one, a dialog asks
	 * the user to connect first. Device settings are also refused while a program is in progress.
	 * An id with no case here, such as 0, does nothing.
	 */
	private void openMenu(@IdRes int menuRes) {
		switch (menuRes) {
			case R.id.menu_diagnose:
				startActivityWithAnimationSlideIn(DiagnosisEntryActivity.class);
				break;
			case R.id.menu_calibration:
				if (BtService.isConnected()) {
					startActivityWithAnimationSlideIn(CalibrationActivity.class);
				} else {
					new AlexDialogBuilder(getMyActivity()).setMessage(R.string.all_should_connect_alex_first).setPositiveButton(R.string.confirm_confirm, null).show();
				}
				break;
			case R.id.menu_avatar:
				if (BtService.isConnected()) {
					startActivityWithAnimationSlideIn(AvatarActivity.class);
				} else {
					new AlexDialogBuilder(getMyActivity()).setMessage(R.string.all_should_connect_alex_first).setPositiveButton(R.string.confirm_confirm, null).show();
				}
				break;
			case R.id.btn_my_alex:
				startActivityWithAnimationSlideIn(MyAlexActivity.class);
				break;
			case R.id.menu_profile:
				startActivityWithAnimationSlideIn(ProfileActivity.class);
				break;
			case R.id.menu_badge:
				startActivityWithAnimationSlideIn(AchievementHistoryActivity.class);
				break;
			case R.id.menu_app_version:
				startActivityWithAnimationSlideIn(AppVersionActivity.class);
				break;
			case R.id.menu_notice:
				startActivityWithAnimationSlideIn(NoticeActivity.class);
				break;
			case R.id.menu_privacy_policy:
				startActivityWithAnimationSlideIn(PrivacyPolicyActivity.class);
				break;
			case R.id.menu_device_settings: {
				if (BtService.isConnected()) {

					if (SharedPrefs.isProgramInProgress()) {
						new AlexDialogBuilder(getMyActivity())
								.setTitle(R.string.account_menu_unable_to_change_settings_during_program_title)
								.setMessage(R.string.account_menu_unable_to_change_settings_during_program_desc).setPositiveButton(R.string.confirm_confirm, null).show();
					} else {
						startActivityWithAnimationSlideIn(DeviceSettingsActivity.class);
					}

				} else {
					new AlexDialogBuilder(getMyActivity()).setMessage(R.string.all_should_connect_alex_first).setPositiveButton(R.string.confirm_confirm, null).show();
				}
				break;
			}
		}
	}


	@Override
	public void onResume() {
		// Refreshing on resume picks up any connection change that happened while the receiver was
		// unregistered.
		super.onResume();
		refreshDeviceStatusLabel();
		// The receiver is registered here and unregistered in onPause, so broadcasts are handled
		// only while the fragment is in the foreground.
		LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(receiver, receiver.getIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.unregisterLocalReceiver(TAG, getMyActivity(), receiver);
	}

	/**
	 * Listens only for disconnects; a reconnect is picked up at the next onResume.
	 */
	private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
			BluetoothSupport.ACTION_ALEX_DISCONNECTED
	}) {
		@Override
		public void onAlexDisconnected() {
			refreshDeviceStatusLabel();
		}
	};







	/**
	 * One list row: a label, plus a flag that marks section headers.
	 */
	class MenuItem {
		private String menuLabel;
		private boolean isHeader;

		MenuItem(boolean isHeader, String menuLabel) {
			this.isHeader = isHeader;
			this.menuLabel = menuLabel;
		}

		String getMenuLabel() {
			return menuLabel;
		}

		public void setMenuLabel(String menuLabel) {
			this.menuLabel = menuLabel;
		}

		public boolean isHeader() {
			return isHeader;
		}

		public void setHeader(boolean header) {
			isHeader = header;
		}

		@Override
		public String toString() {
			return "MenuItem{" +
					"menuLabel='" + menuLabel + '\'' +
					", isHeader=" + isHeader +
					'}';
		}
	}

	public class MenuAdapter extends BaseAdapter {

		private final List<MenuItem> itemList;
		private Context context;


		MenuAdapter(final List<MenuItem> itemList) {
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}


		@Override
		public MenuItem getItem(int position) {
			return itemList.get(position);
		}


		@Override
		public long getItemId(int position) {
			// Ids follow the row order from getMenuItems: position 1, the reminding-setting row,
			// opens device settings, and positions 2, 3, 5 to 7, and 9 to 11 follow the remaining
			// labels in order. Header positions fall to the default and return 0.
			switch (position) {
				case 1:
					return R.id.menu_device_settings;
				case 2:
					return R.id.menu_calibration;
				case 3:
					return R.id.menu_avatar;
				case 5:
					return R.id.menu_profile;
				case 6:
					return R.id.menu_badge;
				case 7:
					return R.id.menu_app_version;
				case 9:
					return R.id.menu_diagnose;
				case 10:
					return R.id.menu_notice;
				case 11:
					return R.id.menu_privacy_policy;
				default:
					return 0;
			}
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			MenuItem item = getItem(position);

			LayoutInflater inflater = (LayoutInflater) getMyActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newView;

			if (item.isHeader()) {
				newView = inflater.inflate(R.layout.account_setting_header, null);
				newView.setEnabled(false);
			} else {
				newView = inflater.inflate(R.layout.account_setting_item, null);
				newView.setEnabled(true);
			}

			((TextView) newView.findViewById(R.id.menu_label)).setText(item.getMenuLabel());

			return newView;
		}
	}

}
