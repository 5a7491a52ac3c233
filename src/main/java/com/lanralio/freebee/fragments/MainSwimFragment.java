/*
 * Shows a swim summary screen: a circular chooser image whose touched sector picks which metric
 * (calories, stroke, distance, speed or time) appears in one text view, plus a horizontal date
 * picker, a bar chart of random sample values and a battery indicator. onCreateView injects the
 * views, measures the chooser after layout, installs the touch and date listeners, styles the
 * chart and fills it through updateView and setData. The shared touchIndex links the touch handler
 * and updateView, which both map it to the same now* strings. Battery changes arrive as EventBus
 * messages while the fragment is attached and are relayed through a Handler to changeBattery,
 * which also runs on every resume.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;
import com.lanralio.freebee.views.CalendarPickerHorView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.common.collect.Range;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.MutableInterval;

/**
 * Supplies its title, colors and popup fragment to the host through onAttachGetInfo; the host
 * activity must implement IFragmentInteraction or attaching fails.
 */
public class MainSwimFragment extends Fragment implements IFragmentInfoProvider
{
    @SuppressWarnings("unused")
    private static final String TAG = MainSwimFragment.class.getName();

    @InjectView(R.id.view_date_picker) CalendarPickerHorView mViewDatePicker;
    @InjectView(R.id.img_operation_chooser) ImageView mImgOperationChooser;
    /**
     * Bound to text_run_value_percent; shows whichever metric touchIndex selects.
     */
    @InjectView(R.id.text_run_value_percent) TextView mTextStepsValue;
    @InjectView(R.id.barChart) BarChart mChart;

    @InjectView(R.id.textViewBattery) TextView mTextBattery;
    @InjectView(R.id.imageViewBattery) ImageView mImageBattery;

    /**
     * The chooser is split into five equal 52-degree sectors starting at -40 degrees and measured
     * counter-clockwise from the right, so together they span -40 to 220 degrees.
     */
    private static final int CIRCLE_CHOOSER_RANGE_COUNT = 5;
    private static final int CIRCLE_CHOOSER_REGION_ANGLE = 52;
    private static final float CIRCLE_CHOOSER_BOT_RIGHT_ANGLE = -40.0f;

    /**
     * Sector indices into mRegionAngleRanges, in counter-clockwise order from the lower right;
     * they are not the same codes as touchIndex.
     */
    public static class RangePosition {
        public static final int BURNED = 0;
        public static final int DISTANCE = 1;
        public static final int AVESPEED = 2;
        public static final int TIME = 3;
        public static final int STROKE = 4;

    }
    private IFragmentInteraction mListener;
    /**
     * Squared radius and center of the chooser in the view's own pixel coordinates; they stay zero
     * until the posted layout callback fills them, so early touches are rejected.
     */
    private double mCircleChooserRadius2 = 0.0;
    private float mCircleChooserOriginX = 0.0f;
    private float mCircleChooserOriginY = 0.0f;
    /**
     * Rightmost point on the horizontal line through the center; a touch's angle is measured from
     * the ray toward this point.
     */
    private float mAnchorPointX = 0.0f;
    private float mAnchorPointY = 0.0f;
    /**
     * Closed ranges, so neighbouring sectors share their boundary angle; a touch exactly on one
     * matches both, and the later sector wins in the loop.
     */
    private final List<Range<Float>> mRegionAngleRanges = new ArrayList<>();

    /**
     * Display strings for each metric, filled by updateView and shown when the matching sector is
     * touched.
     */
    private String nowStroke="";
    private String nowTime="";
    private String nowSpeed="";
    private String nowDistance="";
    private String nowCal="";
    /**
     * Which metric the text view shows: 0 calories, 1 stroke, 2 distance, 3 time, 4 speed. It
     * starts on stroke.
     */
    private int touchIndex=1;
    /**
     * Per-hour values built by updateDataSet, one for each hour of mCurrentDate.
     */
    private ArrayList<Integer> barRun = new ArrayList<>();

    /**
     * Bounds of the stored run history and the day being viewed; updateDataSet sets them, and the
     * date listener only moves mCurrentDate while both bounds are non-null.
     */
    private DateTime mDBLastTime;
    private LocalDate mDBLowerDate;
    private LocalDate mDBUpperDate;
    private LocalDate mCurrentDate;

    /**
     * Position in mRunList of the run shown for mCurrentDate; the list is newest first, so larger
     * indices are older runs.
     */
    private int nowIndex;
    private LazyList<RunInterval> mRunList;

