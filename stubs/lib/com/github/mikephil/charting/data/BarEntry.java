/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.data;

/** A stacked bar: its y is the sum of the stack. */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }
}
