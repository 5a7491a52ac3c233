/*
 * Two launches of the entry screen with no account row in the database: a fresh install, and one
 * whose preferences still say logged in with account id 7. Each test builds the activity, advances
 * the paused main looper's clock, then checks that the sign-up and login buttons are shown.
 */
package com.lanralio.freebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void newInstallShowsSignUpAndLoginAfterTheSplash() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        View buttons = activity.findViewById(R.id.layout_entry_buttons);
        int duration = activity.getResources().getInteger(R.integer.entry_activity_duration);
        // Advances the main looper's clock by exactly the splash length from resources, so work
        // posted with that delay runs and the buttons appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_sign_up).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_login).getVisibility());
    }

    @Test
    public void aStoredAccountNoLongerInTheDatabaseShowsSignUpAndLogin() {
        Context c = RuntimeEnvironment.getApplication();
        // Marks a login with account id 7 while no account row exists.
        c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean(Common.SharedPrefKeys.IS_LOGIN, true).putLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, 7).commit();
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Five seconds, longer than the splash wait, so any delayed navigation would already have
        // happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The activity must not finish and hand off to another screen when the stored account
        // can't be found.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_entry_buttons).getVisibility());
    }
}
