package com.lanralio.freebee.fragments;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;

import java.util.Date;

/**
 * Swim detail pane. The swim page is a mock with no table behind it, so this lists today's hours
 * with no value.
 */
public class TimeBarSwimFragment extends TimeBarListFragment {

    public static TimeBarSwimFragment newInstance() {
        return new TimeBarSwimFragment();
    }

    @Override
    protected Date loadDay() {
        return Common.truncateTime(new Date());
    }

    @Override
    protected String hourValue(Date hourStart) {
        return getString(R.string.time_bar_no_value);
    }
}
