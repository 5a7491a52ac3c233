/*
 * Holds one row of SLEEP_DATA_DAY: an account, the day it covers and the total sleep seconds, read
 * and written by SleepDataDayDao. timeDay is the primary key and must be non-null before the
 * entity is stored; sleepTimeSec may be null and is then stored as SQL NULL.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table SLEEP_DATA_DAY.
 */
public class SleepDataDay extends ShadowDaoTableParent {

    private long account;
    private Date timeDay;
    private Long sleepTimeSec;

    public SleepDataDay() {
    }

    public SleepDataDay(Date timeDay) {
        this.timeDay = timeDay;
    }

    public SleepDataDay(long account, Date timeDay, Long sleepTimeSec) {
        this.account = account;
        this.timeDay = timeDay;
        this.sleepTimeSec = sleepTimeSec;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public Date getTimeDay() {
        return timeDay;
    }

    public void setTimeDay(Date timeDay) {
        this.timeDay = timeDay;
    }

    public Long getSleepTimeSec() {
        return sleepTimeSec;
    }

    public void setSleepTimeSec(Long sleepTimeSec) {
        this.sleepTimeSec = sleepTimeSec;
    }

}
