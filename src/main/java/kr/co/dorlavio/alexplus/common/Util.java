/*
 * Static helpers for an Android app that cover several areas: shared date formats and a UTC clock
 * string, device, network and build queries, toasts, toolbar and status bar styling,
 * Bluetooth-scan permission dialogs, hex and decimal renderings of byte arrays for logs, dp/px
 * conversion and input checks. init stores one context in a static field and configures the shared
 * SimpleDateFormat objects. The methods that take no context (isNetworkAvailable(), isDebuggable,
 * getMinuteSecondLabel) read that field, so init must run before them. Every other method works
 * only on the context, activity or fragment passed in.
 */
package kr.co.dorlavio.alexplus.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class Util {
    private static final String TAG = Util.class.getSimpleName();
    private static final String TOAST = "toast";
    /**
     * Set only by init. It is shared by every no-argument helper that needs resources or system
     * services.
     */
    private static Context context;

    public static final int                 MIN_BATTERY_LEVEL = 20;

    /**
     * Same pattern as DATE_FORMAT_HHMMSS, but init and getUTCNow switch this one to GMT while the
     * other keeps the default time zone. All these formats are created with the default locale
     * when the class loads.
     */
    public static final SimpleDateFormat DATE_FORMAT_HHMMSS_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT_HHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat DATE_FORMAT_YEAR_WEEK = new SimpleDateFormat("yyyy-ww");
    public static final SimpleDateFormat DATE_FORMAT_YMD = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATE_FORMAT_MD = new SimpleDateFormat("MM/dd");
    private static final SimpleDateFormat DATE_FORMAT_GRAPH_LABEL = new SimpleDateFormat("MMM d, yyyy");
    private static final SimpleDateFormat DATE_FORMAT_SLASH = new SimpleDateFormat("M/d/yyyy");
    private static final SimpleDateFormat DATE_FORMAT_MY_DEVICE_CONNECTED_DATE = new SimpleDateFormat("MMM d HH:mm");

    public static final SimpleDateFormat DATE_FORMAT_HHMM_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Ten digits with no separators: two-digit year, month, day, hour, minute. init sets it to
     * GMT.
     */
    public static final SimpleDateFormat DATE_FORMAT_E1_UTC = new SimpleDateFormat("yyMMddHHmm");
    public static final SimpleDateFormat DATE_FORMAT_YMD_DOT = new SimpleDateFormat("yyyy. MM. dd.");

    /**
     * setLenient(false) makes parsing reject out-of-range fields such as month 13 instead of
     * rolling them into the next year. Three formats are also pinned to GMT here; the rest format
     * in the device's default zone.
     */
    public static void init(Context context) {
        Util.context = context;
        Util.DATE_FORMAT_YMD.setLenient(false);
        Util.DATE_FORMAT_E1_UTC.setLenient(false);
        Util.DATE_FORMAT_E1_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        Util.DATE_FORMAT_GRAPH_LABEL.setLenient(false);
        Util.DATE_FORMAT_HHMMSS.setLenient(false);
        Util.DATE_FORMAT_HHMMSS_UTC.setLenient(false);
        Util.DATE_FORMAT_HHMMSS_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        Util.DATE_FORMAT_HHMM_UTC.setLenient(false);
        Util.DATE_FORMAT_HHMM_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        Util.DATE_FORMAT_MD.setLenient(false);
        Util.DATE_FORMAT_MY_DEVICE_CONNECTED_DATE.setLenient(false);
        Util.DATE_FORMAT_SLASH.setLenient(false);
        Util.DATE_FORMAT_YEAR_WEEK.setLenient(false);
    }

    /**
     * Re-applies GMT on every call, so the result is UTC even if init has not run yet.
     */
    public static String getUTCNow() {
        Util.DATE_FORMAT_HHMMSS_UTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Util.DATE_FORMAT_HHMMSS_UTC.format(new Date());
    }

    /**
     * Matches the fully qualified class name against each running service's component class name
     * and returns true on the first match.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null view is ignored. Otherwise the keyboard attached to the view's window is hidden.
     */
    public static void hideKeyboard(Context context, View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns the text unchanged and logs it as an error so that literal UI strings show up in
     * logcat.
     */
    public static String hardcoded(String text) {
        L.e(TAG, "HARDCODED STRING = " + text);
        return text;
    }

    /**
     * offsetSeconds actually holds minutes (zone offset plus DST offset, in ms, converted to
     * minutes). For a zone 9 hours ahead: 32400000 ms gives 540, hours 9, minutes 0, so "+09:00".
     * For -3:30: -210 gives hours -3 and minutes -30; abs gives "03:30" and the sign check
     * prepends "-".
     */
    public static String getTimeZoneOffset() {
        long offsetSeconds = TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET));
        int hours = (int) (offsetSeconds / 60);
        int minutes = (int) (offsetSeconds % 60);
        String offsetString = String.format("%02d:%02d", Math.abs(hours), Math.abs(minutes));
        offsetString = (offsetSeconds >= 0 ? "+" : "-") + offsetString; // add plus sign for positive values (missing by default).

        return offsetString;
    }

    private static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection at all, so the check short-circuits
        // to false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Uses the static context, so init must have been called first.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(context);
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void showToast(Context context, String msg) {
        // log to command line (logcat)
        L.w(Util.TOAST, msg);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the resource to text first so that the log and the toast show the same words.
     */
    public static void showToast(Context context, @StringRes int msg) {
        // log to command line (logcat)
        String str = context.getString(msg);
        L.w(Util.TOAST, str);
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns the default locale as "language-country".
     */
    public static String getLocale() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the application flags of the context stored by
     * init.
     */
    public static boolean isDebuggable() {
        return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    @NonNull
    public static String printToHexString(byte[] pack) {
        String tmp = "";
        if (pack != null) {
            boolean start = false;
            int zero = 0;
            for (int i = pack.length - 1; i >= 0; i--) {
                if (!start) {
                    if (pack[i] != 0) {
                        if (zero > 0) {
                            tmp = "0{" + zero + "}";
                        }
                        start = true;
                    } else {
                        zero++;
                        continue;
                    }
                }
                tmp = (Integer.toHexString(pack[i] & 0xFF)) + " " + tmp;
            }
            tmp = tmp.toUpperCase();
        }
        return tmp;
    }

    @NonNull
    public static String printToIntString(byte[] pack) {
        String str = "[ ";
        if (pack != null) {
            str += Integer.toHexString(((int) pack[0] & 0xFF)) + (pack.length > 1 ? " ▶" : "");
            for (int index = 1; index < pack.length; index++) {
                str += " " + ((int) pack[index] & 0xFF);
                // When the first byte is 0xA5, a " |" is added after every fifth value except the
                // last. For 7 bytes 0xA5,1..6 the output is "[ A5 ▶ 1 2 3 4 5 | 6 ]".
                if (pack[0] == (byte) 0xA5 && index != pack.length - 1 && index % 5 == 0) {
                    str += " |";
                }
            }
        }
        str += " ]";
        return str.toUpperCase();
    }

    /**
     * Reads two hex digits per character, so "4142" gives "AB". An odd length makes the final
     * substring throw, and a non-hex pair throws NumberFormatException.
     */
    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * The third argument goes to setActionBar, which reads it as a color resource for the toolbar
     * background.
     */
    public static void setToolbarConfig(AppCompatActivity activity, String title, int stringResId,
                                        @ColorRes int statusbarColor) {
        Util.setActionBar(activity, title, stringResId);
        Util.setStatusbarColor(activity, statusbarColor);
    }

    /**
     * The activity layout must contain views with ids alex_toolbar and app_bar_title.
     * setSupportActionBar has to run first, or getSupportActionBar would have no bar to return.
     */
    public static void setActionBar(AppCompatActivity activity, String title, int resId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.alex_toolbar);
        activity.setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(activity.getResources().getColor(resId));
        TextView toolbarTitle = (TextView) activity.findViewById(R.id.app_bar_title);
        toolbarTitle.setText(title);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
    }

    /**
     * Does nothing below API 21. The system-bar-backgrounds flag is required for setStatusBarColor
     * to take effect.
     */
    public static void setStatusbarColor(Activity activity, @ColorRes int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorResId));
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the store's web details page
     * when no activity can handle that scheme.
     */
    public static void guideAppUpdate(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Open the App system setting page.
     *
     * @param context
     */
    public static void openAppInfoPage(Context context) {
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    public static boolean checkBluetoothPermission(final Activity context, boolean alertActivate) {
        L.v(TAG, "checkBluetoothPermission() called with: context = [" + context + "], shouldRequest = [" + alertActivate + "]");

        // Bluetooth 권한 이슈
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (alertActivate) {

                // The dialog cannot be cancelled, so the only way out is the confirm button, which
                // fires the runtime permission request.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_request_bt_permission, null);
                new AlexDialogBuilder(context)
                        .setView(layout)
                        .setTitle(R.string.all_permission_dialog_title)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(context,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        MainActivity.REQUEST_BT_SCAN_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            // This returns false whenever the permission is missing, even after the dialog is
            // shown. A grant only arrives later through the permission result callback with
            // request code REQUEST_BT_SCAN_PERMISSION, so callers must check that code.
            return false;
        }
        return true;
    }

    /**
     * Same flow as the Activity version, but the request goes through the fragment, so the result
     * arrives in the fragment's own permission callback. The fragment must be attached, because
     * getActivity() is used for both the check and the dialog.
     */
    public static boolean checkBluetoothPermission(final Fragment fragment, boolean alertActivate) {
        L.v(TAG, "checkBluetoothPermission() called with: fragment = [" + fragment + "], shouldRequest = [" + alertActivate + "]");

        // Bluetooth 권한 이슈
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (alertActivate) {
                LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_request_bt_permission, null);
                new AlexDialogBuilder(fragment.getActivity())
                        .setView(layout)
                        .setTitle(R.string.all_permission_dialog_title)
                        .setPositiveButton(R.string.confirm_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        MainActivity.REQUEST_BT_SCAN_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            // As in the Activity version, a missing permission returns false even after the dialog
            // is shown.
            return false;
        }
        return true;
    }

    /**
     * Not cancellable, so the supplied listener on the confirm button decides what happens next.
     */
    public static void showChangeAppPermissionSettingsDialog(final Activity context, final DialogInterface.OnClickListener listener) {
        L.v(TAG, "showChangeAppPermissionSettingsDialog() called with: context = [" + context + "], listener = [" + listener + "]");
        new AlexDialogBuilder(context)
                .setTitle(R.string.all_bt_permission_missing_title)
                .setMessage(R.string.all_bt_permission_missing_desc)
                .setPositiveButton(R.string.confirm_confirm, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Converts dp to pixels based on density scale
     *
     * @param dp: your dp value to be converted
     * @return pixels of dp value in pixels
     */
    public static float convertDpToPixel(float dp, Context context) {
        // DENSITY_DEFAULT is 160 dpi. The float cast keeps fractional factors: 240 dpi gives 1.5
        // rather than 1, and at 480 dpi 10 dp becomes 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Converts pixels to dp
     *
     * @param px: your needed pixel value to be converted
     * @return pixels of dp value in dp
     */
    public static float convertPixelsToDp(float px, Context context) {
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The TAG parameter shadows the class field, so any exception from unregistering is logged
     * under the caller's tag instead of propagating.
     */
    public static void unregisterLocalReceiver(String TAG, Context context, BroadcastReceiver broadcastReceiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
    }

    /**
     * On API 23 and above it only toggles the light-status-bar bit and keeps the other visibility
     * flags. Below that, a light request paints the bar colorPrimaryDark instead (itself only on
     * API 21 and above), and a dark request changes nothing.
     */
    public static void setLightStatusBar(Activity activity, boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (isLight) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        } else if (isLight) {
            Util.setStatusbarColor(activity, R.color.colorPrimaryDark);
        }
    }

    public static String getString(Activity activity, int editTextId) {
        // The id must refer to an EditText in this activity's layout.
        return ((EditText) activity.findViewById(editTextId)).getText().toString();
    }

    public static boolean isValidEmail(CharSequence target) {
        return isValidEmail(target.toString());
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        // Unlike email, an empty or null phone counts as valid, so the field is treated as
        // optional.
        return TextUtils.isEmpty(phone) ? true : android.util.Patterns.PHONE.matcher(phone).matches();
    }

    public static String getPhoneModelName() {
        // The brand is added only when it differs from the manufacturer ignoring case, giving
        // "manufacturer model" or "manufacturer brand model".
        return (Build.MANUFACTURER + (Build.MANUFACTURER.equalsIgnoreCase(Build.BRAND) ? "" : " " + Build.BRAND) + " " + Build.MODEL);
    }

    /**
     * Both bounds are inclusive: min 3 and max 5 give nextInt(3), so the result is one of 3, 4 or
     * 5. Equal bounds are rejected. If max - min + 1 overflows to zero or below, nextInt throws
     * IllegalArgumentException.
     */
    public static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    private void printWidgetSize() {
    }

    /**
     * Uses the static context from init. 125 gives 2 minutes and 5 seconds, each followed by its
     * short unit label. Exactly 120 leaves a trailing space, and 0 or negative input gives "",
     * since neither part is above zero.
     */
    public static String getMinuteSecondLabel(int second) {
        int minute = second / 60;
        int sec = second % 60;
        String str = "";
        if (minute > 0) {
            str = minute + context.getResources().getString(R.string.minute_short) + " ";
        }
        if (sec > 0) {
            str += sec + context.getResources().getString(R.string.second_short);
        }
        return str;
    }
}
