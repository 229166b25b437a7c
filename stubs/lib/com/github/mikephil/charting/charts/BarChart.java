/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls; a setter with
 * an empty body takes an option that this stand-in does not draw. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

/** Bars, stacked from the bottom in the order of each entry's values, one colour per stack. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing in this stub; in MPAndroidChart, turning it on draws a grey shadow behind each
     * bar, up to the top of the chart.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * Ignored here; in MPAndroidChart, turning it on makes a tap on a stacked bar highlight the
     * whole bar rather than one stack entry.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    @Override
    protected String[] getLegendLabels(DataSet<?> set) {
        return set instanceof BarDataSet ? ((BarDataSet) set).getStackLabels() : super.getLegendLabels(set);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF content, float yMin, float yMax) {
        float half = slotWidth(content) * data.getBarWidth() / 2;
        int setIndex = 0;
        for (DataSet<?> set : data.getSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = (BarEntry) set.getEntryForIndex(i);
                float center = toPixelX(entry.getX(), content);
                float base = 0;
                float[] stack = entry.getYVals();
                for (int s = 0; s < stack.length; s++) {
                    paint.setColor(set.getColor(s));
                    canvas.drawRect(center - half, toPixelY(base + stack[s], yMin, yMax, content),
                            center + half, toPixelY(base, yMin, yMax, content), paint);
                    base += stack[s];
                }
                if (set.isDrawValuesEnabled() && data.getEntryCount() <= maxVisibleValueCount) {
                    applyValuePaint(set);
                    float top = toPixelY(entry.getY(), yMin, yMax, content);
                    canvas.drawText(formatValue(set, entry.getY(), entry, setIndex), center,
                            drawValueAboveBar ? top - 4 : top + paint.getTextSize(), paint);
                }
            }
            setIndex++;
        }
    }
}
