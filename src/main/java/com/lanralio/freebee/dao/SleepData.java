/*
 * Holds one row of SLEEP_DATA: an account, the hour it covers, and the awake seconds and awake
 * count for that hour; SleepDataDao moves it to and from the database. The nullable Long fields
 * may stay null.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table SLEEP_DATA.
 */
public class SleepData extends ShadowDaoTableParent {

    private long account;
    /**
     * Row key, stored as epoch milliseconds. It must be non-null before the entity is stored,
     * because SleepDataDao reads getTime() from it. The one-argument constructor sets only this
     * field.
     */
    private Date timeHour;
    private Long awakenedTimeSec;
    private Long awakenedCount;

    public SleepData() {
    }

    public SleepData(Date timeHour) {
        this.timeHour = timeHour;
    }

    public SleepData(long account, Date timeHour, Long awakenedTimeSec, Long awakenedCount) {
        this.account = account;
        this.timeHour = timeHour;
        this.awakenedTimeSec = awakenedTimeSec;
        this.awakenedCount = awakenedCount;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public Date getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(Date timeHour) {
        this.timeHour = timeHour;
    }

    public Long getAwakenedTimeSec() {
        return awakenedTimeSec;
    }

    public void setAwakenedTimeSec(Long awakenedTimeSec) {
        this.awakenedTimeSec = awakenedTimeSec;
    }

    public Long getAwakenedCount() {
        return awakenedCount;
    }

    public void setAwakenedCount(Long awakenedCount) {
        this.awakenedCount = awakenedCount;
    }

}
