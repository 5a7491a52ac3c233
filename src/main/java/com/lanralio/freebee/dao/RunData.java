/*
 * Holds one row of run data for an account: start and end times plus nullable step, duration,
 * distance and burned totals, with plain getters and setters. Only the all-fields constructor
 * exists, so every instance starts with its account, id and index set.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table RUN_DATA.
 */
public class RunData extends ShadowDaoTableParent {

    private long account;
    /**
     * Primitive long, unlike the Long ids of RunInterval and SleepIntervalData, so it can never
     * hold null.
     */
    private long id;
    private int index;
    /**
     * Dates are held by reference; the getters and setters neither copy nor check them.
     */
    private Date startTime;
    private Date endTime;
    /**
     * The four totals are boxed Long, so an unknown value can be kept as null rather than 0.
     */
    private Long steps;
    private Long durationSec;
    private Long distanceMeter;
    private Long burned;

    public RunData(long account, long id, int index, Date startTime, Date endTime, Long steps, Long durationSec, Long distanceMeter, Long burned) {
        this.account = account;
        this.id = id;
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.durationSec = durationSec;
        this.distanceMeter = distanceMeter;
        this.burned = burned;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public Long getSteps() {
        return steps;
    }

    public void setSteps(Long steps) {
        this.steps = steps;
    }

    public Long getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(Long durationSec) {
        this.durationSec = durationSec;
    }

    public Long getDistanceMeter() {
        return distanceMeter;
    }

    public void setDistanceMeter(Long distanceMeter) {
        this.distanceMeter = distanceMeter;
    }

    public Long getBurned() {
        return burned;
    }

    public void setBurned(Long burned) {
        this.burned = burned;
    }

}
