/*
 * Starts one of two tutorial screens for a result and, when the tutorial reports completion,
 * builds an exercise record and writes it to the local database. The exercise type comes from the
 * tutorial's result extras. The time is taken when the result arrives, in UTC, with the phone's
 * offset stored beside it.
 */
package kr.co.dorlavio.alexplus.screen.exercise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

/**
 * Offers the two neck exercises. A tutorial that ends complete is stored as an exercise history,
 * which MainActivity uploads with the other unsynced records.
 */
public class ExerciseActivity extends BaseToolbarActivity {
    private static final String TAG = "ExerciseActivity";
    /**
     * Both tutorials share it, so the result extras, not the request code, say which exercise ran.
     */
    private static final int REQUEST_EXERCISE = 5120;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise);
        setToolbar(R.string.exercise_title, R.color.monthly_report_bg_start);
        showBackButton();

        registerOnClickListener(R.id.btn_exercise_gyauddung);
        registerOnClickListener(R.id.btn_exercise_ggaddac);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exercise_gyauddung:
                startActivityForResult(new Intent(this, ExerciseTutorialGyauddung.class), REQUEST_EXERCISE);
                break;
            case R.id.btn_exercise_ggaddac:
                startActivityForResult(new Intent(this, ExerciseTutorialGgaDdac.class), REQUEST_EXERCISE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK, missing data, or a false or absent completion flag stores
        // nothing.
        if (requestCode == REQUEST_EXERCISE && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("kr.co.dorlavio.alexplus.is_exercise_complete", false)) {
            ExerciseHistory history = new ExerciseHistory();
            // A missing type extra is stored as 0.
            history.setExerciseType(data.getIntExtra("kr.co.dorlavio.alexplus.exercise_type", 0));
            // Stamped when the result arrives, not when the tutorial started.
            history.setTimestamp(Util.getUTCNow());
            history.setTimezoneOffset(Util.getTimeZoneOffset());
            L.i(TAG, "exercise complete : " + history);
            Sqlite.getInstance().insertExercise(history);
        }
    }
}
