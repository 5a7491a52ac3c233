/*
 * Holds one sleep interval row for an account: start and end times, slept seconds and two
 * awakened-hour times, with plain getters and setters. The no-argument constructor leaves account
 * at 0 and every other field null for a DAO to fill; the full constructor sets them all in table
 * column order.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table SLEEP_INTERVAL_DATA.
 */
public class SleepIntervalData extends ShadowDaoTableParent {

    /**
     * Primitive long, so it can never be null; it is 0 if never set.
     */
    private long account;
    /**
     * Null for a row not yet inserted unless one is given; SleepIntervalDataDao writes the
     * generated id back after insert.
     */
    private Long id;
    private Date startTime;
    private Date endTime;
    /**
     * Boxed, so an unknown duration can be null; it is a separate field, not derived from
     * startTime and endTime.
     */
    private Long sleepTimeSec;
    private Date startAwakenedHour;
    private Date endAwakenedHour;

    public SleepIntervalData() {
    }

    public SleepIntervalData(long account, Long id, Date startTime, Date endTime, Long sleepTimeSec, Date startAwakenedHour, Date endAwakenedHour) {
        this.account = account;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sleepTimeSec = sleepTimeSec;
        this.startAwakenedHour = startAwakenedHour;
        this.endAwakenedHour = endAwakenedHour;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getSleepTimeSec() {
        return sleepTimeSec;
    }

    public void setSleepTimeSec(Long sleepTimeSec) {
        this.sleepTimeSec = sleepTimeSec;
    }

    public Date getStartAwakenedHour() {
        return startAwakenedHour;
    }

    public void setStartAwakenedHour(Date startAwakenedHour) {
        this.startAwakenedHour = startAwakenedHour;
    }

    public Date getEndAwakenedHour() {
        return endAwakenedHour;
    }

    public void setEndAwakenedHour(Date endAwakenedHour) {
        this.endAwakenedHour = endAwakenedHour;
    }

}
