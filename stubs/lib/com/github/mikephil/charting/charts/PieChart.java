/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls; a setter with
 * an empty body takes an option that this stand-in does not draw. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** One slice per entry, sized by its share of the total, with its label and value inside. */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private int entryLabelColor = android.graphics.Color.WHITE;
    private float entryLabelTextSize = 13f;
    private Typeface entryLabelTypeface;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /**
     * The real pie chart draws a centre hole unless this is turned off; this stub ignores the flag
     * and always draws full wedges.
     */
    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getY();
        }
        float radius = Math.min(content.width(), content.height()) / 2;
        RectF circle = new RectF(content.centerX() - radius, content.centerY() - radius,
                content.centerX() + radius, content.centerY() + radius);
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = total == 0 ? 0 : entry.getY() / total * 360f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            // The real library takes slice space in dp, capped at 20, and draws it as a pixel gap;
            // this stub uses it as degrees trimmed from each sweep.
            canvas.drawArc(circle, angle + set.getSliceSpace() / 2, sweep - set.getSliceSpace(), true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            float x = (float) (content.centerX() + radius * 0.6 * Math.cos(middle));
            float y = (float) (content.centerY() + radius * 0.6 * Math.sin(middle));
            paint.setColor(entryLabelColor);
            paint.setTextSize(entryLabelTextSize * scaled);
            paint.setTypeface(entryLabelTypeface);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(entry.getLabel(), x, y, paint);
            if (set.isDrawValuesEnabled()) {
                float value = usePercentValues && total != 0 ? entry.getY() / total * 100f : entry.getY();
                applyValuePaint(set);
                canvas.drawText(formatValue(set, value, entry, 0), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
    }
}
