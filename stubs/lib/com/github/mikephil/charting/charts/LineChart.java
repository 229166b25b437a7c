/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Lines between the entries of each set, a circle on each entry and its value above it. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF content, float yMin, float yMax) {
        float density = getResources().getDisplayMetrics().density;
        int setIndex = 0;
        for (DataSet<?> set : data.getSets()) {
            LineDataSet line = (LineDataSet) set;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth() * density);
            paint.setColor(line.getColor(0));
            for (int i = 1; i < line.getEntryCount(); i++) {
                Entry a = line.getEntryForIndex(i - 1);
                Entry b = line.getEntryForIndex(i);
                canvas.drawLine(toPixelX(a.getX(), content), toPixelY(a.getY(), yMin, yMax, content),
                        toPixelX(b.getX(), content), toPixelY(b.getY(), yMin, yMax, content), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < line.getEntryCount(); i++) {
                Entry entry = line.getEntryForIndex(i);
                float x = toPixelX(entry.getX(), content);
                float y = toPixelY(entry.getY(), yMin, yMax, content);
                paint.setColor(line.getCircleColor());
                // The real library by default also draws a hole in the middle of each circle; this
                // stub fills the whole circle with the circle colour.
                canvas.drawCircle(x, y, line.getCircleRadius() * density, paint);
                if (line.isDrawValuesEnabled()) {
                    applyValuePaint(line);
                    canvas.drawText(formatValue(line, entry.getY(), entry, setIndex), x,
                            y - line.getCircleRadius() * density * 2, paint);
                }
            }
            setIndex++;
        }
    }
}
