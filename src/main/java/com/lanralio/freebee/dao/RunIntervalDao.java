/*
 * Maps RunInterval objects to the RUN_INTERVAL table for greenDAO. Properties fixes each field's
 * column position, and createTable, bindValues and both readEntity methods follow it: position n
 * is table column n, bind index n+1 and cursor offset + n. A DAO built with a session hands that
 * session to every entity it attaches. RunInterval needs it to load its RunIntervalData.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RUN_INTERVAL.
 */
public class RunIntervalDao extends AbstractDao<RunInterval, Long> {

    public static final String TABLENAME = "RUN_INTERVAL";

    /**
     * Properties of entity RunInterval.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Example: EndTime has position 3, so it is the fourth column, bound at index 4 and read
         * at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Account = new Property(1, long.class, "account", false, "ACCOUNT");
        public final static Property StartTime = new Property(2, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(3, java.util.Date.class, "endTime", false, "END_TIME");
        public final static Property RunIntervalDataId = new Property(4, Long.class, "runIntervalDataId", false, "RUN_INTERVAL_DATA_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; entities attached by such a DAO then
     * throw on getRunIntervalData.
     */
    private DaoSession daoSession;


    public RunIntervalDao(DaoConfig config) {
        super(config);
    }
    
    public RunIntervalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
        // deleted last row; START_TIME and END_TIME hold milliseconds from Date.getTime.
        db.execSQL("CREATE TABLE " + constraint + "'RUN_INTERVAL' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ACCOUNT' INTEGER NOT NULL ," + // 1: account
                "'START_TIME' INTEGER," + // 2: startTime
                "'END_TIME' INTEGER," + // 3: endTime
                "'RUN_INTERVAL_DATA_ID' INTEGER);"); // 4: runIntervalDataId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUN_INTERVAL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RunInterval entity) {
        // The statement is reused for other rows; clearing first keeps a null field from
        // inheriting the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so SQLite picks the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Account is a primitive and its column is NOT NULL, so it is bound unconditionally.
        stmt.bindLong(2, entity.getAccount());
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(3, startTime.getTime());
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(4, endTime.getTime());
        }
 
        Long runIntervalDataId = entity.getRunIntervalDataId();
        if (runIntervalDataId != null) {
            stmt.bindLong(5, runIntervalDataId);
        }
    }

    @Override
    protected void attachEntity(RunInterval entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to resolve its to-one relation.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; _id is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RunInterval readEntity(Cursor cursor, int offset) {
        RunInterval entity = new RunInterval( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // account
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // startTime
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // endTime
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // runIntervalDataId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RunInterval entity, int offset) {
        // Overwrites every field of an existing object, including the foreign key, so a changed
        // RUN_INTERVAL_DATA_ID makes the next getRunIntervalData reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccount(cursor.getLong(offset + 1));
        entity.setStartTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setEndTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setRunIntervalDataId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RunInterval entity, long rowId) {
        // Writes the SQLite row id back, so the object carries the key the insert produced.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RunInterval entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class set the key on the entity after insert through
        // updateKeyAfterInsert.
        return true;
    }
    
}
