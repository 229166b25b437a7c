/*
 * Static store over the app's default SharedPreferences for the user profile, device address and
 * firmware, tokens, program state, usage minutes and timestamps. init must run before any other
 * call, because every getter and writer uses the static prefs. Writes go through small helpers
 * that call apply(), and writeString ignores null, so a null value leaves the stored one in place.
 * Device settings are kept as colon-separated decimal strings and read back as byte arrays that
 * begin with 0xA5.
 */
package kr.co.dorlavio.alexplus.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nonnull;

import kr.co.dorlavio.alexplus.model.User;

public class SharedPrefs {

    private static final String TAG = "SharedPrefs";

    /**
     * A non-null context marks init as done, so later init calls change nothing.
     */
    private static Context context;
    private static SharedPreferences prefs;

    private static final String KEY_DEVICE_AUTO_CONNECT_REQUIRED = "APP.DEVICE_AUTO_CONNECT_REQUIRED";
    private static final String KEY_FCM_TOKEN = "ETC.fcm_token";
    private static final String KEY_ARN_TOKEN = "ETC.arn_token";
    private static final String KEY_PROGRAM_IN_PROGRESS = "PROGRAM.is_in_progress";
    private static final String KEY_USER_LAST_POS_ID = "USER.last_pos_id";
    private static final String KEY_USER_TIMEZONE = "USER.timezone";
    private static final String KEY_LAST_A2_TIMESTAMP = "DEVICE.LAST_A2_TIMESTAMP";
    private static final String KEY_PROGRAM_TIP_OPEN_DATE = "PROGRAM.PROGRAM_TIP_OPEN_DATE";
    private static final String KEY_PROGRAM_LIST_DOWNLOAD_COMPLETE = "PROGRAM.program_list_download_complete";
    private static final String KEY_ACCESS_TOKEN = "ETC.access_token";
    private static final String KEY_USER_ID = "USER.ID";
    private static final String KEY_USER_BOD = "USER.BIRTHDAY";
    private static final String KEY_USER_GENDER = "USER.GENDER";
    private static final String KEY_USER_NAME = "USER.NAME";
    private static final String KEY_USER_EMAIL = "USER.EMAIL";
    private static final String KEY_USER_SIGN_UP_DATE = "USER.SIGNUP_DATE";
    private static final String KEY_DEVICE_ADDRESS = "DEVICE.ADDRESS";
    private static final String KEY_DEVICE_FW_VER = "DEVICE.FW_VER";
    private static final String KEY_TOTAL_USAGE_MINUTES = "APP.TOTAL_USAGE_MINUTES";
    private static final String KEY_DEVICE_SETTING = "DEVICE.SETTING";
    private static final String KEY_DEVICE_SETTING_BEFORE_PROGRAM = "DEVICE.SETTING.BEFORE.PROGRAM";

    public static void init(Context c) {
        if (context == null) {
            context = c;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // These two flags are reset each time the process first initializes, rather than
            // keeping the values from the last run.
            writeBoolean(KEY_DEVICE_AUTO_CONNECT_REQUIRED, true);
            writeBoolean(KEY_PROGRAM_LIST_DOWNLOAD_COMPLETE, false);
        }
    }

    /**
     * The string is stored as given; the getter expects colon-separated decimal integers, and any
     * other part makes Integer.parseInt throw when it is read.
     */
    public static void setDeviceSettings(String setting) {
        L.v(TAG, "setDeviceSettings() called with: value = [" + setting + "]");
        writeString(KEY_DEVICE_SETTING, setting);
    }

