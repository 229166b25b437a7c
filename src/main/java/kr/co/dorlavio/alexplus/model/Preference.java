/*
 * Device preferences held as a raw byte array: index 0 is the header 0xA5 and each later slot
 * holds one setting, addressed by the index constants. The array can be built empty, wrapped from
 * bytes, or parsed from the colon-separated text that prefToString writes, and equals and hashCode
 * look only at it. Next to it sit the int fields pref_01 to pref_19 plus version, timezone and row
 * metadata, which Gson serializes; no method of this class fills the named fields from the array.
 */
package kr.co.dorlavio.alexplus.model;

import androidx.annotation.StringRes;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import kr.co.dorlavio.alexplus.R;

/**
 * preference class for device
 */
@SuppressWarnings("WeakerAccess")
public class Preference {

    /**
     * Twenty bytes: the header at index 0 plus slots 1 to 19, one for each index constant below.
     */
    public static final int LENGTH = 20;

    /**
     * Slot indices into the array, each from 1 to 19 and each used exactly once. transient has no
     * effect on static fields, and Gson skips statics anyway.
     */
    public static final transient int ACT_TH = 1;
    public static final transient int FEED_1 = 8;
    public static final transient int FEED_2 = 9;
    public static final transient int FEED_3 = 10;
    public static final transient int AUTOMATIC_OFF = 13;
    public static final transient int TH_WEAR_ACTION = 15;
    public static final transient int TH_NO_MOVEMENT = 16;
    public static final transient int POSTURE_CHECKING_MODE = 18;
    public static final transient int POOR_POSTURE_ANGLE_FHP_TH = 2;
    public static final transient int VIB_LENGTH = 3;
    public static final transient int VIB_ONOFF = 4;
    public static final transient int CALIBRATION_ANGLE = 5;
    public static final transient int TH_PER = 6;
    public static final transient int TH_FEED_PER = 7;
    public static final transient int DEVICE_TO_VIBRATE = 11;
    public static final transient int INSTANT_MODE = 12;
    public static final transient int PUSHING_MODE = 14;
    public static final transient int SEDENTARY = 17;
    public static final transient int LATERAL_ANGLE_INIT = 19;

    /**
     * Option codes use 1 and 2 rather than 0 and 1, so a zero slot from getEmptyPref matches none
     * of them. "On" is 1 for sedentary, instant and pcm but 2 for vibration.
     */
    public static final int SEDENTARY_OFF = 2;
    public static final int SEDENTARY_ON = 1;

    public static final int PUSHING_MODE_PUSHING = 1;
    public static final int PUSHING_MODE_PERIODIC = 2;

    public static final int INSTANT_ON = 1;
    public static final int INSTANT_OFF = 2;

    public static final int VIBE_OFF = 0x01;
    public static final int VIBE_ON = 0x02;

    /**
     * Upper bounds that getVibrationLengthLabel uses to bucket slot 3.
     */
    public static final int VIBE_LENGTH_SHORT = 0x02;
    public static final int VIBE_LENGTH_NORMAL = 0x0a;
    public static final int VIBE_LENGTH_LONG = 0x0f;

    public static final int PCM_ON = 0x01;
    public static final int PCM_OFF = 0x02;

    /**
     * The Gson keys pref_01 to pref_19 follow the slot numbers. These ints are separate from
     * arrays, which is what the constructors, equals and hashCode use.
     */
    @SerializedName("pref_01")
    private int act_th_1;
    @SerializedName("pref_02")
    private int fhp_th_2;
    @SerializedName("pref_03")
    private int vib_duration_3;
    @SerializedName("pref_04")
    private int vib_set_4; // 1 : off, 2: on
    @SerializedName("pref_05")
    private int ang_init_5;
    @SerializedName("pref_06")
    private int th_per_6;
    @SerializedName("pref_07")
    private int th_feed_per_7;
    @SerializedName("pref_08")
    private int feed_first_interval_8;
    @SerializedName("pref_09")
    private int feed_second_interval_9;
    @SerializedName("pref_10")
    private int feed_third_interval_10;
    @SerializedName("pref_11")
    private int select_device_vibrating_11;
    @SerializedName("pref_12")
    private int instant_mode_12; // 1 : enable, 2 : disable
    @SerializedName("pref_13")
    private int automatic_off_13;
    @SerializedName("pref_14")
    private int pushing_mode_14;
    @SerializedName("pref_15")
    private int th_wear_action_15;
    @SerializedName("pref_16")
    private int th_no_movement_16;
    @SerializedName("pref_17")
    private int sedentary_17;
    @SerializedName("pref_18")
    private int posture_checking_mode_18;
    @SerializedName("pref_19")
    private int lateral_angle_init_19;

