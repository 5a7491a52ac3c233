package com.lanralio.freebee.fragments;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.RunIntervalData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Run detail pane: for each hour of the newest day with a run, the steps and distance of the runs
 * that ended in that hour. As on the run page, a run belongs to the day it ends on.
 */
public class RunBarFragment extends TimeBarListFragment {

    private List<RunInterval> mDayRuns = new ArrayList<>();

    public static RunBarFragment newInstance() {
        return new RunBarFragment();
    }

    /**
     * The day of the newest run's end, or today when there is none.
     */
    @Override
    protected Date loadDay() {
        final List<RunInterval> newest = Common.RunIntervalDB.queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(RunIntervalDao.Properties.EndTime)
                .limit(1).list();
        final Date day = Common.truncateTime(newest.isEmpty() ? new Date() : newest.get(0).getEndTime());
        mDayRuns = Common.RunIntervalDB.queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()),
                        RunIntervalDao.Properties.EndTime.ge(day),
                        RunIntervalDao.Properties.EndTime.lt(new DateTime(day).plusDays(1).toDate()))
                .orderAsc(RunIntervalDao.Properties.EndTime)
                .list();
        return day;
    }

    @Override
    protected String hourValue(Date hourStart) {
        final Date hourEnd = new DateTime(hourStart).plusHours(1).toDate();
        long steps = 0;
        long meters = 0;
        for (RunInterval run : mDayRuns) {
            if (run.getEndTime().before(hourStart) || !run.getEndTime().before(hourEnd)) {
                continue;
            }
            final RunIntervalData data = run.getRunIntervalData();
            if (data != null) {
                steps += (data.getSteps() == null) ? 0 : data.getSteps();
                meters += (data.getDistanceMeter() == null) ? 0 : data.getDistanceMeter();
            }
        }
        return getString(R.string.time_bar_run_row, (int) steps, meters / 1000f);
    }
}
