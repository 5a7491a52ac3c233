package com.lanralio.freebee.fragments;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Walk detail pane: the steps of each hour of the newest day with walk data. Hourly rows are
 * stored under the end of their hour (the live reading goes to the next hour's slot), so the hour
 * starting at 13:00 is the row at 14:00, and a day's rows run from 01:00 to the next midnight.
 */
public class TimeBarWalkFragment extends TimeBarListFragment {

    public static TimeBarWalkFragment newInstance() {
        return new TimeBarWalkFragment();
    }

    /**
     * The day whose hours a row stored at time belongs to.
     */
    static Date dayOfRow(Date time) {
        return Common.truncateTime(new Date(time.getTime() - 1));
    }

    /**
     * The day of the newest row of the current account, or today when there is none.
     */
    static Date newestWalkDay() {
        final List<WalkData> newest = Common.WalkDataDB.queryBuilder()
                .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(WalkDataDao.Properties.Time)
                .limit(1).list();
        return newest.isEmpty() ? Common.truncateTime(new Date()) : dayOfRow(newest.get(0).getTime());
    }

    @Override
    protected Date loadDay() {
        return newestWalkDay();
    }

    @Override
    protected String hourValue(Date hourStart) {
        final WalkData row = Common.WalkDataDB.queryBuilder()
                .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()),
                        WalkDataDao.Properties.Time.eq(new DateTime(hourStart).plusHours(1).toDate()))
                .unique();
        final long steps = (row == null || row.getSteps() == null) ? 0 : row.getSteps();
        return getString(R.string.time_bar_walk_row, (int) steps);
    }
}