    /**
     * Info handed to the host; the instance initializer below fills it and also builds the sector
     * ranges, once for each fragment instance.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<>();
    {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.swim);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR, R.color.theme_dark_blue);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT, R.string.time_bar_swim);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_COLOR, R.color.yellow);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_TEXT, R.string.time_bar_swim);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TOOL_BAR_COLOR, R.color.theme_dark_blue);
        // A new popup fragment is created for every instance of this fragment.
        mInfo.put(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT, TimeBarSwimFragment.newInstance());
        mRegionAngleRanges.clear();
        // Starting at -40 and adding 52 each time gives [-40,12], [12,64], [64,116], [116,168] and
        // [168,220].
        float startPoint=CIRCLE_CHOOSER_BOT_RIGHT_ANGLE;
        for(int i=0; i < CIRCLE_CHOOSER_RANGE_COUNT; i++) {
            mRegionAngleRanges.add(Range.closed(startPoint, startPoint + CIRCLE_CHOOSER_REGION_ANGLE));
            startPoint += CIRCLE_CHOOSER_REGION_ANGLE;
        }
    }

    int mPositionId;
    public MainSwimFragment() {
        // Required empty public constructor
    }
    public static MainSwimFragment newInstance(int positionId) {
        MainSwimFragment fragment = new MainSwimFragment();
        // The id is set on the field directly rather than passed through setArguments.
        fragment.setPositionId(positionId);
        return fragment;
    }
    public void setPositionId(int id) {
        this.mPositionId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_swim, container, false);

        // Must run before any view field is used; it fills the @InjectView fields through the
        // generated injector.
        ButterKnife.inject(this, view);

        mTextStepsValue.setText("0");
        // To prevent get a not calculated width, do calculation on post
        mImgOperationChooser.post(new Runnable() {
            @Override
            public void run() {
                // Assumes a square image: the center is (r, r) with r half the width, and the
                // anchor is the right edge at center height, so the origin-to-anchor distance
                // equals r. For example, width 200 gives origin (100,100), radius2 10000 and
                // anchor (200,100).
                float r = mImgOperationChooser.getWidth() / 2.0f;
                mCircleChooserOriginX = mCircleChooserOriginY = r;
                mCircleChooserRadius2 = r * r;
                mAnchorPointX = mImgOperationChooser.getWidth();
                mAnchorPointY = mCircleChooserOriginY;

            }
        });

        mImgOperationChooser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "Touch x/y: " + event.getX() + "/" + event.getY());

                float touchX = event.getX();
                float touchY = event.getY();
                double r2 = mCircleChooserRadius2;
                double x2y2 = Math.pow(touchX - mCircleChooserOriginX, 2) + Math.pow(touchY - mCircleChooserOriginY, 2);
                // Touches outside the circle are ignored; before the posted callback runs the
                // radius is zero, so any touch away from the origin ends here.
                if (x2y2 > r2) {
                    return false;
                }
                double d2 = Math.pow(touchX - mAnchorPointX, 2) + Math.pow(touchY - mAnchorPointY, 2);

                // Law of cosines on the triangle origin, anchor, touch: the sides from the origin
                // are r and sqrt(x2y2) and the opposite side is sqrt(d2), which gives the cosine
                // of the angle between the rightward ray and the touch. A touch exactly at the
                // center makes this 0/0, yielding NaN, which no range contains.
                double cosx = (r2 + x2y2 - d2)/(2 * Math.pow(r2*x2y2, 0.5));
                // acos yields 0 to 180 degrees; screen y grows downward, so negating touches below
                // the center gives -180 to 180 counter-clockwise from the right.
                double rad = Math.acos(cosx);
                if (touchY > mCircleChooserOriginY) {
                    // reverse angle for the bottom half circle
                    rad = -rad;
                }
                double angle = rad * 180 / Math.PI;
                Log.d(TAG, "Angle deg: "+ angle);

                // Shifts angles below -40 into 180 to 320 so the last sector can run past 180; for
                // example, -170 becomes 190 and falls in [168,220]. Angles strictly between -140
                // and -40 become 220 to 320 and match no sector, so the current selection stays.
                if (angle >= -180 && angle < CIRCLE_CHOOSER_BOT_RIGHT_ANGLE) {
                    // Add 360 to make the PI end angle of the bot left half circle
                    angle += 360;
                }
                // Worked example: a touch straight above the center gives 90 degrees, which lies
                // inside [64,116] at index AVESPEED, so the speed string is shown and touchIndex
                // becomes 4.
                for(int i = 0; i < mRegionAngleRanges.size(); i++) {
                    Range<Float> range = mRegionAngleRanges.get(i);
                    if (range.contains((float)angle)) {
                        // Each case sets touchIndex to the code that updateView's switch uses for
                        // the same metric, so the chosen metric survives a refresh; the two
                        // mappings must change together.
                        switch (i) {
                            case RangePosition.BURNED: {
                                mImgOperationChooser.setImageResource(R.drawable.swim_calories_goal);
                                touchIndex=0;
                                mTextStepsValue.setText(nowCal);
                                break;
                            }
                            case RangePosition.DISTANCE: {
                                mImgOperationChooser.setImageResource(R.drawable.swim_distance_goal);
                                touchIndex=2;
                                mTextStepsValue.setText(nowDistance);
                                break;
                            }
                            case RangePosition.AVESPEED: {
                                mImgOperationChooser.setImageResource(R.drawable.swim_speed_goal);
                                touchIndex=4;
                                mTextStepsValue.setText(nowSpeed);
                                break;
                            }
                            case RangePosition.TIME: {
                                mImgOperationChooser.setImageResource(R.drawable.swim_swimtime_goal);
                                touchIndex=3;
                                mTextStepsValue.setText(nowTime);
                                break;
                            }
                            case RangePosition.STROKE: {
                                mImgOperationChooser.setImageResource(R.drawable.swim_stroke_goal);
                                touchIndex=1;
                                mTextStepsValue.setText(nowStroke);
                                break;
                            }
                        }
                    }
                }

                // Returning false leaves the event unconsumed, so other handling on the view still
                // runs.
                return false;
            }
        });

        // Steps through days that have runs rather than through calendar days, and returns the
        // date the picker should show.
        mViewDatePicker.setOnDateChangeListener(new CalendarPickerHorView.OnDateChangeListener() {
            @Override
            public Date onDateChanged(boolean isForward) {
                Date d = new Date();
                // Until updateDataSet has set both bounds, no stepping happens and the current
                // time is returned.
                if (mDBLowerDate != null && mDBUpperDate != null) {
                    // Going backward, later indices are older runs. The loop does not stop at the
                    // first earlier day, so mCurrentDate keeps moving to each strictly earlier run
                    // day and ends on the oldest one reached before a run falls before
                    // mDBLowerDate.
                    if (!isForward) {
                        int tmpIndex = nowIndex;
                        tmpIndex++;
                        LocalDate runDay;
                        for (; tmpIndex < mRunList.size(); tmpIndex++) {
                            runDay = new LocalDate(new DateTime(mRunList.get(tmpIndex).getEndTime()));
                            if (runDay.isBefore(mDBLowerDate)) {
                                break;
                            }
                            if (runDay.isBefore(mCurrentDate)) {
                                mCurrentDate = runDay;
                                nowIndex = tmpIndex;
                            }
                        }
                    } else {
                        // Going forward mirrors this toward index 0, moving mCurrentDate to each
                        // strictly later run day until a run passes mDBUpperDate.
                        int tmpIndex = nowIndex;
                        tmpIndex--;
                        LocalDate runDay;
                        for (; tmpIndex >= 0; tmpIndex--) {
                            runDay = new LocalDate(new DateTime(mRunList.get(tmpIndex).getEndTime()));
                            if (runDay.isAfter(mDBUpperDate)) {
                                break;
                            }
                            if (runDay.isAfter(mCurrentDate)) {
                                mCurrentDate = runDay;
                                nowIndex = tmpIndex;
                            }
                        }
                    }
                    // updateView runs its body through runOnUiThread; when this is called on the
                    // UI thread that happens at once, resetting mCurrentDate to today before it is
                    // returned below.
                    updateView();
                    d = mCurrentDate.toDate();
                }
                return d;
            }
        });

        // The chart is display only: zoom, drag, scale, highlight and clicks are all switched off,
        // and the legend and both Y axes are hidden below.
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(1);
        mChart.setPinchZoom(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setHighlightEnabled(false);
        mChart.setClickable(false);
        mChart.setDrawGridBackground(false);

        //모든 설명줄
        Legend l = mChart.getLegend();
        l.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setEnabled(false);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        //xAxis에 보여지는 설명줄
        xAxis.setSpaceBetweenLabels(4);

        // updateView fills the metric strings before setData draws the chart.
        updateView();
        setData(340, 10);

        return view;
    }

    /**
     * Builds count bars in one shared color. Zero bars at 0-9, 109-118, 219-228 and from 329 on
     * frame three blocks of random heights from 10 to 59. With count 340 the blocks are 10-108,
     * 119-218 and 229-328, and the three x labels sit at 59, 169 and 279, near each block's
     * middle; every other label is empty, so only those three show.
     */
    private void setData(int count, float range) {
        int colors[] = new int[count];

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            if(i==59) {
                xVals.add("3/28");
            }
            else if(i==169) {
                xVals.add("3/29");
            }
            else if(i==279){
                xVals.add("3/30");
            }
            else
                xVals.add("");
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int i = 0; i < count; i++) {
            colors[i]=Color.rgb(110,105,255);// default 색

            // Zero bars frame three blocks of random sample values
            if (i < 10) {
                yVals1.add(new BarEntry(0,i));
            }
            else if (i<109) {
                int k1 = new Random().nextInt(50) + 10;//0~49 +10의 랜덤한수
                yVals1.add(new BarEntry(k1, i));
            }
            else if (i<119) {
                yVals1.add(new BarEntry(0,i));
            }
            else if (i<219) {
                int k1 = new Random().nextInt(50) + 10;//0~49 +10의 랜덤한수
                yVals1.add(new BarEntry(k1, i));
            }
            else if (i<229) {
                yVals1.add(new BarEntry(0,i));
            }
            else if (i<329) {
                int k1 = new Random().nextInt(50) + 10;//0~49 +10의 랜덤한수
                yVals1.add(new BarEntry(k1, i));
            }
            else {
                yVals1.add(new BarEntry(0,i));
            }
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(5);//가까운정도
        // One color per entry; all are equal here, so changing a single bar's color means changing
        // its slot in colors.
        set1.setColors(colors);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        // Entries are matched to xVals by their x index, so both lists hold count items.
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        // Replacing the data and invalidating redraws the chart.
        mChart.setData(data);
        mChart.invalidate();
    }

