/*
 * Receives broadcasts from the Bluetooth layer and keeps only the actions the caller enabled. It
 * decodes each action's extras or raw response bytes and passes the result to a hook method that
 * does nothing by default, so users subclass it and override the hooks they need. The caller
 * passes the enabled actions to the constructor and registers the receiver with the filter from
 * getIntentFilter(). On a connect event it asks the server, through DAO, whether newer firmware
 * exists. It may then download that firmware, save it under the app's external files directory,
 * and report the outcome through onAlexConnected.
 */
package kr.co.dorlavio.alexplus;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;

import org.json.JSONObject;

public class AlexBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Accepted like the Bluetooth actions below but defined in this class; it leads to
	 * onPostureSyncDone.
	 */
	private static final String ACTION_POSTURE_SYNC_DONE = "POSTURE_SYNC_DONE";

	/**
	 * Set by each accepted onReceive call before dispatch; getFileFromByteArray reads it later,
	 * from inside network callbacks, to find the external files directory.
	 */
	private Context context;

	/**
	 * Maps each known action to whether this instance handles it; the constructor fills an entry
	 * for every name in responseList, so lookups of known actions always find a value.
	 */
	private final Map<String, Boolean> intentFilterList = new HashMap<>();
	private final String TAG;
	protected String receivedDataString;
	/**
	 * Every action this receiver understands; the constructor rejects names outside it and
	 * getIntentFilter walks it in this order.
	 */
	private static final String[] responseList = new String[]{
			BluetoothSupport.ACTION_ALEX_CONNECTED,
			BluetoothSupport.ACTION_ALEX_DISCONNECTED,
			BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED,
			BluetoothSupport.ACTION_DEVICE_FOUND,
			BluetoothSupport.ACTION_BTSCAN_TIMED_OUT,
			BluetoothSupport.ACTION_CONNECT_REQUEST_CANCELED,
			BluetoothSupport.ACTION_DEVICE_DOES_NOT_SUPPORT_UART,
			BluetoothSupport.ACTION_A1_DATA_CLEARED,
			BluetoothSupport.ACTION_A2_POSTURE,
			BluetoothSupport.ACTION_A3_AVATAR_ANGLE,
			BluetoothSupport.ACTION_A4_AVATAR_STOPPED,
			BluetoothSupport.ACTION_A5_SETTINGS,
			BluetoothSupport.ACTION_A8_BATTERY,
			BluetoothSupport.ACTION_E1_POSTURE_START_TIME,
			BluetoothSupport.ACTION_E2_POSTURE_COUNT_IN_MINUTE,
			BluetoothSupport.ACTION_D1_POSTURE_DATA,
			BluetoothSupport.ACTION_D0_POSTURE_END,
			BluetoothSupport.ACTION_AA_RESET,
			BluetoothSupport.ACTION_AB_POSTURE_CHECKING_MODE,
			ACTION_POSTURE_SYNC_DONE,
			BluetoothSupport.ACTION_RSSI_SIGNAL,
	};

	/**
	 * Disables all known actions, then enables those in responses; null means none are enabled. A
	 * name not in responseList is logged and raises NullPointerException, so construction fails
	 * instead of the receiver silently never firing.
	 */
	public AlexBroadcastReceiver(String tag, @Nullable String[] responses) {
		this.TAG = tag;
		for (String response : responseList) {
			intentFilterList.put(response, false);
		}
		if (responses == null) {
			responses = new String[]{};
		}
		for (String response : responses) {
			if (!hasElement(response)) {
				L.e(TAG, "Undefined BT response name : " + response);
				throw new NullPointerException();
			}
			intentFilterList.put(response, true);
		}
	}

	/**
	 * Adds only the enabled actions, so registering with this filter keeps disabled broadcasts
	 * from being delivered at all.
	 */
	public IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		for (String response : responseList) {
			if (intentFilterList.get(response)) {
				intentFilter.addAction(response);
			}
		}
		return intentFilter;
	}

	public void initialize() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// Known but disabled actions are logged and dropped before any extras are read.
		if (!intentFilterList.get(action)) {
			L.w(TAG, "ignored - " + action);
			return;
		}
		// Stored before the switch so the firmware callbacks started below can still reach a
		// context after this call returns.
		this.context = context;
		// Raw response bytes for the device command cases; those cases read their values from
		// index 1 onward.
		byte[] buff = intent.getByteArrayExtra(BluetoothSupport.EXTRA_BT_RESPONSE);
		switch (action) {
			case BluetoothSupport.ACTION_DEVICE_FOUND: {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothSupport.EXTRA_BT_DEVICE);
				if (device != null) {
					onDeviceFound(device,
							intent.getIntExtra(BluetoothSupport.EXTRA_BT_RSSI, 0),
							intent.getByteArrayExtra(BluetoothSupport.EXTRA_BT_MANUF_DATA),
							intent.getBooleanExtra(BluetoothSupport.EXTRA_BT_ALREADY_REGISTERED, false),
							intent.getBooleanExtra(BluetoothSupport.EXTRA_BT_DOUBLE_CLICKED, false),
							intent.getIntExtra(BluetoothSupport.EXTRA_BT_BATTERY, -1)
					);
				} else {
					// Without a device the hook still fires, with -1 for RSSI and battery, a null
					// record and both flags false.
					onDeviceFound(null,
							-1,
							null,
							false,
							false,
							-1
					);
				}
			}
			break;
			case BluetoothSupport.ACTION_ALEX_CONNECTED: {
				final String deviceAddress = intent.getStringExtra(BluetoothSupport.EXTRA_BT_ADDRESS);
				final int fwVersion = intent.getIntExtra(BluetoothSupport.EXTRA_BT_FW_VER, -1);
				final int battery = intent.getIntExtra(BluetoothSupport.EXTRA_BT_BATTERY, -1);
				// Missing extras arrive as -1 for firmware version and battery; terminate is false
				// here, so the server check always runs.
				checkFirmwareUpdate(false,
						deviceAddress,
						fwVersion,
						battery);
			}
			break;
			case BluetoothSupport.ACTION_RSSI_SIGNAL: {
				// -500 marks a missing RSSI extra.
				onReadRssi(intent.getIntExtra(BluetoothSupport.EXTRA_BT_RSSI, -500));

			}
			break;
			case BluetoothSupport.ACTION_ALEX_DISCONNECTED: {
				onAlexDisconnected();
			}
			break;
			case BluetoothSupport.ACTION_BTSCAN_TIMED_OUT: {
				onScanTimedOut();
			}
			break;
			case BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED: {
				onConnectionTrialFailed(intent.getStringExtra(BluetoothSupport.EXTRA_BT_ADDRESS),
						intent.getByteArrayExtra(BluetoothSupport.EXTRA_BT_MANUF_DATA));
			}
			break;
			case BluetoothSupport.ACTION_DEVICE_DOES_NOT_SUPPORT_UART: {
				onDeviceNotSupported();
			}
			break;

			// List of commands received from Alex+
			case BluetoothSupport.ACTION_A1_DATA_CLEARED: {
				printReceivedData(buff);
				onA1_data_cleared();
			}
			break;
			case BluetoothSupport.ACTION_A2_POSTURE: {
				printReceivedData(buff);
				// Only a three-byte payload counts as a sensor error; any other length, or a null
				// payload, gives false.
				boolean sensorError = buff != null && buff.length == 3;
				App.reportError("A2 error");
				onA2_posture_error(sensorError);
			}
			break;
			case BluetoothSupport.ACTION_A3_AVATAR_ANGLE: {
				// Bytes 1 to 4 are read as unsigned values 0 to 255, e.g. byte -1 becomes 255;
				// payloads of four bytes or fewer give -1 for all four angles.
				if (buff.length > 4) {
					onNeckAngleReceived(buff[1] & 0xff, buff[2] & 0xff, buff[3] & 0xff, buff[4] & 0xff);
				} else {
					onNeckAngleReceived(-1, -1, -1, -1);
				}
			}
			break;
			case BluetoothSupport.ACTION_A4_AVATAR_STOPPED: {
				printReceivedData(buff);
				onA4_avatar_stopped();
			}
			break;
			case BluetoothSupport.ACTION_A5_SETTINGS: {
				printReceivedData(buff);
				onA5_settings(buff);
			}
			break;
			case BluetoothSupport.ACTION_A8_BATTERY: {
				// Byte 1 is passed without masking, so it stays signed in the range -128 to 127; a
				// one-byte payload gives -1.
				onA8_battery((buff.length > 1) ? buff[1] : -1);
			}
			break;
			case BluetoothSupport.ACTION_AA_RESET: {
				printReceivedData(buff);
				onAA_reset_complete();
			}
			break;
			case BluetoothSupport.ACTION_AB_POSTURE_CHECKING_MODE: {
				printReceivedData(buff);
				// A two-byte payload ending in 1 is logged and not forwarded; every other payload
				// reaches onAB_PostureCheckMode.
				if (buff.length == 2 && buff[1] == (byte) 0x01) {
					L.w(TAG, "Broadcast SKIPPED for " + Util.printToIntString(buff));
				} else {
					L.i(TAG, "Broadcast DONE for " + Util.printToIntString(buff));
					onAB_PostureCheckMode(buff);
				}
			}
			break;
			case BluetoothSupport.ACTION_D0_POSTURE_END: {
				printReceivedData(buff);
				onD0_posture_end();
			}
			break;
			case BluetoothSupport.ACTION_D1_POSTURE_DATA: {
				printReceivedData(buff);
				onD1_posture_data(buff);
			}
			break;
			case BluetoothSupport.ACTION_E1_POSTURE_START_TIME: {
				printReceivedData(buff);
				String rtcString = "";
				String timestampString = "E1 ";
				// Bytes 1 to 5 become two-digit decimal pairs for the parser, e.g. 1,2,3,4,5 gives
				// "0102030405"; the log string keeps them dot-separated and then appends byte 6,
				// giving "E1 1.2.3.4.5.6".
				for (int i = 1; i < 6; i++) {
					rtcString += String.format("%02d", (int) buff[i]);
					timestampString += buff[i] + ".";
				}
				timestampString += buff[6];
				Date rtcDate = null;
				try {
					// A parse failure leaves rtcDate null, and the hook still receives it together
					// with the raw timestamp.
					rtcDate = Util.DATE_FORMAT_E1_UTC.parse(rtcString);
				} catch (ParseException ignore) {
				}
				// A time later than now is only logged, not corrected.
				if (rtcDate != null && rtcDate.getTime() > new Date().getTime()) {
					L.w(TAG, "E1 future : original time stamp: " + timestampString + " / current time(UTC) : " + Util.getUTCNow());
				}
				if (rtcDate == null) {
					L.w(TAG, "E1 un-parseable : original time stamp: " + timestampString);
				}
				onE1_posture_start(rtcDate, timestampString);
			}
			break;
			case BluetoothSupport.ACTION_E2_POSTURE_COUNT_IN_MINUTE: {
				printReceivedData(buff);
				// Stays -1 for payloads shorter than three bytes and for values that fail to
				// parse.
				int totalPostureCount = -1;
				// Three bytes: bytes 1 and 2 form a big-endian hex count, e.g. 0x01,0x2C gives
				// "012C" and then 300.
				if (buff.length == 3) {
					String postureCountStrHex = "";
					for (int i = 1; i < buff.length; i++) {
						postureCountStrHex += String.format("%02X", buff[i]);
					}
					try {
						totalPostureCount = Integer.decode("0x" + postureCountStrHex);
					} catch (NumberFormatException e) {
						L.e(TAG, e.getMessage());
					}
				} else if (buff.length >= 4) {
					String postureCountStr = "";
					for (int i = 1; i < 4; i++) {
						postureCountStr += String.format("%02d", buff[i]);
					}
					try {
						totalPostureCount = Integer.parseInt(postureCountStr);
					} catch (NumberFormatException e) {
						L.e(TAG, e.getMessage());
					}
				}
				L.d(TAG, " * posture count : " + totalPostureCount);
				onE2_posture_size_received(totalPostureCount, Util.printToHexString(buff));
			}
			break;
			case ACTION_POSTURE_SYNC_DONE:
				onPostureSyncDone();
				break;
			default:
				break;
		}
	}

	/**
	 * With terminate true the hook fires at once, with no network call. Otherwise the server is
	 * asked about the firmware, and control_code picks the outcome. 200 or 199 downloads the
	 * recommended version and hands over the saved file; 201 reports a required update with no
	 * file; 202 reports no update. Any other code, or a request error, asks to terminate with the
	 * update state unknown (null).
	 */
	private void checkFirmwareUpdate(boolean terminate, final String deviceAddress, final int fwVersion, final int battery) {
		L.v(TAG, "checkFirmwareUpdate() called with: shouldTerminate = [" + terminate + "], address = [" + deviceAddress + "], fwVer = [" + fwVersion + "]");
		if (terminate) {
			onAlexConnected(terminate, false, null, false, battery, fwVersion);
		} else {
			// check new firmware
			DAO.getInstance().checkNewFirmware(TAG, BtService.getDevice().getFwVersionCode(), new DAO.AlexJsonListener() {
				@Override
				public void onResponse(JSONObject response) {
					int controlCode = getInt("control_code");
					if (controlCode == 200 || controlCode == 199) {
						final int recommendedFwVersion = getInt("update_to_fw");
						DAO.getInstance().getFirmware(recommendedFwVersion, new Response.Listener<byte[]>() {
							@Override
							public void onResponse(byte[] response) {
								// A file that could not be saved is answered like a download that failed.
								File fwFile = getFileFromByteArray(recommendedFwVersion, response);
								onAlexConnected(false, fwFile == null ? null : true, fwFile, false, battery, fwVersion);
							}
						}, new DAO.AlexErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Without the file there is nothing to flash: answered like a check that could not be made.
								onAlexConnected(false, null, null, false, battery, fwVersion);
							}
						});
					} else if (controlCode == 201) {
						onAlexConnected(false, true, null, true, battery, fwVersion);
					} else if (controlCode == 202) {
						onAlexConnected(false, false, null, false, battery, fwVersion);
					} else {
						onAlexConnected(true, null, null, false, battery, fwVersion);
					}
				}
			}, new DAO.AlexErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onAlexConnected(true, null, null, false, battery, fwVersion);
				}
			});
		}
	}

	/**
	 * Hook for the connection result. needToUpdate is true, false, or null when unknown.
	 * includedFwFile is set only when a download was saved, and fwMustUpdate is true only for
	 * control code 201.
	 */
	public void onAlexConnected(boolean shouldTerminate,
	                            Boolean needToUpdate,
	                            @Nullable File includedFwFile,
	                            boolean fwMustUpdate,
	                            int battery, int fwVersion) {

	}

	public void onA1_data_cleared() {

	}

	public void onA2_posture_error(boolean sensor_error) {

	}

	public void onA4_avatar_stopped() {

	}


	public void onA5_settings(byte[] buff) {

	}

	public void onA6_calibration_done(byte[] buff) {

	}

	/*
	 * Fired upon disconnection of connected Alex+
	 */
	public void onAlexDisconnected() {
	}

	private void onA8_battery(int battery) {

	}

	public void onAA_reset_complete() {

	}

	public void onAB_PostureCheckMode(byte[] pairedInfo) {

	}

	public void onD0_posture_end() {
	}

	public void onD1_posture_data(byte[] buff) {
	}

	public void onDeviceFound(BluetoothDevice device, int RSSI, byte[] record, boolean isRegistered, boolean isDoubleClicked, int battery) {
	}

	private void onDeviceNotSupported() {

	}

	public void onE1_posture_start(Date _rtcDate, String timestampString) {
	}

	public void onE2_posture_size_received(int totalPostureCount, String hexStr) {
	}

	public void onNeckAngleReceived(int a, int b, int c, int d) {
	}

	private void onPostureSyncDone() {

	}

	public void onReadRssi(int rssi) {
	}

	public void onScanTimedOut() {
	}

	public void onConnectionTrialFailed(String address, byte[] record) {
	}

	private void printReceivedData(byte[] buff) {
		// Logged under the shared "RECV" tag, with this receiver's TAG in the message, so output
		// from all receivers can be followed together.
		L.d("RECV", TAG + " RECEIVED | " + Util.printToIntString(buff));
	}

	/**
	 * Case-insensitive match against responseList; null never matches.
	 */
	private static boolean hasElement(String element) {
		if (element != null) {
			for (final String resp : responseList) {
				if (element.equalsIgnoreCase(resp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes data to <external files dir>/fw/<code>.hex, e.g. code 105 gives fw/105.hex, replacing
	 * any earlier file of that name. A failure to create the directory is only logged and the
	 * write is still tried; a failed open or write returns null.
	 */
	private File getFileFromByteArray(int fwVersionCode, byte[] data) {
		String fileName = String.valueOf(fwVersionCode) + ".hex";
		String filePath = context.getExternalFilesDir(null).toString() + "/fw/" + fileName;
		File targetFile = new File(filePath);

		//create parent dir if not exists
		try {
			File parentFile = targetFile.getParentFile();
			if (parentFile == null) {
				throw new IllegalStateException("Unable to find parent dir of " + filePath);
			}
			if (!parentFile.exists() && !parentFile.mkdirs()) {
				throw new IllegalStateException("Unable to create dir : " + parentFile);
			}
		} catch (Exception e) {
			L.e(TAG, e.getMessage());
		}

		// create file
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(targetFile);
			fileOutputStream.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed on every path; a close failure is only logged, and the file is
			// still returned if the write succeeded.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		L.i(TAG, "getFileFromByteArray() fw file length = " + targetFile.length() + "bytes");
		return targetFile;
	}

}
