// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls, plus the getters the stand-in BarChart reads.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float mVal;
    private final int mXIndex;

    public BarEntry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() { return mVal; }

    public int getXIndex() { return mXIndex; }
}
