/*
 * Base activity for the app's screens: logs each lifecycle step under a tag that subclasses set
 * with setTag, forces portrait orientation, and tracks dialogs so they can all be dismissed
 * together. It also offers helpers for setting text, starting activities with transition
 * animations and applying an exit animation in finish. processPreferenceHistory stores new device
 * settings locally and sends them to the remote DB, keeping a local unsynced copy when the upload
 * fails.
 */
package kr.co.dorlavio.alexplus.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.dorlavio.alexplus.BuildConfig;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Preference;

import org.json.JSONObject;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Every dialog passed to addDialog; entries are never removed, so closeAllDialogs may dismiss
     * ones already closed.
     */
    private final List<AlertDialog> dialogList = new ArrayList<>();
    /**
     * Null until a subclass calls setTag; it should be called before super.onCreate so the first
     * log lines carry it.
     */
    private String TAG;
    public enum ANIMATION_TYPE {
        SLIDE_TO_RIGHT, FADE_OUT, DO_NOTHING
    }
    /**
     * Null by default, which makes finish use the default transition.
     */
    private ANIMATION_TYPE exitAnimation;
    private Map<Integer, Boolean> viewLockList = new HashMap<>();
    
    protected void setTag(String tag){
        this.TAG = tag;
    }

    protected void setExitAnimation(ANIMATION_TYPE animation){
        exitAnimation = animation;
    }

    protected void setText(@IdRes int targetViewId, String text) {
        setText(targetViewId, text, null);
    }

    protected void setText(@IdRes int targetViewId, @StringRes int resId) {
        setText(targetViewId, resId, null);
    }

    /**
     * The tag is set only when it is non-null, so passing null leaves any earlier view tag in
     * place.
     */
    protected void setText(@IdRes int targetViewId, String text, Object tag) {
        ((TextView) findViewById(targetViewId)).setText(text);
        if (tag != null) {
            findViewById(targetViewId).setTag(tag);
        }
    }

    protected void setText(@IdRes int targetViewId, @StringRes int resId, Object tag) {
        ((TextView) findViewById(targetViewId)).setText(resId);
        if (tag != null) {
            findViewById(targetViewId).setTag(tag);
        }
    }

    public void addDialog(final AlertDialog dialog) {
        dialogList.add(dialog);
    }

    protected void startActivityFadeIn(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.do_nothing);
    }

    protected void startActivitySlideInFromRight(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.do_nothing);
    }

    protected void startActivitySlideInFromRightAndKill(Intent intent, Activity activity) {
        startActivity(intent);
        // This activity starts the new screen but finishes the given activity; when that activity
        // is this one, DO_NOTHING keeps finish from adding its own exit animation.
        exitAnimation = ANIMATION_TYPE.DO_NOTHING;                                  // Avoid customized exit animation
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.do_nothing);   // Prevent this activity from sliding out
        activity.finish();                                                          // Kill parent activity
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.v("chalifecycle", TAG, "onStop()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        L.v("chalifecycle", TAG, "onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        L.v("chalifecycle", TAG, "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.v("chalifecycle", TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.v("chalifecycle", TAG, "onPause()");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Portrait is requested in code for every subclass; an IllegalStateException from the
            // request is swallowed so creation still continues.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e){

        }
        L.v("chalifecycle", TAG, "onCreate()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        L.v("chalifecycle", TAG, "onSaveInstanceState(Bundle outState)");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        L.v("chalifecycle", TAG, "onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.v("chalifecycle", TAG, "onConfigurationChanged() called with: newConfig = [" + newConfig + "]");
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the activity is torn down so none stay attached to a
        // destroyed window.
        closeAllDialogs();
        super.onDestroy();
        L.e("chalifecycle", TAG, "onDestroy()");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        L.v("chalifecycle", TAG, "onBackPressed()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.v("chalifecycle", TAG, "onNewIntent()");
    }

    @Override
    public void finish() {
        L.v("chalifecycle", TAG, "finish()");
        // The exit transition is overridden after super.finish; when the lookup returns -1 the
        // system default is kept.
        super.finish();
        int anim = getAnimationResource(exitAnimation);
        if (anim != -1) {
            overridePendingTransition(0, anim);
            L.w(TAG, "finish() overridePendingTransition!");
        }
    }

    /**
     * Reads the exitAnimation field: SLIDE_TO_RIGHT and FADE_OUT map to animation resources, while
     * DO_NOTHING or null give -1.
     */
    @AnimRes private int getAnimationResource(ANIMATION_TYPE TYPE) {
        if (exitAnimation != null) {
            switch (exitAnimation) {
                case SLIDE_TO_RIGHT:
                    return R.anim.slide_out_to_right;
                case FADE_OUT:
                    return R.anim.fade_out;
            }
        }

        return -1;
    }

    protected void closeAllDialogs() {
        // Dismiss all remaining dialogs
        for (AlertDialog dialog : dialogList) {
            try {
                // Each dismiss is wrapped separately so one failure doesn't stop the rest of the
                // loop.
                dialog.dismiss();
            } catch (Exception e) {
                L.e(TAG, "Error dismissing dialog : " + e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) { }

    protected void registerOnClickListener(@IdRes int id) {
        View view = findViewById(id);
        // Views missing from the current layout are skipped without error.
        if (view != null)
            view.setOnClickListener(this);
    }

    /**
     * The stored settings are updated before the upload starts, so a repeated call with the same
     * bytes is skipped even while the first upload is pending or has failed.
     */
    protected void processPreferenceHistory(String _TAG, byte[] newPreference) {
        L.v(TAG, "processPreferenceHistory() called with: _TAG = [" + _TAG + "], newPreference = " + Util.printToIntString(newPreference));
        if(Arrays.equals(newPreference, SharedPrefs.getDeviceSettings())) {
            L.w(TAG, "SKIPPED: Duplicate pref");
            return;
        }

        // Compose Preference history object
        final Preference preference = new Preference(newPreference);
        preference.setTimestamp(Util.getUTCNow());
        preference.setTimezoneOffset(Util.getTimeZoneOffset());
        // Reads the firmware code from the connected device, so a device must be present when this
        // runs.
        preference.setFwVersion(BtService.getDevice().getFwVersionCode());
        preference.setAppVersionCode(BuildConfig.VERSION_CODE);
        preference.setAppVersionName(BuildConfig.VERSION_NAME);
        preference.setOsVersionName(Build.VERSION.RELEASE);

        SharedPrefs.setDeviceSettings(Preference.prefToString(newPreference));

        // Update remote DB
        DAO.getInstance().insertPreference(_TAG, preference, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject root) {
                // Only 200 and 201 count as success; any other result keeps a local copy marked as
                // not synced.
                if (getResultCode() != 201 && getResultCode() != 200) {
                    // If failed, record into preference table; mark as NOT synced
                    Sqlite.getInstance().insertPreference(preference, false);
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If connection failure, record into preference table; mark as NOT synced
                Sqlite.getInstance().insertPreference(preference, false);
            }
        });
    }

    protected String getEditTextText(@IdRes int editTextId) {
        if(findViewById(editTextId) != null) {
            // The text is trimmed, so input made only of spaces comes back empty, the same as when
            // the view is missing.
            return ((EditText) findViewById(editTextId)).getText().toString().trim();
        } else {
            return "";
        }
    }
}
