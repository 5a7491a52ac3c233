/*
 * Shows one day of running data for the current account. A circular image picks which total
 * appears in a text field: calories, distance, average speed, time or steps. A date picker steps
 * between days that have runs, a bar chart marks the hours that overlap a run, and a battery icon
 * reflects a stored level. updateDataSet reads run intervals and step-counter rows into mRunList,
 * the day bounds and barRun; updateView turns mRunList into cached display strings, and setData
 * draws barRun. These three run in that order on creation, on each date step and on each global
 * refresh event from EventBus, while the touch handler and updateView share touchIndex to choose
 * the shown value.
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
import com.lanralio.freebee.dao.RunIntervalData;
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

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.MutableInterval;

/**
 * Gives the host its header and popup settings through onAttachGetInfo, and needs the attaching
 * activity to implement IFragmentInteraction.
 */
public class MainRunFragment extends Fragment implements IFragmentInfoProvider {

    private static final String TAG = MainRunFragment.class.getName();

    /**
     * The chooser circle is split into five 52-degree sectors starting at -40 degrees, counted
     * counterclockwise from the rightward horizontal; they cover -40 to 220, and touches between
     * 220 and 320 pick nothing.
     */
    private static final int CIRCLE_CHOOSER_RANGE_COUNT = 5;
    private static final int CIRCLE_CHOOSER_REGION_ANGLE = 52;
    private static final float CIRCLE_CHOOSER_BOT_RIGHT_ANGLE = -40;

    @InjectView(R.id.view_date_picker)
    CalendarPickerHorView mViewDatePicker;
    @InjectView(R.id.img_operation_chooser)
    ImageView mImgOperationChooser;
    @InjectView(R.id.text_run_value_percent)
    TextView mTextStepsValue;
    @InjectView(R.id.barChart)
    BarChart mChart;
    @InjectView(R.id.textViewBattery)
    TextView mTextBattery;
    @InjectView(R.id.imageViewBattery)
    ImageView mImageBattery;

    /**
     * Squared radius of the chooser circle, compared with squared distances so no square root is
     * needed for the bound test.
     */
    private double mCircleChooserRadius2 = 0;
    private float mCircleChooserOriginX = 0;
    private float mCircleChooserOriginY = 0;
    /**
     * Point on the circle edge straight right of the centre; the angle between it and a touch,
     * seen from the centre, gives the touch direction.
     */
    private float mAnchorPointX = 0;
    private float mAnchorPointY = 0;
    /**
     * Sector angle ranges in degrees, indexed by the RangePosition constants.
     */
    private final List<Range<Float>> mRegionAngleRanges = new ArrayList<>();

    /**
     * Display strings cached by updateView, so a touch can switch the shown value without
     * recomputing.
     */
    private String nowSteps = "";
    private String nowTime = "";
    private String nowSpeed = "";
    private String nowDistance = "";
    private String nowCal = "";
    /**
     * Which cached string updateView shows: 0 calories, 1 steps, 2 distance, 3 time, 4 speed; it
     * starts at steps.
     */
    private int touchIndex = 1;
    /**
     * Per-hour values for the shown day: 24 entries when any run ends on that day, otherwise
     * empty; setData only checks whether it has entries and whether each is zero.
     */
    private ArrayList<Integer> barRun = new ArrayList<>();

    /**
     * Day being shown; set to the newest run day on first load and afterwards moved only by the
     * date picker.
     */
    private LocalDate mCurrentDate;
    /**
     * Day of the newest run end and day of the start of the earliest-ending run, or today for both
     * when there are no runs; they bound the date picker's steps.
     */
    private LocalDate mDBUpperDate;
    private LocalDate mDBLowerDate;
    private DateTime mDBLastTime;
    /**
     * Runs of the current account, newest end first; lazy, so it holds an open cursor that
     * updateDataSet closes before replacing it.
     */
    private LazyList<RunInterval> mRunList;
    /**
     * Index into mRunList of the first run on the shown day, where date stepping starts;
     * updateDataSet also uses it as a cursor into that day's runs while building barRun.
     */
    private int nowIndex;

    /**
     * Position id given to newInstance.
     */
    int mPositionId;

    private final HashMap<Integer, Object> mInfo = new HashMap<>();

    private IFragmentInteraction mListener;

