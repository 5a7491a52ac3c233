// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls, plus the getters the stand-in BarChart reads.
package com.github.mikephil.charting.components;

public class XAxis {
    /** Where the x labels go. The stand-in BarChart puts them at the top for TOP, else at the bottom. */
    public enum XAxisPosition { TOP, BOTTOM }

    private boolean mEnabled = true;
    private boolean mDrawGridLines = true;
    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mSpaceBetweenLabels = 4;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean isEnabled() { return mEnabled; }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setPosition(XAxisPosition position) { mPosition = position; }

    public XAxisPosition getPosition() { return mPosition; }

    /** Minimum gap between two drawn labels, in characters. Labels that would come closer are skipped. */
    public void setSpaceBetweenLabels(int characters) { mSpaceBetweenLabels = characters; }

    public int getSpaceBetweenLabels() { return mSpaceBetweenLabels; }
}
