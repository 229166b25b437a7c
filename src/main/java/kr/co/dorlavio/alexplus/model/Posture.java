/*
 * Single posture sample, built either from the device's two-byte record by getPostureFromByte or
 * from JSON through Gson, which maps each field to its @SerializedName key. Several int fields
 * start at -1, which isPcmData and isSedentary read as false. goodPoor and staticDynamic hold
 * one-letter codes that isGood and isStatic test. getPostureLevel grades a posture value on a
 * fixed scale.
 */
package kr.co.dorlavio.alexplus.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class Posture {

    private static final String TAG = "Posture";
    @SerializedName("id")
    private int id = -1;
    @SerializedName("date_posture")
    private String timestamp;
    @SerializedName("timezone_offset")
    private String timezoneOffset;
    @SerializedName("fw_ver")
    private int fwVersion;
    @SerializedName("d_good_poor")
    private String goodPoor;
    @SerializedName("d_static_dynamic")
    private String staticDynamic;
    @SerializedName("d_vib_count")
    private int vibeCount = -1;
    @SerializedName("d_posture_mode")
    private int postureMode = -1;
    @SerializedName("d_sedentary")
    private int sedentary = -1;
    @SerializedName("d_value")
    private int postureValue = -1;

    /**
     * Transient, so Gson neither writes nor reads it; it shows up only in toString.
     */
    private transient String email;

    /**
     * Decodes byteA bit by bit, most significant first: bit 7 is good/poor, bit 6 static/dynamic,
     * bits 5 to 2 a vibration count from 0 to 15, bit 1 posture mode and bit 0 sedentary. byteB
     * becomes the posture value, 0 to 255. For example, 0xA5 (10100101) gives good, dynamic, vibe
     * count 1001 = 9, mode 0 and sedentary 1. Timestamp, offset, id and fwVersion stay unset.
     */
    public static Posture getPostureFromByte(byte byteA, byte byteB) {
        // Masking with 0xFF stops a negative byte from widening to a 32-digit binary string.
        // Padding on the left and keeping the last 8 characters gives a fixed width, e.g. 5
        // becomes "101" and then "00000101".
        String stringA = "00000000" + Integer.toBinaryString(byteA & 0xFF); // ex) 10100101
        stringA = stringA.substring(stringA.length() - 8);

        Posture posture = new Posture();
        posture.setGoodPoor(stringA.substring(0, 1));
        posture.setStaticDynamic(stringA.substring(1, 2));
        posture.setPostureMode(Integer.parseInt(stringA.substring(6, 7)));
        posture.setSedentary(Integer.parseInt(stringA.substring(7, 8)));

        // Masked so that bytes 128 to 255 don't come out negative.
        posture.setPostureValue(byteB & 0xFF);

        String vibeString = "";
        for (int i = 2; i <= 5; i++) {
            vibeString = vibeString + stringA.charAt(i);
        }
        int vibeCounter = Integer.parseInt(vibeString, 2);
        posture.setVibeCount(vibeCounter);

        return posture;
    }

    public int getPostureValue() {
        return postureValue;
    }

    public void setPostureValue(int postureValue) {
        this.postureValue = postureValue;
    }

    public boolean isGood() {
        // Needs goodPoor to be set by parsing, a setter or JSON first; while it is null this call
        // throws.
        return goodPoor.equalsIgnoreCase("g");
    }

    public boolean isStatic() {
        return staticDynamic.equalsIgnoreCase("s");
    }

    public int getVibeCount() {
        return vibeCount;
    }

    public void setVibeCount(int vibeCount) {
        this.vibeCount = vibeCount;
    }

    public boolean isPcmData() {
        // True only for mode 1; both the -1 default and 0 give false.
        return postureMode == 1;
    }

    public boolean isSedentary() {
        return sedentary == 1;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    /**
     * Higher values grade worse: 60 and up is BAD, 20 to 59 is GOOD, and below 20 is EXCELLENT.
     * For example, 45 gives GOOD and 19 gives EXCELLENT.
     */
    public static Posture.LEVEL getPostureLevel(int postureValue) {
        if (postureValue >= 60) {
            return LEVEL.BAD;
        } else if (postureValue >= 20) {
            return LEVEL.GOOD;
        } else {
            return LEVEL.EXCELLENT;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGoodPoor() {
        return goodPoor;
    }

    private void setGoodPoor(String goodPoor) {
        // The bit character "1" means good; any other string, "0" included, gives "p".
        this.goodPoor = goodPoor.equals("1") ? "g" : "p";
    }

    public void setGoodPoor(int goodPoor) {
        this.goodPoor = goodPoor == 1 ? "g" : "p";
    }

    public String getStaticDynamic() {
        return staticDynamic;
    }

    private void setStaticDynamic(String staticDynamic) {
        // On the bit path "1" means static, while the int overload below maps 0 to static.
        this.staticDynamic = staticDynamic.equals("1") ? "s" : "d";
    }

    public void setStaticDynamic(int staticDynamic) {
        // 0 gives "s" and every other value gives "d".
        this.staticDynamic = staticDynamic == 0 ? "s" : "d";
    }

    public int getPostureMode() {
        return postureMode;
    }

    public void setPostureMode(int postureMode) {
        this.postureMode = postureMode;
    }

    public int getSedentary() {
        return sedentary;
    }

    public void setSedentary(int sedentary) {
        this.sedentary = sedentary;
    }

    @Override
    public String toString() {
        return "Posture{" +
                "id=" + id +
                ", timestamp='" + timestamp + '\'' +
                ", timezoneOffset='" + timezoneOffset + '\'' +
                ", fwVersion=" + fwVersion +
                ", goodPoor='" + goodPoor + '\'' +
                ", staticDynamic='" + staticDynamic + '\'' +
                ", vibeCount=" + vibeCount +
                ", postureMode=" + postureMode +
                ", sedentary=" + sedentary +
                ", postureValue=" + postureValue +
                ", email='" + email + '\'' +
                '}';
    }

    public enum LEVEL {
        BAD, GOOD, EXCELLENT
    }
}
