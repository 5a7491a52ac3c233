// Small stand-in for the MPAndroidChart 2.x BarChart, written for this project.
// It holds only the members the app calls. It is a plain View that draws the bars of its BarData:
// one bar per entry in its x slot (bars of several data sets side by side), heights scaled from
// zero to the largest value, each entry coloured by its data set's colours in turn, and the
// non-empty x labels along the x axis. The other setters store their value; legend, y axes,
// grid lines, description, touch and zoom are not drawn or handled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;
import java.util.Locale;

public class BarChart extends View {
    private static final float LABEL_TEXT_SIZE_DP = 10f;

    private final Legend mLegend = new Legend();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackPaint = new Paint();

    private BarData mData;
    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private String mDescription = "";
    private int mMaxVisibleValueCount = 100;
    private boolean mPinchZoom = false;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mHighlightEnabled = true;
    private boolean mDrawGridBackground = true;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBarPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(Color.DKGRAY);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mBackPaint.setColor(Color.rgb(240, 240, 240));
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() { return mData; }

    public Legend getLegend() { return mLegend; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public XAxis getXAxis() { return mXAxis; }

    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }

    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }

    public void setDescription(String desc) { mDescription = desc; }

    /** Entry values are drawn only while the chart holds no more entries than this. */
    public void setMaxVisibleValueCount(int count) { mMaxVisibleValueCount = count; }

    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }

    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarData data = mData;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (data == null || right <= left || bottom <= top) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        List<String> xVals = data.getXVals();

        // Slot count and scale: every x label and every entry's x index gets a slot.
        int slots = xVals.size();
        int entries = 0;
        float max = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getYVals()) {
                slots = Math.max(slots, e.getXIndex() + 1);
                max = Math.max(max, e.getVal());
                entries++;
            }
        }
        if (slots == 0) {
            return;
        }

        // Room for the x labels, at the top or the bottom.
        boolean hasLabel = false;
        for (String s : xVals) {
            hasLabel |= (s != null && s.length() > 0);
        }
        boolean drawLabels = mXAxis.isEnabled() && hasLabel;
        mTextPaint.setTextSize(LABEL_TEXT_SIZE_DP * density);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float labelHeight = drawLabels ? (fm.descent - fm.ascent) + 4f * density : 0f;
        boolean labelsOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float labelTop = labelsOnTop ? top : bottom - labelHeight;
        float chartTop = labelsOnTop ? top + labelHeight : top;
        float chartBottom = labelsOnTop ? bottom : bottom - labelHeight;

        // Room for values drawn above the bars.
        boolean drawValues = entries > 0 && entries <= mMaxVisibleValueCount;
        mValuePaint.setTextSize(data.getValueTextSize() * density);
        Paint.FontMetrics vfm = mValuePaint.getFontMetrics();
        float valueHeight = vfm.descent - vfm.ascent;
        if (drawValues && mDrawValueAboveBar) {
            chartTop += valueHeight;
        }
        if (chartBottom <= chartTop) {
            return;
        }
        if (mDrawGridBackground) {
            canvas.drawRect(left, chartTop, right, chartBottom, mBackPaint);
        }

        float slotWidth = (right - left) / slots;
        int setCount = data.getDataSetCount();
        for (int s = 0; s < setCount; s++) {
            BarDataSet set = data.getDataSets().get(s);
            float space = Math.max(0f, Math.min(1f, set.getBarSpace()));
            float barWidth = slotWidth * (1f - space) / setCount;
            List<BarEntry> yVals = set.getYVals();
            for (int i = 0; i < yVals.size(); i++) {
                BarEntry e = yVals.get(i);
                float x0 = left + e.getXIndex() * slotWidth + slotWidth * space / 2f + s * barWidth;
                float h = max > 0f ? (chartBottom - chartTop) * Math.max(0f, e.getVal()) / max : 0f;
                if (mDrawBarShadow) {
                    canvas.drawRect(x0, chartTop, x0 + barWidth, chartBottom, mBackPaint);
                }
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(x0, chartBottom - h, x0 + barWidth, chartBottom, mBarPaint);
                if (drawValues) {
                    float y = mDrawValueAboveBar ? chartBottom - h - vfm.descent : chartBottom - h - vfm.ascent;
                    canvas.drawText(formatValue(e.getVal()), x0 + barWidth / 2f, y, mValuePaint);
                }
            }
        }

        if (drawLabels) {
            // Centre each non-empty label under its slot; skip one that would come closer to the
            // previous drawn label than the set number of characters.
            float gap = mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("h");
            float lastRight = -Float.MAX_VALUE;
            float baseline = labelTop + 2f * density - fm.ascent;
            for (int i = 0; i < xVals.size(); i++) {
                String label = xVals.get(i);
                if (label == null || label.length() == 0) {
                    continue;
                }
                float half = mTextPaint.measureText(label) / 2f;
                float cx = left + (i + 0.5f) * slotWidth;
                if (cx - half < lastRight + gap) {
                    continue;
                }
                canvas.drawText(label, cx, baseline, mTextPaint);
                lastRight = cx + half;
            }
        }
    }

    private static String formatValue(float v) {
        return (v == (long) v) ? String.valueOf((long) v) : String.format(Locale.getDefault(), "%.1f", v);
    }
}
