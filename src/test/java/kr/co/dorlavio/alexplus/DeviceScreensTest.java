/*
 * Walks the device screens on a Robolectric phone with BackendServer and AlexDevice: registering
 * an Alex, calibration, firmware update, device settings, My Alex and the live avatar. Each test
 * either logs in without a device and goes from the launcher to the precautions, or reaches a
 * connected Home through connectedHome. It then moves screen by screen with next and confirms
 * dialogs through yes. Results are checked in three places: the bytes in device.settings, the
 * account records on the server and SharedPrefs.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

import cn.jeesoft.widget.pickerview.CharacterPickerView;
import device.AlexDevice;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.DfuActivity;
import kr.co.dorlavio.alexplus.screen.IntroActivity;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.screen.TestActivity;
import kr.co.dorlavio.alexplus.screen.account.CalibrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceScreensTest extends AppTestBase {

    /**
     * Confirms the latest AlertDialog that is showing. dialog() gives null when none shows, so
     * calling this without a dialog throws a NullPointerException.
     */
    private static void yes() {
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void openAccountMenu(MainActivity main, int position) {
        main.performClickOnBottomNavBar(R.id.bottom_nav_account);
        // Gives the account tab time to lay out its list before an item is tapped.
        run(200);
        ListView menu = main.findViewById(R.id.account_list_view);
        // Builds the row view from the adapter so that performItemClick has a view to pass on. In
        // these tests position 1 opens device settings and position 3 opens the avatar.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
    }

    /** A user without an Alex, from the launcher to the precautions, all three ticked. */
    private Activity precautionsTicked() throws Exception {
        // Without a device, Intro leads to the precautions screen, which is the first screen
        // started.
        loggedIn("kim@alex.example", false);
        start(IntroActivity.class);
        until(() -> nextScreen() != null);
        Activity precautions = next();
        // The boxes are ticked with setChecked, with no click events.
        for (int id : new int[]{R.id.pre_check1, R.id.pre_check2, R.id.pre_check3}) {
            ((CheckBox) precautions.findViewById(id)).setChecked(true);
        }
        return precautions;
    }

    @Test
    public void registrationConnectsTheDoubleClickedAlex() throws Exception {
        Activity precautions = precautionsTicked();
        click(precautions.findViewById(R.id.btn_enter_device_registration));
        Activity registration = next();
        // Waits until the screen asks the wearer for a double click.
        until(() -> registration.findViewById(R.id.img_container_double_click).getVisibility() == View.VISIBLE);
        run(1000);
        assertTrue(!BtService.isConnected()); // found, but it waits for the wearer's double click
        // Starting another screen pauses and stops registration, and the next line checks that no
        // scan callback stays registered meanwhile.
        Activity away = start(TestActivity.class); // the user leaves for a while: no scan meanwhile
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        away.finish();
        // Finishing the other screen lets run resume registration. The wait outlasts
        // SCAN_PERIOD_IN_MILLIS by a second, and the screen must still be waiting.
        run(BtService.SCAN_PERIOD_IN_MILLIS + 1000); // back, it still waits past the normal scan period
        // The double click is what lets registration connect and show the setup button.
        device.pressButtonTwice();
        until(() -> registration.findViewById(R.id.btn_start_device_setup).getVisibility() == View.VISIBLE);
        assertEquals(AlexDevice.ADDRESS, BtService.getDevice().getDeviceAddress());
        click(registration.findViewById(R.id.btn_start_device_setup));
        assertEquals(".screen.account.CalibrationActivity", nextScreen());
    }

    @Test
    public void registrationWaitsForBluetoothToBeOn() throws Exception {
        Activity precautions = precautionsTicked();
        // With the adapter off, the button only shows a toast and starts no screen.
        BluetoothAdapter.getDefaultAdapter().disable();
        click(precautions.findViewById(R.id.btn_enter_device_registration));
        assertEquals(app.getString(R.string.all_do_enable_bt_function), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
    }

    /** A user's tap on the lower half of the wheel: the next item. */
    private static void tapDown(CharacterPickerView picker) {
        // A single ACTION_UP at height - 1, with equal down and event times, is taken by the
        // picker as a tap on its lower half.
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, picker.getHeight() - 1, 0));
    }

    @Test
    public void calibrationPoorPostureAndAlertTimeGoToTheDeviceAndTheAccount() throws Exception {
        connectedHome();
        // Both extras put calibration in its first-registration flow, which goes on to poor
        // posture and then alert time.
        Intent intent = new Intent(app, CalibrationActivity.class)
                .putExtra(Const.EXTRA_REGISTRATION, true)
                .putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, true);
        // The device reports 95 degrees, and confirming calibration stores that raw 95 in
        // settings[5].
        device.frontalAngle = 95;
        CalibrationActivity calibration = start(CalibrationActivity.class, intent);
        // A how-to dialog opens over calibration and must be closed before the angle can be set.
        click(dialog().findViewById(R.id.btn_close_calibration_how_to));
        until(() -> calibration.findViewById(R.id.btn_set_calibration_angle).isEnabled());
        click(calibration.findViewById(R.id.btn_set_calibration_angle));
        yes();
        until(() -> nextScreen() != null);
        assertEquals(95, device.settings[5]);

        Activity poorPosture = next();
        device.frontalAngle = 60; // 35 degrees forward of the calibrated posture
        // With calibration at 95 and a raw 60, the screen shows 55°, and 55 is the value that
        // reaches settings[2].
        until(() -> "55°".equals(text(poorPosture, R.id.tv_angle)));
        click(poorPosture.findViewById(R.id.btn_set_poorposture_angle));
        yes();
        until(() -> nextScreen() != null);
        assertEquals(55, device.settings[2]);

        Activity alertTime = next();
        CharacterPickerView picker = alertTime.findViewById(R.id.item_picker);
        for (int i = 0; i < 5; i++) {
            tapDown(picker); // instantly, 3 s, 10 s, 30 s, 1 min, 5 min
        }
        click(alertTime.findViewById(R.id.btn_set_reminding_time));
        yes();
        // Once the alert time is confirmed, a second dialog appears whose positive button reads
        // alerttime_i_got_it. By then the value, 30 after these five taps, is in settings[8].
        until(() -> dialog() != null && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()
                .equals(app.getString(R.string.alerttime_i_got_it)));
        assertEquals(30, device.settings[8]);
        yes();
        until(() -> nextScreen() != null);
        assertEquals(".screen.MainActivity", nextScreen());
        // Finishing the flow registers the Alex on the server account with its address and
        // firmware 26, and keeps the same version in SharedPrefs.
        JSONObject profile = server.accounts.get("kim@alex.example").profile;
        assertEquals(AlexDevice.ADDRESS, profile.getString("mac_address"));
        assertEquals(26, profile.getInt("fw_ver"));
        assertEquals(26, SharedPrefs.getDeviceFwVer());
    }

    @Test
    public void firmwareUpdateFlashesTheServersImage() throws Exception {
        // Firmware 25 on the device is older than what the server offers, so the connected Home
        // goes on to start DfuActivity.
        device.fwVersion = 25;
        connectedHome();
        until(() -> nextScreen() != null);
        DfuActivity dfu = (DfuActivity) next();
        click(dfu.findViewById(R.id.btn_start_device_setup));
        // The flash is done when the device reports 26, and the button text then returns to
        // dfu_setup_device.
        until(() -> device.fwVersion == 26);
        until(() -> app.getString(R.string.dfu_setup_device).equals(text(dfu, R.id.btn_start_device_setup)));
        // The server logs the update as one history entry with the versions before and after it.
        until(() -> server.accounts.get("kim@alex.example").firmwareHistory.size() == 1);
        JSONObject history = server.accounts.get("kim@alex.example").firmwareHistory.get(0);
        assertEquals(25, history.getInt("fw_ver_before"));
        assertEquals(26, history.getInt("fw_ver_after"));
    }

    @Test
    public void aFirmwareThatCannotBeDownloadedStartsNoUpdate() throws Exception {
        device.fwVersion = 25;
        // Without the hex entry the image cannot be downloaded, so two seconds pass with no screen
        // started.
        server.data.getJSONObject("firmware").remove("hex");
        connectedHome();
        run(2000);
        assertNull(nextScreen());
    }

    @Test
    public void aFirmwareThatCannotBeSavedStartsNoUpdate() throws Exception {
        device.fwVersion = 25;
        assertTrue(new java.io.File(app.getExternalFilesDir(null), "fw").createNewFile()); // no room for the folder
        connectedHome();
        // Two seconds after reaching Home, still no update screen has been started.
        run(2000);
        assertNull(nextScreen());
    }

    @Test
    public void deviceSettingsAreSavedOnTheDeviceAndUploaded() throws Exception {
        MainActivity main = connectedHome();
        openAccountMenu(main, 1);
        Activity settings = next();
        // Waits for the screen to load the stored poor-posture angle, 60°, before anything is
        // changed.
        until(() -> text(settings, R.id.label_poor_angle).equals("60°"));
        ((RadioButton) settings.findViewById(R.id.radio_rest)).setChecked(true);
        click(settings.findViewById(R.id.btn_save_settings));
        yes();
        until(() -> server.accounts.get("kim@alex.example").preferences.size() == 1);
        // The rest option writes 0x1E to settings[8] on the device. The same value, 30 in decimal,
        // reaches the server as pref_08 in the single preference record.
        assertEquals(0x1E, device.settings[8]);
        assertEquals(30, server.accounts.get("kim@alex.example").preferences.get(0).getInt("pref_08"));
    }

    @Test
    public void deviceSettingsAreRefusedDuringAProgram() throws Exception {
        MainActivity main = connectedHome();
        // A program in progress makes the settings item show a refusal dialog instead of opening a
        // screen.
        SharedPrefs.setProgramInProgress(200);
        openAccountMenu(main, 1);
        assertEquals(app.getString(R.string.account_menu_unable_to_change_settings_during_program_desc), dialogMessage());
        assertNull(nextScreen());
    }

    @Test
    public void myAlexShowsTheDeviceAndOffersAnother() throws Exception {
        MainActivity main = connectedHome();
        main.performClickOnBottomNavBar(R.id.bottom_nav_account);
        run(200);
        click(main.findViewById(R.id.btn_my_alex));
        Activity myAlex = next();
        // Battery 80 and firmware 26 from the device are shown as 80% and v0.26.
        assertEquals("80%", text(myAlex, R.id.label_battery));
        assertEquals("v0.26", text(myAlex, R.id.label_fw_version));
        // Replacing the Alex disconnects it and starts DeviceRegisterActivity for a new one.
        click(myAlex.findViewById(R.id.btn_replace_device));
        run(200);
        assertTrue(BtService.isDisconnected());
        assertEquals(".screen.register_device.DeviceRegisterActivity", nextScreen());
    }

    @Test
    public void theAvatarFollowsTheLiveNeckAngle() throws Exception {
        MainActivity main = connectedHome();
        openAccountMenu(main, 3);
        Activity avatar = next();
        // At a reported 90 degrees the avatar shows 90° with its outer circle tagged normal. At 50
        // degrees the tag switches to warning.
        until(() -> "90°".equals(text(avatar, R.id.tv_angle)));
        assertEquals("normal", avatar.findViewById(R.id.avatar_outer_circle).getTag());
        device.frontalAngle = 50;
        until(() -> "50°".equals(text(avatar, R.id.tv_angle)));
        assertEquals("warning", avatar.findViewById(R.id.avatar_outer_circle).getTag());
    }
}
