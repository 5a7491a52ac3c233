package com.lanralio.freebee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.fragments.ActivityFragment;
import com.lanralio.freebee.fragments.SettingsFragment;
import com.lanralio.freebee.standin.AppHost;
import com.lanralio.freebee.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Settings and activity goals, each run from the drawer as a new user would, against the stand-in
 * band: what the account row holds afterwards and the frame the band received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest {
    private static final int ACTIVITY_GOAL = 1, SETTING = 3;
    private AppHost host;
    private StandInBand band;

    @Test
    public void profileSavesAccountAndSendsBasicData() {
        open(SETTING, 0);
        host.type(R.id.edit_name, "Grace");
        host.click(R.id.but_female);
        host.click(R.id.but_right); // sign-up left it at left
        host.click(R.id.but_picker_date_of_birth);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(1990, Calendar.MAY, 17);
        host.click(android.R.id.button1);
        pick(R.id.but_picker_height, 182);
        pick(R.id.but_picker_weight, 75);
        int sent = band.received(0x63).size();
        host.click(R.id.but_moving);
        waitFor(R.string.update_complete);

        Account a = account();
        assertEquals("Grace", a.getName());
        assertFalse(a.getIsMale());
        assertTrue(a.getIsRightHandedness());
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd").format(a.getBirthday()));
        assertEquals(182, (int) a.getHeight());
        assertEquals(75, (int) a.getWeight());
        assertEquals("Grace", ((TextView) host.view(R.id.text_drawer_account_name)).getText().toString());
        assertEquals(sent + 1, band.received(0x63).size());
        // 12 h (the default), 182 cm, 75 kg, right hand
        assertArrayEquals(frame(0x63, 0x0A, 1, 182, 75, 0, 2, 0, 0, 0), last(0x63));
        assertArrayEquals(new int[]{1, 182, 75, 2}, band.basicData);
        back(SettingsFragment.class);
        close();
    }

    @Test
    public void unitsSaveAccountAndSendTimeMode() {
        open(SETTING, 1); // sign-up stored 170 cm, 60 kg, left hand
        host.click(R.id.but_24);
        host.click(R.id.but_feet_lbs);
        int sent = band.received(0x63).size();
        host.click(R.id.but_moving);
        waitFor(R.string.update_complete);

        Account a = account();
        assertEquals("feet", a.getLengthUnit());
        assertEquals("lbs", a.getWeightUnit());
        assertFalse(host.app.getSharedPreferences(host.app.getString(R.string.app_name), 0).getBoolean("horType12", true));
        assertEquals(sent + 1, band.received(0x63).size());
        // 24 h, 170 cm, 60 kg, left hand
        assertArrayEquals(frame(0x63, 0x0A, 0, 170, 60, 0, 1, 0, 0, 0), last(0x63));
        assertArrayEquals(new int[]{0, 170, 60, 1}, band.basicData);
        back(SettingsFragment.class);
        // With 171 cm stored (as a metric pick leaves it; 5'7 is 170.18 cm) and 60 kg, the profile
        // shows feet and pounds (the app's 0.45 kg per lb); confirming both pickers unchanged and
        // saving keeps them.
        a.setHeight(171);
        Common.AccountDB.update(a);
        host.clickItem(R.id.listView, 0);
        assertEquals("5'7 FT", text(R.id.but_picker_height));
        assertEquals("133 lbs", text(R.id.but_picker_weight));
        host.click(R.id.but_picker_height);
        host.click(android.R.id.button1);
        host.click(R.id.but_picker_weight);
        host.click(android.R.id.button1);
        host.click(R.id.but_moving);
        waitFor(R.string.update_complete);
        assertEquals(171, (int) account().getHeight());
        assertEquals(60, (int) account().getWeight());
        assertArrayEquals(frame(0x63, 0x0A, 0, 171, 60, 0, 1, 0, 0, 0), last(0x63));
        back(SettingsFragment.class);
        close();
    }

    @Test
    public void versionShowsTheAppsVersion() {
        open(SETTING, 2);
        int frames = band.received().size();
        assertEquals("version " + BuildConfig.VERSION_CODE, text(R.id.textViewVersion));
        assertEquals(frames, band.received().size());
        back(SettingsFragment.class);
        close();
    }

    @Test
    public void walkGoalSavesAccountAndSendsGoal() {
        open(ACTIVITY_GOAL, 0);
        ((SeekBar) host.view(R.id.seek_bar_walk_goal)).setProgress(6700); // snaps down to 6500: a goal of 9500
        assertEquals("9500 steps", text(R.id.text_goal_number));
        // With the phone's Bluetooth off the screen asks to turn it on and stays usable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.click(R.id.but_set_goal);
        assertFalse(host.texts().contains(host.app.getString(R.string.set_data)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.click(R.id.but_set_goal);
        waitFor(R.string.update_complete);

        assertEquals(9500, account().getWalkGoal());
        assertArrayEquals(frame(0x65, 0x04, 9500 >> 8, 9500 & 0xFF), last(0x65));
        assertEquals(Integer.valueOf(9500), band.walkGoal);
        back(ActivityFragment.class);
        close();
    }

    @Test
    public void runReminderSavesAccountAndSendsDistanceOrTime() {
        open(ACTIVITY_GOAL, 1);
        host.click(R.id.but_set_reminder);
        waitFor(R.string.set_distance_first);
        host.click(android.R.id.button1);

        host.click(R.id.view_time_setter_mask);
        ((SeekBar) host.view(R.id.seek_bar_time)).setProgress(27); // snaps down to 25: 30 minutes
        assertEquals("30min", text(R.id.text_time_value));
        host.click(R.id.but_set_reminder);
        waitFor(R.string.update_complete);
        Account a = account();
        assertEquals(Common.Reminders.TIME.intValue(), a.getReminderType());
        assertEquals(25, a.getReminderTime());
        assertArrayEquals(frame(0x6F, 0x05, 2, 1800 >> 8, 1800 & 0xFF), last(0x6F)); // 1800 s
        assertArrayEquals(new int[]{2, 1800}, band.reminder);
        host.click(android.R.id.button1);

        host.click(R.id.view_distance_setter_mask);
        ((SeekBar) host.view(R.id.seek_bar_distance)).setProgress(37); // 4.2 km snaps down to 4.0 km
        assertEquals("4.0km", text(R.id.text_distance_number));
        host.click(R.id.but_set_reminder);
        waitFor(R.string.update_complete);
        a = account();
        assertEquals(Common.Reminders.DISTANCE.intValue(), a.getReminderType());
        assertEquals(35, a.getReminderDistance());
        assertArrayEquals(frame(0x6F, 0x05, 1, 4000 >> 8, 4000 & 0xFF), last(0x6F)); // 4000 m
        assertArrayEquals(new int[]{1, 4000}, band.reminder);
        back(ActivityFragment.class);
        close();
    }

    /**
     * The paired band is switched off (its device no longer takes the app's connection): the walk
     * goal is kept on the phone and, after the screen's 20 s timer, it asks to try again. Switched
     * on again, the next try reaches it.
     */
    @Test
    public void silentBandGivesTryAgain() {
        open(ACTIVITY_GOAL, 0);
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> { }); // nothing in range takes the connection
        ((SeekBar) host.view(R.id.seek_bar_walk_goal)).setProgress(2000);
        host.click(R.id.but_set_goal);
        waitFor(R.string.try_again);
        assertEquals(5000, account().getWalkGoal());
        assertTrue(band.received(0x65).isEmpty());
        host.click(android.R.id.button1);

        band.inRange();
        host.click(R.id.but_set_goal);
        waitFor(R.string.update_complete);
        assertArrayEquals(frame(0x65, 0x04, 5000 >> 8, 5000 & 0xFF), last(0x65));
        assertEquals(Integer.valueOf(5000), band.walkGoal);
        back(ActivityFragment.class);
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size()); // each try's connection is released
        close();
    }

    /** Signs up, pairs the stand-in band, lets the first sync end, then opens the drawer item and its list row. */
    private void open(int drawerItem, int row) {
        band = new StandInBand("freebee pollux A07", "C0:FF:EE:00:A0:07");
        long day = 24 * 3600_000L, threeDaysAgo = System.currentTimeMillis() - 3 * day;
        band.addSleep(new Date(threeDaysAgo), new Date(threeDaysAgo + 7 * 3600_000L))
                .addRun(new Date(threeDaysAgo - 5 * 3600_000L), new Date(threeDaysAgo - 4 * 3600_000L), 5000, 6000, 400)
                .inRange();
        host = new AppHost();
        Journeys.signUp(host, "Ada", "ada@example.com", screen -> { });
        assertTrue(Journeys.listed(host));
        host.clickItem(R.id.list_view_scanned_device, 1); // row 0 is the group header
        assertTrue("first sync", Journeys.synced(host, band, 1));
        host.runFor(300);
        host.clickItem(R.id.list_drawer_menu, drawerItem);
        host.clickItem(R.id.listView, row);
    }

    /** Opens a number picker, turns it to the value (where a user's scroll ends), and presses OK. */
    private void pick(int button, int value) {
        host.click(button);
        NumberPicker p = host.view(R.id.view_number_picker);
        ReflectionHelpers.callInstanceMethod(p, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        host.click(android.R.id.button1);
    }

    private void waitFor(int notice) {
        String text = host.app.getString(notice);
        assertTrue(text, host.runUntil(() -> host.texts().contains(text), 40_000));
    }

    /** Closes the app once the band's session has ended. */
    private void close() {
        assertTrue(host.runUntil(() -> !BluetoothRefreshThread.isRefreshing(), 10_000));
        host.close();
    }

    /** Confirms any notice, then Back: the screen's list is shown again. */
    private void back(Class<? extends Fragment> list) {
        if (host.view(android.R.id.button1) != null) host.click(android.R.id.button1);
        assertTrue(host.view(R.id.buttonBackBig).isShown());
        host.click(R.id.buttonBackBig);
        assertTrue(list.isInstance(host.top().getFragmentManager().findFragmentById(R.id.layout_main_fragment_holder)));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The account row as stored, read apart from the app's identity scope. */
    private static Account account() {
        try (Cursor c = Common.AccountDB.getDatabase().rawQuery("SELECT * FROM " + AccountDao.TABLENAME, null)) {
            assertTrue(c.moveToFirst());
            return Common.AccountDB.readEntity(c, 0);
        }
    }

    private byte[] last(int opcode) {
        List<byte[]> f = band.received(opcode);
        return f.get(f.size() - 1);
    }

    /** A frame as notes §3b give it: the bytes, their sum, then 0x5A. */
    private static byte[] frame(int... b) {
        byte[] out = new byte[b.length + 2];
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
            sum += b[i];
        }
        out[b.length] = (byte) sum;
        out[b.length + 1] = 0x5A;
        return out;
    }
}
