/*
 * Holds one row of RUN_INTERVAL_DATA, which is one account's steps, duration, distance and burned
 * figures, tied to a RunInterval through intervalKey. Once __setDaoSession attaches a DaoSession,
 * the entity can lazily load its RunInterval and pass delete, update and refresh to its own
 * RunIntervalDataDao. Until then, or after a null session is set, those calls throw DaoException.
 * The cached RunInterval counts only while runInterval__resolvedKey equals intervalKey, so
 * changing intervalKey through its setter makes the next getRunInterval query again.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table RUN_INTERVAL_DATA.
 */
public class RunIntervalData extends ShadowDaoTableParent {

    private long account;
    private Long id;
    private Long intervalKey;
    private Long steps;
    private Long durationSec;
    private Long distanceMeter;
    private Long burned;

    /**
     * Marked transient so the session and DAO stay out of Java serialization; both are null until
     * __setDaoSession runs, and a null here is what marks the entity as detached.
     */
    private transient DaoSession daoSession;
    private transient RunIntervalDataDao myDao;

    private RunInterval runInterval;
    /**
     * Key the cached runInterval was loaded for; null means nothing has been resolved yet, so the
     * first getRunInterval always loads.
     */
    private Long runInterval__resolvedKey;


    public RunIntervalData() {
    }

    public RunIntervalData(Long id) {
        this.id = id;
    }

    public RunIntervalData(long account, Long id, Long intervalKey, Long steps, Long durationSec, Long distanceMeter, Long burned) {
        this.account = account;
        this.id = id;
        this.intervalKey = intervalKey;
        this.steps = steps;
        this.durationSec = durationSec;
        this.distanceMeter = distanceMeter;
        this.burned = burned;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and delete, update and refresh
        // throw again.
        myDao = daoSession != null ? daoSession.getRunIntervalDataDao() : null;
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

    public Long getIntervalKey() {
        return intervalKey;
    }

    public void setIntervalKey(Long intervalKey) {
        this.intervalKey = intervalKey;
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

    /** To-one relationship, resolved on first access. */
    public RunInterval getRunInterval() {
        Long __key = this.intervalKey;
        // Reloads when nothing is cached or intervalKey has changed since the last load. For
        // example, a cached key of 5 with intervalKey now 7 loads row 7, while equal keys return
        // the cached object without a query.
        if (runInterval__resolvedKey == null || !runInterval__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RunIntervalDao targetDao = daoSession.getRunIntervalDao();
            // The load runs outside the lock, and only the two field writes are grouped, so the
            // cached object and its key change together.
            RunInterval runIntervalNew = targetDao.load(__key);
            synchronized (this) {
                runInterval = runIntervalNew;
            	runInterval__resolvedKey = __key;
            }
        }
        return runInterval;
    }

    public void setRunInterval(RunInterval runInterval) {
        synchronized (this) {
            this.runInterval = runInterval;
            // Keeps the foreign key in step with the object, and a null object clears intervalKey.
            // Marking the new key as resolved stops the next getRunInterval from querying for an
            // object it already holds.
            intervalKey = runInterval == null ? null : runInterval.getId();
            runInterval__resolvedKey = intervalKey;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