    private int fwVersion;
    private int appVersionCode;
    private String appVersionName;
    private String osVersionName;
    private String timezoneOffset;
    private transient String timestamp;
    private int rowId;
    /**
     * Transient like timestamp, so it never appears in Gson JSON; only the named and metadata
     * fields do.
     */
    private transient byte[] arrays;

    public Preference() {
        // Starts as getEmptyPref(): the header plus 19 zero slots.
        arrays = getEmptyPref();
    }

    public Preference(byte[] arrays) {
        // Keeps the caller's array itself, not a copy, so later writes to that array change this
        // object and its hashCode.
        this.arrays = arrays;
    }

    /**
     * Inverse of prefToString: parses each colon-separated decimal and puts the 0xA5 header in
     * front, so the array is one longer than the part count, e.g. "1:2:3" gives {0xA5, 1, 2, 3}.
     * Values above 127 wrap through the byte cast (200 becomes -56). An empty or non-numeric part,
     * including an empty input string, throws NumberFormatException.
     */
    public Preference(String pref) {
        String[] splits = pref.split(":");
        arrays = new byte[splits.length + 1];
        arrays[0] = (byte) 0xa5;
        for (int i = 0; i < splits.length; i++) {
            arrays[i + 1] = (byte) Integer.parseInt(splits[i]);
        }
    }

