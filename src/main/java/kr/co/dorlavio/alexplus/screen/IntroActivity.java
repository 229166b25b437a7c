/*
 * Runs the startup screen: while the logo bounces, it fetches the list of tracked user emails and
 * checks the server's app version code. A newer server version stops startup at an update dialog.
 * Otherwise, or when the check fails but an email is already stored, it binds the Bluetooth
 * service. Once the service is initialized and Bluetooth is on, either directly or later through
 * the state-change receiver, prepareNextActivity takes one of two paths. For a stored user it
 * auto-logs in and routes to device registration or the main screen; with no stored user it
 * reveals the login and sign-up buttons. The bound service is published through App and released
 * in onDestroy.
 */
package kr.co.dorlavio.alexplus.screen;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.BuildConfig;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.User;
import kr.co.dorlavio.alexplus.screen.register_device.PreDeviceRegisterActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "IntroActivity";
    private BtService bluetoothService;
    private ServiceConnection serviceConnection;
    /**
     * Set once a Bluetooth STATE_ON broadcast has led to prepareNextActivity, so that later
     * onResume calls stop registering the state receiver.
     */
    private boolean btStateHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.btn_show_login).setOnClickListener(this);
        findViewById(R.id.btn_show_signup).setOnClickListener(this);

        // Moves the logo up by 200 pixels over 1.3 seconds, ending with a bounce. It is purely
        // visual and does not depend on the network calls below.
        View logo = findViewById(R.id.alex_logo);
        logo.animate()
                .translationYBy(-200)
                .setDuration(1300)
                .setInterpolator(new BounceInterpolator())
                .start();

        // Loads the emails under tracking into App. Request errors are ignored and leave the list
        // in App untouched.
        DAO.getInstance().getUserUnderTracking(new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jObj) {
                List<String> emailList = new ArrayList<>();
                // A JSON error partway through the array is only printed, so App still receives
                // whatever entries were read before it, possibly an empty list.
                try {
                    JSONArray jArr = jObj.getJSONArray("items");
                    for (int i = 0; i < jArr.length(); i++) {
                        emailList.add(jArr.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                App.setUserListUnderTracking(emailList);
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // The version response decides whether the Bluetooth service gets bound at all, so every
        // later startup step hangs off this callback.
        DAO.getInstance().checkLatestAppVersion(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jObj) {
                // Read through the listener's own getInt from this response. For example, a server
                // value of 42 against a build code of 41 takes the update branch, while 41 or
                // lower binds Bluetooth.
                int versionServer = getInt("app_version_code");
                // Any server version code above this build's shows the non-cancelable update dialog.
                // Bluetooth is never bound on this path, so startup goes no further.
                if (versionServer > BuildConfig.VERSION_CODE) {
                    // 업데이트 안내
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View pop = inflater.inflate(R.layout.dialog_update_guide, null);
                    pop.findViewById(R.id.update_button_goto_playstore).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.guideAppUpdate(IntroActivity.this);
                            finish();
                        }
                    });

                    // Toggles the troubleshooting text and the website button together, so the two
                    // are shown or hidden as a pair.
                    pop.findViewById(R.id.update_have_trouble_show_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View desc = pop.findViewById(R.id.update_have_trouble_desc);
                            View botton = pop.findViewById(R.id.update_button_goto_website);
                            if (desc.getVisibility() == View.VISIBLE) {
                                desc.setVisibility(View.GONE);
                                botton.setVisibility(View.GONE);
                            } else {
                                desc.setVisibility(View.VISIBLE);
                                botton.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    // The whole label becomes one clickable URL span; LinkMovementMethod is what
                    // makes the span respond to taps inside the TextView.
                    TextView gotoWebsite = (TextView) pop.findViewById(R.id.update_button_goto_website);
                    SpannableString link = new SpannableString(IntroActivity.this.getString(R.string.update_open_site));
                    link.setSpan(new URLSpan("https://vendor.example/index.html#download"), 0, link.length(), 0);
                    gotoWebsite.setMovementMethod(new LinkMovementMethod());
                    gotoWebsite.setText(link);

                    // Not cancelable, so back does not dismiss it. The store button is the exit
                    // the dialog offers, and it also finishes this activity.
                    AlexDialogBuilder updateDialog = new AlexDialogBuilder(IntroActivity.this).setView(pop).setCancelable(false);
                    addDialog(updateDialog.show());

                } else {
                    bindBluetoothService();
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the version check fails, a user with no stored email cannot continue:
                // confirming the dialog closes every activity in this task. With a stored email,
                // startup proceeds offline to Bluetooth binding.
                if (TextUtils.isEmpty(SharedPrefs.getUserEmail())) {
                    addDialog(new AlexDialogBuilder(IntroActivity.this)
                            .setMessage(R.string.loginactivity_check_network)
                            .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IntroActivity.this.finishAffinity();
                                }
                            })
                            .show());
                } else {
                    bindBluetoothService();
                }
            }
        });
    }

    /**
     * Logs the physical screen diagonal: pixels divided by dpi give inches per axis, then
     * Pythagoras gives the diagonal. For example, 1080 px at 432 dpi is 2.5 in and 1920 px at 432
     * dpi is about 4.44 in, giving sqrt(6.25 + 19.75), about 5.1 in.
     */
    private void doTest() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        double x = (double) width / metrics.xdpi;
        double y = (double) height / metrics.ydpi;

        double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        L.i(TAG, "screen size test result = [width]=" + width + "px [height]=" + height + "px [screenInches]=" + screenInches + "inch [dpi(width)]=" + metrics.xdpi + " [dpi(height)]=" + metrics.ydpi);
    }

    /**
     * Creates the connection before binding. From here on serviceConnection stays non-null, which
     * is what onDestroy checks before unbinding.
     */
    private void bindBluetoothService() {
        // 블루투스 서비스 연결
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service is kept both in this field and in App, so other screens reach the
                // same instance; onDestroy releases it through App.
                bluetoothService = ((BtService.LocalBinder) service).getService();
                App.setService(bluetoothService);
                if (!bluetoothService.initialize()) {
                    Util.showToast(IntroActivity.this, getString(R.string.connection_unable_to_initialize_bt));
                    finish();
                } else {
                    // With Bluetooth off, enabling is requested and this callback returns.
                    // Progress resumes only when the receiver sees STATE_ON, which then calls
                    // prepareNextActivity.
                    if (!BtService.isBluetoothEnabled()) {
                        BtService.enableBluetooth(true);
                    } else {
                        prepareNextActivity();
                    }
                }
            }

            // On a disconnect the screen shows a toast and closes rather than rebinding.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                L.e(TAG, "onServiceDisconnected : BluetoothService");
                bluetoothService = null;

                Util.showToast(IntroActivity.this, getString(R.string.connection_error_bt_service_disconnected));
                finish();
            }
        };

        Intent serviceBind = new Intent(this, BtService.class);
        bindService(serviceBind, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Continues startup once Bluetooth is ready; it is reached from onServiceConnected or from the
     * state receiver.
     */
    private void prepareNextActivity() {
        if (SharedPrefs.hasLoggedInUser()) {
            // 로그인 상태: 자동 로그인 처리
            ACRA.getErrorReporter().putCustomData("email", SharedPrefs.getUserEmail());
            // The email is tagged on crash reports before the profile fetch. A non-OK result skips
            // the local refresh but, like a network error, still continues with whatever profile
            // is already stored.
            DAO.getInstance().getUserInfo(TAG, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject jObj) {
                    if (isResultOK()) {
                        // 동기화된 정보를 갱신
                        if (!TextUtils.isEmpty(getString("mac_address"))) {
                            // An empty mac_address never clears the stored device address; the
                            // stored value is overwritten only when the server sends one.
                            SharedPrefs.setDeviceAddress(getString("mac_address"));
                        }

                        // The password is stored as null, and the email comes from the stored
                        // login rather than from the response.
                        SharedPrefs.setUser(new User(
                                SharedPrefs.getUserEmail(),
                                null,
                                getString("gender"),
                                getString("birthday"),
                                getString("name"),
                                getString("signup_date")
                        ));

                        // The server's total_posture_count is saved as the total usage minutes.
                        SharedPrefs.setTotalUsageMinutes(getInt("total_posture_count"));
                    }

                    processAutoLoginResult();
                }
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 통신이 좋지 않을 때는 유저 정보 갱신 없이 바로 앱 진행
                    processAutoLoginResult();
                }
            });
        } else {
            // 비로그인 상태
            // 다음 화면을 사용자가 고르도록 함
            findViewById(R.id.btn_show_login).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_show_signup).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the user update without waiting for it or reacting to its result, then routes at once.
     * This method does not call finish itself.
     */
    private void processAutoLoginResult() {
        // 로그인 후 사용자 갱신 요청
        DAO.getInstance().updateUser(TAG, SharedPrefs.getUserEmail(), new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jObj) {
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        Intent nextActivity;
        // An empty stored device address means no device is registered yet, so registration opens
        // in first-registration mode; otherwise the main screen opens.
        if (SharedPrefs.getDeviceAddress().isEmpty()) {
            nextActivity = new Intent(this, PreDeviceRegisterActivity.class);
            nextActivity.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, true);
            startActivityFadeIn(nextActivity);
        } else {
            nextActivity = new Intent(this, MainActivity.class);
            startActivityFadeIn(nextActivity);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_show_login:
                startActivityFadeIn(new Intent(this, LoginActivity.class));
                break;
            case R.id.btn_show_signup:
                startActivityFadeIn(new Intent(this, SignUpActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects and then re-initializes the shared service instead of dropping it, so App's
        // reference stays set.
        if (App.getService() != null) {
            L.i(TAG, "Releasing BluetoothService related resources...");
            App.getService().disconnect();
            App.getService().initialize();
        } else {
            L.e(TAG, "Releasing BT resources failed: App.getService() is already null");
        }

        // When full logging is enabled, the entire log is sent as an error report on the way out.
        if (L.shouldLogAll()) {
            L.i(TAG, "Logging entire log");
            App.reportError("ENTIRE LOG");
        }

        // serviceConnection is null only if bindBluetoothService never ran, for example when the
        // update dialog stopped startup; calling unbindService for a connection that was never
        // bound would throw.
        if (serviceConnection != null) {
            L.v(TAG, "UNbounding BluetoothService");
            unbindService(serviceConnection);
        } else {
            L.w(TAG, "BluetoothService is NULL");
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with a fade-out for every finish call from this
        // activity.
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Only ACTION_STATE_CHANGED is handled, and only a transition to STATE_ON moves startup on.
     */
    private final BroadcastReceiver aclDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // -1 is the fallback when an extra is missing, and it never matches STATE_ON.
                    final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    final int currState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    L.i(TAG, "BT prev[" + BluetoothSupport.parseBluetoothState(prevState) + "] --> " + "curr[" + BluetoothSupport.parseBluetoothState(currState) + "]");
                    if (currState == BluetoothAdapter.STATE_ON) {
                        btStateHandled = true;
                        prepareNextActivity();
                    }

                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume until STATE_ON has been handled once.
        if (!btStateHandled) {
            registerReceiver(aclDisconnectedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, as happens after
        // btStateHandled skipped registration in onResume, so the exception is swallowed.
        try {
            unregisterReceiver(aclDisconnectedReceiver);
        } catch (Exception ignored) {
        }
    }
}
