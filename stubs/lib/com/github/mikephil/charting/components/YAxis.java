// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls. The stand-in BarChart draws no y axis; heights are
// scaled from zero to the largest entry value.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean mEnabled = true;
    private boolean mDrawGridLines = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean isEnabled() { return mEnabled; }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
}
