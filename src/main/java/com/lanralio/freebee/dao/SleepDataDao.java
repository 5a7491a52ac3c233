/*
 * Maps SleepData to and from the SLEEP_DATA table for greenDAO's AbstractDao, keyed by the hour
 * Date. createTable and dropTable manage the schema, and bindValues writes an entity into a
 * prepared statement in column order. The readKey and readEntity methods rebuild keys and entities
 * from a cursor, starting at a given column offset. The indexes in Properties, the order of the
 * CREATE columns, the bind positions (each one higher, since SQLite binding starts at 1) and the
 * cursor offsets must all stay aligned.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SLEEP_DATA.
 */
public class SleepDataDao extends AbstractDao<SleepData, java.util.Date> {

    public static final String TABLENAME = "SLEEP_DATA";

    /**
     * Properties of entity SleepData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        /**
         * The true flag marks TIME_HOUR as the primary key, which is why the DAO's key type is
         * Date; ACCOUNT is not part of the key.
         */
        public final static Property TimeHour = new Property(1, java.util.Date.class, "timeHour", true, "TIME_HOUR");
        public final static Property AwakenedTimeSec = new Property(2, Long.class, "awakenedTimeSec", false, "AWAKENED_TIME_SEC");
        public final static Property AwakenedCount = new Property(3, Long.class, "awakenedCount", false, "AWAKENED_COUNT");
    };


    public SleepDataDao(DaoConfig config) {
        super(config);
    }
    
    public SleepDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on an existing table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SLEEP_DATA' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'TIME_HOUR' INTEGER PRIMARY KEY NOT NULL ," + // 1: timeHour
                "'AWAKENED_TIME_SEC' INTEGER," + // 2: awakenedTimeSec
                "'AWAKENED_COUNT' INTEGER);"); // 3: awakenedCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SLEEP_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SleepData entity) {
        // Clearing first means a skipped null column is bound as NULL rather than keeping a value
        // from an earlier bind of this statement.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getAccount());
        // The hour is written as epoch milliseconds, so a null timeHour fails here with a
        // NullPointerException.
        stmt.bindLong(2, entity.getTimeHour().getTime());
 
        Long awakenedTimeSec = entity.getAwakenedTimeSec();
        if (awakenedTimeSec != null) {
            stmt.bindLong(3, awakenedTimeSec);
        }
 
        Long awakenedCount = entity.getAwakenedCount();
        if (awakenedCount != null) {
            stmt.bindLong(4, awakenedCount);
        }
    }

    /** @inheritdoc */
    @Override
    public java.util.Date readKey(Cursor cursor, int offset) {
        // The key is one column past the offset, matching index 1 in Properties.
        return new java.util.Date(cursor.getLong(offset + 1));
    }    

    /** @inheritdoc */
    @Override
    public SleepData readEntity(Cursor cursor, int offset) {
        SleepData entity = new SleepData( //
            cursor.getLong(offset + 0), // account
            new java.util.Date(cursor.getLong(offset + 1)), // timeHour
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // awakenedTimeSec
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // awakenedCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SleepData entity, int offset) {
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setTimeHour(new java.util.Date(cursor.getLong(offset + 1)));
        entity.setAwakenedTimeSec(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAwakenedCount(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected java.util.Date updateKeyAfterInsert(SleepData entity, long rowId) {
        // The rowid SQLite assigns is ignored, because the key is the caller-supplied timeHour
        // rather than a generated id.
        return entity.getTimeHour();
    }
    
    /** @inheritdoc */
    @Override
    public java.util.Date getKey(SleepData entity) {
        if(entity != null) {
            return entity.getTimeHour();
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