    /**
     * getter for A5 command (the first byte is fixed, 0xA5)
     *
     * @return the settings which user sets. a single zero byte if nothing is stored.
     */
    @Nullable
    public static byte[] getDeviceSettings() {
        byte[] retval = null;
        String value = prefs.getString(KEY_DEVICE_SETTING, "");

        if (!value.isEmpty()) {
            // Example: "10:20:300" gives [0xA5, 10, 20, 44], because the cast to byte keeps only
            // the low 8 bits of 300.
            String array[] = value.split(":");
            retval = new byte[array.length + 1];
            retval[0] = (byte) 0xA5;
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    retval[i + 1] = (byte) Integer.parseInt(array[i]);
                }
            }
        } else {
            retval = new byte[1];
        }

        L.v(TAG, "getDeviceSettings() returned array  " + Util.printToIntString(retval));
        return retval;
    }

    public static void setSettingBeforeProgram(String settings) {
        L.v(TAG, "setSettingBeforeProgram() called with: value = [" + settings + "]");
        writeString(KEY_DEVICE_SETTING_BEFORE_PROGRAM, settings);
    }

    /**
     * getter for A5 that starts a program
     *
     * @return the settings which user sets. null if nothing is stored.
     */
    @Nullable
    public static byte[] getSettingBeforeProgram() {
        // This uses the same colon-separated format as getDeviceSettings, but it returns null
        // instead of a one-byte array when nothing is stored.
        byte[] retval = null;
        String value = prefs.getString(KEY_DEVICE_SETTING_BEFORE_PROGRAM, "");

        if (!value.isEmpty()) {

            L.v(TAG, "getSettingBeforeProgram() parsing " + value);

            String array[] = value.split(":");
            retval = new byte[array.length + 1];
            retval[0] = (byte) 0xA5;
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    retval[i + 1] = (byte) Integer.parseInt(array[i]);
                }
            }
        }

        L.v(TAG, "getSettingBeforeProgram() returned array  " + Util.printToIntString(retval));
        return retval;
    }

    /**
     * Any id other than -1 counts as in progress, so storing -1 makes isProgramInProgress false.
     */
    public static void setProgramInProgress(int programId) {
        writeInt(KEY_PROGRAM_IN_PROGRESS, programId);
    }

    /**
     * @return -1 if the program not in progress
     */
    private static int getProgramInProgress() {
        return prefs.getInt(KEY_PROGRAM_IN_PROGRESS, -1);
    }

    public static boolean isProgramInProgress() {
        return (getProgramInProgress() != -1);
    }

    public static void setLastPosId(int posId) {
        writeInt(KEY_USER_LAST_POS_ID, posId);
    }

    public static int getLastPosId() {
        // This returns -1 until a position has been stored.
        return prefs.getInt(KEY_USER_LAST_POS_ID, -1);
    }

    public static void setTimezone() {
        String timezone = Util.getTimeZoneOffset();
        writeString(KEY_USER_TIMEZONE, timezone);
    }

    @NonNull
    public static String getTimezone() {
        // This returns "" until setTimezone has stored the offset string from Util.
        return prefs.getString(KEY_USER_TIMEZONE, "");
    }

    public static void setLastA2Timestamp() {
        String timestamp = Util.DATE_FORMAT_HHMMSS.format(new Date());
        writeString(KEY_LAST_A2_TIMESTAMP, timestamp);
    }

    // returns : -1 if there was no last A2;
    // otherwise : time since last A2 (in milliseconds)
    public static long getTimeSinceLastA2InMillis() {

        // A missing value and an unparsable one both give -1, so callers cannot tell the two
        // apart.
        String lastA2Timestamp = prefs.getString(KEY_LAST_A2_TIMESTAMP, null);

        if (lastA2Timestamp != null) {
            try {
                Date lastA2Date = Util.DATE_FORMAT_HHMMSS.parse(lastA2Timestamp);
                return (new Date().getTime() - lastA2Date.getTime());
            } catch (ParseException e) {
                L.e(TAG, "getTimeSinceLastA2InMillis() exception : " + e.getMessage());
                return -1;
            }
        } else {
            return -1;
        }
    }

    public static void setProgramTipOpenDate() {
        writeString(KEY_PROGRAM_TIP_OPEN_DATE, Util.DATE_FORMAT_YMD.format(new Date()));
    }

    /**
     * The stored string is compared with today's date, both written with DATE_FORMAT_YMD; a
     * different day, or "" when nothing is stored, gives false.
     */
    public static boolean isProgramTipShownToday() {
        return Util.DATE_FORMAT_YMD.format(new Date())
            .equalsIgnoreCase(prefs.getString(KEY_PROGRAM_TIP_OPEN_DATE, ""));
    }

    public static void setTotalUsageMinutes(int minutes) {
        // Zero is accepted; a negative value is only logged and the stored total is left
        // unchanged.
        if (minutes >= 0) {
            writeInt(KEY_TOTAL_USAGE_MINUTES, minutes);
        } else {
            L.e(TAG, "setTotalUsageMinutes() : failed to set " + minutes + "minutes");
        }
    }

    public static void addTotalUsageMinutes(int minutes) {
        // The -1 default blocks adding until setTotalUsageMinutes has stored a starting value;
        // example: a stored 30 plus 15 writes 45.
        int prevMinutes = prefs.getInt(KEY_TOTAL_USAGE_MINUTES, -1);
        if (prevMinutes >= 0) {
            writeInt(KEY_TOTAL_USAGE_MINUTES, prevMinutes + minutes);
        } else {
            L.e(TAG, "addTotalUsageMinutes() : failed to add " + minutes + "minutes");
        }
    }

    public static void setUser(User user) {
        // Null fields are skipped by writeString, so the values stored earlier for those keys
        // remain.
        writeString(KEY_USER_EMAIL, user.getEmail());
        writeString(KEY_DEVICE_ADDRESS, user.getDeviceAddress());
        writeString(KEY_USER_GENDER, user.getGender());
        writeString(KEY_USER_NAME, user.getName());

        writeString(KEY_USER_SIGN_UP_DATE, user.getSignUpDate());

        String date = null;
        try {
            // The birthday is converted from the YMD format to the dotted format; a null birthday
            // makes parse throw the caught NullPointerException.
            Date bdate = Util.DATE_FORMAT_YMD.parse(user.getBirthDay());
            date = Util.DATE_FORMAT_YMD_DOT.format(bdate);
        } catch (NullPointerException e) {
            L.e(TAG, "birtyday is null");
        } catch (ParseException e) {
            L.e(TAG, "setUser() : " + e.getMessage());
        }

        // When conversion fails, the raw birthday string is stored instead, and a null birthday
        // writes nothing.
        if (date != null) {
            writeString(KEY_USER_BOD, date);
        } else {
            writeString(KEY_USER_BOD, user.getBirthDay());
        }
    }

    public static String getUserSignUpDate() {
        return prefs.getString(KEY_USER_SIGN_UP_DATE, "");
    }

    public static void setUserSignUpDate(String date) {
        writeString(KEY_USER_SIGN_UP_DATE, date);
    }

    public static String getUserBirthday() {
        return prefs.getString(KEY_USER_BOD, "");
    }

    public static String getUserGender() {
        return prefs.getString(KEY_USER_GENDER, "");
    }

    public static String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    public static String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    public static boolean hasLoggedInUser() {
        // A user counts as logged in when a non-empty email is stored.
        return !TextUtils.isEmpty(getUserEmail());
    }

    public static String getDeviceAddress() {
        return prefs.getString(KEY_DEVICE_ADDRESS, "");
    }

    public static void setDeviceAddress(String deviceAddress) {
        L.v(TAG, "setDeviceAddress() called with: address = [" + deviceAddress + "]");

        // A null address is logged and not stored, so the previous address remains.
        if (deviceAddress != null) {
            writeString(KEY_DEVICE_ADDRESS, deviceAddress);
        } else {
            L.e(TAG, "setDeviceAddress() : failed to set " + deviceAddress);
        }
    }

    // returns -1 if the fw version is not set
    public static int getDeviceFwVer() {
        return prefs.getInt(KEY_DEVICE_FW_VER, -1);
    }

    public static void setDeviceFwVer(int fwVer) {
        L.v(TAG, "setDeviceFwVer() called with: fwVer = [" + fwVer + "]");

        writeInt(KEY_DEVICE_FW_VER, fwVer);
    }

    public static String getAccessToken() {
        // When no token is stored, this falls back to the fixed default string and never returns
        // null.
        return prefs.getString(KEY_ACCESS_TOKEN,
            "YOUR_ACCESS_TOKEN");
    }

    public static void setArnToken(String refreshedToken) {
        // The token is masked as "***" in the log; a null token leaves the stored one unchanged,
        // unlike setFcmToken.
        L.v(TAG, "setArnToken() called with: arnToken = [" + (refreshedToken != null ? "***" : null) + "]");
        writeString(KEY_ARN_TOKEN, refreshedToken);
    }

    public static String getArnToken() {
        L.v(TAG, "getArnToken() called with: ");
        return prefs.getString(KEY_ARN_TOKEN, null);
    }

    public static void setFcmToken(String refreshedToken) {
        L.v(TAG, "setFcmToken() called with: refreshedToken = [" + (refreshedToken != null ? "***" : null) + "]");

        // A null token removes the key, so getFCMToken then returns "".
        if (refreshedToken == null) {
            removeKey(KEY_FCM_TOKEN);
        } else {
            writeString(KEY_FCM_TOKEN, refreshedToken);
        }
    }

    @Nonnull
    public static String getFCMToken() {
        return prefs.getString(KEY_FCM_TOKEN, "");
    }

    public static void removeAllKeys() {
        // Only these four keys are removed; email, name and the other profile fields, the FCM
        // token and the device settings stay, so hasLoggedInUser can still be true afterwards.
        L.v(TAG, "initialize() called");

        removeKey(KEY_USER_ID);
        removeKey(KEY_DEVICE_ADDRESS);
        removeKey(KEY_ACCESS_TOKEN);
        removeKey(KEY_ARN_TOKEN);
    }

    private static void writeBoolean(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after a write sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    private static void writeString(String key, String value) {
        // A null value is silently ignored instead of clearing the key; removeKey is the only way
        // to clear one.
        if (value != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    private static void writeInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private static void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
