// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls, plus the getters the stand-in BarChart reads.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;
    private float mValueTextSize = 10f;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = (xVals == null) ? new ArrayList<String>() : xVals;
        mDataSets = (dataSets == null) ? new ArrayList<BarDataSet>() : dataSets;
    }

    public List<String> getXVals() { return mXVals; }

    public int getXValCount() { return mXVals.size(); }

    public List<BarDataSet> getDataSets() { return mDataSets; }

    public int getDataSetCount() { return mDataSets.size(); }

    /** Text size of the entry values, in dp. */
    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getValueTextSize() { return mValueTextSize; }
}
