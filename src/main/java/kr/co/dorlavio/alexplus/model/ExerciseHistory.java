/*
 * Plain record of one exercise event: a timestamp and timezone offset kept as strings, an exercise
 * type code matched against the TYPE_ constants, and a row id.
 */
package kr.co.dorlavio.alexplus.model;

/**
 * exercise history
 */
public class ExerciseHistory {

    /**
     * Type codes for exerciseType, which toString turns into labels. Any other value, including
     * the default 0, prints as an empty label.
     */
    public static final int TYPE_ET = 1;
    public static final int TYPE_GYAUDDUNG = 2;
    public static final int TYPE_GGADDAC = 3;

    private String timestamp;
    private String timezoneOffset;
    private int exerciseType;
    /**
     * Public and also exposed through getRowId/setRowId, so callers can write it directly.
     */
    public int rowId;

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

    public int getExerciseType() {
        return exerciseType;
    }

    public void setExerciseType(int exerciseType) {
        this.exerciseType = exerciseType;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    @Override
    public String toString() {
        String type = exerciseType == TYPE_ET ? "ET" : exerciseType == TYPE_GGADDAC ? "GGADDAC" : exerciseType == TYPE_GYAUDDUNG ? "GYADDUNG" : "";
        return "ExerciseHistory{" +
                "timestamp='" + timestamp + '\'' +
                ", timezoneOffset='" + timezoneOffset + '\'' +
                ", exerciseType=" + type +
                '}';
    }
}
