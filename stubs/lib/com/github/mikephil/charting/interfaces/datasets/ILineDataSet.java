/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