    /**
     * Returns the live array; writes through it change equality and the hash.
     */
    public byte[] getArrays() {
        return arrays;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public static byte[] getEmptyPref() {
        byte[] arrays = new byte[Preference.LENGTH];
        arrays[0] = (byte) 0xa5;

        for (int i = 1; i < arrays.length; i++) {
            arrays[i] = 0;
        }

        return arrays;
    }

    /**
     * Skips the header and joins the remaining bytes as signed decimals, e.g. {0xA5, 1, 2, 3}
     * gives "1:2:3". Null gives an empty string.
     */
    public static String prefToString(byte[] pref) {
        if (pref != null) {
            String result = "";
            for (int i = 1; i < pref.length; i++) {
                result = result + pref[i] + ":";
            }
            // Needs at least one byte after the header: for a shorter array, result is empty and
            // substring(0, -1) throws.
            return result.substring(0, result.length() - 1); // remove last ':'
        }
        return "";
    }

    /**
     * Reads slot 3 as a signed byte: up to 2 is short, up to 10 is normal, and anything larger is
     * long. For example, 12 gives long, while 200 is stored as -56 and gives short. A null array,
     * or one of 4 bytes or fewer, returns -1, so callers must check for it before using the result
     * as a resource.
     */
    @StringRes public static int getVibrationLengthLabel(byte[] pref) {
        if (pref != null && pref.length > Preference.VIB_LENGTH + 1) {
            if (pref[Preference.VIB_LENGTH] <= Preference.VIBE_LENGTH_SHORT) {
                return R.string.devicesetting_vibe_short;
            } else if (pref[Preference.VIB_LENGTH] <= Preference.VIBE_LENGTH_NORMAL) {
                return R.string.devicesetting_vibe_normal;
            } else {
                return R.string.devicesetting_vibe_long;
            }
        } else {
            return -1;
        }
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getOsVersionName() {
        return osVersionName;
    }

    public void setOsVersionName(String osVersionName) {
        this.osVersionName = osVersionName;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public int getAct_th_1() {
        return act_th_1;
    }

    public void setAct_th_1(int act_th_1) {
        this.act_th_1 = act_th_1;
    }

    public int getFhp_th_2() {
        return fhp_th_2;
    }

    public void setFhp_th_2(int fhp_th_2) {
        this.fhp_th_2 = fhp_th_2;
    }

    public int getVib_duration_3() {
        return vib_duration_3;
    }

    public void setVib_duration_3(int vib_duration_3) {
        this.vib_duration_3 = vib_duration_3;
    }

    public int getVib_set_4() {
        return vib_set_4;
    }

    public void setVib_set_4(int vib_set_4) {
        this.vib_set_4 = vib_set_4;
    }

    public int getAng_init_5() {
        return ang_init_5;
    }

    public void setAng_init_5(int ang_init_5) {
        this.ang_init_5 = ang_init_5;
    }

    public int getTh_per_6() {
        return th_per_6;
    }

    public void setTh_per_6(int th_per_6) {
        this.th_per_6 = th_per_6;
    }

    public int getTh_feed_per_7() {
        return th_feed_per_7;
    }

    public void setTh_feed_per_7(int th_feed_per_7) {
        this.th_feed_per_7 = th_feed_per_7;
    }

    public int getFeed_first_interval_8() {
        return feed_first_interval_8;
    }

    public void setFeed_first_interval_8(int feed_first_interval_8) {
        this.feed_first_interval_8 = feed_first_interval_8;
    }

    public int getFeed_second_interval_9() {
        return feed_second_interval_9;
    }

    public void setFeed_second_interval_9(int feed_second_interval_9) {
        this.feed_second_interval_9 = feed_second_interval_9;
    }

    public int getFeed_third_interval_10() {
        return feed_third_interval_10;
    }

    public void setFeed_third_interval_10(int feed_third_interval_10) {
        this.feed_third_interval_10 = feed_third_interval_10;
    }

    public int getSelect_device_vibrating_11() {
        return select_device_vibrating_11;
    }

    public void setSelect_device_vibrating_11(int select_device_vibrating_11) {
        this.select_device_vibrating_11 = select_device_vibrating_11;
    }

    public int getInstant_mode_12() {
        return instant_mode_12;
    }

    public void setInstant_mode_12(int instant_mode_12) {
        this.instant_mode_12 = instant_mode_12;
    }

    public int getAutomatic_off_13() {
        return automatic_off_13;
    }

    public void setAutomatic_off_13(int automatic_off_13) {
        this.automatic_off_13 = automatic_off_13;
    }

    public int getPushing_mode_14() {
        return pushing_mode_14;
    }

    public void setPushing_mode_14(int pushing_mode_14) {
        this.pushing_mode_14 = pushing_mode_14;
    }

    public int getTh_wear_action_15() {
        return th_wear_action_15;
    }

    public void setTh_wear_action_15(int th_wear_action_15) {
        this.th_wear_action_15 = th_wear_action_15;
    }

    public int getTh_no_movement_16() {
        return th_no_movement_16;
    }

    public void setTh_no_movement_16(int th_no_movement_16) {
        this.th_no_movement_16 = th_no_movement_16;
    }

    public int getSedentary_17() {
        return sedentary_17;
    }

    public void setSedentary_17(int sedentary_17) {
        this.sedentary_17 = sedentary_17;
    }

    public int getPosture_checking_mode_18() {
        return posture_checking_mode_18;
    }

    public void setPosture_checking_mode_18(int posture_checking_mode_18) {
        this.posture_checking_mode_18 = posture_checking_mode_18;
    }

    public int getLateral_angle_init_19() {
        return lateral_angle_init_19;
    }

    public void setLateral_angle_init_19(int lateral_angle_init_19) {
        this.lateral_angle_init_19 = lateral_angle_init_19;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the byte arrays are compared, so metadata, rowId and the named pref fields don't
        // affect equality. hashCode hashes the same array to stay consistent with this.
        if (obj instanceof Preference) {
            return Arrays.equals(arrays, ((Preference) obj).arrays);
        }
        // Objects that are not a Preference fall back to identity comparison, which is false for
        // them.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(arrays);
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
}
