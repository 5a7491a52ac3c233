// Small stand-in for the MPAndroidChart 2.x class of the same name, written for this project.
// It holds only the members the app calls. The stand-in BarChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean isEnabled() { return mEnabled; }
}
