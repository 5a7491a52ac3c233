// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls, plus the getters the stand-in BarChart reads.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> mYVals;
    private final String mLabel;
    private int[] mColors = { Color.rgb(140, 234, 255) };
    private float mBarSpacePercent = 15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = (yVals == null) ? new ArrayList<BarEntry>() : yVals;
        mLabel = label;
    }

    public List<BarEntry> getYVals() { return mYVals; }

    public int getEntryCount() { return mYVals.size(); }

    public String getLabel() { return mLabel; }

    /** Share of each x slot left empty beside the bars, in percent (0..100). */
    public void setBarSpacePercent(float percent) { mBarSpacePercent = percent; }

    /** The bar space as a fraction (0..1). */
    public float getBarSpace() { return mBarSpacePercent / 100f; }

    /** Colours used in turn, entry by entry. An empty or null array keeps the current colours. */
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            mColors = colors.clone();
        }
    }

    public int[] getColors() { return mColors.clone(); }

    /** The colour of the entry at this position; the colours repeat when there are fewer of them. */
    public int getColor(int index) { return mColors[Math.abs(index) % mColors.length]; }
}
