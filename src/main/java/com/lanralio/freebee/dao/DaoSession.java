/*
 * Holds one greenDAO session over a SQLiteDatabase for eight entity types. For each type it takes
 * a copy of the shared DaoConfig, gives the copy an identity scope of the requested type, and
 * builds that type's DAO on it. It registers each DAO under its entity class so the base session
 * can route entity operations to it. Callers get the typed DAOs through the getters, and clear
 * empties all eight identity scopes at once.
 */
package com.lanralio.freebee.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs; their identity scopes cache the entities loaded or saved
     * through this session.
     */
    private final DaoConfig accountDaoConfig;
    private final DaoConfig walkDataDaoConfig;
    private final DaoConfig walkDataDayDaoConfig;
    private final DaoConfig sleepDataDaoConfig;
    private final DaoConfig sleepIntervalDataDaoConfig;
    private final DaoConfig sleepDataDayDaoConfig;
    private final DaoConfig runIntervalDaoConfig;
    private final DaoConfig runIntervalDataDaoConfig;

    private final AccountDao accountDao;
    private final WalkDataDao walkDataDao;
    private final WalkDataDayDao walkDataDayDao;
    private final SleepDataDao sleepDataDao;
    private final SleepIntervalDataDao sleepIntervalDataDao;
    private final SleepDataDayDao sleepDataDayDao;
    private final RunIntervalDao runIntervalDao;
    private final RunIntervalDataDao runIntervalDataDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map's config is cloned before initIdentityScope so that two sessions built from the
        // same map do not share one entity cache. Every one of the eight DAO classes must be a key
        // in the map; a missing key makes get return null and the clone call throw.
        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        walkDataDaoConfig = daoConfigMap.get(WalkDataDao.class).clone();
        walkDataDaoConfig.initIdentityScope(type);

        walkDataDayDaoConfig = daoConfigMap.get(WalkDataDayDao.class).clone();
        walkDataDayDaoConfig.initIdentityScope(type);

        sleepDataDaoConfig = daoConfigMap.get(SleepDataDao.class).clone();
        sleepDataDaoConfig.initIdentityScope(type);

        sleepIntervalDataDaoConfig = daoConfigMap.get(SleepIntervalDataDao.class).clone();
        sleepIntervalDataDaoConfig.initIdentityScope(type);

        sleepDataDayDaoConfig = daoConfigMap.get(SleepDataDayDao.class).clone();
        sleepDataDayDaoConfig.initIdentityScope(type);

        runIntervalDaoConfig = daoConfigMap.get(RunIntervalDao.class).clone();
        runIntervalDaoConfig.initIdentityScope(type);

        runIntervalDataDaoConfig = daoConfigMap.get(RunIntervalDataDao.class).clone();
        runIntervalDataDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs are set up, because each DAO takes its config,
        // identity scope included, when it is constructed.
        accountDao = new AccountDao(accountDaoConfig, this);
        walkDataDao = new WalkDataDao(walkDataDaoConfig, this);
        walkDataDayDao = new WalkDataDayDao(walkDataDayDaoConfig, this);
        sleepDataDao = new SleepDataDao(sleepDataDaoConfig, this);
        sleepIntervalDataDao = new SleepIntervalDataDao(sleepIntervalDataDaoConfig, this);
        sleepDataDayDao = new SleepDataDayDao(sleepDataDayDaoConfig, this);
        runIntervalDao = new RunIntervalDao(runIntervalDaoConfig, this);
        runIntervalDataDao = new RunIntervalDataDao(runIntervalDataDaoConfig, this);

        // Registration maps each entity class to its DAO; the base session uses this to find the
        // right DAO when insert, update, delete or load is called on the session with a bare
        // entity.
        registerDao(Account.class, accountDao);
        registerDao(WalkData.class, walkDataDao);
        registerDao(WalkDataDay.class, walkDataDayDao);
        registerDao(SleepData.class, sleepDataDao);
        registerDao(SleepIntervalData.class, sleepIntervalDataDao);
        registerDao(SleepDataDay.class, sleepDataDayDao);
        registerDao(RunInterval.class, runIntervalDao);
        registerDao(RunIntervalData.class, runIntervalDataDao);
    }
    
    /**
     * Drops the cached entities from every identity scope, so the next load reads from the
     * database again rather than returning an earlier object; database rows are untouched.
     */
    public void clear() {
        accountDaoConfig.getIdentityScope().clear();
        walkDataDaoConfig.getIdentityScope().clear();
        walkDataDayDaoConfig.getIdentityScope().clear();
        sleepDataDaoConfig.getIdentityScope().clear();
        sleepIntervalDataDaoConfig.getIdentityScope().clear();
        sleepDataDayDaoConfig.getIdentityScope().clear();
        runIntervalDaoConfig.getIdentityScope().clear();
        runIntervalDataDaoConfig.getIdentityScope().clear();
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public WalkDataDao getWalkDataDao() {
        return walkDataDao;
    }

    public WalkDataDayDao getWalkDataDayDao() {
        return walkDataDayDao;
    }

    public SleepDataDao getSleepDataDao() {
        return sleepDataDao;
    }

    public SleepIntervalDataDao getSleepIntervalDataDao() {
        return sleepIntervalDataDao;
    }

    public SleepDataDayDao getSleepDataDayDao() {
        return sleepDataDayDao;
    }

    public RunIntervalDao getRunIntervalDao() {
        return runIntervalDao;
    }

    public RunIntervalDataDao getRunIntervalDataDao() {
        return runIntervalDataDao;
    }

}
