/*
 * Builds MainActivity over database rows written directly for yesterday and today, then reads the
 * dashboard's walk, sleep and run pages, their day pickers, charts and detail panes. setUp makes
 * an account, sets it as Common.CurrentAccount (which the sleep and run helpers read for their
 * ids) and fills the tables before the activity is created, so the first draw already shows that
 * data. The main looper is idled after every action so that posted work and EventBus deliveries
 * finish before the checks run. syncDone posts the message the pages treat as the end of a sync,
 * which makes them reload from the database. tearDown destroys the activity and clears the static
 * current account.
 */
package com.lanralio.freebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalData;
import com.lanralio.freebee.dao.SleepData;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;
import com.lanralio.freebee.views.CalendarPickerHorView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * The dashboard's walk, sleep and run pages over rows written the way BluetoothRefreshThread
 * writes them: a walk row per hour keyed by the hour's end, sleep intervals with the awakened
 * minutes keyed by the hour's end, runs linked to their data. Yesterday and today, a day apart.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600_000L;
    private long t0, y0; // today's and yesterday's midnight
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private ViewPager pager;

    @Before
    public void setUp() {
        Account acc = Common.AccountTableDefault.newInstance(); // walk goal 8000, sleep goal 8 h
        acc.setName("Ann");
        acc.setEmail("ann@example.com");
        acc.setPassword("pw");
        Common.AccountDB.insert(acc);
        // The static current account has to be set before the helpers below run and before the
        // activity is built.
        Common.CurrentAccount = acc;
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("currentAccountEmail", "ann@example.com")
                .putString("picked-device-name" + "ann@example.com", "00:11:22:33:44:55")
                .putInt("BATTERY_VALUE", 30).commit();

        // truncateTime gives today's midnight, and yesterday's midnight is 24 hours earlier.
        t0 = Common.truncateTime(new Date()).getTime();
        y0 = t0 - 24 * H;
        // Yesterday 3000 + 4600 + 1000 (the row at midnight closes yesterday's last hour) = 8600;
        // today 3200 + 800 + 2100 = 6100.
        for (int h = 1; h <= 48; h++) {
            // Row h ends at y0 + h hours; for example h = 32 ends at 08:00 today and holds the
            // 3200 steps of 07:00 to 08:00, and h = 43 holds the 2100 steps of 18:00 to 19:00.
            long steps = h == 11 ? 3000 : h == 20 ? 4600 : h == 24 ? 1000 : h == 32 ? 3200 : h == 33 ? 800 : h == 43 ? 2100 : 0;
            // insertOrReplace keeps a single row per hour, so later tests can overwrite an hour by
            // inserting it again.
            Common.WalkDataDB.insertOrReplace(new WalkData(new Date(y0 + h * H), acc.getId(), steps, 0L, 0f, 0L));
        }
        // Starting at 23:30 the day before yesterday, this night ends yesterday at 06:00, which
        // makes it yesterday's night.
        sleep(y0 - H / 2, y0 + 6 * H);               // yesterday's night: 6h30m
        sleep(y0 + 23 * H, t0 + 2 * H);               // today's night, 3 h ...
        // 02:30 to 06:30 gives the second part of today's night, 3 h + 4 h = 7 h in all.
        sleep(t0 + 2 * H + H / 2, t0 + 6 * H + H / 2); // ... + 4 h = 7 h
        // The awake row is keyed by the end of its hour, 01:00, so it covers 00:00 to 01:00.
        Common.SleepDataDB.insertOrReplace(new SleepData(acc.getId(), new Date(t0 + H), 1800L, 2L)); // 00-01: 30 min awake
        run(t0 + 7 * H, t0 + 7 * H + H / 2, 3000, 1800, 4000, 250);
        run(t0 + 18 * H, t0 + 18 * H + H / 3, 2000, 1200, 2500, 150);
        // Today's runs add up to 3000 + 2000 = 5000 steps; yesterday's single run has 4500.
        run(y0 + 19 * H, y0 + 19 * H + 3 * H / 4, 4500, 2700, 6000, 350);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        pager = (ViewPager) a.findViewById(R.id.pager_main);
        idle();
    }

    @After
    public void tearDown() {
        // Destroying the activity must unregister it from EventBus, which is checked below.
        controller.pause().stop().destroy();
        // The account is static and would otherwise carry into the next test.
        Common.CurrentAccount = null;
        assertFalse("unregistered at destroy", EventBus.getDefault().isRegistered(a));
    }

    private void sleep(long start, long end) {
        SleepIntervalData d = new SleepIntervalData();
        d.setAccount(Common.CurrentAccount.getId());
        d.setStartTime(new Date(start));
        d.setEndTime(new Date(end));
        // The whole interval counts as sleep, with no awake time taken off.
        d.setSleepTimeSec((end - start) / 1000);
        Common.SleepIntervalDB.insert(d);
    }

    private void run(long start, long end, long steps, long sec, long meters, long kcal) {
        RunInterval r = new RunInterval();
        r.setAccount(Common.CurrentAccount.getId());
        r.setStartTime(new Date(start));
        r.setEndTime(new Date(end));
        Common.RunIntervalDB.insert(r);
        // The data row is inserted first to get its id, then both sides are linked and updated so
        // that each entity refers to the other.
        RunIntervalData d = new RunIntervalData(r.getAccount(), null, null, steps, sec, meters, kcal);
        Common.RunIntervalDataDB.insert(d);
        d.setRunInterval(r);
        r.setRunIntervalData(d);
        Common.RunIntervalDB.update(r);
        Common.RunIntervalDataDB.update(d);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including posted EventBus work, so the views
        // are up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a sync posts when it is done (-10), as the pages see it. */
    private static void syncDone() {
        Message done = Message.obtain();
        done.what = -10;
        EventBus.getDefault().post(done);
        // The pages handle the message on the main looper, so idling after posting lets them
        // reload before any check.
        idle();
    }

    /** Swipes to a page and returns its view. */
    private View page(int position) {
        pager.setCurrentItem(position);
        idle();
        return ((MainFragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The bar heights of a page's chart as digits, e.g. "1115111" (run 1/5, sleep 2/5). */
    static String bars(View page) {
        StringBuilder b = new StringBuilder();
        // Only the first data set is read, and each value is cut to an int digit.
        for (BarEntry e : ((BarChart) page.findViewById(R.id.barChart)).getData().getDataSets().get(0).getYVals()) {
            b.append((int) e.getVal());
        }
        return b.toString();
    }

    /** 24 hourly run bars, orange (5) in the given hours and grey (1) in the rest. */
    private static String runBars(int... hours) {
        // 24 characters, one per hour from 00 to 23.
        char[] b = "111111111111111111111111".toCharArray();
        for (int h : hours) b[h] = '5';
        return new String(b);
    }

    static String day(long midnight) {
        // Uses the default locale's short date, so the expected texts follow the machine's locale.
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(midnight));
    }

    @Test
    public void walkPageShowsTodaysStepsGoalAndBatteryAndANewGoal() {
        View walk = page(0);
        // Today's rows add up to 3200 + 800 + 2100 = 6100.
        assertEquals("6100", text(walk, R.id.text_walk_value));
        // 6100 of 8000 is 76.25 %, shown as 76%.
        assertEquals("76%", text(walk, R.id.text_walk_percent));
        assertEquals("Goal: 8000 steps", text(walk, R.id.text_walk_goal));
        // The battery reads 30, so it is shown and visible.
        assertEquals("30%", text(walk, R.id.textViewBattery));
        assertEquals(View.VISIBLE, walk.findViewById(R.id.textViewBattery).getVisibility());

        // a sync adds 900 steps to the hour 10-11 and reports done (-10)
        Common.WalkDataDB.insertOrReplace(new WalkData(new Date(t0 + 11 * H), Common.CurrentAccount.getId(), 900L, 0L, 0f, 0L));
        syncDone();
        // Replacing the 10:00 to 11:00 row with 900 steps raises the total to 6100 + 900 = 7000.
        assertEquals("7000", text(walk, R.id.text_walk_value));

        // drawer "activity goal" > walk goal: 10000 saved, then back to the main board
        a.goToActivityGoal(0);
        idle();
        ((SeekBar) a.findViewById(R.id.seek_bar_walk_goal)).setProgress(10000 - 3000);
        click(a.getWindow().getDecorView(), R.id.but_set_goal);
        ListView drawer = (ListView) a.findViewById(R.id.list_drawer_menu);
        // The first drawer item brings back the main board, whose walk page re-reads the saved
        // goal.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        idle();
        assertEquals("Goal: 10000 steps", text(walk, R.id.text_walk_goal));
        // 7000 of 10000 is 70 %.
        assertEquals("70%", text(walk, R.id.text_walk_percent));
    }

    @Test
    public void sleepPageShowsTheNightAgainstTheGoalWithRingAndChart() {
        View sleep = page(1);
        // Today's night is 3 h + 4 h = 7 h.
        assertEquals("7h", text(sleep, R.id.text_sleep_value));
        // 7 of 8 hours is 87.5 %, shown as 87.
        assertEquals("87", text(sleep, R.id.text_value_percent));
        assertEquals("8h", text(sleep, R.id.text_sleep_goal));
        // The ring is drawn through 87.5 % of 360 degrees, which is 315.
        assertEquals(0.875f * 360, (float) ReflectionHelpers.getField(sleep.findViewById(R.id.surface_circle_canvas), "mAngle"), 0.01f);
        // 23:00 to 06:30: 8 hours of 3 bars; 30 min awake in 00-01 fills 2 of its 3 bars
        assertEquals("222552222222222222222222", bars(sleep));
        // 24 bars: every second hour is labelled
        BarData chart = ((BarChart) sleep.findViewById(R.id.barChart)).getData();
        // Each hour has three bars and its label sits on the middle one: index 1 is 23:00, index 4
        // (00:00) is blank, and index 7 is 01:00.
        assertEquals("23", chart.getXVals().get(1));
        assertEquals("", chart.getXVals().get(4));
        assertEquals("1", chart.getXVals().get(7));
    }

    @Test
    public void runPageShowsEachMetricThroughTheChooserAndTheHourlyChart() {
        View run = page(2);
        // 3000 + 2000 steps from today's two runs.
        assertEquals("5000", text(run, R.id.text_run_value_percent)); // steps shown first
        assertEquals(runBars(7, 18), bars(run));

        View chooser = run.findViewById(R.id.img_operation_chooser);
        // Each touch lands halfway out from the centre along the sector's angle; the y part is
        // subtracted because screen y grows downwards.
        float r = chooser.getWidth() / 2f;
        // the centre angle of each sector, counter-clockwise from 3 o'clock, and today's sum:
        // 250+150 kcal, 4000+2500 m, 6.5 km in 3000 s, 3000 s, 3000+2000 steps
        int[] angles = {-14, 38, 90, 142, 194};
        // 6.5 km in 3000 s is 6.5 / (3000 / 3600) = 7.8 km/h, and 1800 + 1200 s is 50 minutes.
        String[] shown = {"400", "6.5", "7.8", "50m", "5000"};
        for (int i = 0; i < angles.length; i++) {
            double rad = Math.toRadians(angles[i]);
            MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, (float) (r + r / 2 * Math.cos(rad)), (float) (r - r / 2 * Math.sin(rad)), 0);
            chooser.dispatchTouchEvent(down);
            assertEquals(shown[i], text(run, R.id.text_run_value_percent));
        }
    }

    @Test
    public void dayPickerMovesEachPageAndItsChartBetweenDays() {
        View walk = page(0);
        click(walk, R.id.but_prev_date);
        assertEquals(day(y0), text(walk, R.id.text_date));
        assertEquals("8600", text(walk, R.id.text_walk_value));
        // 8600 of 8000 is 107.5 %, shown as 107%.
        assertEquals("107%", text(walk, R.id.text_walk_percent));
        click(walk, R.id.but_next_date);
        assertEquals("6100", text(walk, R.id.text_walk_value));

        View sleep = page(1);
        click(sleep, R.id.but_prev_date);
        assertEquals(day(y0), text(sleep, R.id.text_date));
        assertEquals("6h30m", text(sleep, R.id.text_sleep_value)); // only the night ending that day
        // 6.5 of 8 hours is 81.25 %, shown as 81.
        assertEquals("81", text(sleep, R.id.text_value_percent));
        assertEquals("222222222222222222222", bars(sleep)); // 23:00 to 06:00, no awake minutes
        click(sleep, R.id.but_next_date);
        assertEquals("7h", text(sleep, R.id.text_sleep_value));

        View run = page(2);
        click(run, R.id.but_prev_date);
        assertEquals(day(y0), text(run, R.id.text_date));
        // Yesterday has one run, from 19:00 to 19:45.
        assertEquals("4500", text(run, R.id.text_run_value_percent));
        assertEquals(runBars(19), bars(run));
        click(run, R.id.but_next_date);
        assertEquals(day(t0), text(run, R.id.text_date));
        assertEquals("5000", text(run, R.id.text_run_value_percent));
        assertEquals(runBars(7, 18), bars(run));

        CalendarPickerHorView made = new CalendarPickerHorView(a); // made in code, not inflated
        made.setDate(new Date(y0));
        // setDate shows the date even on a picker that was not inflated from a layout.
        assertEquals(day(y0), text(made, R.id.text_date));
    }

    @Test
    public void runChartMarksEachHourOfEachRunWhenAWalkRowIsMissing() {
        run(t0 + 9 * H + H / 2, t0 + 11 * H + H / 2, 1500, 7200, 2000, 120); // 09:30-11:30, before the 18:00 run
        for (int h = 10; h <= 12; h++) {
            // The rows under 10:00, 11:00 and 12:00 cover the hours from 09:00 to 12:00.
            Common.WalkDataDB.insertOrReplace(new WalkData(new Date(t0 + h * H), Common.CurrentAccount.getId(), h * 100L, 0L, 0f, 0L));
        }
        // no row closes the hour 07-08, and none opens the hour 18-19
        Common.WalkDataDB.queryBuilder().where(WalkDataDao.Properties.Time.in(new Date(t0 + 8 * H), new Date(t0 + 18 * H)))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // The run from 09:30 to 11:30 marks 09, 10 and 11, and the runs at 07 and 18 stay marked
        // even though the rows around them were deleted.
        assertEquals(runBars(7, 9, 10, 11, 18), bars(page(2)));
    }

    @Test
    public void runPickerGoesToTheNextDayAfterASyncAddsARun() {
        // A run from 08:00 to 09:00 the day before yesterday.
        run(y0 - 16 * H, y0 - 15 * H, 1000, 3600, 1000, 80); // the day before yesterday
        View run = page(2);
        click(run, R.id.but_prev_date);
        // Two steps back land on the day before yesterday, which holds the earlier run.
        click(run, R.id.but_prev_date);
        assertEquals(day(y0 - 24 * H), text(run, R.id.text_date));
        // a sync stores a run later today and reports done (-10)
        run(t0 + 20 * H, t0 + 20 * H + H / 4, 500, 900, 600, 40);
        syncDone();
        // After the sync message, moving forward from the day before yesterday reaches yesterday.
        click(run, R.id.but_next_date);
        assertEquals(day(y0), text(run, R.id.text_date));
    }

    @Test
    public void lapListKeepsTheTitleRowApartFromLapRowsWhenScrolled() {
        ListView laps = (ListView) Robolectric.buildActivity(LapInfoActivity.class).setup().get().findViewById(R.id.list_view);
        // Row 1 is the first lap row; its height sets how far to scroll.
        int row = laps.getChildAt(1).getHeight();
        laps.scrollListBy(2 * row); // the title row's view leaves and lap rows come in below
        laps.scrollListBy(-2 * row); // and back to the top
        // The title row has no time field, which shows that no lap row view was put in its place.
        assertEquals(null, laps.getChildAt(0).findViewById(R.id.tvTime));
        assertEquals("1", text(laps.getChildAt(1), R.id.tvLap));
    }

    @Test
    public void eachPageExpandsAndCollapsesItsDetailPaneAndTheChromeFollowsTheSwipe() {
        int[] titles = {R.string.walk, R.string.sleep, R.string.run};
        int[] panes = {R.string.time_bar_step, R.string.time_bar_sleep, R.string.time_bar_run};
        // the hour 07-08 ends at the row of 08:00; the night's hour 00-01; the run ending 07:30
        String[] rows = {"07:00  3200 steps", "00:00  60 min asleep, 30 min awake", "07:00  3000 steps, 4.00 km"};
        // Each page's rows are counted from where its pane starts, so index 7 is 07:00 on the walk
        // and run panes and index 1 is 00:00 on the sleep pane.
        int[] rowIndex = {7, 1, 7};
        View decor = a.getWindow().getDecorView();
        View holder = a.findViewById(R.id.layout_main_fragment_holder);
        for (int p = 0; p < 3; p++) {
            page(p);
            assertEquals(a.getString(titles[p]), text(decor, R.id.toolbar_title));
            assertEquals(a.getString(panes[p]), text(decor, R.id.but_expand));
            assertEquals(View.VISIBLE, a.findViewById(R.id.but_arrow_up).getVisibility());

            // Opening a pane shows the holder, moves the pane's name into the toolbar title and
            // hides the up arrow.
            click(decor, R.id.but_expand);
            assertEquals(View.VISIBLE, holder.getVisibility());
            assertEquals(a.getString(panes[p]), text(decor, R.id.toolbar_title));
            assertEquals(View.GONE, a.findViewById(R.id.but_arrow_up).getVisibility());
            ListView hours = (ListView) holder.findViewById(R.id.list_time_bar);
            assertEquals(rows[p], hours.getAdapter().getItem(rowIndex[p]));

            click(decor, R.id.but_top_bar_collapse);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the exit animation
            assertEquals(a.getString(titles[p]), text(decor, R.id.toolbar_title));
            // Once the animation has ended the holder is invisible, not gone.
            assertEquals(View.INVISIBLE, holder.getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.but_arrow_up).getVisibility());
        }
    }
}
