/*
 * Maps Account objects to and from the ACCOUNT SQLite table for greenDAO. Properties lists the
 * seventeen columns in a fixed order, and createTable and dropTable manage the schema. bindValues
 * writes an entity's fields into a prepared statement, and readKey and the two readEntity methods
 * read a cursor row back. All of these depend on one column order: property ordinal i is cursor
 * column offset plus i and statement parameter i plus one, so adding or moving a column means
 * changing every one of them together. After an insert, updateKeyAfterInsert copies the new SQLite
 * row id into the entity.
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
 * DAO for table ACCOUNT.
*/
public class AccountDao extends AbstractDao<Account, Long> {

    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary key, mapped to the _id column and typed as a boxed Long
         * so an unsaved account can have no id yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Email = new Property(2, String.class, "email", false, "EMAIL");
        public final static Property Password = new Property(3, String.class, "password", false, "PASSWORD");
        /**
         * Booleans are stored as SQLite integers 1 or 0 by bindValues, and any nonzero short read
         * back counts as true.
         */
        public final static Property IsMale = new Property(4, boolean.class, "isMale", false, "IS_MALE");
        public final static Property IsRightHandedness = new Property(5, boolean.class, "isRightHandedness", false, "IS_RIGHT_HANDEDNESS");
        /**
         * Height, weight and birthday are the only nullable columns besides _id; createTable
         * declares every other column NOT NULL.
         */
        public final static Property Height = new Property(6, Integer.class, "height", false, "HEIGHT");
        public final static Property Weight = new Property(7, Integer.class, "weight", false, "WEIGHT");
        public final static Property Birthday = new Property(8, java.util.Date.class, "birthday", false, "BIRTHDAY");
        public final static Property WeightUnit = new Property(9, String.class, "weightUnit", false, "WEIGHT_UNIT");
        public final static Property LengthUnit = new Property(10, String.class, "lengthUnit", false, "LENGTH_UNIT");
        public final static Property WalkGoal = new Property(11, int.class, "walkGoal", false, "WALK_GOAL");
        public final static Property SleepGoalHour = new Property(12, int.class, "sleepGoalHour", false, "SLEEP_GOAL_HOUR");
        public final static Property ProductType = new Property(13, String.class, "productType", false, "PRODUCT_TYPE");
        public final static Property ReminderType = new Property(14, int.class, "reminderType", false, "REMINDER_TYPE");
        public final static Property ReminderDistance = new Property(15, int.class, "reminderDistance", false, "REMINDER_DISTANCE");
        public final static Property ReminderTime = new Property(16, int.class, "reminderTime", false, "REMINDER_TIME");
    }


    public AccountDao(DaoConfig config) {
        super(config);
    }
    
    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // on an existing table; with false it fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ACCOUNT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'EMAIL' TEXT NOT NULL ," + // 2: email
                "'PASSWORD' TEXT NOT NULL ," + // 3: password
                "'IS_MALE' INTEGER NOT NULL ," + // 4: isMale
                "'IS_RIGHT_HANDEDNESS' INTEGER NOT NULL ," + // 5: isRightHandedness
                "'HEIGHT' INTEGER," + // 6: height
                "'WEIGHT' INTEGER," + // 7: weight
                "'BIRTHDAY' INTEGER," + // 8: birthday
                "'WEIGHT_UNIT' TEXT NOT NULL ," + // 9: weightUnit
                "'LENGTH_UNIT' TEXT NOT NULL ," + // 10: lengthUnit
                "'WALK_GOAL' INTEGER NOT NULL ," + // 11: walkGoal
                "'SLEEP_GOAL_HOUR' INTEGER NOT NULL ," + // 12: sleepGoalHour
                "'PRODUCT_TYPE' TEXT NOT NULL ," + // 13: productType
                "'REMINDER_TYPE' INTEGER NOT NULL ," + // 14: reminderType
                "'REMINDER_DISTANCE' INTEGER NOT NULL ," + // 15: reminderDistance
                "'REMINDER_TIME' INTEGER NOT NULL );"); // 16: reminderTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the DROP fails when the table is absent; true makes it do nothing in
        // that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCOUNT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Account entity) {
        // The statement is reused, so clearing first means any parameter skipped below for a null
        // field binds NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the next row id to the INTEGER
        // PRIMARY KEY column on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The string columns are NOT NULL and bound without a null check, so name, email,
        // password, both units and product type must be set before saving.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getEmail());
        stmt.bindString(4, entity.getPassword());
        stmt.bindLong(5, entity.getIsMale() ? 1L: 0L);
        stmt.bindLong(6, entity.getIsRightHandedness() ? 1L: 0L);
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(7, height);
        }
 
        Integer weight = entity.getWeight();
        if (weight != null) {
            stmt.bindLong(8, weight);
        }
 
        java.util.Date birthday = entity.getBirthday();
        if (birthday != null) {
            // Dates are stored as milliseconds since the epoch: a Date 1500 ms after the epoch is
            // stored as 1500 and read back by new Date(1500).
            stmt.bindLong(9, birthday.getTime());
        }
        stmt.bindString(10, entity.getWeightUnit());
        stmt.bindString(11, entity.getLengthUnit());
        stmt.bindLong(12, entity.getWalkGoal());
        stmt.bindLong(13, entity.getSleepGoalHour());
        stmt.bindString(14, entity.getProductType());
        stmt.bindLong(15, entity.getReminderType());
        stmt.bindLong(16, entity.getReminderDistance());
        stmt.bindLong(17, entity.getReminderTime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL, matching the boxed Long key type.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // Constructor argument i comes from column offset plus i; with offset 0, weight is read
        // from column 7, and with offset 3 it is read from column 10.
        Account entity = new Account( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // email
            cursor.getString(offset + 3), // password
            cursor.getShort(offset + 4) != 0, // isMale
            cursor.getShort(offset + 5) != 0, // isRightHandedness
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // height
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // weight
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // birthday
            cursor.getString(offset + 9), // weightUnit
            cursor.getString(offset + 10), // lengthUnit
            cursor.getInt(offset + 11), // walkGoal
            cursor.getInt(offset + 12), // sleepGoalHour
            cursor.getString(offset + 13), // productType
            cursor.getInt(offset + 14), // reminderType
            cursor.getInt(offset + 15), // reminderDistance
            cursor.getInt(offset + 16) // reminderTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // Refills an existing entity in place from the same columns as the constructor-based
        // readEntity above, so the two must stay in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setEmail(cursor.getString(offset + 2));
        entity.setPassword(cursor.getString(offset + 3));
        entity.setIsMale(cursor.getShort(offset + 4) != 0);
        entity.setIsRightHandedness(cursor.getShort(offset + 5) != 0);
        entity.setHeight(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setWeight(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setBirthday(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setWeightUnit(cursor.getString(offset + 9));
        entity.setLengthUnit(cursor.getString(offset + 10));
        entity.setWalkGoal(cursor.getInt(offset + 11));
        entity.setSleepGoalHour(cursor.getInt(offset + 12));
        entity.setProductType(cursor.getString(offset + 13));
        entity.setReminderType(cursor.getInt(offset + 14));
        entity.setReminderDistance(cursor.getInt(offset + 15));
        entity.setReminderTime(cursor.getInt(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Account entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the rowId SQLite returns for the insert is the account's
        // id; storing it lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Account entity) {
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
        // Returning true lets greenDAO run update statements for existing accounts.
        return true;
    }
    
}
