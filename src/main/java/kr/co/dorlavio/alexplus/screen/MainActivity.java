/*
 * Hosts the main screen: on a fresh start it puts HomeFragment in main_placeholder, prepares the
 * bottom navigation bar and, unless the launching intent says sync is done, starts three parallel
 * background uploads of local data. Tab taps go through onNavigationItemSelected, which swaps tab
 * fragments on the back stack and records the current tab in selectedBottomTab.
 * showConnectionScreen reads that field and lays a full-screen connection overlay over
 * main_layout. The other overlay helpers and onBackPressed find that overlay by its container id.
 */
package kr.co.dorlavio.alexplus.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.E;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.Preference;
import kr.co.dorlavio.alexplus.screen.account.AccountFragment;
import kr.co.dorlavio.alexplus.screen.history.HistoryFragment;
import kr.co.dorlavio.alexplus.screen.program.ProgramFragment;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key; when the launching intent carries true under it, onCreate skips all three
     * upload and sync tasks.
     */
    public static final String EXTRA_POSTURE_SYNC_DONE = "kr.co.dorlavio.alexplus.extra_posture_sync_done";

    public static final int REQUEST_BT_SCAN_PERMISSION = 48174;

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Assigned only in setupBottomNavBar, which runs only when onCreate finds no existing
     * HomeFragment; onBackPressed and performClickOnBottomNavBar use it.
     */
    private BottomNavigationView bottomNavBar;

    /**
     * Current tab index: 0 dashboard, 1 program, 2 history, 3 account. It starts at 0 because
     * HomeFragment is shown first, and it changes only after a tab switch is accepted.
     */
    private int selectedBottomTab = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        L.v(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        L.v(TAG, "hello");
        L.adjustLogLevel();
        L.v(TAG, "hello");
        // Attaches the stored user email to ACRA crash reports as custom data, so later reports
        // from this process carry it.
        ACRA.getErrorReporter().putCustomData("email", SharedPrefs.getUserEmail());

        // HomeFragment found by its tag means the fragment manager already holds one, as happens
        // when the activity is recreated from saved state. That case takes the else branch below
        // instead of adding a second copy.
        if (getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName()) == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_placeholder, new HomeFragment(), HomeFragment.class.getSimpleName());
            // commitAllowingStateLoss does not throw if state has already been saved, at the cost
            // that the transaction may not survive a restore.
            transaction.commitAllowingStateLoss();

            setupBottomNavBar();

            if (!getIntent().getBooleanExtra(EXTRA_POSTURE_SYNC_DONE, false)) {
                // Upload locally unsynced preferences
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Each preference is sent in its own request. Its local row is deleted
                        // only when the server accepts it (200 or 201, as in BaseActivity), so a
                        // failed upload leaves the row to be picked up on a later start.
                        final List<Preference> listPreference = Sqlite
                                .getInstance().getPreferenceToUpload();
                        // An empty list sends no requests.
                        if (!listPreference.isEmpty()) {
                            for (final Preference preference : listPreference) {
                                // One request per preference, all tagged with this activity's TAG;
                                // callbacks for the same list may arrive in any order.
                                DAO.getInstance().insertPreference(TAG, preference,
                                        new DAO.AlexJsonListener() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                if (getResultCode() == 200 || getResultCode() == 201) Sqlite.getInstance()
                                                        .deletePreference(
                                                                preference.getRowId());
                                            }
                                        }, new DAO.AlexErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Upload locally unsynced exercise histories
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Unlike preferences, every pending exercise history goes to the server in
                        // one batched request.
                        final List<ExerciseHistory> list = Sqlite.getInstance().getExerciseHistoryToUpload();
                        if (!list.isEmpty()) {
                            DAO.getInstance().insertExerciseHistory(TAG, SharedPrefs.getUserEmail(), list,
                                    new DAO.AlexJsonListener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The captured list is the one that was sent, so only
                                            // those rows are deleted, not rows added while the
                                            // request was in flight. For example, rows 7, 8 and 9
                                            // give ids [7, 8, 9].
                                            if (isResultOK()) {
                                                final int[] ids = new int[list.size()];
                                                for (int i = 0; i < ids.length; i++) {
                                                    ids[i] = list.get(i).getRowId();
                                                }
                                                Sqlite.getInstance().deleteExercise(ids);
                                            }
                                        }
                                    }, new DAO.AlexErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    });
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                //  Sync Posture Stats & Local Posture History
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        // check if timezone has changed, and update timestamp accordingly
                        if (!SharedPrefs.getTimezone().equalsIgnoreCase(Util.getTimeZoneOffset())) {
                            L.i(TAG, "Detected timezone change. Updating timestamp of posture data from "
                                    + SharedPrefs.getTimezone() + " to " + Util.getTimeZoneOffset());
                            SharedPrefs.setTimezone();
                            Sqlite.getInstance().updateLocalTimestamp(true);
                        }

                        // Download comes first. The upload of local postures is nested in the
                        // success callback, so it runs only after a result-OK download has been
                        // stored.
                        DAO.getInstance().getPosture(TAG, SharedPrefs.getUserEmail(), new DAO.AlexJsonListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (isResultOK()) {
                                    try {
                                        final JSONArray jsonArray = response.getJSONArray("items");
                                        if (jsonArray.length() > 0) {
                                            // Gson maps the "items" array onto Posture[]. Whatever
                                            // insertPosture returns for the inserted rows is saved
                                            // as the last posture id. An empty array skips the
                                            // insert but still goes on to the upload.
                                            final Posture[] postures = new Gson().fromJson(jsonArray.toString(), Posture[].class);
                                            SharedPrefs.setLastPosId(Sqlite.getInstance().insertPosture(Arrays.asList(postures), true));
                                        }

                                        // upload all locally unsynced postures
                                        DAO.getInstance().insertPosture(TAG, SharedPrefs.getUserEmail(),
                                                Sqlite.getInstance().getUnsyncedPostureList(),
                                                new DAO.AlexJsonListener() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        if (isResultOK()) {
                                                            // On success, local postures are marked uploaded and
                                                            // the server's last_posture_id replaces the id saved
                                                            // after the download.
                                                            Sqlite.getInstance().markUploadedPosture();
                                                            SharedPrefs.setLastPosId(getInt("last_posture_id"));
                                                        }
                                                    }
                                                }, new DAO.AlexErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {

                                                    }
                                                });
                                    } catch (JSONException e) {
                                        // A JSON parse failure is only printed. Because the upload
                                        // sits inside the same try, it is skipped as well.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new DAO.AlexErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Duplicate HomeFragment: a non-cancelable dialog is shown. Its only button reports
            // the error and calls finishAffinity, which finishes this activity and those below it
            // in the same task.
            L.e(TAG, "Duplicate HomeFragment!!!");
            addDialog(new AlexDialogBuilder(this)
                    .setMessage(R.string.mainactivity_app_in_abnormal_state)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            App.reportError("Duplicate HomeFragment!!! exiting app..");
                            finishAffinity();
                        }
                    })
                    .setCancelable(false)
                    .show());
        }
    }

    /**
     * The button exists only while the connection overlay is inflated, hence the null check.
     * Hiding uses INVISIBLE, so it keeps its layout space.
     */
    public void showExitConnectionButton(boolean show) {
        final View _view = findViewById(R.id.give_up_connection);
        if (_view != null) {
            if (show) {
                _view.setVisibility(View.VISIBLE);
            } else {
                _view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showConnectionScreen(boolean show, View.OnClickListener onClickListener) {
        // Only the dashboard tab (index 0) may open or close the overlay; from any other tab the
        // call is reported and nothing changes.
        if (selectedBottomTab != 0) { // connection request from invalid tab
            App.reportError(new E("connection request from wrong fragment"));
            return;
        }

        if (!show) {
            if (findViewById(R.id.connection_view_container) != null) {
                // The give-up listener is cleared before the 700 ms fade, so a tap during the fade
                // does nothing.
                findViewById(R.id.give_up_connection).setOnClickListener(null);
                findViewById(R.id.connection_view_container).animate().alpha(0f).setDuration(700).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hiding, toolbar and status-bar restore and removal all wait for the fade
                        // to end. Until then the container stays attached and VISIBLE, and
                        // isConnectionScreenVisible still returns true.
                        findViewById(R.id.connection_view_container).setVisibility(View.GONE);
                        Util.setLightStatusBar(MainActivity.this, true);
                        Util.setActionBar(MainActivity.this, "", R.color.home_toolbar);
                        Util.setToolbarConfig(MainActivity.this, "", R.color.home_toolbar, R.color.white_bg);
                        showToolbar(false);
                        ((ViewGroup) findViewById(R.id.main_layout)).removeView(findViewById(R.id.connection_view_container));
                    }
                }).start();
            }
        } else {
            // Inflated with a null parent; full-size layout params are supplied when the view is
            // added to main_layout below.
            final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_view, null);
            Util.setStatusbarColor(this, R.color.device_register_background);

            final TextView giveup_connection = (TextView) view.findViewById(R.id.give_up_connection);
            // OR-ing the flag adds an underline while keeping the paint flags already set.
            giveup_connection.setPaintFlags(giveup_connection.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // With a null listener, the give-up button is shown with no click handler.
            if (onClickListener != null) {
                view.findViewById(R.id.give_up_connection).setOnClickListener(onClickListener);
            }

            ((ViewGroup) findViewById(R.id.main_layout)).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Same as the two-argument form, with no give-up listener.
     */
    public void showConnectionScreen(boolean show) {
        showConnectionScreen(show, null);
    }

    public boolean isConnectionScreenVisible() {
        // True only while the overlay is attached and VISIBLE, which includes the fade-out until
        // the animation ends.
        return findViewById(R.id.connection_view_container) != null
                && findViewById(R.id.connection_view_container).getVisibility() == View.VISIBLE;
    }

    public void setConnectionStateLabel(String text) {
        // Label updates are dropped when no overlay is showing.
        if (findViewById(R.id.connection_view_container) != null
                && findViewById(R.id.connection_view_container).getVisibility() == View.VISIBLE) {
            ((TextView) findViewById(R.id.connect_status)).setText(text);
        }
    }

    public void showToolbar(boolean show) {
        // getSupportActionBar returns null when the activity has no support action bar; both show
        // and hide are skipped then.
        if (getSupportActionBar() != null) {
            if (show) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    private void setupBottomNavBar() {
        bottomNavBar = findViewById(R.id.bottom_nav_bar);

        // The menu view is the nav bar's first child. Its private mShiftingMode field is set to
        // false by reflection, and each item is redrawn without shifting.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavBar.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShifting(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            // If the field is absent or inaccessible, the error is only logged and the item loop
            // is skipped. The selection listener below is set in every case.
            L.e(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            L.e(TAG, "illegal : " + e.getMessage());
        }
        bottomNavBar.setOnNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Dashboard leaves fragment null, so switching to it only pops the back stack, revealing
        // HomeFragment. An id matching no case keeps the defaults: tag "Home", tab 0.
        Fragment fragment = null;
        String tag = "Home";
        int selectedTab = 0;
        switch (item.getItemId()) {
            case R.id.bottom_nav_dashboard:
                tag = "Home";
                selectedTab = 0;
                break;

            case R.id.bottom_nav_program:
                fragment = new ProgramFragment();
                tag = "Program";
                selectedTab = 1;
                break;

            case R.id.bottom_nav_history:
                fragment = new HistoryFragment();
                tag = "History";
                selectedTab = 2;
                break;

            case R.id.bottom_nav_account:

                fragment = new AccountFragment();
                tag = "Account";
                selectedTab = 3;
                break;
        }

        L.v(TAG, "CLICK-bottom bar : " + tag);

        // Returning false tells BottomNavigationView not to mark the tapped item selected, so
        // re-tapping the current tab does nothing.
        if (selectedBottomTab == selectedTab) {
            L.v(TAG, "ignored transition to same tab");
            return false;
        } else if (selectedTab == 3 // if account tab clicked
                && BtService.isConnected()
                && BtService.getDevice().isPcmEnabled()) { // and device is in pcm
            new AlexDialogBuilder(this)
                    .setMessage(R.string.unable_to_access_account_tab_while_in_pcm)
                    .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
            return false;
        }

        onBottomTabItemClicked(fragment);

        // Updated only after the fragment transition has been queued, so a refused tap never
        // changes it.
        selectedBottomTab = selectedTab;
        return true;
    }

    private void onBottomTabItemClicked(@Nullable Fragment fragment) {
        // Each tab fragment is added with addToBackStack, so the pop first drops the previous tab.
        // For example, going from Program to History pops Program, then History replaces
        // HomeFragment and becomes the single entry. The pop is queued and runs before the later
        // commit.
        getSupportFragmentManager().popBackStack();
        if (fragment != null) {
            L.v(TAG, "Popped backstack and adding new menu fragment");
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_placeholder, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        } else {
            L.v(TAG, "Popped backstack");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while the connection overlay is visible.
        if (findViewById(R.id.connection_view_container) == null
                || findViewById(R.id.connection_view_container).getVisibility() != View.VISIBLE) {
            // An empty back stack means the home tab is showing, so back asks to exit.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                new AlexDialogBuilder(this)
                        .setMessage(R.string.sure_to_exit_app)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                                finishAffinity();
                            }
                        })
                        .show();
            } else {
                L.v(TAG, "Performed click on bottom bar [dashboard]");
                // On any other tab, back acts as a dashboard tap. That goes through
                // onNavigationItemSelected, which pops the tab fragment and resets
                // selectedBottomTab to 0.
                bottomNavBar.findViewById(R.id.bottom_nav_dashboard).performClick();
            }
        }
    }

    public void performClickOnBottomNavBar(@IdRes int id) {
        // Only the four tab ids are accepted; any other id is logged and ignored.
        if (id == R.id.bottom_nav_dashboard
                || id == R.id.bottom_nav_account
                || id == R.id.bottom_nav_program
                || id == R.id.bottom_nav_history) {
            bottomNavBar.findViewById(id).performClick();
        } else {
            L.e(TAG, "performClickOnBottomNavBar error!!!");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade is applied on every finish, including the one from the exit dialog.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
