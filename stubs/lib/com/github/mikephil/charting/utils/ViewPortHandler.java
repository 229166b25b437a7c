/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The area of the chart that its data is drawn in. */
public class ViewPortHandler {
    public final RectF contentRect = new RectF();
}
