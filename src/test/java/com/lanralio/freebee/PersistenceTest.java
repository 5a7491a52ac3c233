/*
 * Writes an account, a run with its linked data row, and a sleep interval through the DAOs held in
 * `Common`, then reads them back with ordered queries. The account is created from
 * `Common.AccountTableDefault`, and its generated id becomes the foreign key on every other row.
 * The run must be inserted before its data row, because the data row's constructor takes the run's
 * generated id. The run is then updated to point at the data row.
 */
package com.lanralio.freebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.RunIntervalData;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.SleepIntervalDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The database that the application class opens, used the way the sync and the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void accountRunAndSleepRowsRoundTripThroughCommon() {
        Account account = Common.AccountTableDefault.newInstance();
        account.setName("Ann");
        account.setEmail("ann@example.com");
        account.setPassword("pw");
        Common.AccountDB.insert(account);
        Account found = Common.AccountDB.queryBuilder()
                .where(AccountDao.Properties.Email.eq("ann@example.com")).unique();
        // one identity scope: the screens edit the object a query returns
        assertSame(account, found);
        // The walk goal was never set here, so 8000 comes from the default instance.
        assertEquals(8000, found.getWalkGoal());

        // Fixed epoch times 900,000 ms apart, that is 15 minutes, which matches the 900 s sleep
        // time set below.
        Date start = new Date(1_700_000_000_000L), end = new Date(1_700_000_900_000L);
        RunInterval run = new RunInterval();
        run.setAccount(account.getId());
        run.setStartTime(start);
        run.setEndTime(end);
        Common.RunIntervalDB.insert(run);
        // Takes the account id and the run id that the inserts just assigned; 1200 is read back
        // later as the step count.
        RunIntervalData data = new RunIntervalData(account.getId(), null, run.getId(), 1200L, 900L, 1500L, 80L);
        Common.RunIntervalDataDB.insert(data);
        // Links the run to its data row only after the data row has been inserted, and persists
        // that link with an update so the query below can resolve `getRunIntervalData`.
        run.setRunIntervalData(data);
        Common.RunIntervalDB.update(run);

        SleepIntervalData sleep = new SleepIntervalData();
        sleep.setAccount(account.getId());
        sleep.setStartTime(start);
        sleep.setEndTime(end);
        sleep.setSleepTimeSec(900L);
        Common.SleepIntervalDB.insertOrReplaceInTx(java.util.Collections.singletonList(sleep), false);

        // Newest end time first, as the screens list runs; `listLazy` loads the rows on access.
        List<RunInterval> runs = Common.RunIntervalDB.queryBuilder()
                .where(RunIntervalDao.Properties.Account.eq(account.getId()))
                .orderDesc(RunIntervalDao.Properties.EndTime).listLazy();
        assertEquals(1, runs.size());
        assertEquals(end, runs.get(0).getEndTime());
        // The cast unboxes the returned value so that the `long` overload of `assertEquals` is
        // used.
        assertEquals(1200L, (long) runs.get(0).getRunIntervalData().getSteps());

        List<SleepIntervalData> sleeps = Common.SleepIntervalDB.queryBuilder()
                .where(SleepIntervalDataDao.Properties.Account.eq(account.getId()))
                .orderDesc(SleepIntervalDataDao.Properties.EndTime).listLazy();
        assertEquals(start, sleeps.get(0).getStartTime());
    }
}
