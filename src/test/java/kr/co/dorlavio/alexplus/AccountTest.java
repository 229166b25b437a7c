/*
 * Drives the account tab under Robolectric against the test server and device from AppTestBase. It
 * covers the profile screen, a device menu while disconnected, notices, the app version check and
 * the self-diagnosis flow. Most tests start from a connected home screen and open an account menu
 * entry by its list position through menu(). Several tests change the server's fixture data before
 * a screen loads, to steer what the app receives.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.screen.account.AppVersionActivity;
import kr.co.dorlavio.alexplus.screen.account.NoticeActivity;
import kr.co.dorlavio.alexplus.screen.account.NoticeItemActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Switches to the account tab, clicks the list row at the given position and returns the
     * screen that click started; the tests use 5 for the profile, 9 for diagnosis and 10 for
     * notices.
     */
    private Activity menu(MainActivity main, int position) {
        main.performClickOnBottomNavBar(R.id.bottom_nav_account);
        run(200);
        ListView menu = main.findViewById(R.id.account_list_view);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
        return next();
    }

    @Test
    public void theProfileShowsTheStoredUser() throws Exception {
        Activity profile = menu(connectedHome(), 5);
        assertEquals("kim@alex.example", text(profile, R.id.profile_email));
        assertEquals("Kim", text(profile, R.id.profile_name));
        assertEquals(app.getString(R.string.signup_male), text(profile, R.id.profile_gender));
        // Compared as the stored text, since the screen shows the birthday without reformatting
        // it.
        assertEquals("1990. 01. 05.", text(profile, R.id.profile_birthday));
    }

    @Test
    public void deviceMenusAskToConnectFirst() throws Exception {
        MainActivity main = connectedHome();
        // Drops the link before the tab opens, so the menu sees the disconnected state.
        device.disconnect();
        run(200);
        main.performClickOnBottomNavBar(R.id.bottom_nav_account);
        run(200);
        ListView menu = main.findViewById(R.id.account_list_view);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, menu.getAdapter().getItemId(2));
        assertEquals(app.getString(R.string.all_should_connect_alex_first), dialogMessage());
        // The dialog appears in place of a new screen.
        assertEquals(null, nextScreen());
    }

    @Test
    public void aNoticeFromTheListOpensWithItsContent() throws Exception {
        String content = "<p>Firmware 0.26 makes readings 30% steadier. #Update from Home.</p>";
        // Changed before the notice screen loads, so the app fetches this content from the server.
        server.data.getJSONArray("notices").getJSONObject(1).put("content", content);
        NoticeActivity notices = (NoticeActivity) menu(connectedHome(), 10);
        ListView list = notices.findViewById(R.id.listview_notice);
        until(() -> list.getAdapter() != null);
        // The fixture holds two notices.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, -1);
        Activity notice = next();
        assertEquals("New firmware 0.26", text(notice, R.id.notice_title));
        WebView page = notice.findViewById(R.id.webview_notice_item);
        until(() -> shadowOf(page).getLastLoadData() != null);
        // The WebView gets the notice HTML exactly as the server sent it.
        assertEquals(content, shownText(page));

        // An id the fixture has no notice for, so the load fails and the screen shows its error
        // dialog.
        NoticeItemActivity missing = start(NoticeItemActivity.class,
                new Intent(app, NoticeItemActivity.class).putExtra("kr.co.dorlavio.alexplus.extra.notice_item_id", 99));
        until(() -> app.getString(R.string.notice_unable_to_load_content).equals(dialogMessage()));
    }

    @Test
    public void appVersionComparesWithTheServer() throws Exception {
        AppVersionActivity current = start(AppVersionActivity.class);
        // The latest version shows as the fixture's version name with a v prefix; being up to date
        // disables the button.
        until(() -> "v1.8.1".equals(text(current, R.id.tv_latest_version)));
        assertEquals(app.getString(R.string.appversion_up_to_date), text(current, R.id.btn_app_version));
        assertFalse(current.findViewById(R.id.btn_app_version).isEnabled());

        // A version code above the app's own, so the next screen offers the update.
        server.data.getJSONObject("app").put("version_code", 35).put("version_name", "1.9.0");
        AppVersionActivity outdated = start(AppVersionActivity.class);
        until(() -> "v1.9.0".equals(text(outdated, R.id.tv_latest_version)));
        assertTrue(outdated.findViewById(R.id.btn_app_version).isEnabled());
    }

    @Test
    public void theSelfDiagnosisMeasuresTheLinkAndSendsTheAnswers() throws Exception {
        Activity diagnosis = diagnosis();
        // the scan and the connection are each measured for 15 s of real time
        realTime(45000, () -> diagnosis.findViewById(R.id.diagnose_page_2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, diagnosis.findViewById(R.id.diagnose_page_2).getVisibility());
        ((EditText) diagnosis.findViewById(R.id.input_email)).setText("kim@alex.example");
        ((EditText) diagnosis.findViewById(R.id.input_phone)).setText("010-1234");
        ((EditText) diagnosis.findViewById(R.id.input_diagnose_cause)).setText("It vibrates too late");
        click(diagnosis.findViewById(R.id.diagnosis_btn_submit));
        // The local form is refused with the malformed-phone dialog.
        assertEquals(app.getString(R.string.diagnosis_error_phone_is_malformatted), dialogMessage());
        // Closes the dialog so the next submit can go ahead.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        ((EditText) diagnosis.findViewById(R.id.input_phone)).setText("+821012345678");
        // With the international form the submit goes through.
        click(diagnosis.findViewById(R.id.diagnosis_btn_submit));
        until(() -> diagnosis.findViewById(R.id.diagnose_page_3).getVisibility() == View.VISIBLE);
        // The test server keeps each diagnosis under the account's email; get(0) is the first one
        // it received.
        JSONObject sent = server.accounts.get("kim@alex.example").diagnoses.get(0);
        assertEquals("It vibrates too late", sent.getString("symptom"));
        assertEquals("C0:FF:EE:A1:E8:01", sent.getString("mac_address"));
        assertEquals(80, sent.getInt("battery"));
        assertTrue(sent.getInt("scanned_count") > 0);
        // Only the start of the settings string is checked.
        assertTrue(sent.getString("device_settings").startsWith("0:60:10"));
        assertEquals(-62, sent.getDouble("comm_rssi"), 0); // the signal the Alex reports, however many replies came
    }

    @Test
    public void aDropDuringTheSelfDiagnosisGivesNoResult() throws Exception {
        Activity diagnosis = diagnosis();
        // The progress text with 14 seconds left, partway through the connection measurement.
        String measuring = app.getString(R.string.diagnosis_measuring_rssi_in_connection, 14, app.getString(R.string.second_short));
        realTime(30000, () -> text(diagnosis, R.id.diagnosis_progress).equals(measuring));
        assertEquals(measuring, text(diagnosis, R.id.diagnosis_progress));
        // Disconnects partway through the connection measurement.
        device.disconnect();
        // done is never true, so this waits the full 17 s, longer than the 15 s connection
        // measurement.
        realTime(17000, () -> false);
        // The question page never opened, so the run gave no result.
        assertEquals(View.GONE, diagnosis.findViewById(R.id.diagnose_page_2).getVisibility());
    }

    /**
     * Opens the diagnosis entry at position 9, presses start and returns the measuring screen once
     * it has started.
     */
    private Activity diagnosis() throws Exception {
        Activity entry = menu(connectedHome(), 9);
        click(entry.findViewById(R.id.diagnosis_btn_start));
        until(() -> nextScreen() != null);
        return next();
    }

    /**
     * Lets wall-clock time pass inside the test: each round calls run(100), then sleeps 100 ms,
     * until done is true or the deadline passes. It ends without failing at the deadline, so
     * callers assert afterwards.
     */
    private static void realTime(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            run(100);
            Thread.sleep(100);
        }
    }
}
