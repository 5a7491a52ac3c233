package com.lanralio.freebee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.freebee.bluetooth.BluetoothLocatorService;
import com.lanralio.freebee.standin.AppHost;
import com.lanralio.freebee.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The drawer's screens in the README's start, against the stand-in band: sign up, pair, first
 * sync, then open the drawer item and do its job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DrawerScreensTest {
    private static final long DAY = 86400_000L;
    private static final byte[] LOCATOR_ON = bytes(0x66, 0x04, 0xD1, 0x2D, 0x68, 0x5A);
    private static final byte[] LOCATOR_OFF = bytes(0x66, 0x04, 0xD0, 0x2D, 0x67, 0x5A);
    private static final byte[] GET_EVENT = bytes(0x4E, 0x02, 0x00, 0x5A);
    private AppHost host;
    private StandInBand band;

    /** Start tomorrow 12:00, read the steps walked since, share them, cancel; a past end time starts "now". */
    @Test
    public void eventStartGetShareCancel() {
        startedAndSynced();
        host.clickItem(R.id.list_drawer_menu, 2);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(System.currentTimeMillis() + DAY);
        end.set(Calendar.HOUR_OF_DAY, 12);
        end.set(Calendar.MINUTE, 0);
        pickEndTime(end);
        assertEquals(end.getTimeInMillis() / 60_000 * 60_000, prefs().getLong("END_TIME", 0));

        host.click(R.id.but_event_start);
        notice(R.string.event_start_complete);
        assertArrayEquals(eventFrame(1, end.getTime()), last(0x6A));

        band.addSteps(new Date(), 1234, 15, 56, 900);
        host.click(R.id.but_event_get);
        notice(R.string.event_get_complete);
        assertArrayEquals(GET_EVENT, last(0x4E));
        String result = host.app.getString(R.string.event_result, 1234, 15, 56, 900);
        assertEquals(Arrays.asList(1234, 15, 56, 900), Arrays.asList(prefs().getInt("EVENT_STEPS", -1),
                prefs().getInt("EVENT_TIME", -1), prefs().getInt("EVENT_CAL", -1), prefs().getInt("EVENT_DIS", -1)));
        assertEquals(result, ((TextView) host.view(R.id.text_event_result)).getText().toString());

        host.view(R.id.buttonShare).performClick(); // taken here, before the host pumps
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(result, send.getStringExtra(Intent.EXTRA_TEXT));
        host.runFor(100);

        long before = System.currentTimeMillis();
        host.click(R.id.but_event_cancel);
        notice(R.string.event_cancel_complete);
        assertNowFrame(before);
        assertEquals(0, band.event[0]);
        assertEquals(0, prefs().getInt("EVENT_STEPS", -1)); // the band's reading after the cancel

        pickEndTime(Calendar.getInstance()); // this minute: already past once the seconds are cut
        before = System.currentTimeMillis();
        host.click(R.id.but_event_start);
        notice(R.string.event_start_complete);
        assertNowFrame(before);
        host.close();
    }

    /** On -> Set: locator-on now and again 30 s later; off -> Set: locator-off. */
    @Test
    public void locatorOnRepeatsThenOff() {
        startedAndSynced();
        ListView drawer = host.view(R.id.list_drawer_menu); // the row names the screen it opens
        assertEquals(host.app.getString(R.string.locator),
                ((TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.text_drawer_item_text)).getText().toString());
        host.clickItem(R.id.list_drawer_menu, 4);
        host.click(R.id.but_on);
        host.click(R.id.but_set);
        assertTrue(prefs().getBoolean("LOCATOR", false));
        assertTrue(host.runUntil(() -> count(LOCATOR_ON) == 1 && !BluetoothRefreshThread.isRefreshing(), 30_000));
        assertEquals(Boolean.TRUE, band.locator);
        notice(R.string.update_complete);

        host.clockSpeed = 20; // the service times its 30 s on the main looper's clock
        assertTrue(host.runUntil(() -> count(LOCATOR_ON) == 2 && !BluetoothRefreshThread.isRefreshing(), 30_000));
        host.clockSpeed = 1;
        assertEquals("the last cycle's binding only", 1, locatorBindings());

        host.click(R.id.but_off);
        host.click(R.id.but_set);
        assertFalse(prefs().getBoolean("LOCATOR", true));
        assertTrue(host.runUntil(() -> count(LOCATOR_OFF) == 1 && !BluetoothRefreshThread.isRefreshing(), 30_000));
        assertEquals(Boolean.FALSE, band.locator);
        assertArrayEquals(LOCATOR_OFF, last(0x66));
        notice(R.string.update_complete);
        host.click(R.id.but_set); // then the app is closed within the second
        host.close();
        host.runFor(1500);
        assertEquals(0, locatorBindings());
    }

    /** The tour's menu button posts -72 and MainActivity opens the drawer. */
    @Test
    public void appTourMenuOpensDrawer() {
        startedAndSynced();
        host.clickItem(R.id.list_drawer_menu, 5);
        assertTrue(host.texts().contains(host.app.getString(R.string.app_tour_page, 1)));
        assertEquals(0, openingOrOpen());
        host.click(R.id.but_app_tour_menu);
        assertTrue(host.runUntil(() -> openingOrOpen() != 0, 5_000));
        host.close();
    }

    /** The drawer's open state: opened (1) or opening (2); its slide animation does not run here. */
    private int openingOrOpen() {
        DrawerLayout drawer = host.view(R.id.drawer_main);
        View menu = host.view(R.id.layout_main_drawer);
        int state = ReflectionHelpers.getField(menu.getLayoutParams(), "openState");
        return drawer.isDrawerOpen(menu) ? 1 : state & 3;
    }

    /** About us: Feedback opens an email chooser to email_eu; shop opens the site in a browser. */
    @Test
    public void aboutUsFeedbackAndShop() {
        startedAndSynced();
        host.clickItem(R.id.list_drawer_menu, 6);
        host.view(R.id.but_feedback).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{host.app.getString(R.string.email_eu)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        ListView drawerList = host.view(R.id.list_drawer_menu);
        drawerList.performItemClick(drawerList.getAdapter().getView(7, null, drawerList), 7, drawerList.getItemIdAtPosition(7));
        Intent shop = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.product-site.example", shop.getDataString());
        host.close();
    }

    // ---- the start: sign up, pair the band, first sync ----

    private void startedAndSynced() {
        long old = System.currentTimeMillis() - 3 * DAY; // a sleep and a run long before the first sync, so it ends cleanly
        band = new StandInBand("freebee pollux A07", "C0:FF:EE:00:A0:07")
                .addSleep(new Date(old), new Date(old + 7 * 3600_000L))
                .addRun(new Date(old - 3600_000L), new Date(old - 1800_000L), 3000, 2500, 200).inRange();
        host = new AppHost();
        Journeys.signUp(host, "Ada", "ada@example.com", screen -> { });
        assertTrue(Journeys.listed(host));
        host.clickItem(R.id.list_view_scanned_device, 1);
        assertTrue("first sync", Journeys.synced(host, band, 1));
        host.runFor(500);
    }

    // ---- helpers ----

    private void pickEndTime(Calendar at) {
        host.click(R.id.but_event_end_time);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        host.click(android.R.id.button1);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        host.click(android.R.id.button1);
    }

    /** Waits for the notice with this message, then closes it. */
    private void notice(int message) {
        String text = host.app.getString(message);
        assertTrue(text, host.runUntil(() -> host.texts().contains(text) && !BluetoothRefreshThread.isRefreshing(), 45_000));
        host.click(android.R.id.button1);
    }

    /** The last 6A frame is the "now" variant (mode 0) for a minute from `before` until now. */
    private void assertNowFrame(long before) {
        byte[] got = last(0x6A);
        for (long t = before / 60_000 * 60_000; t <= System.currentTimeMillis(); t += 60_000)
            if (Arrays.equals(eventFrame(0, new Date(t)), got)) return;
        assertArrayEquals(eventFrame(0, new Date()), got);
    }

    /** 6A 07 mode MM DD hh mm sum 5A 00 00, the sum over the bytes before it (notes §3b). */
    private static byte[] eventFrame(int mode, Date at) {
        Calendar c = Calendar.getInstance();
        c.setTime(at);
        int mm = c.get(Calendar.MONTH) + 1, dd = c.get(Calendar.DAY_OF_MONTH), h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        return bytes(0x6A, 0x07, mode, mm, dd, h, m, (0x71 + mode + mm + dd + h + m) & 0xFF, 0x5A, 0, 0);
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences(host.app.getString(R.string.app_name), 0);
    }

    /** Connections the locator service holds to the band's service. */
    private long locatorBindings() {
        return shadowOf(host.app).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getEnclosingClass() == BluetoothLocatorService.class).count();
    }

    private long count(byte[] frame) {
        return band.received().stream().filter(f -> Arrays.equals(f, frame)).count();
    }

    private byte[] last(int opcode) {
        List<byte[]> all = band.received(opcode);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
