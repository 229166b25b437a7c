/*
 * Applies the shared Noto typeface from NotoTextView.getNoto and keeps the style given in XML, or
 * NORMAL when no typeface is set.
 */
package kr.co.dorlavio.alexplus.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button drawn in the app's Noto font.
 */
public class NotoButton extends AppCompatButton {

    public NotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(NotoTextView.getNoto(context), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
