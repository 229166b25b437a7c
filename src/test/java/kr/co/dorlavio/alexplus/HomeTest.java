/*
 * Tests the dashboard and the sync path: minutes recorded on the simulated device are read by the
 * app, stored in the local database, uploaded to the test server and then no longer listed as
 * unsynced. Other tests cover a link dropped before the server answers, restoring records from the
 * server after the preferences and database are wiped, and refusing the exercise button while a
 * neck inspection runs. connecting() returns as soon as the link is up, while connectedHome() is
 * used where the test can wait for the records to arrive.
 */
package kr.co.dorlavio.alexplus;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.screen.LoginActivity;
import kr.co.dorlavio.alexplus.screen.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {

    private MainActivity home() throws Exception {
        return connectedHome();
    }

    /** As connectedHome, but back as soon as the link is up, before the records come. */
    private void connecting() throws Exception {
        loggedIn("kim@alex.example", true);
        launchHome();
        until(BtService::isConnected);
    }

    private static String today() {
        return Util.DATE_FORMAT_YMD.format(new java.util.Date());
    }

    @Test
    public void homeShowsTheDaySyncedFromTheAlex() throws Exception {
        // 30 minutes at a frontal angle of 40 then 90 minutes at 90: 120 minutes in all, shown as
        // 2 h 0 m, with 30 / 120 = 25% poor.
        device.frontalAngle = 40; // leaning forward: below the poor-posture angle
        device.wear(30, false);
        device.frontalAngle = 90;
        device.wear(90, false);
        MainActivity main = home();
        until(() -> "2".equals(text(main, R.id.total_usage_hour)));
        assertEquals("0", text(main, R.id.total_usage_mins));
        assertEquals("30", text(main, R.id.total_vibe_count));
        assertEquals(app.getString(R.string.dashboard_main_poor_rate, 25), text(main, R.id.poor_rate_label));
        assertEquals("GOOD", text(main, R.id.posture_level));
    }

    @Test
    public void syncedRecordsReachTheServerAndAreMarkedUploaded() throws Exception {
        device.wear(12, false);
        home();
        // The server must hold all 12 minutes, the local database must count 12, nothing may be
        // left unsynced and the device must have handed over every record.
        until(() -> server.accounts.get("kim@alex.example").postures.size() == 12);
        until(() -> Sqlite.getInstance().getTotalUsageMinutes() == 12);
        assertTrue(Sqlite.getInstance().getUnsyncedPostureList().isEmpty());
        assertTrue(device.records.isEmpty());
    }

    @Test
    public void recordsSurviveADropBeforeTheServerAnswers() throws Exception {
        device.wear(8, false);
        connecting();
        // Holding the server's lock while the device hands over its records and disconnects makes
        // the upload finish only after the link is gone; the 8 minutes must still be stored
        // locally and marked synced.
        synchronized (server) { // the server answers only after the device has gone
            until(device.records::isEmpty);
            device.disconnect();
            run(300);
        }
        until(() -> Sqlite.getInstance().getTotalUsageMinutes() == 8);
        assertTrue(Sqlite.getInstance().getUnsyncedPostureList().isEmpty());
    }

    @Test
    public void aNewPhoneGetsTheRecordsBackAtLogin() throws Exception {
        device.wear(20, false);
        home();
        until(() -> server.accounts.get("kim@alex.example").postures.size() == 20);

        // the same user logs in on another phone: its preferences and database are empty
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.deleteDatabase("alex_plus.db");
        Sqlite.init(app);
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText("kim@alex.example");
        ((EditText) login.findViewById(R.id.input_pwd)).setText("password1");
        click(login.findViewById(R.id.btn_do_login));
        // Passes only once today's 20 good minutes have come back from the server into the new
        // database.
        until(() -> {
            PostureSummary day = Sqlite.getInstance().getDashboardPostureReport(today(), null);
            return day != null && day.getGood() == 20;
        });
    }

    @Test
    public void theExerciseButtonIsRefusedDuringANeckInspection() throws Exception {
        // The device reports an inspection already running, so the home screen shows the
        // inspection indicator.
        device.pcmOn = true;
        device.pcmStart = new java.util.Date();
        MainActivity main = home();
        until(() -> main.findViewById(R.id.pcm_indicator).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.btn_exercise));
        assertEquals(app.getString(R.string.home_exercise_prohibited_during_pcm), dialogMessage());
        // No new screen opens, so the exercise screen is not reached.
        assertNull(nextScreen());
    }
}
