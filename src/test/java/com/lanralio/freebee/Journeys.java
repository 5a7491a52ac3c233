package com.lanralio.freebee;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lanralio.freebee.standin.AppHost;
import com.lanralio.freebee.standin.StandInBand;

import java.util.Date;
import java.util.function.Consumer;

/** What a new user does before each job: sign up, see the band listed, wait for a sync to end. */
final class Journeys {

    /** Signs up from the launcher activity through both stages; screen is told each screen's name before it is left. */
    static void signUp(AppHost host, String name, String email, Consumer<String> screen) {
        host.startApp();
        assertTrue(host.runUntil(() -> host.view(R.id.but_sign_up) != null && host.view(R.id.but_sign_up).isShown(), 5_000));
        screen.accept("entry");
        host.click(R.id.but_sign_up);
        host.type(R.id.edit_name, name);
        host.type(R.id.edit_email, email);
        host.type(R.id.edit_password, "secret");
        host.type(R.id.edit_password_confirm, "secret");
        screen.accept("sign-up-1");
        host.click(R.id.but_next);
        for (int picker : new int[]{R.id.but_picker_date_of_birth, R.id.but_picker_height, R.id.but_picker_weight}) {
            host.click(picker);
            host.click(android.R.id.button1); // OK on the picker's defaults
        }
        screen.accept("sign-up-2");
        host.click(R.id.but_moving);
        assertTrue(host.runUntil(() -> host.top() instanceof BluetoothScanningActivity, 5_000));
    }

    /** Waits for the scanning screen to list a band (row 0 is the group header). */
    static boolean listed(AppHost host) {
        return host.runUntil(() -> host.top() instanceof BluetoothScanningActivity
                && host.view(R.id.list_view_scanned_device) != null
                && ((ListView) host.view(R.id.list_view_scanned_device)).getCount() > 1, 15_000);
    }

    /**
     * Today's part of the steps the band holds for the hours fetched by syncs in this hour: a first
     * sync asks from the hour before the previous one, and the live reading brings the current hour.
     */
    static int fetchedSteps(StandInBand band, long hour) {
        long from = Math.max(hour - 2 * 3600_000L, Common.truncateTime(new Date(hour)).getTime());
        return band.steps(new Date(from), new Date(hour + 3600_000L));
    }

    /** Waits for the dashboard's sync number k to end: the band was asked for the live walk k times and nothing refreshes. */
    static boolean synced(AppHost host, StandInBand band, int k) {
        return host.runUntil(() -> host.top() instanceof MainActivity && !BluetoothRefreshThread.isRefreshing()
                && band.received(0xB0).size() >= k, 120_000);
    }
}
