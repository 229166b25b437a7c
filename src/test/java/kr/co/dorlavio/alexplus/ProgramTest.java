/*
 * Tests the program tab: previews, starting a program, its daily missions, quitting, a finished
 * program's result popup and refusals. programs() opens the tab on a connected home, preview()
 * waits for the program list and opens one item's preview, and startProgram() goes through the
 * preview and its confirmation dialog until SharedPrefs reports a program in progress. Assertions
 * read both the simulated device's settings bytes and the test server's account state, so each
 * test checks what was sent as well as what is shown.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.util.Arrays;

import backend.BackendServer;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.screen.account.AchievementHistoryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProgramTest extends AppTestBase {

    private MainActivity programs() throws Exception {
        MainActivity main = connectedHome();
        main.performClickOnBottomNavBar(R.id.bottom_nav_program);
        run(200);
        return main;
    }

    private Activity preview(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.program_listview);
        // The list must hold the four programs and have laid out the wanted row before it can be
        // clicked.
        until(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(position) != null);
        click(list.findViewHolderForAdapterPosition(position).itemView);
        return next();
    }

    /** Starts a program from its preview, as the user does. */
    private void startProgram(MainActivity main, int position) {
        Activity preview = preview(main, position);
        click(preview.findViewById(R.id.btn_start_program));
        // On this dialog the negative button is the one that goes ahead with the start.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // proceed
        until(SharedPrefs::isProgramInProgress);
    }

    @Test
    public void aStartedProgramSendsItsSettingsAndKeepsThePreviousOnes() throws Exception {
        MainActivity main = programs();
        // A copy of the device settings before the start, compared at the end with what the app
        // stored as the pre-program settings.
        byte[] before = device.settings.clone();
        Activity preview = preview(main, 1);
        assertEquals("Phone neck", text(preview, R.id.program_title));
        click(preview.findViewById(R.id.btn_start_program));
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        until(SharedPrefs::isProgramInProgress);
        // Position 1 is "Phone neck", which the server records as program code 201.
        assertEquals(201, server.accounts.get("kim@alex.example").programCode);
        // Setting byte 2 becomes 90 minus the program's poor angle of 25, which is 65.
        assertEquals(65, device.settings[2]); // 90 - poor angle 25
        assertEquals(3, device.settings[8]);
        assertArrayEquals(before, SharedPrefs.getSettingBeforeProgram());
    }

    @Test
    public void theRunningProgramShowsTodaysMissionsFromTheUploadedPosture() throws Exception {
        // Worn before the app connects, so the 40 good minutes are uploaded with the first sync
        // and the server can judge today's missions.
        device.wear(40, false); // today's 40 good minutes reach the server with the sync
        MainActivity main = programs();
        startProgram(main, 0); // back from the preview, the tab asks for the status again
        until(() -> main.findViewById(R.id.today_mission_2).getVisibility() == View.VISIBLE);
        assertEquals("Desk posture", text(main, R.id.pg_title));
        assertEquals(app.getString(R.string.program_elapsed_days, 1), text(main, R.id.pg_days_passed));
        assertEquals("Wear Alex 30 minutes", text(main, R.id.today_mission_1_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.today_mission_1_check).getVisibility());
        // 40 minutes meets the 30-minute wear mission, and no poor minutes meet the second
        // mission.
        assertEquals(View.VISIBLE, main.findViewById(R.id.today_mission_2_check).getVisibility()); // 0% poor

        click(main.findViewById(R.id.mission_result));
        Activity missions = next();
        until(() -> missions.findViewById(R.id.loading_circle).getVisibility() == View.GONE);
        ListView list = missions.findViewById(R.id.mission_listview);
        // One row per day, with both of the day's missions in it.
        assertEquals(1, list.getAdapter().getCount()); // day 1 so far, two missions in one row
    }

    @Test
    public void quittingRestoresTheSettingsAndListsTheRunInTheHistory() throws Exception {
        MainActivity main = programs();
        startProgram(main, 1);
        until(() -> main.findViewById(R.id.program_status_container_normal).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.btn_program_quit));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        until(() -> !SharedPrefs.isProgramInProgress());
        // Quitting restores setting byte 2 from 65 to 60.
        until(() -> device.settings[2] == 60);

        AchievementHistoryActivity history = start(AchievementHistoryActivity.class);
        ListView runs = history.findViewById(R.id.achievement_listview);
        until(() -> runs.getAdapter() != null);
        assertEquals(1, runs.getAdapter().getCount());
        View row = runs.getAdapter().getView(0, null, runs);
        assertEquals("Phone neck", ((android.widget.TextView) row.findViewById(R.id.achievement_title)).getText().toString());
    }

    @Test
    public void aFinishedProgramShowsItsResultOnce() throws Exception {
        loggedIn("kim@alex.example", true);
        BackendServer.Account account = server.accounts.get("kim@alex.example");
        account.programCode = 203;
        // A 3-day program started 3 days ago is over by today, so the tab shows its result instead
        // of a running program.
        account.programStart = LocalDate.now().minusDays(3); // a 3-day program, over yesterday
        MainActivity main = launchHome();
        until(() -> !main.isConnectionScreenVisible());
        main.performClickOnBottomNavBar(R.id.bottom_nav_program);
        until(() -> dialog() != null && dialog().findViewById(R.id.program_result_content).getVisibility() == View.VISIBLE);
        // No posture was recorded during the run, so the rate is 0% and the result is a failure.
        assertEquals("0%", ((android.widget.TextView) dialog().findViewById(R.id.tv_program_result_rate)).getText().toString());
        assertEquals(app.getString(R.string.program_resultpopup_failure_title),
                ((android.widget.TextView) dialog().findViewById(R.id.program_result_result)).getText().toString());
        // The server must be told the result was seen before the popup is closed.
        until(() -> account.resultSeen);
        click(dialog().findViewById(R.id.btn_close_popup));

        // Leaving the tab and coming back must not show the popup again, and no program may be in
        // progress.
        main.performClickOnBottomNavBar(R.id.bottom_nav_dashboard);
        main.performClickOnBottomNavBar(R.id.bottom_nav_program);
        run(1000);
        assertNull(dialog());
        assertFalse(SharedPrefs.isProgramInProgress());
    }

    @Test
    public void aProgramWithoutItsOwnIconStillShows() throws Exception {
        JSONArray programs = server.data.getJSONArray("programs");
        // Copies the first program through its JSON text, so the original entry stays unchanged,
        // and adds the copy as code 204 with a new title.
        programs.put(new JSONObject(programs.getJSONObject(0).toString()).put("code", 204).put("title", "Evening stretch"));
        loggedIn("kim@alex.example", true);
        server.accounts.get("kim@alex.example").programCode = 204;
        server.accounts.get("kim@alex.example").programStart = LocalDate.now();
        MainActivity main = launchHome();
        until(() -> !main.isConnectionScreenVisible());
        main.performClickOnBottomNavBar(R.id.bottom_nav_program);
        run(200);
        until(() -> main.findViewById(R.id.program_status_container_normal).getVisibility() == View.VISIBLE);
        RecyclerView list = main.findViewById(R.id.program_listview);
        // With the added program there are five items; position 4, the new one, is scrolled into
        // view before it is clicked.
        until(() -> list.getAdapter().getItemCount() == 5);
        list.scrollToPosition(4);
        until(() -> list.findViewHolderForAdapterPosition(4) != null);
        click(list.findViewHolderForAdapterPosition(4).itemView);
        assertEquals("Evening stretch", text(next(), R.id.program_title));
    }

    @Test
    public void aStartCutOffFromTheDeviceLetsTheUserLeave() throws Exception {
        MainActivity main = programs();
        Activity preview = preview(main, 1);
        click(preview.findViewById(R.id.btn_start_program));
        // Holding the server's lock keeps the start request unanswered until the device has
        // disconnected.
        synchronized (server) { // the Alex goes before the server has answered
            click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
            device.disconnect();
            run(300);
        }
        // The start still reaches the server, and afterwards the exit button must close the
        // preview.
        until(() -> server.accounts.get("kim@alex.example").programCode == 201);
        run(500);
        click(preview.findViewById(R.id.btn_exit));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aSecondProgramIsRefusedWhileOneRuns() throws Exception {
        MainActivity main = programs();
        // The local flag says program 200 runs, while the server has none (-1); the start is
        // refused locally and the server stays at -1.
        SharedPrefs.setProgramInProgress(200);
        Activity preview = preview(main, 1);
        click(preview.findViewById(R.id.btn_start_program));
        assertEquals(app.getString(R.string.programpreview_dialog_quit_current_program), dialogMessage());
        assertEquals(-1, server.accounts.get("kim@alex.example").programCode);
    }
}
