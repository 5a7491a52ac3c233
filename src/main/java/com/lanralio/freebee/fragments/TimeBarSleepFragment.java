package com.lanralio.freebee.fragments;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.SleepData;
import com.lanralio.freebee.dao.SleepDataDao;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.SleepIntervalDataDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Sleep detail pane: for each hour of the newest night, the minutes asleep and the minutes awake.
 * As on the sleep page, a night belongs to the day its intervals end on, and the awakened row of
 * an hour is stored under the hour's end.
 */
public class TimeBarSleepFragment extends TimeBarListFragment {

    private List<SleepIntervalData> mDayIntervals = new ArrayList<>();

    public static TimeBarSleepFragment newInstance() {
        return new TimeBarSleepFragment();
    }

    /**
     * The day of the newest interval's end, or today when there is none.
     */
    @Override
    protected Date loadDay() {
        final List<SleepIntervalData> newest = Common.SleepIntervalDB.queryBuilder()
                .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(SleepIntervalDataDao.Properties.EndTime)
                .limit(1).list();
        final Date day = Common.truncateTime(newest.isEmpty() ? new Date() : newest.get(0).getEndTime());
        mDayIntervals = Common.SleepIntervalDB.queryBuilder()
                .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()),
                        SleepIntervalDataDao.Properties.EndTime.ge(day),
                        SleepIntervalDataDao.Properties.EndTime.lt(new DateTime(day).plusDays(1).toDate()))
                .orderAsc(SleepIntervalDataDao.Properties.EndTime)
                .list();
        return day;
    }

    /**
     * From the hour of the earliest start to the latest end; the day's 24 hours with no night.
     */
    @Override
    protected List<Date> hourStarts(Date day) {
        if (mDayIntervals.isEmpty()) {
            return super.hourStarts(day);
        }
        Date start = mDayIntervals.get(0).getStartTime();
        Date end = mDayIntervals.get(0).getEndTime();
        for (SleepIntervalData data : mDayIntervals) {
            if (data.getStartTime().before(start)) {
                start = data.getStartTime();
            }
            if (data.getEndTime().after(end)) {
                end = data.getEndTime();
            }
        }
        final List<Date> hours = new ArrayList<>();
        for (DateTime hour = new DateTime(Common.truncateMinute(start)); hour.toDate().before(end); hour = hour.plusHours(1)) {
            hours.add(hour.toDate());
        }
        return hours;
    }

    @Override
    protected String hourValue(Date hourStart) {
        final Date hourEnd = new DateTime(hourStart).plusHours(1).toDate();
        long asleepMs = 0;
        for (SleepIntervalData data : mDayIntervals) {
            final long from = Math.max(data.getStartTime().getTime(), hourStart.getTime());
            final long to = Math.min(data.getEndTime().getTime(), hourEnd.getTime());
            if (to > from) {
                asleepMs += to - from;
            }
        }
        final SleepData awakened = Common.SleepDataDB.queryBuilder()
                .where(SleepDataDao.Properties.Account.eq(Common.CurrentAccount.getId()),
                        SleepDataDao.Properties.TimeHour.eq(hourEnd))
                .unique();
        final long awakeSec = (awakened == null || awakened.getAwakenedTimeSec() == null) ? 0 : awakened.getAwakenedTimeSec();
        return getString(R.string.time_bar_sleep_row, (int) (asleepMs / 60000), (int) (awakeSec / 60));
    }
}
