package com.lanralio.freebee;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.freebee.standin.AppHost;
import com.lanralio.freebee.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The app's start under Robolectric, as a user sees it (not a test):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Each screen goes to target/screens/n-name.png, and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class AppStart {
    private static final long HOUR = 3600_000L, MIN = 60_000L;
    private AppHost host;
    private static int n;

    /**
     * Sign up, pair the band, first sync, sync again (Reload, back to the dashboard), change device,
     * the sleep and run pages and a detail pane, the walk goal; started again, still logged in.
     */
    @Test
    public void withBand() throws Exception {
        StandInBand band = twoDaysAndTwoRuns(new StandInBand("freebee pollux A07", "C0:FF:EE:00:A0:07")).inRange();
        band.battery = 35; // low enough for the dashboard to show its battery icon
        host = new AppHost();
        signUp("Ada", "ada@example.com");

        host.runUntil(() -> list().getCount() > 1, 10_000);
        screen("scanning");
        host.clickItem(R.id.list_view_scanned_device, 1); // row 0 is the group header
        screen("picked");
        syncDone(band, 1);
        screen("dashboard");

        long now = System.currentTimeMillis();
        band.addSteps(new Date(now), 1300, 9, 70, 1500).addRun(new Date(now - 10 * MIN), new Date(now - MIN), 1300, 1500, 90);
        host.click(R.id.buttonReload);
        syncDone(band, 2);
        screen("reloaded");
        host.leaveAndReturn();
        syncDone(band, 3);
        screen("returned");

        host.clickItem(R.id.list_drawer_menu, 3);
        screen("settings");
        host.clickItem(R.id.listView, 3);
        screen("change-device");
        host.click(android.R.id.button1);
        host.runUntil(() -> host.top() instanceof BluetoothScanningActivity && list().getCount() > 1, 10_000);
        screen("scanning-again");
        host.clickItem(R.id.list_view_scanned_device, 1);
        syncDone(band, 4);
        screen("paired-again");

        ViewPager pages = host.view(R.id.pager_main);
        pages.setCurrentItem(1);
        screen("sleep-page");
        pages.setCurrentItem(2);
        screen("run-page");
        host.click(R.id.but_expand);
        screen("run-detail");
        host.click(R.id.but_top_bar_collapse);
        host.clickItem(R.id.list_drawer_menu, 1);
        host.clickItem(R.id.listView, 0);
        screen("walk-goal");
        host.close();

        host.startApp(); // still logged in, with a band: straight to the dashboard, which syncs
        syncDone(band, 5);
        screen("started-again");
        host.close();
    }

    /** Log-in of an unknown email and a sign-up with empty fields are refused; then no band in range: the scan ends with the not-found notice, whose rescan finds a band switched on meanwhile. */
    @Test
    public void noBandInRange() throws Exception {
        host = new AppHost();
        host.startApp();
        host.runUntil(() -> host.view(R.id.but_login).isShown(), 5_000);
        host.click(R.id.but_login);
        host.type(R.id.edit_login_email, "bo@example.com");
        host.type(R.id.edit_login_password, "secret");
        host.click(R.id.but_login);
        screen("log-in-unknown");
        host.click(R.id.but_back);
        host.click(R.id.but_sign_up);
        host.click(R.id.but_next);
        screen("sign-up-empty");
        host.close();
        signUp("Bo", "bo@example.com");
        host.runUntil(() -> host.view(R.id.but_ask_buy).isShown(), 15_000);
        screen("nothing-found");
        host.click(R.id.but_ask_buy);
        screen("not-found-notice");
        new StandInBand("freebee gamma A09", "C0:FF:EE:00:A0:09").inRange();
        host.click(android.R.id.button2); // Scan again
        host.runUntil(() -> list().getCount() > 1, 10_000);
        screen("found-on-rescan");
        host.close();
    }

    private void signUp(String name, String email) {
        Journeys.signUp(host, name, email, this::screen);
    }

    private ListView list() {
        return host.view(R.id.list_view_scanned_device);
    }

    /** Waits for the dashboard's sync number k to end: the band was asked for the live walk k times and nothing refreshes. */
    private void syncDone(StandInBand band, int k) {
        boolean done = Journeys.synced(host, band, k);
        System.out.println("sync " + k + (done ? " ended" : " did not end") + ": walk rows " + Common.WalkDataDB.count()
                + ", sleep intervals " + Common.SleepIntervalDB.count() + ", awakened hours " + Common.SleepDataDB.count()
                + ", runs " + Common.RunIntervalDB.count() + ", run data " + Common.RunIntervalDataDB.count()
                + ", battery " + host.app.getSharedPreferences(host.app.getString(R.string.app_name), 0).getInt("BATTERY_VALUE", -1)
                + ", frames received " + band.received().size());
        host.runFor(500);
        System.out.println("walk total " + ((TextView) host.view(R.id.text_walk_value)).getText() + ", the band's steps for today's fetched hours "
                + Journeys.fetchedSteps(band, Common.truncateMinute(new Date()).getTime()));
    }

    private void screen(String name) {
        host.runFor(300);
        String file = String.format("%d-%s", ++n, name);
        try {
            host.screenshot(new File("target/screens/" + file + ".png"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println(file + ": " + host.texts());
    }

    /**
     * Two days of hourly steps, three nights' sleep and a run yesterday, plus a nap and a run in the
     * last hour: a first sync fetches from the hour before its own, so only those reach the
     * database then.
     */
    private static StandInBand twoDaysAndTwoRuns(StandInBand band) {
        long now = System.currentTimeMillis(), recent = now - 50 * MIN;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long h = c.getTimeInMillis();
        for (long t = h - 48 * HOUR; t <= h; t += HOUR) {
            c.setTimeInMillis(t);
            int hod = c.get(Calendar.HOUR_OF_DAY);
            boolean day = hod >= 7 && hod <= 22;
            band.addSteps(new Date(t), day ? 300 + 40 * hod : 12, day ? 10 + 2 * hod : 1, day ? 15 + hod : 1, day ? 220 + 30 * hod : 9);
        }
        c.setTimeInMillis(h);
        c.set(Calendar.HOUR_OF_DAY, 23);
        long eveningToday = c.getTimeInMillis();
        for (int d = 3; d >= 1; d--) {
            long bed = eveningToday - d * 24 * HOUR, run = bed - 5 * HOUR;
            if (d == 1 && run + 40 * MIN < recent) band.addRun(new Date(run), new Date(run + 40 * MIN), 4800, 6200, 380);
            if (bed + 450 * MIN < recent)
                band.addSleep(new Date(bed), new Date(bed + 450 * MIN)).addAwakening(new Date(bed + 250 * MIN), 240);
        }
        return band.addSleep(new Date(recent), new Date(recent + 15 * MIN))
                .addAwakening(new Date(recent + 8 * MIN), 60)
                .addRun(new Date(recent + 20 * MIN), new Date(recent + 35 * MIN), 2100, 2600, 160);
    }
}
