/*
 * Per-date posture totals: counts of poor, good and active samples, a vibration count, the longest
 * good stretch and total minutes. It is Serializable. The poor rate is computed from the poor and
 * good counts unless poorRate holds a value other than -1.
 */
package kr.co.dorlavio.alexplus.model;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class PostureSummary implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2849837L;
    private String date;
    private int poor;
    private int good;
    private int active;
    private int vibCount;
    /**
     * -1 is the marker that tells getPoorRate to compute the rate instead of returning this field.
     */
    private int poorRate = -1;
    private int maxGoodDurationMinutes;
    private int totalMinutes;

    @Override
    public String toString() {
        // Omits poorRate and totalMinutes.
        return "PostureSummary{" +
                "date='" + date + '\'' +
                ", poor=" + poor +
                ", good=" + good +
                ", active=" + active +
                ", vibCount=" + vibCount +
                ", maxGoodDurationMinutes=" + maxGoodDurationMinutes +
                '}';
    }

    public int getMaxGoodDurationMinutes() {
        return maxGoodDurationMinutes;
    }

    public void setMaxGoodDurationMinutes(int maxGoodDurationMinutes) {
        this.maxGoodDurationMinutes = maxGoodDurationMinutes;
    }

    public int getTotalMinutes() {
        return totalMinutes;
    }

    public void setTotalMinutes(int totalMinutes) {
        this.totalMinutes = totalMinutes;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPoor() {
        return poor;
    }

    public void setPoor(int poor) {
        this.poor = poor;
    }

    public int getGood() {
        return good;
    }

    public void setGood(int good) {
        this.good = good;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getVibCount() {
        return vibCount;
    }

    public void setVibCount(int vibCount) {
        this.vibCount = vibCount;
    }

    public int getPoorRate() {
        if (poorRate != -1) {
            return poorRate;
        }
        // Active samples are left out of the denominator.
        int totalInactive = poor + good;
        // Percent of poor among poor plus good, truncated by the int cast: poor 3 and good 5 give
        // 37.5, returned as 37. With no poor or good samples it returns 0 rather than dividing by
        // zero.
        return totalInactive > 0 ? (int) ((double) poor / totalInactive * 100) : 0;
    }
}
