/*
 * Runs two neck exercise tutorials with a connected Alex, moving the head by setting the device's
 * frontal angle. A finished tutorial is saved in Sqlite and waits there until MainActivity starts
 * again, which uploads it to the server. A disconnect ends the tutorial with nothing saved.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.util.List;

import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.screen.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExerciseTest extends AppTestBase {

    /**
     * Goes from a connected Home through the exercise list to the tutorial behind the given
     * button.
     */
    private Activity tutorial(int button) throws Exception {
        MainActivity main = connectedHome();
        click(main.findViewById(R.id.btn_exercise));
        Activity exercises = next();
        click(exercises.findViewById(button));
        return next();
    }

    @Test
    public void tenNodsAreSavedAndUploadedAtTheNextStart() throws Exception {
        Activity nodding = tutorial(R.id.btn_exercise_ggaddac);
        for (int i = 1; i <= 10; i++) {
            // Each nod goes from 110 to 65 degrees with 700 ms in between, and the counter must
            // show i before the next nod starts.
            device.frontalAngle = 110; // head back
            run(700);
            device.frontalAngle = 65; // head down
            final String count = String.valueOf(i);
            until(() -> count.equals(text(nodding, R.id.exercise_counter_label)));
        }
        // After the tenth nod a result dialog appears, and confirming it saves one history of type
        // GGADDAC.
        until(() -> dialog() != null);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        run(300);
        List<ExerciseHistory> saved = Sqlite.getInstance().getExerciseHistoryToUpload();
        assertEquals(1, saved.size());
        assertEquals(ExerciseHistory.TYPE_GGADDAC, saved.get(0).getExerciseType());

        start(MainActivity.class); // the next start of the app uploads what waits
        until(() -> server.accounts.get("kim@alex.example").exercises.size() == 1);
        // The history arrives on the server with exerciseType 3, after which the local upload
        // queue empties.
        assertEquals(3, server.accounts.get("kim@alex.example").exercises.get(0).getInt("exerciseType"));
        until(() -> Sqlite.getInstance().getExerciseHistoryToUpload().isEmpty());
    }

    @Test
    public void aDisconnectEndsTheTutorialWithoutAResult() throws Exception {
        Activity tilting = tutorial(R.id.btn_exercise_gyauddung);
        device.disconnect();
        // The dialog must carry the disconnect message, not just be any dialog.
        until(() -> dialog() != null && app.getString(R.string.all_got_disconnected_connect_again).equals(dialogMessage()));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        run(300);
        assertTrue(tilting.isFinishing());
        // Confirming the disconnect dialog finishes the tutorial and leaves nothing to upload.
        assertTrue(Sqlite.getInstance().getExerciseHistoryToUpload().isEmpty());
    }
}
