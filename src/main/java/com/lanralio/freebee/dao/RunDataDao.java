/*
 * Maps RunData objects to and from the RUN_DATA SQLite table for greenDAO. Properties names the
 * nine columns, and createTable and dropTable manage the schema. bindValues writes an entity into
 * a prepared statement, and readKey and the two readEntity methods rebuild it from a cursor row.
 * The account column comes first and the _id key second, so every index in these methods follows
 * that order and must be changed together. updateKeyAfterInsert writes the SQLite row id back into
 * the entity.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table RUN_DATA.
*/
public class RunDataDao extends AbstractDao<RunData, Long> {

    public static final String TABLENAME = "RUN_DATA";

    /**
     * Properties of entity RunData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the account column, a plain NOT NULL integer with no key constraint in
         * createTable.
         */
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        /**
         * The primary key sits at ordinal 1, so readKey reads cursor column offset plus 1 and
         * bindValues binds it as parameter 2.
         */
        public final static Property Id = new Property(1, long.class, "id", true, "_id");
        /**
         * The column name is quoted in createTable, since INDEX is also an SQL keyword.
         */
        public final static Property Index = new Property(2, int.class, "index", false, "INDEX");
        public final static Property StartTime = new Property(3, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(4, java.util.Date.class, "endTime", false, "END_TIME");
        /**
         * Steps, duration, distance and burned are boxed Longs in nullable columns; a null leaves
         * the matching parameter unbound.
         */
        public final static Property Steps = new Property(5, Long.class, "steps", false, "STEPS");
        public final static Property DurationSec = new Property(6, Long.class, "durationSec", false, "DURATION_SEC");
        public final static Property DistanceMeter = new Property(7, Long.class, "distanceMeter", false, "DISTANCE_METER");
        public final static Property Burned = new Property(8, Long.class, "burned", false, "BURNED");
    }


    public RunDataDao(DaoConfig config) {
        super(config);
    }
    
    public RunDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false the statement fails if RUN_DATA already exists; with true it does
        // nothing in that case.
        db.execSQL("CREATE TABLE " + constraint + "'RUN_DATA' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 1: id
                "'INDEX' INTEGER NOT NULL ," + // 2: index
                "'START_TIME' INTEGER," + // 3: startTime
                "'END_TIME' INTEGER," + // 4: endTime
                "'STEPS' INTEGER," + // 5: steps
                "'DURATION_SEC' INTEGER," + // 6: durationSec
                "'DISTANCE_METER' INTEGER," + // 7: distanceMeter
                "'BURNED' INTEGER);"); // 8: burned
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUN_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RunData entity) {
        // Clearing first ensures that a parameter skipped for a null field binds NULL rather than
        // a value left from the previous entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getAccount());
        // Account, id and index are bound on every call with no null check, so the entity must
        // carry all three before it is saved.
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getIndex());
 
        // Times are stored as milliseconds since the epoch: a start 60000 ms after the epoch is
        // stored as 60000 and read back by new Date(60000).
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }
 
        Long steps = entity.getSteps();
        if (steps != null) {
            stmt.bindLong(6, steps);
        }
 
        Long durationSec = entity.getDurationSec();
        if (durationSec != null) {
            stmt.bindLong(7, durationSec);
        }
 
        Long distanceMeter = entity.getDistanceMeter();
        if (distanceMeter != null) {
            stmt.bindLong(8, distanceMeter);
        }
 
        Long burned = entity.getBurned();
        if (burned != null) {
            stmt.bindLong(9, burned);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // There is no null check because _id is declared NOT NULL; it sits at column offset plus
        // 1, after account.
        return cursor.getLong(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public RunData readEntity(Cursor cursor, int offset) {
        // Constructor argument i comes from column offset plus i, account first and id second;
        // with offset 0, steps is read from column 5.
        RunData entity = new RunData( //
            cursor.getLong(offset + 0), // account
            cursor.getLong(offset + 1), // id
            cursor.getInt(offset + 2), // index
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // startTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // endTime
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // steps
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // durationSec
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // distanceMeter
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // burned
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RunData entity, int offset) {
        // Refills an existing entity from the same columns as the constructor-based readEntity
        // above, so the two must stay in step.
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setIndex(cursor.getInt(offset + 2));
        entity.setStartTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setEndTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setSteps(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setDurationSec(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setDistanceMeter(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setBurned(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RunData entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the rowId from the insert equals the stored _id, and it
        // replaces whatever id the entity held.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RunData entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update statements for existing RunData rows.
        return true;
    }
    
}
