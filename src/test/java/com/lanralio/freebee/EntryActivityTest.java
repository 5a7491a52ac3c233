package com.lanralio.freebee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void newInstallShowsSignUpAndLoginAfterTheSplash() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        View buttons = activity.findViewById(R.id.layout_entry_buttons);
        int duration = activity.getResources().getInteger(R.integer.entry_activity_duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_sign_up).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_login).getVisibility());
    }
}
