/*
 * Holds one row of WALK_DATA: the walking steps, burned amount, distance and duration recorded for
 * an account at a point in time, read and written by WalkDataDao. time is the primary key and must
 * be non-null before the entity is stored. The four measures may each be null, which is kept as
 * SQL NULL.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table WALK_DATA.
 */
public class WalkData extends ShadowDaoTableParent {

    /**
     * Primary key, stored as epoch milliseconds in the first column. Unlike the sleep entities, it
     * comes before account in both the constructor and the table.
     */
    private Date time;
    private long account;
    private Long steps;
    private Long burned;
    /**
     * The only non-integer measure; it is kept as a Float and stored in a REAL column.
     */
    private Float distance;
    private Long duration;

    public WalkData() {
    }

    public WalkData(Date time) {
        this.time = time;
    }

    public WalkData(Date time, long account, Long steps, Long burned, Float distance, Long duration) {
        this.time = time;
        this.account = account;
        this.steps = steps;
        this.burned = burned;
        this.distance = distance;
        this.duration = duration;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public Long getSteps() {
        return steps;
    }

    public void setSteps(Long steps) {
        this.steps = steps;
    }

    public Long getBurned() {
        return burned;
    }

    public void setBurned(Long burned) {
        this.burned = burned;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

}
