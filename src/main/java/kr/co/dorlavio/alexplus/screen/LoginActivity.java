/*
 * Signs a user in with email and password, then brings their posture history onto the device
 * before leaving. A progress dialog built in processLogin is shared by every later step. A
 * successful login stores the profile and device address and continues to downloadUserPostureDate,
 * which adjusts local timestamps after a timezone change, fetches postures, stores them in SQLite
 * and queues an upload of unsynced ones. processPostureDataSyncResult then waits one second and
 * opens the main screen or device registration. Any failure makes the dialog cancelable and shows
 * an error message. A separate dialog requests a password-reset email.
 */
package kr.co.dorlavio.alexplus.screen;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.E;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.User;
import kr.co.dorlavio.alexplus.screen.register_device.PreDeviceRegisterActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    /**
     * Created in processLogin before the login request and read by every later callback. It starts
     * non-cancelable and becomes cancelable only when a step fails.
     */
    private AlertDialog loginProgressDialog;
    /**
     * Content of the progress dialog. Its loading circle, complete and failure marks, and status
     * text are switched to reflect each step.
     */
    private View loginProcessView;
    /**
     * Rebuilt each time the forgot-password view is shown; its buttons dismiss it.
     */
    private AlertDialog forgotPasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(ANIMATION_TYPE.FADE_OUT);     //finish()
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.btn_do_login).setOnClickListener(this);
        findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
    }

    /**
     * Fields are checked after trimming, but the untrimmed text is what gets sent, so surrounding
     * spaces in a non-blank input reach the server.
     */
    private void processLogin() {
        final String email = ((EditText) findViewById(R.id.input_email)).getText().toString();
        final String pwd = ((EditText) findViewById(R.id.input_pwd)).getText().toString();

        if (email.trim().isEmpty() || pwd.trim().isEmpty()) {
            Util.showToast(LoginActivity.this, R.string.enter_information_for_login);
        } else {
            Util.hideKeyboard(LoginActivity.this, getCurrentFocus());
            // 진행율 팝업창 생성
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loginProcessView = inflater.inflate(R.layout.view_login_progress, null);
            // Non-cancelable so the dialog stays up while the request runs; every failure path
            // below makes it cancelable again.
            AlexDialogBuilder builder = new AlexDialogBuilder(LoginActivity.this).setView(loginProcessView).setCancelable(false);
            loginProgressDialog = builder.show();

            // 로그인 시도
            DAO.getInstance().login(TAG, email, pwd, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject jObj) {
                    if (isResultOK()) {
                        // No password is kept locally; only the entered email and the profile
                        // fields from the response are saved.
                        SharedPrefs.setUser(new User(
                                email,
                                null,
                                getString("gender"),
                                getString("birthday"),
                                getString("name"),
                                getString("signup_date")
                        ));

                        // Stores total_posture_count as the usage-minute total, the same mapping
                        // IntroActivity uses on auto-login.
                        SharedPrefs.setTotalUsageMinutes(getInt("total_posture_count"));

                        // An absent or empty mac_address leaves any previously stored device
                        // address unchanged.
                        String serialFromServer = getString("mac_address");
                        if (!TextUtils.isEmpty(serialFromServer)) {
                            // 로그인하는 계정에 디바이스가 연결되어 있는 경우
                            SharedPrefs.setDeviceAddress(serialFromServer);
                        }

                        // Shows the complete mark only briefly, because downloadUserPostureDate
                        // immediately switches back to the loading circle.
                        loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                        loginProcessView.findViewById(R.id.login_progress_complete).setVisibility(View.VISIBLE);
                        // 자세 데이터 다운로드
                        downloadUserPostureDate();
                    } else {
                        loginProgressDialog.setCancelable(true);
                        loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                        loginProcessView.findViewById(R.id.login_progress_failure).setVisibility(View.VISIBLE);

                        // Codes 201 and 300 are shown as wrong credentials. Any other code
                        // reaching this branch shows a contact message and is reported; for
                        // example, code 500 is reported as "login error result code = 500".
                        if (getResultCode() == 201 || getResultCode() == 300) {
                            ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.login_information_is_wrong);
                        } else {
                            ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_login_err_contact_required);
                            App.reportError(new E("login error result code = " + getResultCode()));
                        }
                    }
                }
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure gets its own message and is not reported.
                    loginProgressDialog.setCancelable(true);
                    loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                    loginProcessView.findViewById(R.id.login_progress_failure).setVisibility(View.VISIBLE);
                    ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_check_network);
                }
            });
        }
    }

    private void downloadUserPostureDate() {
        loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.VISIBLE);
        loginProcessView.findViewById(R.id.login_progress_complete).setVisibility(View.INVISIBLE);
        ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_synching_posture_data);

        // If the stored timezone offset differs from the current one, the stored value is
        // refreshed and Sqlite's updateLocalTimestamp runs before the download. Refreshing the
        // stored value first means the check fires once per change.
        if (!SharedPrefs.getTimezone().equalsIgnoreCase(Util.getTimeZoneOffset())) {
            L.i(TAG, "Detected timezone change. Updating timestamp of posture data from " + SharedPrefs.getTimezone() + " to " + Util.getTimeZoneOffset());
            SharedPrefs.setTimezone();
            Sqlite.getInstance().updateLocalTimestamp(true);
        }

        // 자세 데이타 다운로드
        DAO.getInstance().getPosture(TAG, SharedPrefs.getUserEmail(), new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jObj) {
                if (isResultOK()) {
                    try {
                        final JSONArray array = jObj.getJSONArray("items");
                        // An empty items array skips the database work and goes straight to the
                        // completion step.
                        if (array.length() > 0) {
                            // Parsing and insertion run on the thread pool, and onPostExecute
                            // brings the completion step back to the UI thread.
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    Gson gson = new Gson();
                                    Posture[] postures = gson.fromJson(array.toString(), Posture[].class);
                                    // The id returned by the insert becomes the last posture id
                                    // for now; a successful upload below replaces it with the
                                    // server's last_posture_id.
                                    SharedPrefs.setLastPosId(Sqlite.getInstance().insertPosture(Arrays.asList(postures), true));
                                    // Only the request is queued here, and its response arrives
                                    // later, so onPostExecute, and with it the screen change, can
                                    // happen before the upload finishes. Upload errors are ignored
                                    // and leave those rows unmarked.
                                    DAO.getInstance().insertPosture(TAG, SharedPrefs.getUserEmail(), Sqlite.getInstance().getUnsyncedPostureList(), new DAO.AlexJsonListener() {
                                        @Override
                                        public void onResponse(JSONObject jObj) {
                                            if (isResultOK()) {
                                                Sqlite.getInstance().markUploadedPosture();
                                                SharedPrefs.setLastPosId(getInt("last_posture_id"));
                                            }
                                        }
                                    }, new DAO.AlexErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    });

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    processPostureDataSyncResult();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            processPostureDataSyncResult();
                        }
                    } catch (JSONException e) {
                        // Missing or malformed items show a sync error, make the dialog cancelable
                        // and are reported. No navigation happens, although the user profile is
                        // already stored.
                        loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                        loginProcessView.findViewById(R.id.login_progress_failure).setVisibility(View.VISIBLE);
                        ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_error_synching_posture_data);
                        loginProgressDialog.setCancelable(true);

                        L.e(TAG, e.getMessage());
                        App.reportError(new E("login-posture_sync-json_ex"));
                    }
                } else {
                    // A non-OK posture response is handled like the JSON error, but with its own
                    // report tag.
                    loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                    loginProcessView.findViewById(R.id.login_progress_failure).setVisibility(View.VISIBLE);
                    ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_error_synching_posture_data);
                    loginProgressDialog.setCancelable(true);

                    App.reportError(new E("login-posture_sync-not200"));
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the check-network message and is not reported.
                loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
                loginProcessView.findViewById(R.id.login_progress_failure).setVisibility(View.VISIBLE);
                ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_check_network);
                loginProgressDialog.setCancelable(true);
            }
        });
    }

    /**
     * Reached only after a posture sync that either had nothing to store or has stored the
     * downloaded rows.
     */
    private void processPostureDataSyncResult() {
        loginProcessView.findViewById(R.id.login_progress_loading_circle).setVisibility(View.INVISIBLE);
        loginProcessView.findViewById(R.id.login_progress_complete).setVisibility(View.VISIBLE);
        ((TextView) (loginProcessView.findViewById(R.id.tv_login_progress))).setText(R.string.loginactivity_synching_posture_data_complete);

        ACRA.getErrorReporter().putCustomData("email", SharedPrefs.getUserEmail());
        //이후 Login 성공 후 처리
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginProgressDialog.dismiss();
                        Intent nextActivity;
                        // With a stored device address, the main screen opens with a flag saying
                        // posture sync is done, using plain startActivity. Without one, device
                        // registration opens in first-registration mode with a fade. Either way
                        // this activity finishes.
                        if (!SharedPrefs.getDeviceAddress().isEmpty()) {
                            nextActivity = new Intent(LoginActivity.this, MainActivity.class);
                            nextActivity.putExtra(MainActivity.EXTRA_POSTURE_SYNC_DONE, true);
                            startActivity(nextActivity);
                        } else {
                            nextActivity = new Intent(LoginActivity.this, PreDeviceRegisterActivity.class);
                            nextActivity.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, true);
                            startActivityFadeIn(nextActivity);
                        }
                        LoginActivity.this.finish();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));

    }

    private void showEmailInputView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View emailInputView = inflater.inflate(R.layout.view_forgot_password, null);
        forgotPasswordDialog = new AlexDialogBuilder(this).setView(emailInputView).setCancelable(false).create();
        emailInputView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog.dismiss();
            }
        });

        emailInputView.findViewById(R.id.btn_send_pwd_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before both the empty check and the request.
                String email = ((EditText) emailInputView.findViewById(R.id.input_pwd_email)).getText().toString().trim();
                if (email.isEmpty()) {
                    Util.showToast(LoginActivity.this, Util.hardcoded("Enter email address"));
                } else {
                    DAO.getInstance().forgotPassword(email, new DAO.AlexJsonListener() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            // Only an OK result shows the check-your-email toast; a non-OK result
                            // closes the dialog without any message.
                            if (isResultOK()) {
                                Util.showToast(LoginActivity.this, Util.hardcoded("Now you can go check your email."));
                            }
                            forgotPasswordDialog.dismiss();
                        }
                    }, new DAO.AlexErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Util.showToast(LoginActivity.this, Util.hardcoded("Sorry, check network connection and try again."));
                            forgotPasswordDialog.dismiss();
                        }
                    });
                }
            }
        });
        forgotPasswordDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_do_login:
                processLogin();
                break;

            case R.id.btn_forgot_pwd:
                showEmailInputView();
                break;
        }
    }
}
