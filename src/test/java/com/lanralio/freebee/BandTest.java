/*
 * Drives the app through its real screens under Robolectric, with an AppHost holding the app and a
 * StandInBand answering over the shadowed Bluetooth stack. Most tests build their state through
 * helpers that call each other in a fixed order: recorded fills a band, signUpAndPick signs up and
 * waits for the scan list, pairedAndSynced taps the band and waits for the first sync, and
 * syncDone waits for sync number k and for the loading dialog to close. The database tables, the
 * shared preferences and Common.CurrentAccount are read afterwards to check what a sync stored.
 * The @After method closes whichever host a test made.
 */
package com.lanralio.freebee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.SleepData;
import com.lanralio.freebee.dao.SleepDataDao;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.SleepIntervalDataDao;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;
import com.lanralio.freebee.standin.AppHost;
import com.lanralio.freebee.standin.StandInBand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Pairing a band, syncing it and changing it, through the app's screens with the stand-in band. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BandTest {
    private static final long MIN = 60_000L, HOUR = 60 * MIN;
    private static final String ADDRESS = "C0:FF:EE:00:A0:07";
    /**
     * now drops seconds and milliseconds, so times built from it match stored rows exactly; for
     * example 10:37:12 becomes 10:37:00 and hour becomes 10:00.
     */
    private final long now = System.currentTimeMillis() / MIN * MIN, hour = Common.truncateMinute(new Date(now)).getTime(); // truncateMinute: to the hour
    private AppHost host;

    @After
    public void close() {
        // Some tests fail before creating a host, so it can still be null here.
        if (host != null) host.close();
    }

    @Test
    public void scanListsFreebeeBandsAndATapPairsOne() {
        StandInBand band = new StandInBand("freebee gamma A09", ADDRESS).inRange();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(other).setName("Other Watch");
        // The non-band device is added as a scan result by hand, so the scan sees it next to the
        // band.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -50, 0));
        BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(scale).setName("Freebee Scale"); // a Freebee name, but not the band's service
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(scale, null, -50, 0));
        signUpAndPick(band, "gil@example.com");
        host.runFor(500);

        // Row 0 is the group header, so a count of 2 means that only the band was listed and both
        // other results were filtered out.
        assertEquals("header and one band", 2, list().getCount());
        assertFalse(host.texts().contains("C0:FF:EE:00:00:01"));
        assertFalse(host.texts().contains("C0:FF:EE:00:00:02"));
        host.clickItem(R.id.list_view_scanned_device, 1);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        // The picked band is stored per account, under a key that appends the email to a fixed
        // prefix.
        assertEquals(ADDRESS, prefs().getString("picked-device-name" + "gil@example.com", null));
        assertEquals("gamma", Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq("gil@example.com")).unique().getProductType());
        syncDone(band, 1);
    }

    @Test
    public void noBandInRangeOffersARescanThatFindsOneSwitchedOnSince() {
        host = new AppHost();
        signUp("nob@example.com");
        host.clockSpeed = 5; // the scan's 10 s timeout
        assertTrue(host.runUntil(() -> host.view(R.id.but_ask_buy).isShown(), 20_000));
        // The speed goes back to 1 so that the later waits and clicks run on the normal clock.
        host.clockSpeed = 1;
        host.click(R.id.but_ask_buy);
        assertTrue(host.texts().contains(host.app.getString(R.string.rescan)));
        StandInBand band = new StandInBand("freebee pollux A07", ADDRESS).inRange();
        host.click(android.R.id.button2); // Scan again
        // This band is made after the first scan has ended, so only the rescan can find it.
        assertTrue(host.runUntil(() -> list().getCount() > 1, 10_000));
        assertTrue(host.texts().contains(ADDRESS));
        host.clickItem(R.id.list_view_scanned_device, 1);
        syncDone(band, 1);
    }

    @Test
    public void aSwipeOrBackBeforeTheServiceIsBoundIsHarmless() {
        host = new AppHost();
        signUp("eve@example.com"); // the scanning screen is up, its service not yet started
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection never bound
        ((BluetoothScanningActivity) host.top()).onRefresh(); // the swipe
        host.top().finish();                                  // back
        // If the swipe or the back press reached the throwing unbind, the exception would stop the
        // screen from finishing and this wait would fail.
        assertTrue(host.runUntil(() -> !(host.top() instanceof BluetoothScanningActivity), 3_000));
    }

    /** A client of the band's service after a sync: replies, a dropped link, Bluetooth switched off. */
    @Test
    public void repliesReachTheirCommandsAndADroppedOrSwitchedOffLinkIsClosed() {
        StandInBand band = pairedAndSynced("eve@example.com");
        List<Integer> replies = new ArrayList<>();
        // The session's replies arrive on the main looper and only their what codes are collected,
        // in the order they come.
        IBluetoothSession session = ((IBluetoothSession) host.service(BluetoothMainService.class).onBind(null))
                .newSession(new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what))));
        session.connectBle();
        // This waits for the reply to connectBle before any command is sent.
        assertTrue(host.runUntil(() -> replies.contains(-4), 5_000));
        band.latency = 100; // the next commands are sent while the first one is still in the air
        session.getBattery();
        session.setWalkGoal(9000);
        session.setTimeMode(12); // needs no reply
        // setTimeMode produces no reply, so its arrival is checked on the band's timeMode field
        // and not through the reply count.
        assertTrue(host.runUntil(() -> replies.size() == 3 && band.timeMode != null, 3_000));
        // Replies come back in the order the commands were sent (connect, battery, walk goal),
        // even with the latency set above.
        assertEquals(Arrays.asList(-4, -14, -1152), replies);
        assertEquals(Arrays.asList(12, 9000), Arrays.asList(band.timeMode, band.walkGoal));
        band.latency = 0;
        // Each connection adds a BluetoothGatt to the device, so the newest one is the link in
        // use.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        session.getBattery(); // refused by the phone's busy Bluetooth stack: no reply will come
        host.runFor(300);
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        session.setWalkGoal(8000);
        // Exactly one new reply means the refused getBattery added none and did not block the walk
        // goal command sent after it.
        assertTrue(host.runUntil(() -> replies.size() == 4, 3_000));
        assertEquals(-1152, (int) replies.get(3));

        band.outOfRange();
        // Going out of range drops the link, as the band itself sees it.
        assertTrue(host.runUntil(() -> !band.connected(), 3_000));
        session.connectBle();
        // connectBle adds the fifth reply and the band is connected again.
        assertTrue("connected again", host.runUntil(() -> replies.size() == 5 && band.connected(), 5_000));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The state change is broadcast by hand so that the app's receiver reacts to Bluetooth
        // being switched off.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(host.runUntil(() -> !band.connected(), 3_000));
        // a reply too short to strip comes back as far as stripped
        assertArrayEquals(new byte[0], Common.Products.META_HELPER.dataFilter(-1152, new byte[0]));
    }

    @Test
    public void openingTheDashboardSyncsTheBand() {
        StandInBand band = recorded(new StandInBand("freebee pollux A07", ADDRESS));
        band.battery = 35; // the dashboard shows the level at 40 % or below
        signUpAndPick(band, "ada@example.com");
        host.clickItem(R.id.list_view_scanned_device, 1);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        // The dashboard shows its loading text while the first sync runs.
        assertTrue(host.texts().contains(host.app.getString(R.string.loading_data)));
        syncDone(band, 1);

        assertEquals("pollux", Common.CurrentAccount.getProductType());
        assertEquals(35, prefs().getInt("BATTERY_VALUE", -1));
        assertTrue(host.texts().contains("35%"));
        assertTrue(!band.received(0xA0).isEmpty());
        // The band's clock is within a minute of the phone's, so the sync set it.
        assertTrue(Math.abs(band.clock().getTime() - System.currentTimeMillis()) < 60_000);
        // Rows are keyed by the end of their hour: the band's 800 steps for the previous hour are
        // stored under hour.
        assertEquals(800, (long) walkAt(hour).getSteps());         // the hour ending now
        assertEquals(1234, (long) walkAt(hour + HOUR).getSteps()); // the live reading, under the hour it ends
        // Checks the walk page's total against the band's own data instead of a fixed number.
        assertFetchedStepsShown(band);
        List<SleepIntervalData> sleep = Common.SleepIntervalDB.queryBuilder().where(SleepIntervalDataDao.Properties.Account.eq(account())).list();
        assertEquals(1, sleep.size());
        // The nap is stored with the band's exact start and end, now minus 50 and now minus 35
        // minutes.
        assertEquals(new Date(now - 50 * MIN), sleep.get(0).getStartTime());
        assertEquals(new Date(now - 35 * MIN), sleep.get(0).getEndTime());
        assertRuns(1);
        // runs() is newest first; the one run from recorded has 2100 steps.
        assertEquals(2100, (long) runs().get(0).getRunIntervalData().getSteps());
    }

    @Test
    public void reloadAndReturningSyncWhatTheBandRecordedSince() {
        StandInBand band = pairedAndSynced("ben@example.com");

        // The current hour's row is read before the reload, so the 1000 added steps can be checked
        // as an increase.
        long thisHour = Common.truncateMinute(new Date()).getTime(), steps = walkAt(thisHour + HOUR).getSteps();
        band.addSteps(new Date(thisHour), 1000, 9, 70, 1500).addRun(new Date(now - 12 * MIN), new Date(now - 10 * MIN), 300, 400, 20);
        host.click(R.id.buttonReload);
        syncDone(band, 2);
        // The reload adds the new 1000 steps to the row under the current hour's end instead of
        // inserting a second row.
        assertEquals(steps + 1000, (long) walkAt(thisHour + HOUR).getSteps());
        // The run from the first sync and the one added here make 2.
        assertRuns(2);
        assertFetchedStepsShown(band);

        band.addRun(new Date(now - 8 * MIN), new Date(now - 5 * MIN), 500, 600, 30);
        host.leaveAndReturn();
        syncDone(band, 3);
        assertRuns(3);
        // The run added last starts latest, so it comes first in the descending order of runs().
        assertEquals(500, (long) runs().get(0).getRunIntervalData().getSteps());
        assertFetchedStepsShown(band);

        // Bluetooth switched off: a return asks to switch it on, and after a refusal it does not ask again at once
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.leaveAndReturn();
        Activity main = host.top();
        // With Bluetooth off, returning to the dashboard starts the system's enable request for a
        // result.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The user's refusal is fed back to the dashboard as a cancelled result.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        host.leaveAndReturn();
        ShadowActivity.IntentForResult last = shadowOf(main).peekNextStartedActivityForResult();
        // Either nothing was started after the refusal, or the next started activity is not
        // another enable request.
        assertTrue(last == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(last.intent.getAction()));
    }

    @Test
    public void aSyncedNightKeepsItsSecondsAndAwakeHourAndNextOnTheSleepPageReachesIt() {
        host = new AppHost();
        // Logged in with a band, and what an earlier sync stored: walk rows since yesterday 01:00
        // and a night ending yesterday. The band holds last night, 18:00 to midnight, awake ten minutes from 22:30.
        long today = Common.truncateTime(new Date(now)).getTime(), yesterday = today - 24 * HOUR;
        // The account is inserted directly and the log-in preferences are written by hand, so the
        // app starts logged in with a band and skips the sign-up screens.
        Account acc = Common.AccountTableDefault.newInstance();
        acc.setName("Dee");
        acc.setEmail("dee@example.com");
        acc.setPassword("secret");
        Common.AccountDB.insert(acc);
        prefs().edit().putBoolean(Common.SharedPrefKeys.IS_LOGIN, true).putLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, acc.getId())
                .putString("currentAccountEmail", "dee@example.com").putString("picked-device-name" + "dee@example.com", ADDRESS).commit();
        // One walk row for yesterday 01:00 and one for the current hour, as an earlier sync would
        // leave them.
        for (long t : new long[]{yesterday + HOUR, hour}) Common.WalkDataDB.insert(new WalkData(new Date(t), acc.getId(), 100L, 1L, 0.1f, 5L));
        SleepIntervalData earlier = new SleepIntervalData();
        earlier.setAccount(acc.getId());
        earlier.setStartTime(new Date(yesterday + HOUR));
        earlier.setEndTime(new Date(yesterday + 5 * HOUR));
        earlier.setSleepTimeSec(4 * 3600L);
        Common.SleepIntervalDB.insert(earlier);
        // The band's night runs from 18:00 yesterday to today's midnight and has 600 s awake
        // starting at 22:30.
        StandInBand band = new StandInBand("freebee pollux A07", ADDRESS)
                .addSleep(new Date(today - 6 * HOUR), new Date(today)).addAwakening(new Date(today - 90 * MIN), 600).inRange();

        host.startApp();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10_000));
        ViewPager pager = host.view(R.id.pager_main);
        pager.setCurrentItem(1);
        // The sleep page's view is kept so that it can still be read after the sync refreshes it.
        View sleepPage = ((MainFragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        syncDone(band, 1);
        // The night is found by its end time, today's midnight, which sets it apart from the
        // earlier night ending at 05:00 yesterday.
        SleepIntervalData night = Common.SleepIntervalDB.queryBuilder().where(SleepIntervalDataDao.Properties.EndTime.eq(new Date(today))).unique();
        // Six hours less the 600 s awake gives 21600 - 600 = 21000 s.
        assertEquals(6 * 3600 - 600, (long) night.getSleepTimeSec());
        for (int h = 1; h <= 6; h++) { // the awakened rows of the night, each under the hour it ends
            // Hour h of the night ends at 18:00 + h hours, so h = 5 is the row under 23:00, which
            // covers 22:00 to 23:00 and holds the whole awakening.
            SleepData row = Common.SleepDataDB.queryBuilder().where(SleepDataDao.Properties.TimeHour.eq(new Date(today - 6 * HOUR + h * HOUR))).unique();
            assertEquals("hour " + h, h == 5 ? 600 : 0, (long) row.getAwakenedTimeSec());
        }

        // The page first shows yesterday's date; the night ending at today's midnight belongs to
        // today, so moving forward one day is needed to reach it.
        assertEquals(DashboardTest.day(yesterday), ((TextView) sleepPage.findViewById(R.id.text_date)).getText().toString());
        sleepPage.findViewById(R.id.but_next_date).performClick();
        host.runFor(300);
        assertEquals(DashboardTest.day(today), ((TextView) sleepPage.findViewById(R.id.text_date)).getText().toString());
        assertEquals("6h", ((TextView) sleepPage.findViewById(R.id.text_sleep_value)).getText().toString());
        assertEquals("222222222222522222", DashboardTest.bars(sleepPage)); // three a hour; awake (5) in the fifth hour, 22:00 to 23:00
    }

    @Test
    public void changeDeviceForgetsTheBandAndItsDataAndPairsAgain() {
        StandInBand band = pairedAndSynced("cy@example.com");
        // The first sync fills all five tables that change device must empty.
        for (long rows : bandRows()) assertTrue(rows > 0);

        host.clickItem(R.id.list_drawer_menu, 3); // Settings
        host.clickItem(R.id.listView, 3);          // Change device
        host.click(android.R.id.button1);          // OK
        assertTrue(host.runUntil(() -> host.top() instanceof BluetoothScanningActivity && list().getCount() > 1, 10_000));
        // The stored band for this account is removed before the scan starts again.
        assertNull(prefs().getString("picked-device-name" + "cy@example.com", null));
        for (long rows : bandRows()) assertEquals(0, rows);

        host.clickItem(R.id.list_view_scanned_device, 1);
        syncDone(band, 2);
        assertEquals(ADDRESS, prefs().getString("picked-device-name" + "cy@example.com", null));
        // The tables were emptied, so the resync stores only the band's one recorded run again.
        assertRuns(1);
    }

    /** Steps in the last two hours, a nap and a run in the last hour: what a first sync fetches. */
    private StandInBand recorded(StandInBand band) {
        // The steps sit on the previous hour and the current hour, so a first sync, which fetches
        // from the hour before its own, picks up both along with the nap and the run.
        return band.addSteps(new Date(hour - HOUR), 800, 8, 40, 600).addSteps(new Date(hour), 1234, 12, 60, 900)
                .addSleep(new Date(now - 50 * MIN), new Date(now - 35 * MIN)).addAwakening(new Date(now - 40 * MIN), 60)
                .addRun(new Date(now - 30 * MIN), new Date(now - 15 * MIN), 2100, 2600, 160).inRange();
    }

    /** Signs up through the entry screens and waits for the scanning screen to list the band. */
    private void signUpAndPick(StandInBand band, String email) {
        host = new AppHost();
        signUp(email);
        // The list holds a header at row 0, so more than one row means at least one band was
        // found.
        assertTrue(host.runUntil(() -> list().getCount() > 1, 10_000));
        assertTrue(host.texts().contains(band.address));
    }

    /** A recorded band, signed up to under email, picked and synced once. */
    private StandInBand pairedAndSynced(String email) {
        // Every caller gets the same name and address, so the band tests share ADDRESS.
        StandInBand band = recorded(new StandInBand("freebee pollux A07", ADDRESS));
        signUpAndPick(band, email);
        host.clickItem(R.id.list_view_scanned_device, 1);
        syncDone(band, 1);
        return band;
    }

    private void signUp(String email) {
        // The screen callback does nothing, since these tests take no screenshots.
        Journeys.signUp(host, "Ada", email, screen -> { });
    }

    /** Waits for the dashboard's sync number k to end (the band answered k live-walk requests, nothing refreshes) and its loading dialog to close. */
    private void syncDone(StandInBand band, int k) {
        // k counts the band's live-walk requests over its whole life, so repeated syncs on the
        // same band pass 2, 3 and so on.
        assertTrue("sync " + k + " ended", Journeys.synced(host, band, k));
        // A sync can end before the dialog goes away, so the test waits a little longer for the
        // dialog.
        assertTrue("loading dialog closed", host.runUntil(() -> !host.texts().contains(host.app.getString(R.string.loading_data)), 3_000));
    }

    private void assertRuns(int n) {
        List<RunInterval> runs = runs();
        assertEquals(n, runs.size());
        // Every run must be linked to its data row, not only stored.
        for (RunInterval run : runs) assertNotNull("run data linked", run.getRunIntervalData());
        // This counts run data rows for all accounts, which is the same total here because each
        // test signs up a single account.
        assertEquals(n, Common.RunIntervalDataDB.count());
    }

    /** The walk page shows today's part of the steps the band holds for the hours fetched. */
    private void assertFetchedStepsShown(StandInBand band) {
        // The expected total comes from the band's own data for the hours that were fetched,
        // starting at hour.
        String steps = String.valueOf(Journeys.fetchedSteps(band, hour));
        // The page may update after the sync ends, so the text is polled for up to 3 s.
        assertTrue("shown: " + steps, host.runUntil(() -> steps.equals(((TextView) host.view(R.id.text_walk_value)).getText().toString()), 3_000));
    }

    /** Rows in the tables a sync fills: walk, sleep intervals, awakened hours, runs, run data. */
    private static long[] bandRows() {
        return new long[]{Common.WalkDataDB.count(), Common.SleepIntervalDB.count(), Common.SleepDataDB.count(),
                Common.RunIntervalDB.count(), Common.RunIntervalDataDB.count()};
    }

    private List<RunInterval> runs() {
        // Newest first, so index 0 is the latest run.
        return Common.RunIntervalDB.queryBuilder().where(RunIntervalDao.Properties.Account.eq(account()))
                .orderDesc(RunIntervalDao.Properties.StartTime).list();
    }

    private WalkData walkAt(long time) {
        // unique() returns null when the hour has no row, and the callers' unboxing would then
        // throw.
        return Common.WalkDataDB.queryBuilder().where(WalkDataDao.Properties.Account.eq(account()), WalkDataDao.Properties.Time.eq(new Date(time))).unique();
    }

    private long account() {
        // The app's current account, which the sign-up or the log-in set.
        return Common.CurrentAccount.getId();
    }

    private ListView list() {
        return host.view(R.id.list_view_scanned_device);
    }

    private SharedPreferences prefs() {
        // The app's preferences file is named after its app_name string; mode 0 is private.
        return host.app.getSharedPreferences(host.app.getString(R.string.app_name), 0);
    }
}