    /**
     * Loads the current account's runs newest first, derives the date bounds, then fills barRun
     * with 24 hourly values for mCurrentDate. With no runs, both bounds become today. mCurrentDate
     * is given a default only the first time: the newest run's day, at index 0.
     */
    private void updateDataSet() {
        mRunList = Common.RunIntervalDB.queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(RunIntervalDao.Properties.EndTime)
                .listLazy();
        if (mRunList != null && mRunList.size() > 0) {
            mDBLastTime = new DateTime(mRunList.get(0).getEndTime());
            mDBUpperDate = new LocalDate(mDBLastTime.toDate().getTime());
            // The list is newest first, so its last element is the oldest run, and that run's
            // start time gives the lower bound.
            mDBLowerDate = new LocalDate(mRunList.get(mRunList.size() - 1).getStartTime());
        }
        else {
            mDBLastTime = new DateTime();
            mDBLowerDate = new LocalDate(mDBLastTime);
            mDBUpperDate = new LocalDate(mDBLastTime);
        }
        if(mCurrentDate == null) {
            nowIndex = 0;
            mCurrentDate = mDBUpperDate;
        }
        barRun = new ArrayList<>();
        // Runs whose end time lies within mCurrentDate, from the start to the end of that day as
        // computed by Common.
        final LazyList<RunInterval> runsToday = Common.RunIntervalDB.queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .where(RunIntervalDao.Properties.EndTime.between(Common.truncateTime(mCurrentDate.toDate()), Common.truncateTimeEndDay(mCurrentDate.toDate())))
                .orderDesc(RunIntervalDao.Properties.EndTime)
                .listLazy();
        // A day with no runs leaves barRun empty rather than holding 24 zeros.
        if(runsToday.size() > 0) {
            for (int i = 0; i < 24; i++) {
                // The same run, at nowIndex in the day's list, is checked against every hour.
                RunInterval runInterval = runsToday.get(nowIndex);
                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentDate.toDate());
                cal.set(Calendar.HOUR_OF_DAY, i);
                Calendar calend = Calendar.getInstance();
                calend.setTime(runInterval.getEndTime());

                Interval interval = new Interval(new DateTime(runInterval.getStartTime()), new DateTime(calend.getTime()));
                // One-hour window starting at hour i of mCurrentDate, truncated to the whole hour.
                MutableInterval intervalHour = new MutableInterval(new DateTime(cal.getTime()).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), Hours.ONE);
                Interval overlap = interval.overlap(intervalHour);
                // Hours the run does not touch get 0.
                if (overlap == null) {
                    barRun.add(0);
                } else {
                    // An hour's value is the step-count difference between the WalkData records at
                    // the hour's start and one hour later; cal is advanced in place for the second
                    // lookup but rebuilt on the next iteration.
                    WalkData walkDataBefore = Common.WalkDataDB.queryBuilder()
                            .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                            .where(WalkDataDao.Properties.Time.eq(Common.truncateMinute(cal.getTime())))
                            .unique();
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                    WalkData walkData = Common.WalkDataDB.queryBuilder()
                            .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                            .where(WalkDataDao.Properties.Time.eq(Common.truncateMinute(cal.getTime())))
                            .unique();
                    // If the later count is lower, the later count alone is used: for example,
                    // 1200 then 1500 gives 300, while 1500 then 200 gives 200. With no later
                    // record the hour gets 400.
                    if (walkData != null) {
                        if (walkData.getSteps() >= walkDataBefore.getSteps())
                            barRun.add((int)(walkData.getSteps() - walkDataBefore.getSteps()));
                        else
                            barRun.add(walkData.getSteps().intValue());
                    } else
                        barRun.add(400);
                }

            }
        }
    }

    /**
     * Posts to the UI thread, which sets the picker to today, fills the five metric strings with
     * fixed values and shows the one selected by touchIndex; with the initial touchIndex 1 the
     * text shows the stroke string.
     */
    private void updateView() {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mCurrentDate = new LocalDate();//일단 수영을 위해서 날짜를 오늘로 고정
                mViewDatePicker.setDate(mCurrentDate.toDate());

                nowStroke="1400";
                nowTime="1h30m";
                nowSpeed="4.8";
                nowDistance="1000";
                nowCal="1200";
                switch(touchIndex){
                    case 0:
                        mTextStepsValue.setText(nowCal);
                        break;
                    case 1:
                        mTextStepsValue.setText(nowStroke);
                        break;
                    case 2:
                        mTextStepsValue.setText(nowDistance);
                        break;
                    case 3:
                        mTextStepsValue.setText(nowTime);
                        break;
                    case 4:
                        mTextStepsValue.setText(nowSpeed);
                        break;
                }

            }
        });

    }
    /**
     * Reads the level stored in shared preferences named after the app (100 if absent) and picks
     * an icon by strict thresholds: above 85 full, 61-85 the 75 icon, 41-60 the 50 icon, 11-40 the
     * 25 icon, and 10 or less empty. For example, 85 shows the 75 icon.
     */
    private void changeBattery()
    {
        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        int batteryValue = pref.getInt("BATTERY_VALUE", 100);
        // %% prints a literal percent sign, so 70 shows as 70%.
        mTextBattery.setText(String.format("%d%%", batteryValue));
        if(batteryValue > 85) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power100);
        }
        else if(batteryValue > 60) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power75);
        }
        else if(batteryValue > 40) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power50);
        }
        else if(batteryValue > 10) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power25);
        }
        else {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power0);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement IFragmentInteraction; otherwise the cast fails and is rethrown
        // with a message naming the activity.
        try {
            mListener = (IFragmentInteraction) activity;
            // Registration is skipped when already registered, since EventBus rejects a second
            // registration of the same subscriber.
            if(!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        // Pairs with onAttach so no battery events arrive once the fragment has no activity.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on each resume so that a level saved while the fragment was hidden is shown.
        changeBattery();
    }

    /**
     * EventBus calls this for posted Message objects; only the battery id is handled and others
     * are ignored. The work goes to batteryHandler instead of being done here, because this method
     * may run on the posting thread.
     */
    public void onEvent(Message msg)
    {
        switch(msg.what) {
            // battery level changed
            case Common.EventMsgId.MainThread.GLOBAL_CHANGE_BATTERY: {
                Message msg1 = new Message();
                // 1 is the code that batteryHandler's switch reacts to.
                msg1.what = 1;
                batteryHandler.sendMessage(msg1);
                break;
            }
        }
    }

    /**
     * Created with the no-argument constructor as a field, so it is tied to the Looper of the
     * thread that constructs the fragment; changeBattery therefore runs on that thread when it
     * touches the views.
     */
    private Handler batteryHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                    changeBattery();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public HashMap<Integer, Object> onAttachGetInfo()
    {
        // Returns the map itself, so any change the caller makes alters this fragment's info.
        return mInfo;
    }
}
