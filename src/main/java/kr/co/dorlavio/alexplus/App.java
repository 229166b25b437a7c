/*
 * Sets up app-wide services when the process starts and offers static helpers the rest of the app
 * calls: analytics events, silent crash reports, one shared Bluetooth service reference and a
 * shared list of tracked users. ACRA is started in attachBaseContext and the helper classes in
 * onCreate, so both must have run before these helpers are used. Bytes for the device go through
 * sendDataToDevice, which moves onto the activity's UI thread and hands them to whichever
 * BtService is registered at that moment.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent silently as JSON by HTTP PUT, with basic auth taken from BuildConfig. The
 * attached logcat is the last 1000 lines in time format, limited to the listed tags because *:S
 * silences every other tag.
 */
@ReportsCrashes(
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        formUri = BuildConfig.acra_url,
        formUriBasicAuthLogin = BuildConfig.acra_reporter,
        formUriBasicAuthPassword = BuildConfig.acra_reporter_auth,
        logcatArguments = {"-t", "1000", "-v", "time", "cha:V", "chalifecycle:V", "OkHttp", "BluetoothLeScanner", "BluetoothAdapter", "BluetoothGatt", "*:S"},
        mode = ReportingInteractionMode.SILENT,
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID,
                ReportField.BUILD,
                ReportField.STACK_TRACE,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.USER_CRASH_DATE,
                ReportField.USER_APP_START_DATE,
                ReportField.LOGCAT,
                ReportField.SHARED_PREFERENCES,
                ReportField.CUSTOM_DATA
        }
)


public class App extends Application {
    // Set in onCreate; calling firebaseLogEvent before that throws a NullPointerException.
    private static FirebaseAnalytics mFirebaseAnalytics;

    // Stays null until setService is called, so every reader has to check for null, as
    // sendDataToDevice does.
    private static BtService service;
    // Starts empty, and the getter returns this same list, so changes made by any caller are seen
    // app-wide.
    private static List<String> userListUnderTracking = new ArrayList<>();


    @Override
    public void onCreate() {
        super.onCreate();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Util.init(getApplicationContext());
        SharedPrefs.init(getApplicationContext());
        DAO.init(getApplicationContext());
        Sqlite.init(getApplicationContext());
    }

    public static void firebaseLogEvent(String eventName, String screen) {
        Bundle bundle = new Bundle();
        bundle.putString("screen", screen);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so failures in the init calls there are already captured.
        ACRA.init(this);
    }

    public static void reportError(String s) {
        // Wrapping the text in E gives the report a stack trace from this point, and
        // handleSilentException sends it without stopping the app.
        ACRA.getErrorReporter().handleSilentException(new E(s));
    }
    public static void reportError(Exception e) {
        ACRA.getErrorReporter().handleSilentException(e);
    }


    public static BtService getService() { return service; }
    public static void setService(BtService s) { service = s; }



    public static void sendDataToDevice(final String TAG, final Activity a, final byte[] data) {
        // The service is read when the Runnable runs, not at call time, so a service set or
        // cleared in between decides the outcome.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getService() != null) {
                    if (data != null) {
                        L.d("SEND", TAG + " SEND     | " + Util.printToIntString(data));
                        getService().enqueueRequest(data);
                    } else {
                        L.e("SEND", TAG + " SEND failed : data is NULL");
                    }
                } else {
                    L.e("SEND", TAG + " SEND failed : bluetoothservice is null");
                }
            }
        });
    }
    public static void sendDataToDevice(final String TAG, final Activity a, final byte value) {
        sendDataToDevice(TAG, a, new byte[]{value});
    }

    public static List<String> getUserListUnderTracking() {
        return userListUnderTracking;
    }

    public static void setUserListUnderTracking(List<String> userListUnderTracking) {
        App.userListUnderTracking = userListUnderTracking;
    }
}
