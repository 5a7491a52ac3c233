package com.lanralio.freebee;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lanralio.freebee.dao.DaoMaster;
import com.lanralio.freebee.dao.DaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Opens the database once per process and fills the DAO fields of {@link Common}.
 */
public class FreebeeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, Common.MAIN_DB_NAME, null).getWritableDatabase();
        // One session with a session-wide identity scope: a query for an already loaded row
        // returns the same object, so edits made through it are seen by Common.CurrentAccount.
        DaoSession session = new DaoMaster(db).newSession(IdentityScopeType.Session);

        Common.AccountDB = session.getAccountDao();
        Common.WalkDataDB = session.getWalkDataDao();
        Common.WalkDataDayDB = session.getWalkDataDayDao();
        Common.SleepDataDB = session.getSleepDataDao();
        Common.SleepIntervalDB = session.getSleepIntervalDataDao();
        Common.SleepDataDailyDB = session.getSleepDataDayDao();
        Common.RunIntervalDB = session.getRunIntervalDao();
        Common.RunIntervalDataDB = session.getRunIntervalDataDao();
    }
}
