/*
 * Runs the home dashboard: it shows one day's posture summary from the local Sqlite store,
 * connects to the saved device over Bluetooth, and collects the posture records the device streams
 * after each connection. A local broadcast receiver, registered from onStart to onStop, turns
 * scan, connection and posture events into UI changes and device commands. On connect it sends the
 * byte -94, then E2 sets the expected size, E1 gives the start time, each D1 packet becomes one
 * Posture per minute, and D0 (or three seconds without a packet) ends the transfer in processD0.
 * processD0 uploads the records through DAO, stores them locally with the upload outcome, redraws
 * the UI and then handles any firmware update. Pull-to-refresh repeats the transfer when the last
 * one is over four minutes old, or reopens the connection flow when disconnected.
 */
package kr.co.dorlavio.alexplus.screen;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.AlexBroadcastReceiver;
import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.BuildConfig;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BluetoothSupport;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.screen.exercise.ExerciseActivity;
import kr.co.dorlavio.alexplus.screen.neck_status.InspectNeckActivity;
import kr.co.dorlavio.alexplus.screen.neck_status.NeckAngleReportActivity;
import kr.co.dorlavio.alexplus.screen.neck_status.NeckInspectionProgressActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONObject;

/**
 * Serves as the click listener for every dashboard button and as the pull-to-refresh handler of
 * its own PtrClassicFrameLayout, so onClick dispatches by view id and
 * checkCanDoRefresh/onRefreshBegin gate the refresh gesture.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, PtrHandler {

    private static final String TAG = "HomeFragment";
    /**
     * 15 000 ms passed to every scan; when it runs out the service's timed-out broadcast reaches
     * onScanTimedOut, which offers a retry.
     */
    private static final long SCAN_TIMEOUT = TimeUnit.SECONDS.toMillis(15);
    /**
     * Static because the static startScan reads it; set from SharedPrefs in startConnectionProcess
     * before any scan starts, so a retry rescans the same address.
     */
    private static String sAddress;
    /**
     * The date whose report is on screen, formatted with Util.DATE_FORMAT_YMD; the left-arrow
     * check compares it with the oldest record date as plain strings, so string order must match
     * date order.
     */
    private String mChosenDateString;
    private ProgressBar progressBar;
    /**
     * Three states: null means no update result yet or already handled, TRUE makes the end of a
     * transfer launch DFU or an app update, FALSE does nothing. Set in onAlexConnected and cleared
     * in onActivityResult.
     */
    private Boolean fwUpdateAvailable = null;
    private File fwFile = null;
    private boolean appUpdateRequired = false;
    private View pcmIndicatorLabel;
    /**
     * Maps a date key to an Integer array whose element 1 is shown as an angle in degrees; stays
     * null until refreshPcmButton first runs from onResume.
     */
    private HashMap<String, Integer[]> pcmRecordList;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Reset in onCreate and set once a scan attempt gets past the bonded check, so recreating the
     * view does not start the connection flow again on its own.
     */
    private boolean connectionTrialOnLaunchFinished;
    /**
     * Set when a denied user is sent to the app settings page; onResume then sees it, clears it
     * and restarts the connection flow without the cover screen.
     */
    private boolean isBtPermissionRequested = false;
    /**
     * Raised by PendingD0Alarm when a transfer ends with no D0; processD0 reports it and clears it
     * only when the transfer had no other error.
     */
    private boolean isD0Missing = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);

        // Every new fragment starts out not yet having tried to connect and shows today's report
        // by default.
        connectionTrialOnLaunchFinished = false;
        mChosenDateString = Util.DATE_FORMAT_YMD.format(new Date());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        setView(v);

        // Hands pull gestures on this frame to this fragment through the PtrHandler methods below.
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(this);

        Util.setLightStatusBar(getMyActivity(), true);
        Util.setActionBar(getMyActivity(), "", R.color.home_toolbar);
        Util.setToolbarConfig(getMyActivity(), "", R.color.home_toolbar, R.color.white_bg);
        getMyActivity().showToolbar(false);

        findViewById(R.id.btn_monthly_report).setOnClickListener(this);
        findViewById(R.id.btn_exercise).setOnClickListener(this);
        findViewById(R.id.btn_program).setOnClickListener(this);
        findViewById(R.id.btn_arrow_left).setOnClickListener(this);
        findViewById(R.id.btn_arrow_right).setOnClickListener(this);
        findViewById(R.id.dashboard_posture_date).setOnClickListener(this);
        findViewById(R.id.btn_examine_neck_status).setOnClickListener(this);
        findViewById(R.id.pcm_indicator).setOnClickListener(this);
        pcmIndicatorLabel = findViewById(R.id.pcm_indicator);

        progressBar = (ProgressBar) findViewById(R.id.dashboard_circle_chart);
        // Waits for the first layout in which both sides are positive, then turns the chart into a
        // square whose side is getWidth() and centres it; the listener removes itself so the
        // resize happens only once.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = progressBar.getWidth();
                int width = progressBar.getHeight();
                if (height > 0 && width > 0) {
                    progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    progressBar.setLayoutParams(params);
                }
            }
        });

        // Starts the launch connection only when this fragment has not tried yet and the device is
        // not already connected.
        if (!connectionTrialOnLaunchFinished && !BtService.isConnected()) {
            startConnectionProcess(true);
        }
        return v;
    }

    /**
     * With the cover screen, its exit button gives up only when the service reports disconnected,
     * so a scan or connection in progress cannot be abandoned from there. With no saved address
     * nothing else happens and the launch flag stays false.
     */
    private void startConnectionProcess(boolean shouldShowCoverScreen) {
        L.v(TAG, "startConnectionProcess() called with: shouldShowCoverScreen = [" + shouldShowCoverScreen + "]");

        if (shouldShowCoverScreen) {
            getMyActivity().showConnectionScreen(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.d(TAG, "exit clicked");
                    if (BtService.isDisconnected()) {
                        showConnectionScreenLoadingIcon(false);
                        giveUpConnection();
                        getMyActivity().showConnectionScreen(false);
                    }
                }
            });
        }

        sAddress = SharedPrefs.getDeviceAddress();
        if (!TextUtils.isEmpty(sAddress)) {
            // A system-level bond to the saved address blocks scanning: the dialog cannot be
            // cancelled and its only button closes every activity of the task.
            if (BtService.isBonded(sAddress)) {
                new AlexDialogBuilder(getMyActivity())
                        .setTitle(R.string.all_attention)
                        .setMessage(R.string.failed_to_scan_due_to_pairing)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getMyActivity().finishAffinity();
                            }
                        }).setCancelable(false).show();
            } else {
                // When permission is missing this returns false and no scan starts here;
                // onRequestPermissionsResult starts it on a grant.
                if (Util.checkBluetoothPermission(this, true)) {
                    startScan();
                }
                // Marked as tried even when the scan waits on the permission answer, so
                // onCreateView won't try again.
                connectionTrialOnLaunchFinished = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MainActivity.REQUEST_BT_SCAN_PERMISSION) {
            // Only the first result is checked, as the request asks for one permission set under
            // this code.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                L.i(TAG, "permission granted!");
                startScan();
            } else {
                L.e(TAG, "permission denied!");
                // Its button raises isBtPermissionRequested before opening the app info page, so
                // coming back to this fragment retries the connection in onResume.
                Util.showChangeAppPermissionSettingsDialog(getMyActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isBtPermissionRequested = true;
                        Util.openAppInfoPage(getMyActivity());
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showRetryDialog() {
        // Hides the spinner while the dialog waits; the retry button shows it again with the new
        // scan, and each retry is reported as a scan time-out.
        showConnectionScreenLoadingIcon(false);
        new AlexDialogBuilder(getMyActivity())
                .setTitle(R.string.connection_device_not_found)
                .setMessage(R.string.connection_device_not_found_direction)
                .setPositiveButton(R.string.deviceregister_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startScan();
                        showConnectionScreenLoadingIcon(true);
                        App.reportError("Scan_timed_out");
                    }
                }).setCancelable(false).show();
    }

    /**
     * Does nothing while the App service is null; CERTAIN mode scans for sAddress with the
     * 15-second limit.
     */
    private static void startScan() {
        if (App.getService() != null) {
            App.getService().startScan(BtService.SCANMODE.CERTAIN, sAddress, SCAN_TIMEOUT);
        }
    }

    /**
     * Stops scanning before disconnecting and then resets the service, so no late scan result can
     * start a new connection.
     */
    private void giveUpConnection() {
        App.getService().stopScan();
        App.getService().disconnect();
        App.getService().initialize();
    }

    /**
     * forward goes to Sqlite unchanged: FALSE from the left arrow, TRUE from the right, null from
     * a refresh or the date tap. The returned summary's date becomes the chosen date; with no
     * summary the view falls back to today.
     */
    private void displayReportOfTheDay(Boolean forward) {
        //UI에 정보 표시
        PostureSummary postureSummary = Sqlite.getInstance().getDashboardPostureReport(mChosenDateString, forward);
        String dateText;

        if (postureSummary != null) {
            dateText = mChosenDateString = postureSummary.getDate();
        } else {
            L.w(TAG, "displayReportOfTheDay : no data to display for " + mChosenDateString);
            dateText = mChosenDateString = Util.DATE_FORMAT_YMD.format(new Date());
        }

        int totalUsage = 0;
        if (postureSummary != null) {
            // Poor, good and active counts add up to the usage shown as hours and minutes by
            // dividing by 60, for example 135 gives 2 and 15.
            totalUsage = postureSummary.getPoor() + postureSummary.getGood() + postureSummary.getActive();
        }
        boolean hasData = totalUsage > 0;

        // Today's date shows as the localized today label; any other date can only come from a
        // non-null summary, since a null summary resets the date to today.
        if (dateText.equalsIgnoreCase(Util.DATE_FORMAT_YMD.format(new Date())))
            dateText = getString(R.string.dashboard_today);
        else
            dateText = postureSummary.getDate();

        ((TextView) findViewById(R.id.dashboard_posture_date)).setText(dateText);//년.월.일
        ((TextView) findViewById(R.id.total_usage_hour)).setText(hasData ? String.valueOf(totalUsage / 60) : "0");
        ((TextView) findViewById(R.id.total_usage_mins)).setText(hasData ? String.valueOf(totalUsage % 60) : "0");
        ((TextView) findViewById(R.id.total_vibe_count)).setText(hasData ? String.valueOf(postureSummary.getVibCount()) : "0");
        // With no data the rate is 0 and the chart switches to its zero-progress drawable, with
        // the level text greyed out.
        int poorRate = hasData ? postureSummary.getPoorRate() : 0;
        ((TextView) findViewById(R.id.poor_rate_label)).setText(String.format(getResources().getString(R.string.dashboard_main_poor_rate), poorRate));
        findViewById(R.id.poor_rate_label).setVisibility(hasData ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.posture_level)).setText(hasData ? Posture.getPostureLevel(poorRate).toString()
                : getString(R.string.home_no_data));
        ((TextView) findViewById(R.id.posture_level)).setTextColor(getResources().getColor(hasData ? R.color.main_color : R.color.divider_line));
        progressBar.setProgress(poorRate);
        progressBar.setProgressDrawable(getResources().getDrawable(hasData ? R.drawable.dashboard_circle_progressbar
                : R.drawable.dashboard_circle_progressbar_bg_progress_zero));

        //화살표
        String oldestDate = Sqlite.getInstance().getOldestPostureRecordDate();
        // Left arrow only when older records exist than the shown date; right arrow hidden when
        // the shown date is today, tested against the label set above.
        findViewById(R.id.btn_arrow_left).setVisibility(oldestDate.compareTo(mChosenDateString) < 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btn_arrow_right).setVisibility(dateText.equalsIgnoreCase(getString(R.string.dashboard_today)) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The battery image picks its drawable by level; onAlexDisconnected passes 0.
     */
    private void setBatteryIcon(int batteryLevel) {
        ((ImageView) findViewById(R.id.battery_icon)).setImageLevel(batteryLevel);
    }

    @Override
    public void onClick(View v) {
        // The arrows step through days and the date label jumps back to today; the other ids open
        // screens, and the two neck buttons depend on stored PCM records and the device's PCM
        // flag.
        switch (v.getId()) {
            case R.id.btn_arrow_left:
                displayReportOfTheDay(Boolean.FALSE);
                break;
            case R.id.btn_arrow_right:
                displayReportOfTheDay(Boolean.TRUE);
                break;
            case R.id.btn_examine_neck_status:
                // Without stored PCM records this opens the progress screen when connected with
                // PCM on, otherwise the inspection start; with any record it opens the angle
                // report.
                if (pcmRecordList.isEmpty()) {
                    if (BtService.isConnected() && BtService.getDevice().isPcmEnabled()) {
                        startActivityWithAnimationFadeIn(NeckInspectionProgressActivity.class);
                    } else {
                        startActivityWithAnimationFadeIn(InspectNeckActivity.class);
                    }
                } else {
                    startActivityWithAnimationFadeIn(NeckAngleReportActivity.class);
                }
                break;
            case R.id.btn_program:
                getMyActivity().performClickOnBottomNavBar(R.id.bottom_nav_program);
                break;
            case R.id.btn_monthly_report:
                startActivityWithAnimationFadeIn(MonthlyReportActivity.class);
                break;
            case R.id.btn_exercise:
                // Exercise is refused with a dialog while the device reports PCM enabled.
                if (BtService.getDevice().isPcmEnabled()) {
                    new AlexDialogBuilder(getMyActivity()).setMessage(R.string.home_exercise_prohibited_during_pcm).setPositiveButton(R.string.confirm_confirm, null).show();
                } else startActivityWithAnimationFadeIn(ExerciseActivity.class);
                break;
            case R.id.dashboard_posture_date:
                // Resetting to today before the null-direction lookup makes the date tap a jump
                // back to today.
                mChosenDateString = Util.DATE_FORMAT_YMD.format(new Date());
                displayReportOfTheDay(null);
                break;
            case R.id.pcm_indicator:
                startActivityWithAnimationFadeIn(NeckInspectionProgressActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pulling is allowed only when the home scroll view is at its top and no connection is
        // being made.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById(R.id.home_scroll_view), header) && !BtService.isConnecting();
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        L.d(TAG, "onRefreshBegin() called with: frame = [" + frame + "]");
        // Connected: a new transfer starts only after more than four minutes since the last one,
        // and the click shield blocks the screen until processD0 ends the refresh. Otherwise the
        // refresh ends at once with a dialog. Disconnected: the refresh ends and the connection
        // flow opens with the cover screen.
        if (BtService.isConnected()) {
            long timeSinceLastA2InMillis = SharedPrefs.getTimeSinceLastA2InMillis();
            if (timeSinceLastA2InMillis > TimeUnit.MINUTES.toMillis(4)) {
                getMyActivity().findViewById(R.id.click_shield).setVisibility(View.VISIBLE);
                App.sendDataToDevice(TAG, getMyActivity(), (byte) -94);
                setPtrHeaderText(getString(R.string.home_loading_posture_data));
            } else {
                frame.refreshComplete();
                getMyActivity().addDialog(new AlexDialogBuilder(getMyActivity())
                        .setMessage(R.string.home_not_enough_posture_data_try_after_4_minutes).setPositiveButton(R.string.confirm_confirm, null).show());
            }
        } else if (BtService.isDisconnected()) {
            L.v(TAG, "opening connection screen");
            frame.refreshComplete();
            startConnectionProcess(true);
        }
    }

    /**
     * Changes the header title only while refreshing, so calls made outside a refresh have no
     * effect.
     */
    private void setPtrHeaderText(String text) {
        if (mPtrFrame.isRefreshing()) {
            ((TextView) mPtrFrame.getHeaderView().findViewById(R.id.ptr_classic_header_rotate_view_header_title)).setText(text);
        }
    }

    /**
     * Holds the state of one posture transfer. initialize wipes it on E2 and on disconnect, and
     * processD0 closes each transfer however it ends.
     */
    private final AlexBroadcastReceiver receiver = new AlexBroadcastReceiver(TAG, new String[]{
            BluetoothSupport.ACTION_BTSCAN_TIMED_OUT, BluetoothSupport.ACTION_DEVICE_FOUND,
            BluetoothSupport.ACTION_ALEX_CONNECTED, BluetoothSupport.ACTION_CONNECTION_TRIAL_FAILED,
            BluetoothSupport.ACTION_ALEX_DISCONNECTED, BluetoothSupport.ACTION_A2_POSTURE,
            BluetoothSupport.ACTION_E2_POSTURE_COUNT_IN_MINUTE, BluetoothSupport.ACTION_E1_POSTURE_START_TIME,
            BluetoothSupport.ACTION_D1_POSTURE_DATA, BluetoothSupport.ACTION_D0_POSTURE_END}) {
        // Set by E2 and compared at the end with receivedPostureSum, which grows by 4 for every D1
        // packet whatever its length.
        private int expectedPostureSize = 0;
        private int receivedPostureSum = 0;
        private Date postureStartDate = null;
        // Re-armed after each D1 so the alarm fires only after three seconds without a new packet;
        // processD0 cancels it.
        private final Handler D0WatchHandler = new Handler();
        private final PendingD0Alarm alarm = new PendingD0Alarm();
        private final List<Posture> postureListToUpload = new ArrayList<>();
        // Counts A2 errors in the current transfer; the third one that is not marked empty drops
        // the transfer.
        private int A2ErrorCount = 0;
        private boolean isErrorOccurred = false;
        // Makes the 0xFF marker end the transfer and be reported only once per transfer.
        private boolean infiniteD1Logged = false;

        @Override
        public void initialize() {
            L.w(TAG, "AlexBroadcastReceiver initialize() called");
            expectedPostureSize = 0;
            receivedPostureSum = 0;
            postureStartDate = null;
            postureListToUpload.clear();
            A2ErrorCount = 0;
            isErrorOccurred = false;
            infiniteD1Logged = false;
        }

        @Override
        public void onE2_posture_size_received(int postureSize, String address) {
            // E2 opens a new transfer, so state left over from an earlier one is cleared before
            // the expected size is stored.
            initialize();
            expectedPostureSize = postureSize;
        }

        @Override
        public void onE1_posture_start(Date postureStartDate, String address) {
            this.postureStartDate = postureStartDate;
            // A missing or future start time marks the transfer as faulty; D1 records are then
            // dropped if the time is null, or kept but reported if it lies in the future.
            if (this.postureStartDate == null
                    || this.postureStartDate.getTime() - (new Date()).getTime() > 0) {
                isErrorOccurred = true;
            }
        }

        @Override
        public void onA2_posture_error(boolean isEmpty) {
            // Resends -94 while the error is marked empty or fewer than three have occurred:
            // errors one and two resend, the third non-empty one ends the transfer with drop set.
            ++A2ErrorCount;
            if (!mPtrFrame.isRefreshing()) {
                getMyActivity().setConnectionStateLabel(getString(R.string.home_error_fetching_posture));
            } else {
                setPtrHeaderText(getString(R.string.home_error_fetching_posture));
            }

            if (isEmpty || A2ErrorCount < 3) {
                App.sendDataToDevice(TAG, getMyActivity(), (byte) -94);
            } else processD0(true);
        }

        @Override
        public void onD1_posture_data(@NonNull byte[] data) {
            // Counted before any check, so dropped or ending packets still add to the total
            // compared with E2.
            receivedPostureSum += 4;
            D0WatchHandler.removeCallbacks(alarm);

            // 0xFF at index 1 ends the transfer early through the normal D0 path with the error
            // flag set, so it is reported as a posture error.
            if (data[1] == (byte) 0xFF && !infiniteD1Logged) {
                infiniteD1Logged = true;
                isErrorOccurred = true;
                App.reportError("eternal_d1");
                onD0_posture_end();
                return;
            }

            // Armed only after the 0xFF check, so an early-ended transfer leaves no alarm pending.
            D0WatchHandler.postDelayed(alarm, TimeUnit.SECONDS.toMillis(3));
            if (postureStartDate == null) {
                L.e(TAG, "Ignored D1 posture data due to faulty timestamp.");
                return;
            }
            // Starting at index 1, each byte pair becomes one Posture stamped with the current
            // time, which then moves on a minute; a five-byte packet starting at 10:00 yields
            // postures at 10:00 and 10:01 and leaves 10:02 for the next packet.
            for (int i = 1; i < data.length; i += 2) {
                Posture posture = Posture.getPostureFromByte(data[i], data[i + 1]);
                posture.setEmail(SharedPrefs.getUserEmail());
                posture.setTimestamp(Util.DATE_FORMAT_HHMM_UTC.format(postureStartDate));
                posture.setTimezoneOffset(Util.getTimeZoneOffset());
                posture.setFwVersion(BtService.getDevice().getFwVersionCode());
                postureListToUpload.add(posture);
                postureStartDate = new Date(postureStartDate.getTime() + TimeUnit.MINUTES.toMillis(1));
            }
        }

        // Shared end of every transfer: D0, the missing-D0 alarm, the A2 error limit and the 0xFF
        // marker all lead here. Stamping the last A2 time feeds the four-minute rule in
        // onRefreshBegin, and the byte -95 is sent whether or not the data is kept.
        private void processD0(boolean drop) {
            D0WatchHandler.removeCallbacks(alarm);
            SharedPrefs.setLastA2Timestamp();

            App.sendDataToDevice(TAG, getMyActivity(), (byte) -95);

            // A dropped transfer only shows a message, in the refresh header or the connection
            // label; nothing is uploaded or reported.
            if (drop) {
                if (mPtrFrame.isRefreshing()) {
                    setPtrHeaderText(getString(R.string.home_posture_currupted_and_deleted));
                } else {
                    getMyActivity().setConnectionStateLabel(getString(R.string.home_posture_currupted_and_deleted));
                }
            } else {
                getMyActivity().setConnectionStateLabel(getString(R.string.home_a2_complete_now_proceed_to_home));

                if (receivedPostureSum != expectedPostureSize) {
                    L.e(TAG, "* " + receivedPostureSum + " received out of " + expectedPostureSize);
                }
                // At most one report per transfer: a posture error wins over a missing D0, which
                // stays raised until a transfer without errors reports it.
                if (isErrorOccurred || receivedPostureSum != expectedPostureSize) App.reportError("Posture_error");
                else if (isD0Missing) {
                    App.reportError("D0_missing");
                    isD0Missing = false;
                }

                if (!postureListToUpload.isEmpty()) {
                    L.d(TAG, "upload posture - start");
                    // A copy: a disconnect or the next transfer clears the list before the answer.
                    final List<Posture> uploading = new ArrayList<>(postureListToUpload);
                    // Handed on once: packets after an early end start a new list.
                    postureListToUpload.clear();
                    // Both answers store the records locally, marked as uploaded only on a
                    // success, which also saves the server's last_posture_id; either way the UI is
                    // redrawn once the answer arrives.
                    DAO.getInstance().insertPosture(TAG, SharedPrefs.getUserEmail(), uploading,
                            new DAO.AlexJsonListener() {
                                @Override
                                public void onResponse(JSONObject json) {
                                    if (isResultOK()) {
                                        //header last_posture_id 가져옴!
                                        Sqlite.getInstance().insertPosture(uploading, true);
                                        SharedPrefs.setLastPosId(getInt("last_posture_id"));
                                    } else {
                                        //failed
                                        Sqlite.getInstance().insertPosture(uploading, false);
                                    }
                                    refreshUI();
                                }
                            }, new DAO.AlexErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Sqlite.getInstance().insertPosture(uploading, false);
                                    refreshUI();
                                }
                            });
                }
            }

            // Redraws at once, then after one second hides the cover screen and handles firmware,
            // but only when the device is not in PCM mode.
            refreshUI();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMyActivity().showConnectionScreen(false);
                    if (!BtService.getDevice().isPcmEnabled()) {
                        // An available update either sends the user to an app update and closes
                        // every activity, or opens DFU with the file; with no update result the
                        // firmware is checked against MIN_COMPATIBLE_FW_VER instead, and FALSE
                        // does nothing.
                        if (fwUpdateAvailable != null) {
                            if (fwUpdateAvailable) {
                                if (appUpdateRequired) {
                                    L.v(TAG, "FW available but update app first.");
                                    Util.guideAppUpdate(getMyActivity());
                                    getMyActivity().finishAffinity();
                                } else {
                                    L.v(TAG, "Started DFU activity");
                                    Intent dfuIntent = new Intent(getMyActivity(), DfuActivity.class);
                                    dfuIntent.putExtra(DfuActivity.EXTRA_FW_FILE, fwFile);
                                    dfuIntent.putExtra(Const.EXTRA_REGISTRATION, false);
                                    // onActivityResult clears the update state on this code.
                                    startActivityForResult(dfuIntent, DfuActivity.REQUEST_DFU_ACTIVITY);
                                }
                            }
                        } else if (BtService.getDevice().getFwVersionCode() < BuildConfig.MIN_COMPATIBLE_FW_VER) {
                            // Too old a firmware shows a dialog that cannot be cancelled and whose
                            // only button closes the app.
                            getMyActivity().addDialog(new AlexDialogBuilder(getMyActivity())
                                    .setTitle(R.string.home_fw_ver_incompatible)
                                    .setMessage(getString(R.string.home_fw_incompatible_warning))
                                    .setPositiveButton(R.string.deviceregister_quit_app, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getMyActivity().finishAffinity();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show());
                        }
                    }
                }
            }, TimeUnit.SECONDS.toMillis(1));

            //stop refreshing UI
            if (mPtrFrame.isRefreshing()) {
                // Ends the refresh but keeps the click shield up for one more second after the
                // header starts closing.
                mPtrFrame.refreshComplete();
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMyActivity().findViewById(R.id.click_shield).setVisibility(View.GONE);
                    }
                }, TimeUnit.SECONDS.toMillis(1));
            }
        }

        @Override
        public void onD0_posture_end() {
            processD0(false);
        }

        @Override
        public void onAlexDisconnected() {
            // Clears the transfer, shows an empty battery and hides the PCM label; a drop during
            // the cover screen or a refresh is reported apart from other disconnects.
            initialize();
            setBatteryIcon(0);
            showPcmIndicatorLabel(false);

            if (getMyActivity().isConnectionScreenVisible()) {
                L.e(TAG, "Disconnected while fetching A2");
                App.reportError("Device Disconnected-while cover screen");
            } else if (mPtrFrame.isRefreshing()) {
                App.reportError("Device Disconnected-while PTR");
            }
        }

        @Override
        public void onConnectionTrialFailed(String address, byte[] scanRecord) {
            // Retries straight away with the same address and scan record; each failure shows the
            // toast and retries again.
            Util.showToast(getMyActivity(), R.string.home_connection_trial_error_reconnecting);
            App.getService().connect(address, scanRecord);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, boolean isBonded, boolean isConnectable, int batteryLevel) {
            // Stops the scan on the first match, then connects only when the device reports enough
            // battery; otherwise a dialog that cannot be cancelled closes the app.
            getMyActivity().showExitConnectionButton(false);
            App.getService().stopScan();
            if (BtService.isBatteryEnoughToConnect(batteryLevel)) {
                getMyActivity().setConnectionStateLabel(getString(R.string.connection_connecting));
                App.getService().connect(device.getAddress(), scanRecord);
            } else {
                showConnectionScreenLoadingIcon(false);
                new AlexDialogBuilder(getMyActivity())
                        .setMessage(R.string.home_alex_battery_low_charge_and_try_again)
                        .setCancelable(false).setPositiveButton(R.string.deviceregister_quit_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getMyActivity().finishAffinity();
                    }
                }).show();
            }
        }

        @Override
        public void onAlexConnected(boolean shouldTerminate, Boolean updateAvailable, File srcFile, boolean isAppUpdateRequired, int battery, int fwVerCode) {
            L.v(TAG, "onAlexConnected() called with: shouldTerminate = [" + shouldTerminate + "], fwUpdateAvailable = [" + updateAvailable + "], fwFile = [" + srcFile + "], appUpdateRequired = [" + isAppUpdateRequired + "], battery = [" + battery + "], fwVerCode = [" + fwVerCode + "]");
            getMyActivity().setConnectionStateLabel(getString(R.string.home_loading_posture_data));
            showPcmIndicatorLabel(BtService.getDevice().isPcmEnabled());
            App.sendDataToDevice(TAG, getMyActivity(), (byte) -94);
            fwFile = srcFile;
            fwUpdateAvailable = updateAvailable;
            appUpdateRequired = isAppUpdateRequired;
        }

        @Override
        public void onScanTimedOut() {
            showRetryDialog();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; onStop unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each return, so records stored while another screen was on top show up here.
        refreshUI();

        if (isBtPermissionRequested) {
            isBtPermissionRequested = false;
            startConnectionProcess(false);
        }
    }

    /**
     * Reads the device's PCM flag and battery from BtService; the PCM label shows only while
     * connected.
     */
    private void refreshUI() {
        displayReportOfTheDay(null);
        showPcmIndicatorLabel(BtService.isConnected() && BtService.getDevice().isPcmEnabled());
        refreshPcmButton();
        setBatteryIcon(BtService.getDevice().getBatteryLevel());
    }

    private void refreshPcmButton() {
        // Reloads the map that the neck-status button also reads; an empty map shows either a
        // fixed measuring text or the prompt to measure.
        pcmRecordList = Sqlite.getInstance().getPcmRecordList();
        if (pcmRecordList.isEmpty()) {
            if (BtService.isConnected() && BtService.getDevice().isPcmEnabled()) {
                ((TextView) findViewById(R.id.neck_status)).setText("측정중..");
            } else {
                ((TextView) findViewById(R.id.neck_status)).setText(getString(R.string.dashboard_go_to_measure));
            }
        } else {
            // Keys sort as strings, and the last one's element 1 is shown as degrees next to it.
            List<String> dates = new ArrayList<>(pcmRecordList.keySet());
            Collections.sort(dates);
            String date = dates.get(dates.size() - 1);
            int angle = pcmRecordList.get(date)[1];
            String text = date + " : " + String.format(getString(R.string.xdegree), angle);
            ((TextView) findViewById(R.id.neck_status)).setText(text);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.unregisterLocalReceiver(TAG, getActivity(), receiver);
    }

    /**
     * Looked up in the activity, since the icon belongs to the connection screen; no effect when
     * the view is absent.
     */
    private void showConnectionScreenLoadingIcon(boolean isVisible) {
        View loadingIcon = getMyActivity().findViewById(R.id.loading_circle_white);
        if (loadingIcon != null) {
            if (isVisible) loadingIcon.setVisibility(View.VISIBLE);
            else loadingIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fires three seconds after the last D1 with no D0, flags the missing D0 and ends the transfer
     * as if D0 had come.
     */
    private class PendingD0Alarm implements Runnable {
        @Override
        public void run() {
            L.w(TAG, "Posture receive error : D0 missing");
            isD0Missing = true;
            receiver.onD0_posture_end();
        }
    }

    /**
     * Hidden with GONE, so the layout closes the gap the label leaves.
     */
    private void showPcmIndicatorLabel(boolean isVisible) {
        if (isVisible) pcmIndicatorLabel.setVisibility(View.VISIBLE);
        else pcmIndicatorLabel.setVisibility(View.GONE);
    }

    /**
     * Clears the update state whatever the DFU result, so the next transfer ends with the firmware
     * compatibility check instead of a new DFU launch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DfuActivity.REQUEST_DFU_ACTIVITY) {
            L.v(TAG, "onActivityResult() : DFU finished : " +
                    "requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
            fwUpdateAvailable = null;
            fwFile = null;
            appUpdateRequired = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
