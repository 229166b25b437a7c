/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls; a setter with
 * an empty body takes an option that this stand-in does not draw. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A view that draws its data with Canvas calls, scaled to its size: the text "no data" until data
 * is set, then the chart itself and its legend.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    /**
     * The real library draws enabled description text in a corner of the chart by default; onDraw
     * in this stub never draws it, so its settings have no visible effect.
     */
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String noDataText = "No chart data available.";
    protected int noDataTextColor = Color.rgb(247, 189, 51);
    protected final RectF extraOffsets = new RectF();
    protected Highlight[] highlights;
    protected OnChartGestureListener gestureListener;
    protected float textSize;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 12f * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setData(T data) {
        this.data = data;
        onDataSet();
        invalidate();
    }

    protected void onDataSet() {
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets.set(left, top, right, bottom);
    }

    public void setExtraLeftOffset(float offset) {
        extraOffsets.left = offset;
    }

    /**
     * The real library keeps this coefficient for the momentum scrolling that follows a drag, but
     * this stub ignores it because it has no fling behaviour.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /**
     * The real library lets a tap highlight the nearest value when this is enabled; this stub
     * ignores the flag.
     */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /**
     * The listener is dropped here, so it is never notified, while the real library calls it
     * whenever a value is selected or deselected.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    /** Data is drawn at once; there is no animation. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        viewPortHandler.contentRect.set(getPaddingLeft() + extraOffsets.left * density,
                getPaddingTop() + extraOffsets.top * density,
                getWidth() - getPaddingRight() - extraOffsets.right * density,
                getHeight() - getPaddingBottom() - extraOffsets.bottom * density);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (legend.isEnabled()) {
            drawLegend(canvas);
        }
        drawData(canvas, viewPortHandler.contentRect);
    }

    protected abstract void drawData(Canvas canvas, RectF content);

    /** Legend entries; a chart with stacks names each stack. */
    protected String[] getLegendLabels(DataSet<?> set) {
        return new String[]{set.getLabel()};
    }

    private void drawLegend(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float form = legend.formSize * density;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = viewPortHandler.contentRect.left;
        float y = legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP ? form : getHeight() - form / 2;
        for (DataSet<?> set : data.getSets()) {
            String[] labels = getLegendLabels(set);
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] == null || labels[i].isEmpty()) {
                    continue;
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y - form, x + form, y, paint);
                x += form + legend.formToTextSpace * density;
                paint.setColor(Color.DKGRAY);
                canvas.drawText(labels[i], x, y, paint);
                x += paint.measureText(labels[i]) + legend.xEntrySpace * density;
            }
        }
        if (legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP) {
            viewPortHandler.contentRect.top += form * 1.5f;
        } else {
            viewPortHandler.contentRect.bottom -= form * 1.5f;
        }
    }

    /** The set's formatter when it has one, else the value to one decimal. */
    protected String formatValue(DataSet<?> set, float value, Entry entry, int setIndex) {
        IValueFormatter formatter = set.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value, entry, setIndex, viewPortHandler)
                : String.format("%.1f", value);
    }

    protected void applyValuePaint(DataSet<?> set) {
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity);
        Typeface typeface = data.getValueTypeface();
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
    }
}
