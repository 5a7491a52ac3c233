/*
 * Shows one day of sleep for the current account: the total against an hourly goal as text and a
 * circle angle, an hourly bar chart of awake time, a date picker that steps between days that have
 * records, and a battery indicator. Interval records are loaded lazily, newest end first.
 * initTimeIfNeed picks the shown day and its bounds from them, updateDataSet sums that day and
 * fills barSleep, and setData turns barSleep into chart bars. A background path waits for a
 * Bluetooth session, requests one daily total per day up to today, queues the replies through the
 * handler callback, and stores them once a latch opens or times out. EventBus messages, received
 * only while the fragment is resumed, refresh the battery indicator or reload all records.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.bluetooth.IProductHelper;
import com.lanralio.freebee.dao.SleepData;
import com.lanralio.freebee.dao.SleepDataDao;
import com.lanralio.freebee.dao.SleepDataDay;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.SleepIntervalDataDao;
import com.lanralio.freebee.views.CalendarPickerHorView;
import com.lanralio.freebee.views.CircleAnimatorView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.MutableInterval;

/**
 * Acts as an IFragmentInfoProvider by handing its host the mInfo map built in the constructor.
 */
public class MainSleepFragment extends Fragment implements IFragmentInfoProvider {

    @InjectView(R.id.surface_circle_canvas)
    CircleAnimatorView mCircleAnimator;
    @InjectView(R.id.view_date_picker)
    CalendarPickerHorView mDatePicker;
    @InjectView(R.id.text_sleep_value)
    TextView mTextSleepValue;
    @InjectView(R.id.text_sleep_goal)
    TextView mTextSleepGoal;
    @InjectView(R.id.text_value_percent)
    TextView mTextSleepPercent;
    @InjectView(R.id.barChart)
    BarChart mChart;

    @InjectView(R.id.textViewBattery)
    TextView mTextBattery;
    @InjectView(R.id.imageViewBattery)
    ImageView mImageBattery;

    int mPositionId;

    private IFragmentInteraction mListener;
    /**
     * Index 0 is the record with the latest end time, because of the descending EndTime order. The
     * picker, updateDataSet and nowIndex all rely on that order. The list is closed before being
     * replaced in onCreateView and onEvent, and also in onDestroy.
     */
    private LazyList<SleepIntervalData> mIntervalSleepDataList;

    /**
     * The day on screen, passed through Common.truncateTime after every change; updateDataSet
     * measures a one-day interval from it.
     */
    private MutableDateTime mCurrentDateTime;
    /**
     * Upper and lower limits for the date picker. They are set from the newest record's end and
     * the oldest-ending record's start, both truncated.
     */
    private Date mDateUpperBound;
    private Date mDateLowerBound;

    private final static String TAG = MainSleepFragment.class.getName();
    private Handler mUIHandler;
    /**
     * Milliseconds the insert runnable waits for all daily replies before storing whatever has
     * arrived.
     */
    private final static int BUNDLE_INSERT_TIMEOUT = 5000;
    /**
     * A single thread, so batch inserts and the data recalculation that follows them never overlap
     * each other.
     */
    private final ExecutorService mBundleInsertExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created for each refresh with one count per requested day; every daily reply counts it down.
     * It must exist before the first reply reaches the handler callback, which uses it without a
     * null check.
     */
    private CountDownLatch mBundleInsertBlocker = null;

    /**
     * Written on the handler's thread and read and cleared on the insert executor's thread, which
     * is why a concurrent queue is used.
     */
    private final ConcurrentLinkedQueue<SleepDataDay> mBundleInsertList = new ConcurrentLinkedQueue<>();
    private final ExecutorService mBTDataRefreshExecutor = Executors.newSingleThreadExecutor();
    private final Calendar mCurrentCalendar = new GregorianCalendar();
    /**
     * Today, fixed when the fragment is constructed; it is the last day the refresh runnable
     * requests.
     */
    private final Date mToday = Common.truncateTime(new Date());

    /**
     * A value of 0 or less makes updateDataSet skip the text and circle update, which also avoids
     * dividing by zero.
     */
    private int mSleepGoalHour = 0;
    /**
     * Ensures initTimeIfNeed runs only once, so a recreated view keeps the day already chosen.
     * Both onCreateView and onAttachGetInfo call it.
     */
    private boolean isTimeInit = false;

