/*
 * Checks the app's local stores inside the application that AppTestBase starts, through the
 * Sqlite, DAO and SharedPrefs singletons. Posture rows go into Sqlite, come back as unsynced, are
 * summed into one day's dashboard report, and leave the unsynced list once marked uploaded.
 * Preference and exercise rows are kept once each, wait in their upload queues and leave them when
 * deleted by row id. SharedPrefs must return the stored user and the device settings bytes
 * unchanged.
 */
package kr.co.dorlavio.alexplus;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.model.Preference;
import kr.co.dorlavio.alexplus.model.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StorageTest extends AppTestBase {

    /**
     * Builds a posture from the device's two record bytes (flags, then value), then stamps it with
     * the given minute at offset +00:00.
     */
    private static Posture posture(String utcMinute, int byteA, int value) {
        Posture posture = Posture.getPostureFromByte((byte) byteA, (byte) value);
        posture.setTimestamp(utcMinute);
        posture.setTimezoneOffset("+00:00");
        return posture;
    }

    @Test
    public void appStartsFromTheManifestWithItsStores() {
        // The app field comes from AppTestBase, so this confirms the manifest's application class
        // was the one started.
        assertTrue(app instanceof App);
        assertNotNull(Sqlite.getInstance());
        assertNotNull(DAO.getInstance());
    }

    @Test
    public void postureRowsAreSummedPerDayAndMarkedUploaded() {
        // Today's date, so the three rows at 00:01 to 00:03 fall on the day that
        // getDashboardPostureReport(today, ...) sums.
        String today = Util.DATE_FORMAT_YMD.format(new java.util.Date());
        // good static, poor static with two buzzes, moving; 0xC0 = good + static
        Sqlite.getInstance().insertPosture(Arrays.asList(posture(today + " 00:01", 0xC0, 80),
                posture(today + " 00:02", 0x48, 40), posture(today + " 00:03", 0x80, 0)), false);

        List<Posture> unsynced = Sqlite.getInstance().getUnsyncedPostureList();
        // Three different minutes give three rows, and none has been uploaded yet.
        assertEquals(3, unsynced.size());
        // Expects the rows back with the 00:01 row first, and with its value byte of 80 kept.
        assertEquals(80, unsynced.get(0).getPostureValue());
        assertTrue(unsynced.get(0).isGood() && unsynced.get(0).isStatic());

        PostureSummary summary = Sqlite.getInstance().getDashboardPostureReport(today, null);
        // One row in each bucket: the moving row counts as active rather than as good, and only
        // the poor row adds its two vibrations.
        assertEquals(1, summary.getGood());
        assertEquals(1, summary.getPoor());
        assertEquals(1, summary.getActive());
        assertEquals(2, summary.getVibCount());

        // After marking, the same query must find nothing left to upload.
        Sqlite.getInstance().markUploadedPosture();
        assertTrue(Sqlite.getInstance().getUnsyncedPostureList().isEmpty());
    }

    @Test
    public void preferenceAndExerciseRowsWaitForUpload() {
        Preference preference = new Preference(new byte[]{(byte) 0xA5, 1, 60, 10});
        preference.setTimestamp("2026-12-01 10:00:00");
        Sqlite.getInstance().insertPreference(preference, false);
        // Only one row is expected below, because an insert that repeats the latest stored values
        // adds nothing.
        Sqlite.getInstance().insertPreference(preference, false); // same values as the latest: ignored
        List<Preference> prefs = Sqlite.getInstance().getPreferenceToUpload();
        assertEquals(1, prefs.size());
        // The row read back must equal the inserted object under Preference.equals.
        assertEquals(preference, prefs.get(0));
        // The preference queue is emptied by deleting its single row by row id.
        Sqlite.getInstance().deletePreference(prefs.get(0).getRowId());
        assertTrue(Sqlite.getInstance().getPreferenceToUpload().isEmpty());

        ExerciseHistory history = new ExerciseHistory();
        history.setExerciseType(ExerciseHistory.TYPE_GGADDAC);
        history.setTimestamp("2026-12-01 10:00:00");
        Sqlite.getInstance().insertExercise(history);
        Sqlite.getInstance().insertExercise(history); // same type and time: ignored
        List<ExerciseHistory> exercises = Sqlite.getInstance().getExerciseHistoryToUpload();
        assertEquals(1, exercises.size());
        // deleteExercise takes an array of row ids, so here the array holds just one.
        Sqlite.getInstance().deleteExercise(new int[]{exercises.get(0).getRowId()});
        assertTrue(Sqlite.getInstance().getExerciseHistoryToUpload().isEmpty());
    }

    @Test
    public void sharedPrefsKeepTheUserAndTheDeviceSettings() {
        SharedPrefs.setUser(new User("a@b.example", "pw", "f", "1990-01-05", "Lee", "2026.12.01."));
        assertTrue(SharedPrefs.hasLoggedInUser());
        assertEquals("Lee", SharedPrefs.getUserName());
        // The birthday is stored as "1990-01-05" but must be read back as "1990. 01. 05.".
        assertEquals("1990. 01. 05.", SharedPrefs.getUserBirthday());

        // -56 is a negative byte, so it checks that such a value keeps its sign through the
        // prefToString form.
        SharedPrefs.setDeviceSettings(Preference.prefToString(new byte[]{(byte) 0xA5, 3, 60, -56}));
        assertArrayEquals(new byte[]{(byte) 0xA5, 3, 60, -56}, SharedPrefs.getDeviceSettings());
    }
}
