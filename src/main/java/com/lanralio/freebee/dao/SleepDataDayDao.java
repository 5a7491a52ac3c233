/*
 * Maps SleepDataDay to and from the SLEEP_DATA_DAY table for greenDAO's AbstractDao, keyed by the
 * day Date. It follows the same pattern as SleepDataDao with three columns. bindValues writes
 * ACCOUNT, TIME_DAY and SLEEP_TIME_SEC at positions 1 to 3, and readEntity reads them at offsets 0
 * to 2. Any column added or reordered must change Properties, createTable, bindValues and both
 * readEntity methods together.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SLEEP_DATA_DAY.
 */
public class SleepDataDayDao extends AbstractDao<SleepDataDay, java.util.Date> {

    public static final String TABLENAME = "SLEEP_DATA_DAY";

    /**
     * Properties of entity SleepDataDay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        /**
         * Primary key flag set, so TIME_DAY alone identifies a row regardless of ACCOUNT.
         */
        public final static Property TimeDay = new Property(1, java.util.Date.class, "timeDay", true, "TIME_DAY");
        public final static Property SleepTimeSec = new Property(2, Long.class, "sleepTimeSec", false, "SLEEP_TIME_SEC");
    };


    public SleepDataDayDao(DaoConfig config) {
        super(config);
    }
    
    public SleepDataDayDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TIME_DAY is declared INTEGER because Dates are stored as epoch milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'SLEEP_DATA_DAY' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'TIME_DAY' INTEGER PRIMARY KEY NOT NULL ," + // 1: timeDay
                "'SLEEP_TIME_SEC' INTEGER);"); // 2: sleepTimeSec
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SLEEP_DATA_DAY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SleepDataDay entity) {
        // Resets every parameter so a null sleepTimeSec is written as NULL instead of a value left
        // over from a previous bind.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getAccount());
        // A null timeDay throws here, so the key must be set before insert or update.
        stmt.bindLong(2, entity.getTimeDay().getTime());
 
        Long sleepTimeSec = entity.getSleepTimeSec();
        if (sleepTimeSec != null) {
            stmt.bindLong(3, sleepTimeSec);
        }
    }

    /** @inheritdoc */
    @Override
    public java.util.Date readKey(Cursor cursor, int offset) {
        // Reads the key from offset + 1, the TIME_DAY position, and not from the first column.
        return new java.util.Date(cursor.getLong(offset + 1));
    }    

    /** @inheritdoc */
    @Override
    public SleepDataDay readEntity(Cursor cursor, int offset) {
        SleepDataDay entity = new SleepDataDay( //
            cursor.getLong(offset + 0), // account
            new java.util.Date(cursor.getLong(offset + 1)), // timeDay
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // sleepTimeSec
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SleepDataDay entity, int offset) {
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setTimeDay(new java.util.Date(cursor.getLong(offset + 1)));
        entity.setSleepTimeSec(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected java.util.Date updateKeyAfterInsert(SleepDataDay entity, long rowId) {
        // Returns the existing timeDay instead of using rowId, since the key is not generated by
        // the database.
        return entity.getTimeDay();
    }
    
    /** @inheritdoc */
    @Override
    public java.util.Date getKey(SleepDataDay entity) {
        if(entity != null) {
            return entity.getTimeDay();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