    /**
     * Count of 1, released by onServiceConnected even when no session was obtained. This lets the
     * refresh runnable stop waiting and fall through to its null check.
     */
    private final CountDownLatch mBTSessionBlocker = new CountDownLatch(1);
    private IBluetoothSession mBTRefreshSession = null;

    /**
     * Created together with the fragment and handed to the host through mInfo as the popup
     * fragment.
     */
    final Fragment mTimeBarFragment = TimeBarSleepFragment.newInstance();
    private final HashMap<Integer, Object> mInfo = new HashMap<>();

    /**
     * Fills mInfo with resource ids, plus the popup fragment, keyed by IFragmentInfoProvider
     * constants.
     */
    public MainSleepFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.sleep);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT, R.string.time_bar_sleep);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR, R.color.theme_light_blue);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_COLOR, android.R.color.black);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TOOL_BAR_COLOR, R.color.theme_light_blue);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_TEXT, R.string.time_bar_sleep);
        mInfo.put(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT, mTimeBarFragment);
    }

    public static MainSleepFragment newInstance(int id) {
        final MainSleepFragment fragment = new MainSleepFragment();
        fragment.setPositionId(id);
        return fragment;
    }

    public void setPositionId(int id) {
        mPositionId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the thread that runs onCreate. onServiceConnected wraps it in a Messenger, so
        // daily replies arrive at BTRefreshHandlerCallback. If the connection comes before this
        // line has run, no session is created.
        mUIHandler = new Handler(new BTRefreshHandlerCallback());
    }

    @Override
    public void onDestroy() {
        // The lazy list keeps its database cursor open until it is closed.
        if (mIntervalSleepDataList != null) {
            mIntervalSleepDataList.close();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main_sleep, container, false);
        // Binds the @InjectView fields; everything below that touches views depends on this step.
        ButterKnife.inject(this, rootView);

        // The fragment can outlive its view, so a list from an earlier view is closed before it is
        // replaced.
        if (mIntervalSleepDataList != null) {
            mIntervalSleepDataList.close();
        }
        mIntervalSleepDataList =
                Common.SleepIntervalDB.queryBuilder()
                        .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                        .orderDesc(SleepIntervalDataDao.Properties.EndTime)
                        .listLazy();
        // Has to run after the list is loaded, because it reads the first and last records. If
        // onAttachGetInfo already ran it while the list was still null, it does nothing here.
        initTimeIfNeed();

        mSleepGoalHour = Common.CurrentAccount.getSleepGoalHour();
        mTextSleepGoal.setText(mSleepGoalHour+"h");
        mTextSleepPercent.setText("0");
        mTextSleepValue.setText("0");
        mDatePicker.setDate(mCurrentDateTime.toDate());
        // Returns the date the picker should display. It also moves mCurrentDateTime and nowIndex,
        // then redraws the texts and the chart.
        mDatePicker.setOnDateChangeListener(new CalendarPickerHorView.OnDateChangeListener() {
            @Override
            public Date onDateChanged(boolean isForward) {
                if (mCurrentDateTime == null) {
                    return new Date();
                }
                // A step at or beyond the bound in the direction of travel leaves the day
                // unchanged. For example, pressing forward while showing mDateUpperBound returns
                // the same date.
                if ((mCurrentDateTime.toDate().compareTo(mDateUpperBound) == 0 && isForward)
                        || (mCurrentDateTime.toDate().compareTo(mDateLowerBound) == 0 && !isForward)
                        || (mCurrentDateTime.toDate().compareTo(mDateLowerBound) < 0 && !isForward)
                        || (mCurrentDateTime.toDate().compareTo(mDateUpperBound) > 0 && isForward)) {
                    return mCurrentDateTime.toDate();
                }
                // Going back means moving toward higher indices, which hold older records. The
                // scan starts after nowIndex and takes the first record whose end day is before
                // the shown day; it stops without moving once a record ends before the lower
                // bound.
                if (!isForward) {
                    int tmpIndex = nowIndex;
                    while(++tmpIndex < mIntervalSleepDataList.size()) {
                        final SleepIntervalData data = mIntervalSleepDataList.get(tmpIndex);
                        final LocalDate recordDay = new LocalDate(new DateTime(data.getEndTime()));
                        LocalDate lowerDay = new DateTime(mDateLowerBound).toLocalDate();
                        if (recordDay.isBefore(lowerDay)) {
                             break;
                        }
                        LocalDate currentDay = mCurrentDateTime.toDateTime().toLocalDate();
                        if (recordDay.isBefore(currentDay)) {
                            mCurrentDateTime = recordDay.toDateTimeAtStartOfDay().toMutableDateTime();
                            nowIndex = tmpIndex;
                            break;
                        }
                    }
                } else {
                    // Going forward means moving toward lower indices, which hold newer records.
                    // The first record whose end day is after the shown day becomes current; a
                    // record ending past the upper bound stops the scan.
                    int tmpIndex = nowIndex;
                    while(--tmpIndex >= 0) {
                        final SleepIntervalData data = mIntervalSleepDataList.get(tmpIndex);
                        final LocalDate recordDay = new LocalDate(new DateTime(data.getEndTime()));
                        LocalDate upperDay = new DateTime(mDateUpperBound).toLocalDate();
                        if (recordDay.isAfter(upperDay)) {
                            break;
                        }
                        LocalDate currentDay = mCurrentDateTime.toDateTime().toLocalDate();
                        if (recordDay.isAfter(currentDay)) {
                            mCurrentDateTime = recordDay.toDateTimeAtStartOfDay().toMutableDateTime();
                            nowIndex = tmpIndex;
                            break;
                        }
                    }
                }
                Common.truncateTime(mCurrentDateTime);
                // Passing false keeps the existing bounds, so stepping days never widens or
                // narrows the picker's range.
                updateDataSet(false);
                setData(barSleep.size(), 10);
                return mCurrentDateTime.toDate();
            }
        });
        // Recomputes the bounds from the freshly loaded list before the chart is first drawn.
        updateDataSet(true);

        /**
         * Add Chart here;
         */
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
        setData(barSleep.size(), 10);
        return rootView;
    }

    /**
     * Builds the chart from barSleep, one bar per entry; the range argument is not read. A count
     * of 0 installs an empty data set, which clears any earlier bars.
     */
    private void setData(int count, float range) {
        BarData data;
        if (count == 0)
        {
            ArrayList<String> xVals = new ArrayList<String>();
            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
            BarDataSet set1;
            set1 = new BarDataSet(yVals1, "DataSet");
            set1.setBarSpacePercent(0f);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);
            data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);
            mChart.setData(data);
            mChart.invalidate();
        } else {
            int startDraw = startHour;
            int colors[] = new int[count];
            ArrayList<String> xVals = new ArrayList<String>();
            int labelStep = 1;
            // Beyond 15 bars (5 hours), only every labelStep-th hour is labelled. For example, 24
            // bars gives 24/3/4 = 2, so hours 0, 2, 4 and 6 get labels at bars 1, 7, 13 and 19.
            // Any count over 15 gives at least 1.
            if (count > 15) {labelStep = count/3/4;}
            // Three bars per hour; only the middle bar of an hour gets the hour label
            for (int i = 0; i < count; i++) {
                if ((i-1)%3 == 0 && (i/3) % labelStep == 0) {
                    int val = startDraw + i/3;
                    // Wraps past midnight; for example, startHour 22 plus 3 hours is labelled "1".
                    xVals.add(""+val%24);
                } else {
                    xVals.add("");
                }
            }

            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
            for (int i = 0; i < count; i++) {
                // A 1 in barSleep draws a tall orange bar of height 5; a 0 draws a short grey bar
                // of height 2.
                yVals1.add(new BarEntry((barSleep.get(i) == 1)?5:2, i));
                if (barSleep.get(i) == 1) {
                    colors[i] = Color.rgb(241, 167, 40);
                } else {
                    colors[i] = Color.rgb(220, 220, 220);
                }
            }
            BarDataSet set1;
            set1 = new BarDataSet(yVals1, "DataSet");
            set1.setBarSpacePercent(0f);
            set1.setColors(colors);
            ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
            dataSets.add(set1);
            data = new BarData(xVals, dataSets);
            data.setValueTextSize(10f);
            mChart.setData(data);
            mChart.invalidate();
        }
    }


    /**
     * Three entries per hour, each 1 or 0, replaced on every updateDataSet that finds records. It
     * stays empty when no record ends on the shown day.
     */
    private ArrayList<Integer> barSleep = new ArrayList<>();
    /**
     * Hour of day when the shown day's earliest record starts; setData uses it for the first
     * label.
     */
    private int startHour = 0;
    /**
     * Returns at once on an empty list, leaving the texts, the bounds and barSleep unchanged. It
     * can run on the main thread or on the insert executor; only the text and circle updates are
     * posted to mUIHandler.
     */
    private void updateDataSet(boolean updateBounds) {
        if (mIntervalSleepDataList == null || mIntervalSleepDataList.size() <= 0)
            return;
        if (updateBounds) {
            // Because the order is descending, index 0 gives the latest end and the last index
            // gives the oldest-ending record, whose start becomes the lower bound.
            mDateUpperBound = Common.truncateTime(mIntervalSleepDataList.get(0).getEndTime());
            mDateLowerBound = Common.truncateTime(mIntervalSleepDataList.get(mIntervalSleepDataList.size()-1).getStartTime());
        }
        long sleepTimeSec = 0;
        final Interval intervalToday = new Interval(mCurrentDateTime, Days.ONE);
        final MutableInterval interval = new MutableInterval();
        for (final SleepIntervalData data : mIntervalSleepDataList) {
            // The first record whose end is not after its start ends the whole scan, not just that
            // record.
            if (!data.getEndTime().after(data.getStartTime())) {
                break;
            }
            interval.setInterval(data.getStartTime().getTime(), data.getEndTime().getTime());
            // A record adds its full length to the day its end falls on, the day the picker and
            // the chart give it. For example, 23:00 to 07:00 adds 28800 s to the second day only.
            if (intervalToday.contains(data.getEndTime().getTime())) {
                final long diffInMs = data.getEndTime().getTime() - data.getStartTime().getTime();
                final long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                sleepTimeSec +=  diffInSec;
            }
            // In newest-first order, once a record ends before the shown day, every later one does
            // too, so the scan can stop.
            if (interval.getEnd().toLocalDate().isBefore(intervalToday.getStart().toLocalDate())) {
                break;
            }
        }

        // Second pass over the same records: it keeps those whose end falls on the same calendar
        // year and day as the shown day, using the default time zone.
        ArrayList<SleepIntervalData> dataArr = new ArrayList<>();
        for (final SleepIntervalData data : mIntervalSleepDataList) {
            if (!data.getEndTime().after(data.getStartTime())) {
                break;
            }
            interval.setInterval(data.getStartTime().getTime(), data.getEndTime().getTime());
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(data.getEndTime());
            cal2.setTime(mCurrentDateTime.toDate());
            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
            if (sameDay) {
                dataArr.add(data);
            }
            if (interval.getEnd().toLocalDate().isBefore(intervalToday.getStart().toLocalDate())) {
                break;
            }
        }
        barSleep = new ArrayList<>();
        if (dataArr.size() != 0) {
            // Reverses to oldest-first order, so index 0 starts the night and the last record ends
            // it.
            Collections.reverse(dataArr);
            MutableInterval intervalHrs = new MutableInterval();
            intervalHrs.setInterval(Common.truncateMinute(dataArr.get(0).getStartTime()).getTime(), dataArr.get(dataArr.size()-1).getEndTime().getTime());
            // Rounds the span up to whole hours. For example, 23:00 to 06:30 is 450 minutes, which
            // gives 7 + 1 = 8 hours and so 24 bars.
            int hours = ((int)intervalHrs.toDuration().getStandardMinutes()/60) + (((int)intervalHrs.toDuration().getStandardMinutes()%60 > 0)?1:0);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataArr.get(0).getStartTime());
            startHour = cal.get(Calendar.HOUR_OF_DAY);

            Log.i(TAG, hours + "");
            // Each hour becomes three bars, filled according to the awake time recorded for it
            for (int hourIndex = 0; hourIndex < hours; hourIndex++) {
                Calendar calStart = Calendar.getInstance();
                calStart.setTime(dataArr.get(0).getStartTime());
                // Looks up the hourly record whose TimeHour equals the first start plus
                // hourIndex+1 hours, passed through Common.truncateMinute. unique() gives null
                // when nothing matches and throws when several match.
                calStart.add(Calendar.HOUR_OF_DAY, hourIndex + 1);
                startHour = cal.get(Calendar.HOUR_OF_DAY);
                SleepData sleepData = Common.SleepDataDB.queryBuilder()
                        .where(SleepDataDao.Properties.TimeHour.eq(Common.truncateMinute(calStart.getTime())))
                        .unique();
                // Awake time per hour picks how many of the three bars are filled: 45 minutes or
                // more fills 3, 25 or more fills 2, 5 or more fills 1, and anything less fills
                // none. For example, 1800 s gives 1,1,0.
                if (sleepData == null) {
                    barSleep.add(0);
                    barSleep.add(0);
                    barSleep.add(0);
                } else if (sleepData.getAwakenedTimeSec() >= (45*60)) {
                    barSleep.add(1);
                    barSleep.add(1);
                    barSleep.add(1);
                } else if (sleepData.getAwakenedTimeSec() >= (25*60)) {
                    barSleep.add(1);
                    barSleep.add(1);
                    barSleep.add(0);
                } else if (sleepData.getAwakenedTimeSec() >= (5*60)) {
                    barSleep.add(1);
                    barSleep.add(0);
                    barSleep.add(0);
                } else {
                    barSleep.add(0);
                    barSleep.add(0);
                    barSleep.add(0);
                }
            }
        }

        // Returning here skips the text and circle update, so those keep their previous values.
        if (mSleepGoalHour <= 0) {
            return;
        }

        // Can exceed 1. For example, 21600 s slept against an 8 hour goal gives 0.75, shown as 75
        // and as a 270 degree circle.
        final float progressRatio = sleepTimeSec /
                (float) (mSleepGoalHour * 60 * 60);

        // For example, 27000 s becomes "7h30m". Under a minute gives "0m", because the remainder
        // is not zero but divides down to 0. Exactly 0 s falls through to "0".
        String sleepTimeStr = "";
        if (sleepTimeSec >= 3600) {
            sleepTimeStr += (int)(sleepTimeSec / 3600) + "h";
        }
        if (sleepTimeSec%3600 != 0) {
            sleepTimeStr += (int)(sleepTimeSec -                      /*sec*/
                    (int)(sleepTimeSec/3600)*3600                     /* hours*/
            ) / 60 + "m" /*minutes*/ ;
        }
        if (sleepTimeStr.equals("")) {
            sleepTimeStr = "0";
        }
        final String finalSleepTimeStr = sleepTimeStr;
        // Posted to the main thread's handler because this method also runs on the insert executor
        // thread.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mTextSleepValue.setText(finalSleepTimeStr);
                mTextSleepPercent.setText("" + (int) (progressRatio * 100));
                mCircleAnimator.setAngle(progressRatio * 360);
                mCircleAnimator.startCircleAnimation();
            }
        });
    }

    /**
     * Index in mIntervalSleepDataList of the record that belongs to the shown day. The picker
     * scans outward from it, and onEvent resets it after a reload.
     */
    private int nowIndex = 0;
    /**
     * With records, the shown day and the upper bound both come from the newest record's end, and
     * the lower bound comes from the oldest-ending record's start. Without records, all three are
     * now. Every value goes through Common.truncateTime.
     */
    private void initTimeIfNeed() {
        if (!isTimeInit) {
            mCurrentDateTime = new MutableDateTime();
            mDateLowerBound = new Date();
            if (mIntervalSleepDataList != null && mIntervalSleepDataList.size() > 0) {
                nowIndex = 0;
                mCurrentDateTime.setMillis(mIntervalSleepDataList.get(0).getEndTime().getTime());
                mDateLowerBound = mIntervalSleepDataList.get(mIntervalSleepDataList.size()-1).getStartTime();
            }
            Common.truncateTime(mCurrentDateTime);
            mDateUpperBound = (Date)mCurrentDateTime.toDate().clone();
            mDateLowerBound = Common.truncateTime(mDateLowerBound);
            isTimeInit = true;
        }
    }

    /**
     * Blocks until onServiceConnected releases the session latch. It then requests one daily total
     * per day from the upper bound through today, inclusive. For example, an upper bound 3 days
     * back gives 3 + 1 = 4 requests and a latch of 4. The insert runnable is submitted before the
     * requests so that it is already waiting; the requests are spaced 100 ms apart.
     */
    private final Runnable mBTDataRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An interrupted wait still continues to the null check below.
                mBTSessionBlocker.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mBTRefreshSession != null) {
                try {
                    final Calendar calendarLast = Calendar.getInstance();
                    calendarLast.setTime(mDateUpperBound);
                    Calendar calendarToday = Calendar.getInstance();
                    calendarToday.setTime(mToday);
                    int intervalDay = Days.daysBetween(new LocalDate(calendarLast.getTime()), new LocalDate(calendarToday.getTime())).getDays() + 1;
                    mBundleInsertBlocker = new CountDownLatch(intervalDay);
                    mBundleInsertExecutor.submit(mBundleInsertRunnable);
                    for (int i = 0; i < intervalDay; i++) {
                        mBTRefreshSession.getSleepTimeDaily(calendarLast.getTime());
                        calendarLast.add(Calendar.DAY_OF_MONTH, 1);
                        Thread.sleep(100);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.w(TAG, "DailyWalkData empty");
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Common.truncateTime(new Date()));
                    mBTRefreshSession.getSleepTimeDaily(calendar.getTime());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "BTSession null");
            }
        }
    };
    /**
     * Waits up to BUNDLE_INSERT_TIMEOUT for the latch. It then writes every queued day in one
     * transaction, reloads the interval list, recomputes with new bounds and empties the queue. If
     * no reply has arrived, nothing is stored.
     */
    private final Runnable mBundleInsertRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mBundleInsertBlocker != null) {
                    // Wait for all daily replies or the timeout, then store whatever has arrived
                    mBundleInsertBlocker.await(BUNDLE_INSERT_TIMEOUT, TimeUnit.MILLISECONDS);
                    if (mBundleInsertList.size() > 0) {
                        Common.SleepDataDailyDB.insertOrReplaceInTx(mBundleInsertList, false);
                        Log.d(TAG, "Insert " + mBundleInsertList.size() + " data");
                        mIntervalSleepDataList =
                                Common.SleepIntervalDB.queryBuilder()
                                        .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                                        .orderDesc(SleepIntervalDataDao.Properties.EndTime)
                                        .listLazy();
                        updateDataSet(true);
                        mBundleInsertList.clear();
                    } else {
                        Log.w(TAG, "Return data empty");
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the service's IBluetoothSession object itself for this cast to
            // work.
            final IBluetoothSession stubSession = (IBluetoothSession) service;
            if (mUIHandler != null) {
                mBTRefreshSession = stubSession.newSession(new Messenger(mUIHandler));
                if (mBTRefreshSession != null) {
                    Log.i(TAG, "BT refresh service connect");
                } else {
                    Log.e(TAG, "Service connect failed");
                }
            } else {
                Log.e(TAG, "UI Handler null service connection failed");
            }
            // Released on every connection, with or without a session, so the refresh runnable
            // never waits past this point.
            mBTSessionBlocker.countDown();
            Log.d(TAG, "Refresh service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Refresh service disconnect");
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IFragmentInteraction; otherwise attaching fails
            // with a ClassCastException that carries a message.
            mListener = (IFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        // Registration lasts only from onResume to onPause, so onEvent is never called while the
        // fragment is paused.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Shows the stored battery level straight away instead of waiting for the next change
        // event.
        changeBattery();
    }

    /**
     * Handles EventBus posts by message id. A battery change is forwarded to batteryHandler, so
     * changeBattery runs on that handler's looper rather than on the posting thread.
     */
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Common.EventMsgId.MainThread.GLOBAL_CHANGE_BATTERY:
            {
                Message msg0 = new Message();
                msg0.what = 1;
                batteryHandler.sendMessage(msg0);
                break;
            }
            case Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE:
            {
                // The list is non-null here: onCreateView loads it, and registration happens in
                // onResume, which comes after onCreateView.
                mIntervalSleepDataList.close();
                mIntervalSleepDataList =
                        Common.SleepIntervalDB.queryBuilder()
                                .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                                .orderDesc(SleepIntervalDataDao.Properties.EndTime)
                                .listLazy();
                // New records shift the list, so nowIndex again points at the record of the day
                // shown: the first one that does not end on a later day.
                final LocalDate shownDay = mCurrentDateTime.toDateTime().toLocalDate();
                nowIndex = 0;
                // Stops at the last index at most, so nowIndex ends there if every record ends
                // after the shown day, and stays at 0 for an empty list.
                while (nowIndex < mIntervalSleepDataList.size() - 1
                        && new LocalDate(mIntervalSleepDataList.get(nowIndex).getEndTime()).isAfter(shownDay)) {
                    nowIndex++;
                }
                updateDataSet(true);
                setData(barSleep.size(), 10);
            }
            break;
        }
    }

    /**
     * Bound to the looper of the thread that constructed the fragment. Only what 1 is acted on.
     */
    private Handler batteryHandler = new Handler() {
        public void handleMessage (Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    changeBattery();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads BATTERY_VALUE from preferences named after the app, defaulting to 100. Above 85, 60,
     * 40 and 10 it picks the 100, 75, 50 and 25 icons, and 0 otherwise. The icon and percentage
     * are shown only at 40 or below; for example, 30 shows the 25 icon and "30%".
     */
    private void changeBattery()
    {
        SharedPreferences prefs =  getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        int batteryValue = prefs.getInt("BATTERY_VALUE", 100);
        mTextBattery.setText(String.format("%d%%", batteryValue));
        if (batteryValue > 85)
        {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power100);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 60)
        {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power75);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 40)
        {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power50);
            mImageBattery.setVisibility(View.INVISIBLE);
            mTextBattery.setVisibility(View.INVISIBLE);
        }
        else if (batteryValue > 10)
        {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power25);
            mImageBattery.setVisibility(View.VISIBLE);
            mTextBattery.setVisibility(View.VISIBLE);
        }
        else
        {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power0);
            mImageBattery.setVisibility(View.VISIBLE);
            mTextBattery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Makes sure the day and its bounds exist before the host asks, then returns the mInfo field
     * itself.
     */
    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        initTimeIfNeed();
        return mInfo;
    }

    /**
     * Turns each daily sleep reply into a SleepDataDay for the batch insert. The day comes from
     * the "payload" time in milliseconds, or from the current time when that is missing or not
     * positive.
     */
    private class BTRefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            final Bundle msgPayload = msg.getData();
            long time = -1;
            if (msgPayload != null) {
                time = msgPayload.getLong("payload", -1);
            }

            switch (msg.what) {
                case BluetoothMainService.MessageId.BT_CMD_GET_SLEEP_TIME_DAILY: {
                    byte[] data = (byte[]) msg.obj;
                    Log.d(TAG, "BT_CMD_GET_SLEEP_TIME_DAILY data length: " + data.length);
                    // A reply shorter than 10 bytes is not queued, but it still counts down the
                    // latch, so the insert runnable does not wait out the full timeout for it.
                    if (data.length >= 10) {
                        // Bytes 8 and 9 carry the day's total sleep time in seconds
                        long sleepTimeSec = IProductHelper.bytesToInt(data[8], data[9]);
                        SleepDataDay dailySleep = new SleepDataDay();
                        dailySleep.setAccount(Common.CurrentAccount.getId());
                        dailySleep.setSleepTimeSec(sleepTimeSec);
                        dailySleep.setTimeDay(Common.truncateTime(time > 0 ? new Date(time) : new Date()));
                        mBundleInsertList.add(dailySleep);
                    }
                    mBundleInsertBlocker.countDown();
                    break;
                }
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown ids, so the
            // Handler's own handleMessage is not called.
            return true;
        }
    }
}