    /**
     * Builds the host info map and the sector ranges; with 52-degree steps from -40 the closed
     * ranges are [-40,12], [12,64], [64,116], [116,168] and [168,220], so neighbouring sectors
     * share their end angle.
     */
    public MainRunFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.run);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR, R.color.theme_dark_gray);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT, R.string.time_bar_run);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_COLOR, android.R.color.white);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_TEXT, R.string.time_bar_run);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TOOL_BAR_COLOR, R.color.theme_dark_gray);
        mInfo.put(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT, RunBarFragment.newInstance());

        float originAngle = CIRCLE_CHOOSER_BOT_RIGHT_ANGLE;
        mRegionAngleRanges.clear();
        for (int i = 0; i < CIRCLE_CHOOSER_RANGE_COUNT; i++) {
            mRegionAngleRanges.add(Range.closed(originAngle, originAngle + CIRCLE_CHOOSER_REGION_ANGLE));
            originAngle += CIRCLE_CHOOSER_REGION_ANGLE;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MainRunFragment.
     */
    public static MainRunFragment newInstance(int id) {
        MainRunFragment fragment = new MainRunFragment();
        fragment.setPositionId(id);
        return fragment;
    }

    public void setPositionId(int id) {
        mPositionId = id;
    }

    /**
     * Sector indexes into mRegionAngleRanges, counterclockwise from the lower right; they differ
     * from the touchIndex codes, so DISTANCE is sector 1 but shows value 2.
     */
    public static class RangePosition {
        public static final int BURNED = 0;
        public static final int DISTANCE = 1;
        public static final int AVESPEED = 2;
        public static final int TIME = 3;
        public static final int STEPS = 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main_run, container, false);
        // Runs the generated injector, so the annotated fields are set before any use below.
        ButterKnife.inject(this, rootView);

        mTextStepsValue.setText("0");

        // Posted so it runs after layout, when the image has a width; the view is taken as square,
        // so a width of 200 gives centre (100, 100), squared radius 10000 and anchor (200, 100).
        mImgOperationChooser.post(new Runnable() {
            @Override
            public void run() {
                float originSquare = mImgOperationChooser.getWidth() / 2f;
                mCircleChooserOriginY = mCircleChooserOriginX = originSquare;
                mCircleChooserRadius2 = originSquare * originSquare;

                mAnchorPointX = mImgOperationChooser.getWidth();
                mAnchorPointY = mCircleChooserOriginY;
            }
        });

        mImgOperationChooser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "Touch x/y: " + event.getX() + "/" + event.getY());

                final float touchX = event.getX();
                final float touchY = event.getY();

                double radius2 = mCircleChooserRadius2;
                double touchDistSq = Math.pow(touchX - mCircleChooserOriginX, 2) + Math.pow(touchY - mCircleChooserOriginY, 2);

                // Square in bound
                if (touchDistSq > radius2) {
                    return false;
                }
                // Find angle by Cosinus
                double anchorDistSq = Math.pow(touchX - mAnchorPointX, 2) + Math.pow(touchY - mAnchorPointY, 2);
                // Law of cosines in the triangle centre, anchor, touch: the centre-to-anchor side
                // squared equals the squared radius, so the ratio is the cosine of the angle at
                // the centre. With width 200, a touch at (100, 50) gives (10000 + 2500 - 12500) /
                // 10000 = 0, so 90 degrees. At the exact centre the touch distance is zero, the
                // ratio is NaN and no range matches.
                double angleRatio = (radius2 + touchDistSq - anchorDistSq) / (2 * Math.pow(radius2 * touchDistSq, 0.5));

                double angleRad = Math.acos(angleRatio);
                // acos only returns 0 to 180 degrees; screen y grows downward, so a touch below
                // the centre is made negative to tell the lower half from the upper.
                if (touchY > mCircleChooserOriginY) {
                    angleRad *= -1;
                }
                double angleInDeg = 180 * angleRad / Math.PI;

                Log.d(TAG, "Angle deg: " + angleInDeg);
                // Angles below -40 are moved into 180 to 320 so the ranges run on continuously; a
                // touch straight down, -90, becomes 270 and falls in no sector.
                if (angleInDeg >= (-180) && angleInDeg < CIRCLE_CHOOSER_BOT_RIGHT_ANGLE) {
                    angleInDeg = 360 + angleInDeg;
                }

                // The loop does not stop at a match, so an angle on a shared boundary such as 12
                // runs both sectors' cases and the later one wins.
                for (int i = 0; i < mRegionAngleRanges.size(); i++) {
                    Range<Float> range = mRegionAngleRanges.get(i);
                    if (range.contains((float) angleInDeg)) {
                        // Each case swaps the arrow image, records which value is shown for later
                        // updateView calls and shows its cached string.
                        switch (i) {
                            case RangePosition.BURNED:
                                mImgOperationChooser.setImageResource(R.drawable.run_arrow_calorles);
                                touchIndex = 0;
                                mTextStepsValue.setText(nowCal);
                                break;
                            case RangePosition.DISTANCE:
                                mImgOperationChooser.setImageResource(R.drawable.run_arrow_distance);
                                touchIndex = 2;
                                mTextStepsValue.setText(nowDistance);
                                break;
                            case RangePosition.AVESPEED:
                                mImgOperationChooser.setImageResource(R.drawable.run_arrow_avespeed);
                                touchIndex = 4;
                                mTextStepsValue.setText(nowSpeed);
                                break;
                            case RangePosition.TIME:
                                mImgOperationChooser.setImageResource(R.drawable.run_arrow_time);
                                touchIndex = 3;
                                mTextStepsValue.setText(nowTime);
                                break;
                            case RangePosition.STEPS:
                                mImgOperationChooser.setImageResource(R.drawable.run_arrow_steps);
                                touchIndex = 1;
                                mTextStepsValue.setText(nowSteps);
                                break;
                        }
                    }
                }

                // Returns false, so the touch is not consumed here.
                return false;
            }
        });

        // Steps the shown day to the nearest day with a run within the stored bounds, reloads, and
        // returns the date the picker should display.
        mViewDatePicker.setOnDateChangeListener(new CalendarPickerHorView.OnDateChangeListener() {
            @Override
            public Date onDateChanged(boolean increased) {
                Date newDate;
                // Before updateDataSet has set the bounds, the picker just gets today.
                if (mDBLowerDate == null || mDBUpperDate == null) {
                    newDate = new Date();
                }
                else {
                    LocalDate runDay;
                    int tmpIndex = nowIndex;
                    // mRunList is newest first, so going back searches higher indexes for the
                    // first run ending on an earlier day, and going forward searches lower indexes
                    // for a later day. The search stops past the bounds, leaving mCurrentDate
                    // unchanged when nothing is found.
                    if (!increased) {
                        for (tmpIndex++; tmpIndex < mRunList.size(); tmpIndex++) {
                            runDay = new LocalDate(new DateTime(mRunList.get(tmpIndex).getEndTime()));
                            if (runDay.isBefore(mDBLowerDate)) {
                                break;
                            }
                            else if (runDay.isBefore(mCurrentDate)) {
                                mCurrentDate = runDay;
                                nowIndex = tmpIndex;
                                break;
                            }
                        }
                    }
                    else {
                        for (tmpIndex--; tmpIndex >= 0; tmpIndex--) {
                            runDay = new LocalDate(new DateTime(mRunList.get(tmpIndex).getEndTime()));
                            if (runDay.isAfter(mDBUpperDate)) {
                                break;
                            }
                            else if (runDay.isAfter(mCurrentDate)) {
                                mCurrentDate = runDay;
                                nowIndex = tmpIndex;
                                break;
                            }
                        }
                    }
                    // The same reload as on creation; it runs even when the day did not change.
                    updateDataSet();
                    updateView();
                    setData(24, 10);

                    newDate = mCurrentDate.toDate();
                }
                return newDate;
            }
        });

        // The chart only marks hours: dragging, zoom, highlight, legend and both value axes are
        // turned off, leaving the hour labels on the bottom axis.
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");

        mChart.setMaxVisibleValueCount(1);
        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setHighlightEnabled(false);
        mChart.setClickable(false);
        mChart.setDrawGridBackground(false);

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
        xAxis.setSpaceBetweenLabels(4);

        // Initial load for mCurrentDate, which on first creation becomes the newest run day.
        updateDataSet();
        updateView();
        setData(24, 10);

        return rootView;
    }

    /**
     * Rebuilds the chart from barRun. Each of the first count hours gets a bar of fixed height: 1
     * in gray when its value is zero and 5 in orange otherwise, so height shows only whether the
     * hour had running. barRun must hold at least count entries.
     */
    private void setData(int count, float range) {
        // With no hourly data an empty data set is drawn, clearing earlier bars.
        if(barRun.size()==0) {
            ArrayList<String> xVals = new ArrayList<String>();
            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
            BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
            set1.setBarSpacePercent(5f);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);
            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);
            mChart.setData(data);
            mChart.invalidate();
        }
        else
        {
            // One color per bar, in the same order as the entries.
            int[] colors = new int[count];

            ArrayList<String> xVals = new ArrayList<>();
            int i=0;
            for ( i = 0; i < count; i++) {
                // Labels are the hour numbers, 0 to 23 for 24 bars.
                xVals.add("" + i);
            }

            ArrayList<BarEntry> yVals1 = new ArrayList<>();
            for (i = 0; i < count; i++) {
                if(barRun.get(i)==0) {
                    yVals1.add(new BarEntry(1, i));
                    colors[i] = Color.rgb(220, 220, 220);
                }
                else {
                    yVals1.add(new BarEntry(5, i));
                    colors[i] = Color.rgb(241,167,40);
                }
            }

            BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
            set1.setBarSpacePercent(5f);
            set1.setColors(colors);
            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);
            mChart.setData(data);
            mChart.invalidate();
        }
    }

    /**
     * Reloads the runs, day bounds and per-hour values for mCurrentDate; it must run before
     * updateView and setData, which read mRunList and barRun.
     */
    private void updateDataSet() {
        if (mRunList != null) {
            // Closes the previous lazy list's cursor before it is replaced.
            mRunList.close();
        }
        mRunList = Common.RunIntervalDB.queryBuilder().where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(RunIntervalDao.Properties.EndTime).listLazy();

        if (mRunList != null && mRunList.size() > 0) {
            // The list is sorted by end time descending, so index 0 gives the upper day and the
            // last index gives the lower day from its start time.
            mDBLastTime = new DateTime(mRunList.get(0).getEndTime());
            mDBUpperDate = new LocalDate(mDBLastTime.toDate().getTime());
            mDBLowerDate = new LocalDate(mRunList.get(mRunList.size() - 1).getStartTime());
        }
        else {
            mDBLastTime = new DateTime();
            mDBLowerDate = mDBUpperDate = new LocalDate(mDBLastTime);
        }

        // Only set while still null, so a reload keeps the day the user picked.
        if (mCurrentDate == null) {
            mCurrentDate = mDBUpperDate;
        }

        barRun = new ArrayList<>();

        // Runs ending on the shown day, oldest first, so nowIndex can walk them as the hours
        // advance.
        LazyList<RunInterval> runsToday = Common.RunIntervalDB
                .queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .where(RunIntervalDao.Properties.EndTime.between(Common.truncateTime(mCurrentDate.toDate()), Common.truncateTimeEndDay(mCurrentDate.toDate())))
                .orderAsc(RunIntervalDao.Properties.EndTime)
                .listLazy();
        // Reset so the hourly loop starts at the day's first run; it is pointed back into mRunList
        // after the loop.
        nowIndex = 0;

        // With no run ending that day barRun stays empty and the chart is cleared.
        if(runsToday.size()>0) {
            // For each hour, only the run at nowIndex is tested against the hour from i:00 to
            // i+1:00; an hour with no overlap gets 0.
            for (int i = 0; i < 24; i++) {
                RunInterval runInterval = runsToday.get(nowIndex);

                Calendar cal = Calendar.getInstance();
                cal.setTime(mCurrentDate.toDate());
                cal.set(Calendar.HOUR_OF_DAY, i);

                Calendar calend = Calendar.getInstance();
                calend.setTime(runInterval.getEndTime());

                Interval interval = new Interval(new DateTime(runInterval.getStartTime()), new DateTime(calend.getTime()));
                MutableInterval intervalHour = new MutableInterval(new DateTime(cal.getTime()).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), Hours.ONE);

                // Joda's overlap returns null when the intervals share no time, including when
                // they only touch at an end.
                Interval overlap = interval.overlap(intervalHour);

                if (overlap == null) {
                    barRun.add(0);
                } else {
                    // Step-counter rows stored at the minute of the hour's start and, after adding
                    // one hour, of its end.
                    WalkData walkDataBefore = Common.WalkDataDB
                            .queryBuilder()
                            .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                            .where(WalkDataDao.Properties.Time.eq(Common.truncateMinute(cal.getTime()))).unique();

                    cal.add(Calendar.HOUR_OF_DAY, 1);

                    WalkData walkData = Common.WalkDataDB
                            .queryBuilder()
                            .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                            .where(WalkDataDao.Properties.Time.eq(Common.truncateMinute(cal.getTime()))).unique();

                    // Steps in the hour are the counter at the hour end minus the counter at the
                    // hour start. Example: 1200 then 1850 gives 650. If the end value is lower,
                    // e.g. 300 after 1200, the counter is taken to have restarted and the end
                    // value, 300, is used; so is the end value when no hour-start row is stored.
                    if (walkData != null) {
                        int run;
                        if (walkDataBefore != null && walkData.getSteps() >= walkDataBefore.getSteps())
                            run = (int)(walkData.getSteps() - walkDataBefore.getSteps());
                        else
                            run = walkData.getSteps().intValue();
                        barRun.add(run);
                    } else {
                        // An hour with a run but no stored row at its end gets a fixed 400, which
                        // setData draws as active.
                        barRun.add(400);
                    }
                    // This moves nowIndex past the intervals that end within this hour, so the
                    // next hour tests the first interval that runs on past it.
                    if (nowIndex + 1 < runsToday.size()) {
                        for (int j = nowIndex; j < runsToday.size(); j++) {
                            RunInterval runIntervalC = runsToday.get(j);
                            Calendar calendC = Calendar.getInstance();
                            calendC.setTime(runIntervalC.getEndTime());
                            Interval intervalC = new Interval(new DateTime(runIntervalC.getStartTime()), new DateTime(calendC.getTime()));
                            Interval overlapC = intervalC.overlap(intervalHour);
                            if (overlapC == null || intervalC.getEnd().isAfter(intervalHour.getEnd())) {
                                break;
                            }
                            // nowIndex is capped at the last index, so runsToday.get(nowIndex)
                            // stays valid for the next hour.
                            if (nowIndex + 1 < runsToday.size())
                                nowIndex++;
                        }
                    }
                }
            }
        }
        // Releases the cursor of this day's list.
        runsToday.close();
        // New runs shift mRunList, so nowIndex again points into it at the day shown: the first
        // run that does not end on a later day.
        nowIndex = 0;
        while (nowIndex < mRunList.size() - 1 && new LocalDate(mRunList.get(nowIndex).getEndTime()).isAfter(mCurrentDate)) {
            nowIndex++;
        }
    }

    /**
     * Totals the runs of mRunList that end on the shown day into the cached strings and shows the
     * one chosen by touchIndex. It posts to the UI thread, so the totals are set after it returns,
     * and getActivity needs the fragment attached.
     */
    private void updateView()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Calendar calCur = Calendar.getInstance();
                calCur.setTime(mCurrentDate.toDate());
                mViewDatePicker.setDate(mCurrentDate.toDate());
                int steps = 0;
                int time = 0; // second
                int cal = 0;
                int preCal = 0;
                int dis = 0; //m
                Calendar calPre = (Calendar) calCur.clone();
                calPre.add(Calendar.DAY_OF_YEAR, -1);
                SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                // With this stored flag set, calories are the day's largest burned value minus the
                // previous day's largest: 520 and 300 give 220, while 200 and 300 leave 200.
                // Without it, burned values are summed.
                boolean isA07A09 = settings.getBoolean(Common.SharedPrefKeys.IS_A07_A09, false);
                // Every run is visited, not only those near nowIndex; days are matched by the year
                // and day of year of each run's end time.
                for (int i = 0; i < mRunList.size(); i++) {
                    RunInterval intervalTmp = mRunList.get(i);
                    Calendar calTmp = Calendar.getInstance();
                    calTmp.setTime(intervalTmp.getEndTime());
                    boolean sameDay = (calCur.get(Calendar.YEAR) == calTmp.get(Calendar.YEAR)) &&
                            (calCur.get(Calendar.DAY_OF_YEAR) == calTmp.get(Calendar.DAY_OF_YEAR));
                    if (sameDay) {
                        RunIntervalData data = intervalTmp.getRunIntervalData();
                        steps += data.getSteps();
                        time += data.getDurationSec();
                        if (isA07A09) {
                            if (data.getBurned() > cal)
                                cal = data.getBurned().intValue();
                        }
                        else {
                            cal += data.getBurned();
                        }
                        dis += data.getDistanceMeter();
                    }
                    else {
                        // calPre is the day before, so on 1 January it is 31 December.
                        boolean preDay = (calPre.get(Calendar.YEAR) == calTmp.get(Calendar.YEAR)) &&
                                (calPre.get(Calendar.DAY_OF_YEAR) == calTmp.get(Calendar.DAY_OF_YEAR));
                        if (preDay) {
                            RunIntervalData data = intervalTmp.getRunIntervalData();
                            if (isA07A09)
                                if (data.getBurned() > preCal)
                                    preCal = data.getBurned().intValue();
                        }
                    }
                }

                if (isA07A09) {
                    if (cal - preCal > 0)
                        cal -= preCal;
                }

                nowSteps = steps + "";
                nowCal = cal + "";
                // Meters to kilometres with one decimal: 2340 m gives 2.3.
                nowDistance = String.format("%.1f", (float) dis / 1000.0);
                nowTime = "";
                // An hour or more shows hours and minutes and drops seconds, so 3725 s gives 1h2m.
                // Under an hour shows minutes and seconds, so 125 s gives 2m5s. Under a minute
                // shows seconds, so 45 s gives 45s.
                if (time >= 60 * 60) {
                    nowTime += (time / (60 * 60) + "h");
                    if (time % (60 * 60) > 0)
                        nowTime += ((time - (time / (60 * 60)) * (60 * 60)) / 60 + "m");
                }
                else if (time >= 60) {
                    nowTime += (time / 60 + "m");
                    if (time % 60 > 0)
                        nowTime += (time - (time / 60) * 60 + "s");
                }
                else {
                    nowTime += (time + "s");
                }

                nowSpeed = "" + String.format("%.1f", (float) dis / 1000.0 / ((float) time / 3600.0));

                // Average speed in km/h: 5000 m in 1800 s gives 10.0; a zero time shows 0.0
                // instead of dividing by zero.
                if (time == 0)
                    nowSpeed = "0.0";
                else
                    nowSpeed = "" + String.format("%.1f", (float) dis / 1000.0 / ((float) time / 3600.0));
                // Refreshes the shown text with the new totals for the current selection.
                switch (touchIndex) {
                    case 0:
                        mTextStepsValue.setText(nowCal);
                        break;
                    case 1:
                        mTextStepsValue.setText(nowSteps);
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
     * Reads the stored battery percentage, 100 when absent, and picks an icon by band: above 85,
     * 60, 40 and 10, else the empty icon. Icon and text are hidden above 40 and shown from 40
     * down, so 50 picks the half icon but stays hidden, while 30 shows the quarter icon and 30%.
     */
    private void changeBattery() {
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        int batteryValue = settings.getInt("BATTERY_VALUE", 100);
        // %% writes a literal percent sign.
        mTextBattery.setText(String.format("%d%%", batteryValue));

        if (batteryValue > 85) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power100);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 60) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power75);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 40) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power50);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 10) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power25);
            mImageBattery.setVisibility(View.VISIBLE);
            mTextBattery.setVisibility(View.VISIBLE);
        }
        else {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power0);
            mImageBattery.setVisibility(View.VISIBLE);
            mTextBattery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration is guarded because the fragment can be attached again without a new
        // instance, and EventBus refuses a second registration of the same subscriber.
        try {
            mListener = (IFragmentInteraction) activity;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity when it does not implement the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistered so the bus stops delivering events to a detached fragment.
            EventBus.getDefault().unregister(this);
        }
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the battery display each time the fragment returns to the foreground.
        changeBattery();
    }

    /**
     * EventBus delivers posted Message objects to this method by its name onEvent. A refresh
     * reloads and redraws directly, while a battery change is handed to batteryHandler.
     */
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE:
                // run data changed
                updateDataSet();
                updateView();
                setData(24, 10);
                break;
            case Common.EventMsgId.MainThread.GLOBAL_CHANGE_BATTERY:
                // battery level changed
                Message msgBattery = new Message();
                // Code 1 is the only one batteryHandler acts on.
                msgBattery.what = 1;
                batteryHandler.sendMessage(msgBattery);
                break;
        }
    }

    /**
     * Created with the no-argument constructor while the fragment is constructed, so it is bound
     * to that thread's looper and runs changeBattery there.
     */
    private Handler batteryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    changeBattery();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        // Returns the live map built in the constructor, not a copy.
        return mInfo;
    }
}
