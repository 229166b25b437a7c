/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls; a setter with
 * an empty body takes an option that this stand-in does not draw. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

/**
 * A chart over x and y. It shows a window of the x range, which drags with a finger when drag is
 * on and moves with moveViewToAnimated.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean dragEnabled = true;
    protected int maxVisibleValueCount = 100;
    /** Width of the shown x window; 0 shows the whole range. */
    protected float visibleXRange;
    protected float lowestVisibleX;
    private float lastTouchX;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Ignored here; in MPAndroidChart, turning it on fills the area behind the grid with a
     * background colour.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * This and setScaleEnabled are both ignored because this stub has no zoom at all, whereas
     * MPAndroidChart lets the user pinch and double-tap to scale the chart.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Only maxXRange is used, as a fixed window width, and minXRange is ignored; MPAndroidChart
     * uses the two values as limits on how far the user may zoom in and out.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRange = maxXRange;
        clampWindow();
        invalidate();
    }

    /** Puts x at the left edge of the window, as far as the data reaches. */
    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        // The window moves at once, and yValue, axis and duration are ignored; MPAndroidChart
        // animates the move over duration milliseconds and also centres the view on yValue.
        lowestVisibleX = xValue;
        clampWindow();
        invalidate();
    }

    public float getLowestVisibleX() {
        return lowestVisibleX;
    }

    public float getHighestVisibleX() {
        return lowestVisibleX + windowWidth();
    }

    @Override
    protected void onDataSet() {
        clampWindow();
    }

    protected float getXMin() {
        float min = Float.MAX_VALUE;
        for (DataSet<?> set : data.getSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
            }
        }
        return min == Float.MAX_VALUE ? 0 : min;
    }

    protected float getXMax() {
        float max = -Float.MAX_VALUE;
        for (DataSet<?> set : data.getSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        return max == -Float.MAX_VALUE ? 0 : max;
    }

    private float windowWidth() {
        float range = data == null ? 0 : getXMax() - getXMin();
        return visibleXRange > 0 && visibleXRange < range ? visibleXRange : range;
    }

    private void clampWindow() {
        if (data == null) {
            return;
        }
        float max = getXMax() - windowWidth();
        lowestVisibleX = Math.max(getXMin(), Math.min(lowestVisibleX, max));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - lastTouchX;
            lastTouchX = event.getX();
            lowestVisibleX -= dx / Math.max(1f, viewPortHandler.contentRect.width()) * Math.max(1f, windowWidth());
            clampWindow();
            if (gestureListener != null) {
                gestureListener.onChartTranslate(event, dx, 0);
            }
            invalidate();
        }
        return true;
    }

    /** Screen x of a data x inside the window, with half a slot of margin on each side. */
    protected float toPixelX(float x, RectF content) {
        float width = Math.max(1f, windowWidth() + 1);
        return content.left + (x - lowestVisibleX + 0.5f) / width * content.width();
    }

    protected float slotWidth(RectF content) {
        return content.width() / Math.max(1f, windowWidth() + 1);
    }

    protected float toPixelY(float y, float yMin, float yMax, RectF content) {
        float span = yMax - yMin == 0 ? 1 : yMax - yMin;
        return content.bottom - (y - yMin) / span * content.height();
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        float yMin = axisLeft.getAxisMinimum(Math.min(0, dataYMin()));
        float yMax = axisLeft.getAxisMaximum(dataYMax());
        if (xAxis.isEnabled()) {
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            content.bottom -= textSize * 1.5f;
            float labelY = content.bottom + textSize * 1.2f;
            for (int x = (int) Math.ceil(lowestVisibleX); x <= getHighestVisibleX(); x++) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(xAxis.getFormattedLabel(x), toPixelX(x, content), labelY, paint);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(toPixelX(x, content), content.top, toPixelX(x, content), content.bottom, paint);
                }
            }
        }
        if (axisLeft.isEnabled()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(axisLeft.getFormattedLabel(yMax), content.left, content.top + textSize, paint);
            canvas.drawText(axisLeft.getFormattedLabel(yMin), content.left, content.bottom, paint);
        }
        canvas.save();
        canvas.clipRect(content);
        drawSeries(canvas, content, yMin, yMax);
        canvas.restore();
    }

    private float dataYMin() {
        float min = Float.MAX_VALUE;
        for (DataSet<?> set : data.getSets()) {
            min = Math.min(min, set.getYMin());
        }
        return min;
    }

    private float dataYMax() {
        float max = -Float.MAX_VALUE;
        for (DataSet<?> set : data.getSets()) {
            max = Math.max(max, set.getYMax());
        }
        return max;
    }

    protected abstract void drawSeries(Canvas canvas, RectF content, float yMin, float yMax);
}
