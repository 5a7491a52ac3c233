/*
 * Maps SleepIntervalData objects to the SLEEP_INTERVAL_DATA table for greenDAO. Properties gives
 * each field a position that createTable, bindValues and both readEntity methods follow, with
 * ACCOUNT in column 0 and the _id key in column 1. Four fields are Dates, stored as millisecond
 * longs and rebuilt as new Date objects when read. Unlike the run DAOs, this one keeps no session
 * and does not override attachEntity, since the entity has no relation to resolve.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SLEEP_INTERVAL_DATA.
 */
public class SleepIntervalDataDao extends AbstractDao<SleepIntervalData, Long> {

    public static final String TABLENAME = "SLEEP_INTERVAL_DATA";

    /**
     * Properties of entity SleepIntervalData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Example: StartAwakenedHour has position 5, so it is the sixth column, bind index 6 and
         * cursor offset + 5.
         */
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        public final static Property Id = new Property(1, Long.class, "id", true, "_id");
        public final static Property StartTime = new Property(2, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(3, java.util.Date.class, "endTime", false, "END_TIME");
        public final static Property SleepTimeSec = new Property(4, Long.class, "sleepTimeSec", false, "SLEEP_TIME_SEC");
        public final static Property StartAwakenedHour = new Property(5, java.util.Date.class, "startAwakenedHour", false, "START_AWAKENED_HOUR");
        public final static Property EndAwakenedHour = new Property(6, java.util.Date.class, "endAwakenedHour", false, "END_AWAKENED_HOUR");
    };


    public SleepIntervalDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field here keeps it.
     */
    public SleepIntervalDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite never reuses an id, even that of a deleted last row, unlike
        // the plain INTEGER PRIMARY KEY of the run tables.
        db.execSQL("CREATE TABLE " + constraint + "'SLEEP_INTERVAL_DATA' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 1: id
                "'START_TIME' INTEGER," + // 2: startTime
                "'END_TIME' INTEGER," + // 3: endTime
                "'SLEEP_TIME_SEC' INTEGER," + // 4: sleepTimeSec
                "'START_AWAKENED_HOUR' INTEGER," + // 5: startAwakenedHour
                "'END_AWAKENED_HOUR' INTEGER);"); // 6: endAwakenedHour
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SLEEP_INTERVAL_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SleepIntervalData entity) {
        // Clears earlier parameters because the statement serves many rows; otherwise a null Date
        // or Long would keep the previous row's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getAccount());
 
        Long id = entity.getId();
        // A null id leaves index 2 NULL, letting AUTOINCREMENT choose the key on insert.
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // Dates are stored as Date.getTime(), milliseconds since the epoch, so the device time
            // zone plays no part.
            stmt.bindLong(3, startTime.getTime());
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(4, endTime.getTime());
        }
 
        Long sleepTimeSec = entity.getSleepTimeSec();
        if (sleepTimeSec != null) {
            stmt.bindLong(5, sleepTimeSec);
        }
 
        java.util.Date startAwakenedHour = entity.getStartAwakenedHour();
        if (startAwakenedHour != null) {
            stmt.bindLong(6, startAwakenedHour.getTime());
        }
 
        java.util.Date endAwakenedHour = entity.getEndAwakenedHour();
        if (endAwakenedHour != null) {
            stmt.bindLong(7, endAwakenedHour.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads offset + 1 because ACCOUNT occupies offset + 0.
        return cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public SleepIntervalData readEntity(Cursor cursor, int offset) {
        // Each NULL date column comes back as null; any other value becomes a new Date, so a
        // stored 0 yields the epoch instant, not null.
        SleepIntervalData entity = new SleepIntervalData( //
            cursor.getLong(offset + 0), // account
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // startTime
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // endTime
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // sleepTimeSec
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startAwakenedHour
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // endAwakenedHour
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SleepIntervalData entity, int offset) {
        // Refills an existing object in place, in constructor order; account has no isNull check
        // because its column is NOT NULL.
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStartTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setEndTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setSleepTimeSec(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setStartAwakenedHour(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setEndAwakenedHour(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SleepIntervalData entity, long rowId) {
        // Copies the row id into the entity, so a later update or delete by key finds the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SleepIntervalData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class store that key on the entity after insert.
        return true;
    }
    
}
