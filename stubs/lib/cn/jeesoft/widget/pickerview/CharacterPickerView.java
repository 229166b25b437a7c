/* Stand-in for the picker view library (not served by any registry): only what the app calls. */
package cn.jeesoft.widget.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column wheel: the chosen item in the middle, its neighbours above and below in grey. A tap
 * on the upper half moves to the previous item, on the lower half to the next one; a cyclic wheel
 * wraps around at the ends, another one stops there.
 */
public class CharacterPickerView extends View {
    private final List<String> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean cyclic = true;
    private int current;
    private OnOptionChangedListener listener;

    public CharacterPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPicker(List<String> options) {
        items.clear();
        items.addAll(options);
        current = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Only the first column exists, so option2 and option3 are ignored. */
    public void setCurrentItems(int option1, int option2, int option3) {
        if (option1 >= 0 && option1 < items.size()) {
            current = option1;
            invalidate();
        }
    }

    public int[] getCurrentItems() {
        return new int[]{current, 0, 0};
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !items.isEmpty()) {
            int next = current + (event.getY() < getHeight() / 2f ? -1 : 1);
            if (cyclic) {
                next = (next + items.size()) % items.size();
            }
            if (next >= 0 && next < items.size() && next != current) {
                current = next;
                invalidate();
                if (listener != null) {
                    listener.onOptionChanged(current, 0, 0);
                }
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (paint.getTextSize() * 5);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float line = paint.getTextSize() * 1.6f;
        float middle = getHeight() / 2f + paint.getTextSize() / 3;
        for (int offset = -1; offset <= 1; offset++) {
            int index = current + offset;
            if (cyclic && !items.isEmpty()) {
                index = (index + items.size()) % items.size();
            }
            if (index < 0 || index >= items.size()) {
                continue;
            }
            paint.setColor(offset == 0 ? Color.BLACK : Color.LTGRAY);
            canvas.drawText(items.get(index), getWidth() / 2f, middle + offset * line, paint);
        }
    }
}
