/*
 * Holds one account's walking totals (steps, burned, distance and duration) for the day given by
 * time, mapped to WALK_DATA_DAY. It has the same fields as WalkData but orders the constructor as
 * account then time. Every measure is a nullable wrapper, so a missing value stays null instead of
 * becoming zero.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table WALK_DATA_DAY.
 */
public class WalkDataDay extends ShadowDaoTableParent {

    private long account;
    /**
     * The day this row covers; the one-argument constructor sets only this field and leaves
     * account at 0.
     */
    private Date time;
    private Long steps;
    private Long burned;
    /**
     * Float, unlike the Long measures, so distance can hold fractional values.
     */
    private Float distance;
    private Long duration;

    public WalkDataDay() {
    }

    public WalkDataDay(Date time) {
        this.time = time;
    }

    public WalkDataDay(long account, Date time, Long steps, Long burned, Float distance, Long duration) {
        this.account = account;
        this.time = time;
        this.steps = steps;
        this.burned = burned;
        this.distance = distance;
        this.duration = duration;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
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
