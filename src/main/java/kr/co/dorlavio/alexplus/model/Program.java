/*
 * Carries one program from the server's list: Gson fills each field from the JSON name in its
 * annotation, and the nested DIFFICULTY enum maps the server's level number to a constant and a
 * string resource. Implementing Serializable lets the whole object, enum included, travel inside
 * an intent.
 */
package kr.co.dorlavio.alexplus.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import kr.co.dorlavio.alexplus.R;

/**
 * A posture program as the server lists it. Serializable, since a program card hands it to the
 * preview screen as an intent extra.
 */
public class Program implements Serializable {

    /**
     * Fixed, so an instance written into an intent reads back with this same class even when
     * fields change.
     */
    private static final long serialVersionUID = 3920184L;

    @SerializedName("id")
    private int id;
    @SerializedName("code")
    private int code;
    @SerializedName("title")
    private String title;
    @SerializedName("purpose")
    private String purpose;
    /**
     * Gson matches the enum by its SerializedName, so "2" or the number 2 becomes NORMAL; a value
     * with no matching name leaves the field null.
     */
    @SerializedName("difficulty")
    private DIFFICULTY difficulty;
    @SerializedName("setting_opt_poor_angle")
    private int setting_opt_poor_angle;
    @SerializedName("setting_opt_reminding_length")
    private int setting_opt_reminding_length;
    /**
     * Kept as the int the server sends, not turned into a boolean.
     */
    @SerializedName("active")
    private int active;
    @SerializedName("display_order")
    private int order;
    @SerializedName("days")
    private int days;

    public enum DIFFICULTY {
        @SerializedName("1") EASY(1, R.string.program_difficulty_easy),
        @SerializedName("2") NORMAL(2, R.string.program_difficulty_normal),
        @SerializedName("3") HARD(3, R.string.program_difficulty_hard);

        private final int value;
        /**
         * A string resource id, turned into text only by toString(Context).
         */
        private final int label;

        DIFFICULTY(int value, int label) {
            this.value = value;
            this.label = label;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value reads as NORMAL.
         */
        public static DIFFICULTY fromValue(int value) {
            // e.g. fromValue(3) returns HARD and fromValue(0) returns NORMAL.
            for (DIFFICULTY difficulty : values()) {
                if (difficulty.value == value) {
                    return difficulty;
                }
            }
            return NORMAL;
        }

        /**
         * Needs a Context because the label is a resource; the plain toString still gives the
         * constant's name.
         */
        public String toString(Context context) {
            return context.getString(label);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public DIFFICULTY getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(DIFFICULTY difficulty) {
        this.difficulty = difficulty;
    }

    public int getSetting_opt_poor_angle() {
        return setting_opt_poor_angle;
    }

    public void setSetting_opt_poor_angle(int setting_opt_poor_angle) {
        this.setting_opt_poor_angle = setting_opt_poor_angle;
    }

    public int getSetting_opt_reminding_length() {
        return setting_opt_reminding_length;
    }

    public void setSetting_opt_reminding_length(int setting_opt_reminding_length) {
        this.setting_opt_reminding_length = setting_opt_reminding_length;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
