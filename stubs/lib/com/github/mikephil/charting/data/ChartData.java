/* Stand-in for MPAndroidChart (not served by any registry): only what the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The data sets of one chart. Value settings made here apply to every set. */
public abstract class ChartData<T> {
    protected final List<T> dataSets;
    protected Typeface valueTypeface;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    /** The stand-in's data set interfaces are markers, so every set is a DataSet. */
    public List<DataSet<?>> getSets() {
        List<DataSet<?>> sets = new ArrayList<>();
        for (T set : dataSets) {
            sets.add((DataSet<?>) set);
        }
        return sets;
    }

    public int getEntryCount() {
        int count = 0;
        for (DataSet<?> set : getSets()) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        for (DataSet<?> set : getSets()) {
            set.setValueFormatter(formatter);
        }
    }

    public void setValueTextSize(float size) {
        for (DataSet<?> set : getSets()) {
            set.setValueTextSize(size);
        }
    }

    public void setValueTextColor(int color) {
        for (DataSet<?> set : getSets()) {
            set.setValueTextColor(color);
        }
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
