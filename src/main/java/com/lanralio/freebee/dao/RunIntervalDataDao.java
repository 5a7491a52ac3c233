/*
 * Maps RunIntervalData objects to the RUN_INTERVAL_DATA table for greenDAO. Unlike RUN_INTERVAL,
 * this table puts ACCOUNT first and _id second. So every method here finds the key in the second
 * place: Properties position 1, bind index 2, cursor offset + 1. Each entity attached by a DAO
 * built with a session receives that session.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RUN_INTERVAL_DATA.
 */
public class RunIntervalDataDao extends AbstractDao<RunIntervalData, Long> {

    public static final String TABLENAME = "RUN_INTERVAL_DATA";

    /**
     * Properties of entity RunIntervalData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key has position 1 here, so any raw query against this table finds _id at offset +
         * 1, not offset + 0.
         */
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        public final static Property Id = new Property(1, Long.class, "id", true, "_id");
        public final static Property IntervalKey = new Property(2, Long.class, "intervalKey", false, "INTERVAL_KEY");
        public final static Property Steps = new Property(3, Long.class, "steps", false, "STEPS");
        public final static Property DurationSec = new Property(4, Long.class, "durationSec", false, "DURATION_SEC");
        public final static Property DistanceMeter = new Property(5, Long.class, "distanceMeter", false, "DISTANCE_METER");
        public final static Property Burned = new Property(6, Long.class, "burned", false, "BURNED");
    };

    /**
     * Null when the one-argument constructor is used, and attachEntity then hands null to each
     * entity.
     */
    private DaoSession daoSession;


    public RunIntervalDataDao(DaoConfig config) {
        super(config);
    }
    
    public RunIntervalDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
        // deleted last row; of the other six columns only ACCOUNT is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "'RUN_INTERVAL_DATA' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'_id' INTEGER PRIMARY KEY ," + // 1: id
                "'INTERVAL_KEY' INTEGER," + // 2: intervalKey
                "'STEPS' INTEGER," + // 3: steps
                "'DURATION_SEC' INTEGER," + // 4: durationSec
                "'DISTANCE_METER' INTEGER," + // 5: distanceMeter
                "'BURNED' INTEGER);"); // 6: burned
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUN_INTERVAL_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RunIntervalData entity) {
        // Clears old parameters first because the statement is reused; otherwise a null total
        // would keep the previous row's value.
        stmt.clearBindings();
        // Account goes to index 1 and the id to index 2, matching the table's column order.
        stmt.bindLong(1, entity.getAccount());
 
        Long id = entity.getId();
        // With a null id, parameter 2 stays NULL and SQLite assigns the row id, which
        // updateKeyAfterInsert then stores on the entity.
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        Long intervalKey = entity.getIntervalKey();
        if (intervalKey != null) {
            stmt.bindLong(3, intervalKey);
        }
 
        Long steps = entity.getSteps();
        if (steps != null) {
            stmt.bindLong(4, steps);
        }
 
        Long durationSec = entity.getDurationSec();
        if (durationSec != null) {
            stmt.bindLong(5, durationSec);
        }
 
        Long distanceMeter = entity.getDistanceMeter();
        if (distanceMeter != null) {
            stmt.bindLong(6, distanceMeter);
        }
 
        Long burned = entity.getBurned();
        if (burned != null) {
            stmt.bindLong(7, burned);
        }
    }

    @Override
    protected void attachEntity(RunIntervalData entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads offset + 1 because _id is the second column; offset + 0 would return the account.
        return cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public RunIntervalData readEntity(Cursor cursor, int offset) {
        // Account is read with getLong and no isNull check, matching its NOT NULL column; every
        // other NULL column becomes a null Long.
        RunIntervalData entity = new RunIntervalData( //
            cursor.getLong(offset + 0), // account
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // intervalKey
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // steps
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // durationSec
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // distanceMeter
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // burned
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RunIntervalData entity, int offset) {
        // Refreshes an existing object in place, field by field, in the same column order as the
        // constructor call above.
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setIntervalKey(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSteps(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDurationSec(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDistanceMeter(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setBurned(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RunIntervalData entity, long rowId) {
        // Example: an insert that gets row id 42 sets the entity's id to 42 and returns 42 as the
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RunIntervalData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class write the generated key into the entity after insert.
        return true;
    }
    
}
