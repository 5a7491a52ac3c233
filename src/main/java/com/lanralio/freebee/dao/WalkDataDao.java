/*
 * Maps WalkData to and from the WALK_DATA table for greenDAO's AbstractDao, keyed by the time
 * Date. createTable and dropTable manage the schema, and bindValues fills a prepared statement in
 * column order. readKey and both readEntity overloads rebuild data from a cursor at a caller-given
 * offset. Here the key is column 0, so its offsets differ from the sleep DAOs, and Properties, the
 * CREATE columns, the bind positions and the cursor offsets must stay aligned whenever a column
 * changes.
 */
package com.lanralio.freebee.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WALK_DATA.
 */
public class WalkDataDao extends AbstractDao<WalkData, java.util.Date> {

    public static final String TABLENAME = "WALK_DATA";

    /**
     * Properties of entity WalkData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 and the primary-key flag make TIME both the first column and the key, so readKey
         * reads offset + 0.
         */
        public final static Property Time = new Property(0, java.util.Date.class, "time", true, "TIME");
        public final static Property Account = new Property(1, long.class, "account", false, "ACCOUNT");
        public final static Property Steps = new Property(2, Long.class, "steps", false, "STEPS");
        public final static Property Burned = new Property(3, Long.class, "burned", false, "BURNED");
        public final static Property Distance = new Property(4, Float.class, "distance", false, "DISTANCE");
        public final static Property Duration = new Property(5, Long.class, "duration", false, "DURATION");
    };


    public WalkDataDao(DaoConfig config) {
        super(config);
    }
    
    public WalkDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DISTANCE is REAL to hold the Float field; the other measures are INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'WALK_DATA' (" + //
                "'TIME' INTEGER PRIMARY KEY NOT NULL ," + // 0: time
                "'ACCOUNT' INTEGER NOT NULL ," + // 1: account
                "'STEPS' INTEGER," + // 2: steps
                "'BURNED' INTEGER," + // 3: burned
                "'DISTANCE' REAL," + // 4: distance
                "'DURATION' INTEGER);"); // 5: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WALK_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WalkData entity) {
        // Clears earlier bindings so that any of the four nullable measures left unbound is stored
        // as NULL.
        stmt.clearBindings();
        // The key is bound first as epoch milliseconds, so a null time fails here with a
        // NullPointerException.
        stmt.bindLong(1, entity.getTime().getTime());
        stmt.bindLong(2, entity.getAccount());
 
        Long steps = entity.getSteps();
        if (steps != null) {
            stmt.bindLong(3, steps);
        }
 
        Long burned = entity.getBurned();
        if (burned != null) {
            stmt.bindLong(4, burned);
        }
 
        Float distance = entity.getDistance();
        if (distance != null) {
            // The Float widens exactly to double for binding, and readEntity narrows it back with
            // getFloat, so a stored value returns unchanged.
            stmt.bindDouble(5, distance);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(6, duration);
        }
    }

    /** @inheritdoc */
    @Override
    public java.util.Date readKey(Cursor cursor, int offset) {
        // Offset + 0 matches TIME's place as the first column.
        return new java.util.Date(cursor.getLong(offset + 0));
    }    

    /** @inheritdoc */
    @Override
    public WalkData readEntity(Cursor cursor, int offset) {
        WalkData entity = new WalkData( //
            new java.util.Date(cursor.getLong(offset + 0)), // time
            cursor.getLong(offset + 1), // account
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // steps
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // burned
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // distance
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // duration
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WalkData entity, int offset) {
        entity.setTime(new java.util.Date(cursor.getLong(offset + 0)));
        entity.setAccount(cursor.getLong(offset + 1));
        entity.setSteps(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setBurned(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDistance(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setDuration(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected java.util.Date updateKeyAfterInsert(WalkData entity, long rowId) {
        // rowId is ignored, because the row's key is the caller-set time, which is returned
        // unchanged.
        return entity.getTime();
    }
    
    /** @inheritdoc */
    @Override
    public java.util.Date getKey(WalkData entity) {
        if(entity != null) {
            return entity.getTime();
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
