package kr.co.dorlavio.alexplus.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawn in the app's Noto font.
 */
public class NotoTextView extends AppCompatTextView {

    private static Typeface noto;

    public NotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getNoto(context), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }

    /**
     * Loaded once and shared by every Noto widget.
     */
    static Typeface getNoto(Context context) {
        if (noto == null) {
            noto = Typeface.createFromAsset(context.getAssets(), "NotoSansKR-Regular.otf");
        }
        return noto;
    }
}
