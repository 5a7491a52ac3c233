/*
 * Maps WalkDataDay entities to the WALK_DATA_DAY SQLite table for greenDAO, keyed by the day's
 * Date stored as epoch milliseconds in TIME. The base AbstractDao drives each operation: on insert
 * or update it calls bindValues to fill a prepared statement, and on queries it calls readEntity
 * or readKey with a cursor offset that points at this table's first column. Three places share one
 * column order and must stay in step: the Properties ordinals, the column list in createTable, and
 * the bind indexes and cursor offsets below.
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
 * DAO for table "WALK_DATA_DAY".
*/
public class WalkDataDayDao extends AbstractDao<WalkDataDay, Date> {

    public static final String TABLENAME = "WALK_DATA_DAY";

    /**
     * Properties of entity WalkDataDay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is also its cursor offset in readEntity, and the boolean marks
         * TIME as the primary key; Account is a primitive long with no null state, while the boxed
         * types map to nullable SQL columns.
         */
        public final static Property Account = new Property(0, long.class, "account", false, "ACCOUNT");
        public final static Property Time = new Property(1, Date.class, "time", true, "TIME");
        public final static Property Steps = new Property(2, Long.class, "steps", false, "STEPS");
        public final static Property Burned = new Property(3, Long.class, "burned", false, "BURNED");
        public final static Property Distance = new Property(4, Float.class, "distance", false, "DISTANCE");
        public final static Property Duration = new Property(5, Long.class, "duration", false, "DURATION");
    };


    public WalkDataDayDao(DaoConfig config) {
        super(config);
    }
    
    public WalkDataDayDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TIME declared as INTEGER PRIMARY KEY is SQLite's rowid alias, so each stored millisecond
        // value must be unique across the whole table; ACCOUNT takes no part in the key, and a
        // plain insert of an existing TIME fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "'WALK_DATA_DAY' (" + //
                "'ACCOUNT' INTEGER NOT NULL ," + // 0: account
                "'TIME' INTEGER PRIMARY KEY NOT NULL ," + // 1: time
                "'STEPS' INTEGER," + // 2: steps
                "'BURNED' INTEGER," + // 3: burned
                "'DISTANCE' REAL," + // 4: distance
                "'DURATION' INTEGER);"); // 5: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WALK_DATA_DAY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WalkDataDay entity) {
        // Clearing first resets every parameter to NULL, which is how a null steps, burned,
        // distance or duration gets written: its bind below is simply skipped. Statement indexes
        // are 1-based, so cursor offset N binds at index N+1.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getAccount());
        // Time must be non-null, since getTime() on a null Date throws before any row is written;
        // the Date is stored as its millisecond count, so new Date(5000) binds 5000.
        stmt.bindLong(2, entity.getTime().getTime());
 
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
            // The Float is widened to double for the REAL column and narrowed back with getFloat
            // when read.
            stmt.bindDouble(5, distance);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(6, duration);
        }
    }

    /** @inheritdoc */
    @Override
    protected Date updateKeyAfterInsert(WalkDataDay entity, long rowId) {
        // The key is the entity's own Time, so the rowId SQLite returns is not used; with TIME as
        // the rowid alias, both hold the same number.
        return entity.getTime();
    } 
    
    /** @inheritdoc */
    @Override
    public Date getKey(WalkDataDay entity) {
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
    
    /** @inheritdoc */
    @Override
    public Date readKey(Cursor cursor, int offset) {
        // Rebuilds the key from the column one past offset; with offset 0 that is TIME, and a
        // larger offset is used when this table's columns start later in a joined cursor.
        return new Date(cursor.getLong(offset + 1)); 
    }
    
    /** @inheritdoc */
    @Override
    public WalkDataDay readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first because getLong on a NULL cell returns
        // 0 rather than null; account and time are read directly since the schema declares them
        // NOT NULL.
        WalkDataDay entity = new WalkDataDay( //
            cursor.getLong(offset + 0), // account
            new Date(cursor.getLong(offset + 1)), // time
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // steps
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // burned
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // distance
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // duration
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WalkDataDay entity, int offset) {
        // Same column mapping as the constructor-based readEntity, but writes into an existing
        // entity so an instance already held can be refreshed in place.
        entity.setAccount(cursor.getLong(offset + 0));
        entity.setTime(new Date(cursor.getLong(offset + 1)));
        entity.setSteps(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setBurned(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDistance(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setDuration(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
}
