/*
 * Holds one run interval row for an account, plus a lazily loaded link to its RunIntervalData row.
 * Three fields are kept in step: the foreign key runIntervalDataId, the cached object, and the key
 * that object was loaded for. getRunIntervalData reloads through the DAO session whenever the
 * cached key differs from the current foreign key, and setRunIntervalData updates all three at
 * once. The session is set by RunIntervalDao when it attaches the entity.
 */
package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity mapped to table RUN_INTERVAL.
 */
public class RunInterval extends ShadowDaoTableParent {

    private Long id;
    private long account;
    private Date startTime;
    private Date endTime;
    /** Foreign key to RunIntervalData, kept in step by setRunIntervalData. */
    private Long runIntervalDataId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private RunIntervalData runIntervalData;
    /**
     * Key the cached runIntervalData was loaded or set for; a mismatch with runIntervalDataId
     * forces a reload on the next get.
     */
    private Long runIntervalData__resolvedKey;


    public RunInterval() {
    }

    public RunInterval(Long id, long account, Date startTime, Date endTime, Long runIntervalDataId) {
        this.id = id;
        this.account = account;
        this.startTime = startTime;
        this.endTime = endTime;
        this.runIntervalDataId = runIntervalDataId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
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

    public Long getRunIntervalDataId() {
        return runIntervalDataId;
    }

    public void setRunIntervalDataId(Long runIntervalDataId) {
        this.runIntervalDataId = runIntervalDataId;
    }

    /** To-one relationship, resolved on first access. */
    public RunIntervalData getRunIntervalData() {
        Long __key = this.runIntervalDataId;
        // When runIntervalDataId is null, the resolved key is stored as null too, so each call
        // without a foreign key goes back to the DAO.
        if (runIntervalData__resolvedKey == null || !runIntervalData__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RunIntervalDataDao targetDao = daoSession.getRunIntervalDataDao();
            // The load runs outside the lock; only the two cache fields are written under it, so
            // the object and its key are replaced together.
            RunIntervalData runIntervalDataNew = targetDao.load(__key);
            synchronized (this) {
                runIntervalData = runIntervalDataNew;
                runIntervalData__resolvedKey = __key;
            }
        }
        return runIntervalData;
    }

    public void setRunIntervalData(RunIntervalData runIntervalData) {
        synchronized (this) {
            this.runIntervalData = runIntervalData;
            // An object whose id is still null clears the foreign key, and the next get then
            // reloads instead of returning this object.
            runIntervalDataId = runIntervalData == null ? null : runIntervalData.getId();
            runIntervalData__resolvedKey = runIntervalDataId;
        }
    }

}
