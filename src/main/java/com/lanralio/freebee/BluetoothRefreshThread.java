/*
 * Runs one Bluetooth link to the device on its own looper thread, and turns the device's replies
 * into stored records and UI events. start() leads to onLooperPrepared, which opens the session
 * with a Messenger bound to mHandlerCallback, so replies arrive as Messages on this thread; posted
 * procedures run on the same thread. A refresh is a chain in which replies issue the next command:
 * battery and clock, hourly walk data, a backwards walk over sleep interval slots and the hours
 * they cover, a backwards walk over run interval slots and their data, and finally the current
 * walk data. Records are queued in concurrent lists and written in transactions. A CountDownLatch
 * per procedure lets a watcher on mKillerExecutor tell completion from timeout, then tear the link
 * down with quitSafely.
 */
package com.lanralio.freebee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.bluetooth.IProductHelper;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.dao.RunInterval;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.RunIntervalData;
import com.lanralio.freebee.dao.SleepData;
import com.lanralio.freebee.dao.SleepIntervalData;
import com.lanralio.freebee.dao.SleepIntervalDataDao;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.event.EventBus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import org.joda.time.MutableInterval;
import org.joda.time.Seconds;

/**
 * HandlerThread that runs a single Bluetooth session. mLinkType picks which procedure starts once
 * the device reports ready (-4): 0 refresh, 1 set event, 2 cancel event, 3 get event, 4 and 5
 * locator, 6 basic data, 7 walk goal, 8 reminder. Every procedure submits a watcher to
 * mKillerExecutor. The watcher waits on a latch with a timeout, then finishes the service, clears
 * mIsRefreshing and quits this thread.
 */
public class BluetoothRefreshThread extends HandlerThread {
    private static final String TAG = BluetoothRefreshThread.class.getName();

    /**
     * Static, so every instance shares it. prepareBTSession sets it; the watchers, END_BT_LINK and
     * interrupted waits clear it; isRefreshing reads it.
     */
    private static final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);

    /**
     * Starts as the session passed to the constructor. prepareBTSession replaces it with the one
     * newSession returns, which is bound to this thread's handler.
     */
    private IBluetoothSession mBTRefreshSession = null;
    private Context mContext;

    private Handler mUIHandler;
    /**
     * Set once the looper exists. The session has to be opened after that point, because
     * mHandlerThis needs getLooper() of a started thread.
     */
    private boolean mLooperReady = false;

    /**
     * Hourly walk cursor: lastDatetime is the next hour to request and intervalHours is the number
     * of hours in this sync. mRefreshWalkHourlyRunnable sets both and the -160 handler advances
     * lastDatetime, all on this thread.
     */
    private MutableDateTime lastDatetime;
    private int intervalHours;

    /**
     * Seconds the refresh watcher waits for mComponentCounter before it finishes the link anyway.
     */
    private static final int OVERALL_REFRESH_TIMEOUT = 90;
    /**
     * Seconds the single-command watchers wait. mSleepAwakenedInsertRunnable also uses it as its
     * limit when waiting for the sleep queries.
     */
    private static final int SLEEP_AWAKENED_INSERT_TIMEOUT = 30;
    /**
     * Shorter wait, used only by the two locator procedures.
     */
    private static final int LOCATOR_TIMEOUT = 10;

    /**
     * Refresh completion latch. Its count of 5 matches the refresh countdowns:
     * mWalkHourlyInsertRunnable, mSleepIntervalInsertRunnable, mSleepAwakenedInsertRunnable,
     * runIntervalCompleteTest and the -224 reply.
     */
    private final CountDownLatch mComponentCounter = new CountDownLatch(5);
    /**
     * Counted down by the replies of the single-command procedures: -576 outside refresh mode,
     * -1152, -2304, -72, -18, -288 and -144. If the count is still 1 after the watcher's timed
     * wait, the command failed.
     */
    private final CountDownLatch mSetEventCounter = new CountDownLatch(1);
    /**
     * Starts at 2. The -36 and -72 handlers count it down, so the cancel watcher reports success
     * only after two such countdowns.
     */
    private final CountDownLatch mCancelEventCounter = new CountDownLatch(2);
    /**
     * Created anew in the -160 handler when the last hour arrives. The sleep handlers count it
     * down once the awakened queries end, which releases mSleepAwakenedInsertRunnable.
     */
    private CountDownLatch mSleepIntervalDoneQuery;
    /**
     * Hours of walk data still expected. Set by mRefreshWalkHourlyRunnable and decremented by each
     * -160 reply.
     */
    private final AtomicInteger mWalkHourlyCounter = new AtomicInteger();

    /**
     * Start time and sleep seconds of each sleep interval accepted during the current backwards
     * walk. A repeated pair ends the walk, as a stored duplicate does. Cleared when the walk ends.
     */
    private final Table<java.util.Date, Integer, Boolean> mSleepIntervalTable = HashBasedTable.create();

    /**
     * Single thread that runs mSleepAwakenedInsertRunnable. Its blocking wait happens here rather
     * than on the looper, which must keep handling the sleep replies that end that wait.
     */
    private final ExecutorService mDataInsertExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single thread for the watcher runnables. Their latch waits block here, not on the looper
     * that delivers the replies which count the latches down.
     */
    private final ExecutorService mKillerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent queues, because records are added on the looper thread while
     * mSleepAwakenedInsertList is drained on mDataInsertExecutor.
     */
    private final ConcurrentLinkedQueue<WalkData> mWalkHourlyInsertList = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<SleepData> mSleepAwakenedInsertList = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<SleepIntervalData> mSleepIntervalInsertList = new ConcurrentLinkedQueue<>();
    /**
     * Run intervals already inserted without their data, each keyed by its device slot index,
     * waiting for the -112 reply that links them.
     */
    private final ConcurrentLinkedQueue<Map.Entry<Integer, RunInterval>> mRunIntervalPendingList = new ConcurrentLinkedQueue<>();

    /**
     * The run part is done when both flags are true. mRunIntervalComplete becomes true once the
     * backwards interval walk stops; mRunIntervalDataComplete is true while no interval data reply
     * is being handled. The data flag starts true, so an empty walk can finish at once.
     */
    private final AtomicBoolean mRunIntervalComplete = new AtomicBoolean(false);
    private final AtomicBoolean mRunIntervalDataComplete = new AtomicBoolean(true);

    /**
     * Hours queued for awakened-sleep requests. The -1280 handler creates the list, the -2560
     * handler fills it, and each request takes the front entry.
     */
    private ArrayList<java.util.Date> sleepDate;
    /**
     * Device slot indexes of newly stored run intervals, in the order the backwards walk found
     * them. mSleepAwakenedInsertRunnable creates the list before it posts getRunIndex, and the -56
     * handler relies on it existing.
     */
    private ArrayList<Integer> runIndexes;

    /**
     * Start hour of the hourly walk fetch, computed in prepareBTSession and read by
     * mRefreshWalkHourlyRunnable.
     */
    private Date mWalkHourlyDBLastTime;

    /**
     * Handler on this thread's looper. Device replies and posted procedures both run through it,
     * so they never run at the same time as each other.
     */
    private Handler mHandlerThis;

    /**
     * Number of hourly requests sent in this sync, checked against intervalHours before each
     * further request.
     */
    private int walkIndex = 0;

    /**
     * Chooses the procedure that the -4 reply starts. The values 4 and 5 also skip the
     * STOP_LOCATOR and START_LOCATOR posts.
     */
    private int mLinkType = 0;
    /**
     * Public instance fields holding the mLinkType values of the refresh and set-event cases.
     */
    public int REFRESH_TYPE = 0;
    public int SET_EVENT_TYPE = 1;

    /**
     * Registers for EventBus messages and keeps the arguments. The session is opened later by
     * onLooperPrepared, because the looper only exists after start(). Link types other than 4 and
     * 5 post STOP_LOCATOR here; the watchers and END_BT_LINK post the matching START_LOCATOR when
     * the link ends.
     */
    protected BluetoothRefreshThread(String name, IBluetoothSession btSession, Handler uiHandler, Context context, int type) {
        super(name);
        // Guarded because greenrobot EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.i(TAG, "Killing self...");
        if (mBTRefreshSession != null) {
            mBTRefreshSession.finishService();
            mIsRefreshing.set(false);
        }
        mContext = context;
        mLinkType = type;
        mUIHandler = uiHandler;
        mBTRefreshSession = btSession;
        if (mLooperReady) {
            prepareBTSession();
        }
        if(mLinkType!=4&&mLinkType!=5) {
            Message msg = Message.obtain();
            msg.what = Common.EventMsgId.MainThread.STOP_LOCATOR;
            EventBus.getDefault().post(msg);
        }
    }

    /**
     * Factory with a fixed thread name. The caller still has to call start() before
     * onLooperPrepared can open the session.
     */
    public static BluetoothRefreshThread create(IBluetoothSession btStubSession, Handler uiHandler, Context context, int type) {
        return new BluetoothRefreshThread("BTRefreshThread", btStubSession, uiHandler, context,type);
    }

    /**
     * EventBus subscriber for Message posts, called on the posting thread. The STOP_LOCATOR,
     * START_LOCATOR and result messages this class posts itself also reach here and fall to
     * default. END_BT_LINK ends the link early with the watchers' teardown but no result post, and
     * does so only when a session exists.
     */
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Common.EventMsgId.MainThread.END_BT_LINK:
                if (mBTRefreshSession != null) {
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    if(mLinkType!=4&&mLinkType!=5) {
                        Message m = Message.obtain();
                        m.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(m);
                    }
                    // quitSafely lets messages that are already due run, then stops the looper;
                    // later device replies are not handled.
                    this.quitSafely();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static, so callers can ask whether any session is running without holding a reference to the
     * thread.
     */
    public static boolean isRefreshing() {
        return mIsRefreshing.get();
    }

    /**
     * Runs on the new thread before its loop starts, so the handler created in prepareBTSession
     * belongs to this thread.
     */
    @Override
    protected void onLooperPrepared() {
        mLooperReady = true;
        if (mBTRefreshSession != null) {
            prepareBTSession();
        }
    }

    /**
     * Marks a refresh as running, opens a session whose replies go to mHandlerCallback, picks the
     * hourly walk start and connects. The start is one hour before the newest stored walk record,
     * or one hour before now when there is none. For example, a newest record at 14:00 gives
     * 13:00, so the 13:00 and 14:00 hours are fetched again.
     */
    @SuppressWarnings({"deprecation"})
    private void prepareBTSession() {
        if (mBTRefreshSession != null) {
            mIsRefreshing.set(true);
            mHandlerThis = new Handler(this.getLooper(), mHandlerCallback);
            mBTRefreshSession = mBTRefreshSession.newSession(new Messenger(mHandlerThis));

            if (mBTRefreshSession != null) {
                Log.d(TAG, "Service connected");

                // Newest first and across all accounts. This query has no account condition,
                // unlike walkDataLowerBound.
                LazyList<WalkData> walkHourlyList = Common.WalkDataDB.queryBuilder().orderDesc(WalkDataDao.Properties.Time).listLazy();
                if (walkHourlyList != null && walkHourlyList.size() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(walkHourlyList.get(0).getTime());
                    calendar.add(Calendar.HOUR, -1);
                    mWalkHourlyDBLastTime = calendar.getTime();
                }
                else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new java.util.Date());
                    cal.add(Calendar.HOUR,-1);
                    mWalkHourlyDBLastTime = cal.getTime();
                }

                // The lazy list keeps a database cursor open until it is closed.
                if (walkHourlyList != null) {
                    walkHourlyList.close();
                }

                // Everything after this point is driven by replies delivered to mHandlerCallback
                // on this thread.
                mBTRefreshSession.connectBle();
            }
            else {
                Log.e(TAG, "Service connected failed");
            }
        }
    }

    /**
     * Ends the run part once both flags hold: it requests the current walk data, whose -224 reply
     * is handled separately, and counts this component down. Callers set mRunIntervalDataComplete
     * before calling.
     */
    private void runIntervalCompleteTest() {
        if (mRunIntervalComplete.get() && mRunIntervalDataComplete.get()) {
            mBTRefreshSession.getWalkDataNow();
            mComponentCounter.countDown();
            Log.d(TAG, "Run part finish");
        }
    }

    /**
     * The time of the account's oldest stored walk record, or now when there is none: run and
     * sleep intervals older than this are not fetched. The list is newest first, so that record
     * is the last element.
     */
    private DateTime walkDataLowerBound() {
        LazyList<WalkData> walkDataList = Common.WalkDataDB.queryBuilder()
                .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderDesc(WalkDataDao.Properties.Time).listLazy();

        Date dateLowerBound = new Date();
        if (walkDataList != null && walkDataList.size() > 0) {
            dateLowerBound = walkDataList.get(walkDataList.size() - 1).getTime();
        }
        if (walkDataList != null) {
            walkDataList.close();
        }
        return new DateTime(dateLowerBound);
    }

    /**
     * Handles each device reply on this thread, switching on msg.what. msg.obj carries the reply
     * bytes, and the long "payload" in getData() carries the requested time for hourly replies.
     * Returning true marks the message as handled, so the Handler's own handleMessage is not
     * called.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private final Handler.Callback mHandlerCallback =  new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle msgPayload = msg.getData();
            switch (msg.what) {
                // Clamps the reply's fourth byte to 0..100, so 120 becomes 100, and stores it as
                // BATTERY_VALUE. It then tells the UI through GLOBAL_CHANGE_BATTERY and sends the
                // phone's clock with setTime. commit() writes synchronously, so the value is
                // stored before the event is posted.
                case -14: {
                    byte[] data = (byte[]) msg.obj;
                    int batteryValue = IProductHelper.bytesToInt(data[3]);
                    if(batteryValue < 0) {
                        batteryValue = 0;
                    }
                    else if(batteryValue > 100) {
                        batteryValue = 100;
                    }
                    // Preferences file named by the app_name string, opened in mode 0
                    // (MODE_PRIVATE). Every preference read or write in this class uses this file.
                    SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
                    settings.edit().putInt("BATTERY_VALUE",batteryValue).commit();

                    Message mm = Message.obtain();
                    mm.what = Common.EventMsgId.MainThread.GLOBAL_CHANGE_BATTERY;
                    EventBus.getDefault().post(mm);

                    mBTRefreshSession.setTime(new Date());

                    break;
                }
                case -4: {
                    switch (mLinkType) {
                        case 0:
                        {
                            // Procedures are posted rather than run inline, so they start after
                            // this callback returns. Any other mLinkType starts no procedure and
                            // arms no watcher.
                            mHandlerThis.post(mBTRefreshProcedures);
                            break;
                        }
                        case 1:
                        {
                            mHandlerThis.post(mBTSetEventProcedures);
                            break;
                        }
                        case 2:
                        {
                            mHandlerThis.post(mBTCancelEventProcedures);
                            break;
                        }
                        case 3:
                        {
                            mHandlerThis.post(mBTGetEventProcedures);
                            break;
                        }
                        case 4:
                        {
                            mHandlerThis.post(mBTLocatorProcedures);
                            break;
                        }
                        case 5:
                        {
                            mHandlerThis.post(mBTLocatorCancelProcedures);
                            break;
                        }
                        case 6:
                        {
                            mHandlerThis.post(mBTSetBasicDataProcedures);
                            break;
                        }
                        case 7:
                        {
                            mHandlerThis.post(mBTSetWalkGoalProcedures);
                            break;
                        }
                        case 8:
                        {
                            mHandlerThis.post(mBTSetReminderProcedures);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Starts the data sync. If NEED_SET_HEIGHT is set, the basic data is sent first,
                // and the -576 reply later arms the refresh watcher and starts the hourly fetch.
                // Otherwise both happen here.
                case -10: {
                    SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
                    boolean needSetHeight = settings.getBoolean(Common.SharedPrefKeys.NEED_SET_HEIGHT, false);

                    if (needSetHeight) {
                        mHandlerThis.postDelayed(mBTSetBasicDataProcedures, 0);
                        break;
                    }

                    // Refresh watcher. It waits up to OVERALL_REFRESH_TIMEOUT seconds for the five
                    // components, then posts GLOBAL_REFRESH_COMPLETE whether or not the latch
                    // reached zero, because the result of await is not checked. The post goes
                    // through mUIHandler, so EventBus subscribers run on the UI thread.
                    mKillerExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mComponentCounter.await(OVERALL_REFRESH_TIMEOUT, TimeUnit.SECONDS);
                            }
                            catch (InterruptedException e) {
                                mIsRefreshing.set(false);
                                e.printStackTrace();
                            }

                            mUIHandler.post(new Runnable() {
                                public void run() {
                                    Log.i(TAG, "Refresh complete");
                                    Message msg = Message.obtain();
                                    msg.what = Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE;
                                    EventBus.getDefault().post(msg);
                                }
                            });

                            Log.i(TAG, "Killing self...");
                            mBTRefreshSession.finishService();
                            mIsRefreshing.set(false);
                            if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                                EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                            }
                            if(mLinkType!=4&&mLinkType!=5) {
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                                EventBus.getDefault().post(msg);
                            }
                            quitSafely();
                        }
                    });
                    // Posted, so the hourly fetch starts after this reply has been handled.
                    mHandlerThis.postDelayed(mRefreshWalkHourlyRunnable, 0);
                    break;
                }
                // Reply to setBasicData, counted as success when it has two or more bytes. In
                // refresh mode it clears NEED_SET_HEIGHT and continues exactly as -10 does when
                // the flag is not set. In the other modes it counts down mSetEventCounter. A
                // shorter reply changes nothing.
                case -576: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_SET_BASIC_DATA data length: " + data.length);

                    if (data.length >= 2) {
                        if(mLinkType==0) {
                            SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
                            settings.edit().putBoolean(Common.SharedPrefKeys.NEED_SET_HEIGHT,false).apply();

                            mKillerExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mComponentCounter.await(OVERALL_REFRESH_TIMEOUT, TimeUnit.SECONDS);
                                    }
                                    catch (InterruptedException e) {
                                        mIsRefreshing.set(false);
                                        e.printStackTrace();
                                    }

                                    mUIHandler.post(new Runnable() {
                                        public void run() {
                                            Log.i(TAG, "Refresh complete");
                                            Message msg = Message.obtain();
                                            msg.what = Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE;
                                            EventBus.getDefault().post(msg);
                                        }
                                    });

                                    Log.i(TAG, "Killing self...");
                                    mBTRefreshSession.finishService();
                                    mIsRefreshing.set(false);
                                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                                    }
                                    if(mLinkType!=4&&mLinkType!=5) {
                                        Message msg = Message.obtain();
                                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                                        EventBus.getDefault().post(msg);
                                    }
                                    quitSafely();
                                }
                            });
                            mHandlerThis.postDelayed(mRefreshWalkHourlyRunnable, 0);
                        }
                        else {
                            mSetEventCounter.countDown();
                        }
                    }
                    break;
                }
                // Any non-empty reply counts down mSetEventCounter, which the walk-goal watcher
                // waits on.
                case -1152: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_SET_WALK_GOAL data length: " + data.length);

                    if (data.length >= 1) {
                        mSetEventCounter.countDown();
                    }
                    break;
                }
                // Needs at least two bytes to count down mSetEventCounter. A shorter reply leaves
                // the latch to the watcher's timeout.
                case -2304: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_SET_REMINDER data length: " + data.length);

                    if (data.length >= 2) {
                        mSetEventCounter.countDown();
                    }
                    break;
                }
                // One hourly walk record per reply. The two-byte fields at offsets 1-2, 3-4, 5-6
                // and 7-8 become steps, duration, burned and distance, and distance is divided by
                // 1000, so 2500 is stored as 2.5. A reply shorter than 9 bytes stores a zero
                // record, so the count still advances. The hour comes from the payload time; a
                // missing or non-positive payload uses the current time.
                case -160: {
                    final long time = (msgPayload != null) ? msgPayload.getLong("payload", -1) : -1;
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_HOURLY_WALK_DATA data length: " + data.length);

                    if (data.length >= 9) {
                        final int steps = IProductHelper.bytesToInt(data[1], data[2]);
                        final int duration = IProductHelper.bytesToInt(data[3], data[4]);
                        final int burned = IProductHelper.bytesToInt(data[5], data[6]);
                        final int distance = IProductHelper.bytesToInt(data[7], data[8]);

                        final WalkData hourlyWalk = new WalkData();
                        hourlyWalk.setAccount(Common.CurrentAccount.getId());
                        hourlyWalk.setSteps((long) steps);
                        hourlyWalk.setBurned((long) burned);
                        hourlyWalk.setDuration((long) duration);
                        hourlyWalk.setDistance(distance / 1000f);
                        hourlyWalk.setTime((time > 0) ? new java.util.Date(time) : Common.truncateMinute(new java.util.Date()));

                        Log.d(TAG, "Steps: " + hourlyWalk.getSteps() + " Burned: " + hourlyWalk.getBurned() + " Duration: " +
                                hourlyWalk.getDuration() + " Distance: " + hourlyWalk.getDistance() + " Time: " + hourlyWalk.getTime());

                        // Queued rather than written; mWalkHourlyInsertRunnable writes the whole
                        // batch once the last hour arrives.
                        mWalkHourlyInsertList.add(hourlyWalk);

                        // Requests go out one at a time, and each reply asks for the next hour.
                        // With intervalHours 4, the counter starts at 4 and hour 1 is sent; the
                        // first three replies bring it to 3, 2 and 1 while sending hours 2, 3 and
                        // 4, and the fourth reply brings it to 0.
                        int count = mWalkHourlyCounter.decrementAndGet();
                        // At zero: the walk batch is written, a new mSleepIntervalDoneQuery is
                        // made, the sleep walk starts, and mSleepAwakenedInsertRunnable is
                        // submitted. The latch is assigned before the submit, so the executor
                        // waits on the new one.
                        if (count <= 0) {
                            mHandlerThis.post(mWalkHourlyInsertRunnable);

                            mSleepIntervalDoneQuery = new CountDownLatch(1);
                            mHandlerThis.postDelayed(mGetSleepIntervalIndexRunnable, 0);
                            mDataInsertExecutor.submit(mSleepAwakenedInsertRunnable);
                        }
                        else {
                            // Keeps requests inside the computed range of hours.
                            if (walkIndex < intervalHours) {
                                mBTRefreshSession.getWalkDataHourly(Common.truncateMinute(lastDatetime.toDate()));
                                lastDatetime.addHours(1);
                                walkIndex++;
                            }
                        }
                    } else {
                        final WalkData hourlyWalk = new WalkData();
                        hourlyWalk.setAccount(Common.CurrentAccount.getId());
                        hourlyWalk.setSteps(0L);
                        hourlyWalk.setBurned(0L);
                        hourlyWalk.setDuration(0L);
                        hourlyWalk.setDistance(0f);
                        hourlyWalk.setTime((time > 0) ? new java.util.Date(time) : Common.truncateMinute(new java.util.Date()));

                        Log.d(TAG, "Steps: " + hourlyWalk.getSteps() + " Burned: " + hourlyWalk.getBurned() + " Duration: " +
                                hourlyWalk.getDuration() + " Distance: " + hourlyWalk.getDistance() + " Time: " + hourlyWalk.getTime());

                        mWalkHourlyInsertList.add(hourlyWalk);

                        int count = mWalkHourlyCounter.decrementAndGet();
                        if (count <= 0) {
                            mHandlerThis.post(mWalkHourlyInsertRunnable);

                            mSleepIntervalDoneQuery = new CountDownLatch(1);
                            mHandlerThis.postDelayed(mGetSleepIntervalIndexRunnable, 0);
                            mDataInsertExecutor.submit(mSleepAwakenedInsertRunnable);
                        }
                        else {
                            if (walkIndex < intervalHours) {
                                mBTRefreshSession.getWalkDataHourly(Common.truncateMinute(lastDatetime.toDate()));
                                lastDatetime.addHours(1);
                                walkIndex++;
                            }
                        }
                    }
                    break;
                }
                // Current walk data, requested by runIntervalCompleteTest once the run part ends.
                // The layout matches -160, but the record is written at once with insertOrReplace.
                // mComponentCounter is counted down for a full or a short reply.
                case -224: {
                    final long time = (msgPayload != null) ? msgPayload.getLong("payload", -1) : -1;
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_HOURLY_WALK_DATA data length: " + data.length);

                    if (data.length >= 9) {
                        final int steps = IProductHelper.bytesToInt(data[1], data[2]);
                        final int duration = IProductHelper.bytesToInt(data[3], data[4]);
                        final int burned = IProductHelper.bytesToInt(data[5], data[6]);
                        final int distance = IProductHelper.bytesToInt(data[7], data[8]);

                        final WalkData hourlyWalk = new WalkData();
                        hourlyWalk.setAccount(Common.CurrentAccount.getId());
                        hourlyWalk.setSteps((long) steps);
                        hourlyWalk.setBurned((long) burned);
                        hourlyWalk.setDuration((long) duration);
                        hourlyWalk.setDistance(distance / 1000f);

                        // Current data is stored under the next hour's slot
                        Calendar calendar = Calendar.getInstance();
                        // Example: at 15:40 the record gets the time 16:40 passed through
                        // truncateMinute.
                        calendar.setTime(new java.util.Date());
                        calendar.add(Calendar.HOUR, 1);
                        hourlyWalk.setTime(Common.truncateMinute(calendar.getTime()));

                        Log.d(TAG, "Steps: " + hourlyWalk.getSteps() + " Burned: " + hourlyWalk.getBurned() + " Duration: " +
                                hourlyWalk.getDuration() + " Distance: " + hourlyWalk.getDistance() + " Time: " + hourlyWalk.getTime());

                        Common.WalkDataDB.insertOrReplace(hourlyWalk);
                    } else {
                        final WalkData hourlyWalk = new WalkData();
                        hourlyWalk.setAccount(Common.CurrentAccount.getId());
                        hourlyWalk.setSteps(0L);
                        hourlyWalk.setBurned(0L);
                        hourlyWalk.setDuration(0L);
                        hourlyWalk.setDistance(0f);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new java.util.Date());
                        calendar.add(Calendar.HOUR, 1);
                        hourlyWalk.setTime(Common.truncateMinute(calendar.getTime()));

                        Log.d(TAG, "Steps: " + hourlyWalk.getSteps() + " Burned: " + hourlyWalk.getBurned() + " Duration: " +
                                hourlyWalk.getDuration() + " Distance: " + hourlyWalk.getDistance() + " Time: " + hourlyWalk.getTime());

                        Common.WalkDataDB.insertOrReplace(hourlyWalk);
                    }
                    mComponentCounter.countDown();
                    break;
                }
                // Latest run slot index. The walk starts at the slot before it and wraps 0 to 255,
                // so 7 asks for 6 and 0 asks for 255. The request is posted, so it goes out after
                // this reply has been handled.
                case -28: {
                    byte[] data = (byte[]) msg.obj;
                    Log.d(TAG, "BT_CMD_GET_RUN_INDEX data length: " + data.length);

                    if (data.length >= 1) {
                        final int index = IProductHelper.bytesToInt(data[0]);

                        mHandlerThis.post(new Runnable() {
                            @Override
                            public void run() {
                                mBTRefreshSession.getRunInterval((index - 1 < 0) ? 255 : index - 1);
                            }
                        });
                    }
                    break;
                }
                // One run interval per reply, walking backwards through the device's slots. Bytes
                // 1-4 and 5-8 are month, day, hour and minute of the start and the end. The year
                // is the current one, moved back a year when that puts the time in the future: a
                // December 30 start read on January 2 becomes the previous December. Joda rejects
                // impossible fields, such as month 0, with IllegalArgumentException.
                case -56: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_RUN_INTERVAL data length: " + data.length);

                    if (data.length >= 9) {
                        int index = IProductHelper.bytesToInt(data[0]);

                        DateTime startDateTime;
                        DateTime endDateTime;
                        try {
                            startDateTime = DateTime.now()
                                    .withMonthOfYear(IProductHelper.bytesToInt(data[1]))
                                    .withDayOfMonth(IProductHelper.bytesToInt(data[2]))
                                    .withHourOfDay(IProductHelper.bytesToInt(data[3]))
                                    .withMinuteOfHour(IProductHelper.bytesToInt(data[4]))
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);

                            if (startDateTime.isAfter(DateTime.now())) {
                                startDateTime = startDateTime.withYear(startDateTime.getYear() - 1);
                            }

                            endDateTime = DateTime.now()
                                    .withMonthOfYear(IProductHelper.bytesToInt(data[5]))
                                    .withDayOfMonth(IProductHelper.bytesToInt(data[6]))
                                    .withHourOfDay(IProductHelper.bytesToInt(data[7]))
                                    .withMinuteOfHour(IProductHelper.bytesToInt(data[8]))
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);

                            if (endDateTime.isAfter(DateTime.now())) {
                                endDateTime = endDateTime.withYear(endDateTime.getYear() - 1);
                            }
                        }
                        catch (IllegalArgumentException e) {
                            // An erased slot ends the walk as an old interval does, so the data of
                            // the runs already collected is still fetched and linked.
                            startDateTime = endDateTime = new DateTime(0);
                        }

                        DateTime lowerBoundDate = walkDataLowerBound();

                        // The oldest stored walk record is the lower bound. When there are no walk
                        // records the bound is now, so every interval is older and the walk stops
                        // at once.
                        if (startDateTime.isBefore(lowerBoundDate) || endDateTime.isBefore(lowerBoundDate)) {
                            mRunIntervalComplete.set(true);
                            // This ends the backwards walk over intervals. The run data for the
                            // indexes collected in runIndexes is then requested one at a time,
                            // oldest-collected first. If none were collected, the run part
                            // finishes here.
                            if (runIndexes.size() != 0) {
                                mBTRefreshSession.getRunIntervalData(runIndexes.remove(0));
                            }
                            else {
                                mRunIntervalDataComplete.set(true);
                                runIntervalCompleteTest();
                            }
                            break;
                        }

                        // An interval already stored for this account with the same start and end
                        // means the walk has reached data synced earlier, so it ends here just as
                        // in the lower-bound case.
                        LazyList<RunInterval> runIntervals = Common.RunIntervalDB.queryBuilder()
                                .where(RunIntervalDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                                .where(RunIntervalDao.Properties.StartTime.eq(startDateTime.toDate()))
                                .where(RunIntervalDao.Properties.EndTime.eq(endDateTime.toDate()))
                                .listLazy();

                        if (runIntervals != null && runIntervals.size() > 0) {
                            runIntervals.close();
                            mRunIntervalComplete.set(true);
                            if (runIndexes.size() != 0) {
                                mBTRefreshSession.getRunIntervalData(runIndexes.remove(0));
                            }
                            else {
                                mRunIntervalDataComplete.set(true);
                                runIntervalCompleteTest();
                            }
                            break;
                        }

                        // New interval: it is inserted now without data, and its slot index is
                        // kept in mRunIntervalPendingList and runIndexes so the -112 reply can
                        // link its data.
                        RunInterval interval = new RunInterval();

                        interval.setAccount(Common.CurrentAccount.getId());
                        interval.setStartTime(startDateTime.toDate());
                        interval.setEndTime(endDateTime.toDate());

                        Common.RunIntervalDB.insert(interval);

                        mRunIntervalPendingList.add(new AbstractMap.SimpleImmutableEntry<>(index, interval));

                        runIndexes.add(index);

                        // Steps back one slot, wrapping 0 to 255, and asks for that slot, so the
                        // next -56 reply continues the walk.
                        if (index <= 0) {
                            index = 255;
                        }
                        else {
                            --index;
                        }

                        mBTRefreshSession.getRunInterval(index);

                        // Closed here on the insert path; the duplicate path closed it before its
                        // break.
                        if (runIntervals != null) {
                            runIntervals.close();
                        }
                    }
                    break;
                }
                // Data for one run interval. Steps, duration in seconds, distance in metres and
                // burned come from the two-byte fields at offsets 1-2, 3-4, 5-6 and 7-8. It is
                // matched to a pending interval by slot index, and the matched entry is removed so
                // each interval receives a single data row.
                case -112: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_RUN_INTERVAL_DATA data length: " + data.length);

                    if (data.length >= 9) {
                        // Cleared while run data is still arriving, so runIntervalCompleteTest
                        // cannot finish the run part until runIndexes is drained below.
                        mRunIntervalDataComplete.set(false);

                        int index = IProductHelper.bytesToInt(data[0]);

                        Log.d(TAG, "Interval data: " + index);

                        RunIntervalData intervalData = new RunIntervalData();

                        intervalData.setAccount(Common.CurrentAccount.getId());
                        intervalData.setSteps((long) IProductHelper.bytesToInt(data[1], data[2]));
                        intervalData.setDurationSec((long) IProductHelper.bytesToInt(data[3], data[4]));
                        intervalData.setDistanceMeter((long) IProductHelper.bytesToInt(data[5], data[6]));
                        intervalData.setBurned((long) IProductHelper.bytesToInt(data[7], data[8]));

                        Log.d(TAG, "Got run interval data");

                        RunInterval pendingInterval = null;
                        for (Iterator<Map.Entry<Integer, RunInterval>> it = mRunIntervalPendingList.iterator(); it.hasNext(); ) {
                            Map.Entry<Integer, RunInterval> item = it.next();

                            Log.d(TAG, "Pending list index: " + String.valueOf(item.getKey()));
                            // getKey() is an Integer compared with an int, so it is unboxed and
                            // compared by value.
                            if (item.getKey() == index) {
                                pendingInterval = item.getValue();
                                mRunIntervalPendingList.remove(item);

                                break;
                            }
                        }

                        // Index 0 may be stored as the wrapped index 255
                        if (pendingInterval == null && index == 0) {
                            index = 255;
                            for (Iterator<Map.Entry<Integer, RunInterval>> it = mRunIntervalPendingList.iterator(); it.hasNext(); ) {
                                Map.Entry<Integer, RunInterval> item = it.next();

                                Log.d(TAG, "Pending list index: " + String.valueOf(item.getKey()));
                                if (item.getKey() == index) {
                                    pendingInterval = item.getValue();
                                    mRunIntervalPendingList.remove(item);
                                    break;
                                }
                            }
                        }

                        // The data row is inserted first, so it exists before both sides are
                        // updated with the link. When no pending interval matches, the row stays
                        // unlinked.
                        Common.RunIntervalDataDB.insert(intervalData);
                        if (pendingInterval != null) {
                            intervalData.setRunInterval(pendingInterval);
                            pendingInterval.setRunIntervalData(intervalData);

                            Common.RunIntervalDB.update(pendingInterval);
                            Common.RunIntervalDataDB.update(intervalData);
                        }
                    }

                    // Also reached for short replies, so a reply under 9 bytes still moves on to
                    // the next index or to the completion test.
                    if (runIndexes.size() != 0) {
                        mBTRefreshSession.getRunIntervalData(runIndexes.remove(0));
                    }
                    else {
                        mRunIntervalDataComplete.set(true);
                        runIntervalCompleteTest();
                    }
                    break;
                }
                // One awakened-sleep record per queued hour. Only a reply of exactly 5 bytes is
                // read, with the count from bytes 1-2 and the seconds from bytes 3-4; any other
                // length stores zeros for that hour. The hour is the payload time minus one
                // millisecond, passed through truncateMinute, so a payload of exactly 02:00
                // becomes 01:59:59.999 first. A missing payload uses now.
                case -320: {
                    final long time = (msgPayload != null) ? msgPayload.getLong("payload", -1) : -1;
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_SLEEP_AWAKENED_DATA data length: " + data.length);

                    if (data.length == 5) {
                        final SleepData hourlySleep = new SleepData();

                        final int awakenedCount = IProductHelper.bytesToInt(data[1], data[2]);
                        final int awakenedTime = IProductHelper.bytesToInt(data[3], data[4]);

                        Log.d(TAG, "BT_CMD_GET_SLEEP_AWAKENED_DATA data: " + awakenedCount + " " + awakenedTime);

                        hourlySleep.setAccount(Common.CurrentAccount.getId());
                        hourlySleep.setAwakenedCount((long)awakenedCount);
                        hourlySleep.setAwakenedTimeSec((long)awakenedTime);
                        hourlySleep.setTimeHour((time - 1 < 0) ? Common.truncateMinute(new java.util.Date()) : Common.truncateMinute(new java.util.Date(time - 1)));

                        mSleepAwakenedInsertList.add(hourlySleep);

                    }
                    else {
                        final int awakenedCount = 0;
                        final int awakenedTime = 0;

                        final SleepData hourlySleep = new SleepData();

                        Log.d(TAG, "BT_CMD_GET_SLEEP_AWAKENED_DATA data: " + awakenedCount + " " + awakenedTime);

                        hourlySleep.setAccount(Common.CurrentAccount.getId());
                        hourlySleep.setAwakenedCount((long)awakenedCount);
                        hourlySleep.setAwakenedTimeSec((long)awakenedTime);
                        hourlySleep.setTimeHour((time - 1 < 0) ? Common.truncateMinute(new java.util.Date()) : Common.truncateMinute(new java.util.Date(time - 1)));

                        mSleepAwakenedInsertList.add(hourlySleep);
                    }
                    // Requests the next queued hour. When none remain, it releases
                    // mSleepAwakenedInsertRunnable and posts the sleep interval write.
                    if (sleepDate.size() != 0) {
                        mBTRefreshSession.getSleepAwakenedData(sleepDate.remove(0));
                    }
                    else {
                        mSleepIntervalDoneQuery.countDown();
                        mHandlerThis.post(mSleepIntervalInsertRunnable);
                    }
                    break;
                }
                // Latest sleep slot index. It starts a new sleepDate list and asks for the slot
                // before the reported index, so index 5 asks for 4.
                case -1280: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX data length: " + data.length);

                    if (data.length >= 1) {
                        final int index = IProductHelper.bytesToInt(data[0]);

                        sleepDate = new ArrayList<>();

                        mHandlerThis.post(new Runnable() {
                            @Override
                            public void run() {
                                mBTRefreshSession.getSleepIntervalTime(index - 1);
                            }
                        });
                    }
                    break;
                }
                // One sleep interval per reply, walking backwards from the latest slot. Start and
                // end are decoded as in the run walk, bytes 9-10 give the sleep seconds, and byte
                // 0 minus 1 is the next slot to ask for.
                case -2560: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_GET_SLEEP_INTERVAL_DATA data length: " + data.length);


                    if (data.length >= 12) {
                        DateTime startDateTime = DateTime.now();
                        DateTime endDateTime = DateTime.now();

                        final int prevIndex = IProductHelper.bytesToInt(data[0]) - 1;

                        final Seconds sleepPeriod = Seconds.seconds(IProductHelper.bytesToInt(data[9], data[10]));

                        try {
                            startDateTime = startDateTime.withMonthOfYear(IProductHelper.bytesToInt(data[1]))
                                    .withDayOfMonth(IProductHelper.bytesToInt(data[2]))
                                    .withHourOfDay(IProductHelper.bytesToInt(data[3]))
                                    .withMinuteOfHour(IProductHelper.bytesToInt(data[4]))
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);
                            if (startDateTime.isAfter(DateTime.now())) {
                                startDateTime = startDateTime.withYear(startDateTime.getYear() - 1);
                            }

                            endDateTime = endDateTime.withMonthOfYear(IProductHelper.bytesToInt(data[5]))
                                    .withDayOfMonth(IProductHelper.bytesToInt(data[6]))
                                    .withHourOfDay(IProductHelper.bytesToInt(data[7]))
                                    .withMinuteOfHour(IProductHelper.bytesToInt(data[8]))
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);
                            if (endDateTime.isAfter(DateTime.now())) {
                                endDateTime = endDateTime.withYear(endDateTime.getYear() - 1);
                            }
                        }
                        catch (IllegalArgumentException e) {
                            // An erased slot (0xFF bytes, read as 0) has no valid date: it ends the
                            // walk as an interval older than the stored data does, instead of
                            // stalling the sync with nothing saved.
                            startDateTime = endDateTime = new DateTime(0);
                        }

                        Log.i(TAG, "dtime " + prevIndex + " " + startDateTime.toString() + " " + endDateTime.toString());

                        DateTime lowerBoundDate = walkDataLowerBound();

                        // Older than the stored walk data: the walk stops and the awakened queries
                        // begin for the hours gathered so far, or the sleep part ends at once if
                        // none were gathered.
                        if (startDateTime.isBefore(lowerBoundDate) || endDateTime.isBefore(lowerBoundDate)) {
                            mSleepIntervalTable.clear();
                            if (sleepDate.size() != 0) {
                                mBTRefreshSession.getSleepAwakenedData(sleepDate.remove(0));
                            }
                            else {
                                mSleepIntervalDoneQuery.countDown();
                                mHandlerThis.post(mSleepIntervalInsertRunnable);
                            }
                            break;
                        }

                        LazyList<SleepIntervalData> result = Common.SleepIntervalDB.queryBuilder()
                                .where(SleepIntervalDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                                .where(SleepIntervalDataDao.Properties.StartTime.eq(startDateTime.toDate()))
                                .where(SleepIntervalDataDao.Properties.EndTime.eq(endDateTime.toDate()))
                                .listLazy();

                        // The interval is new only when neither the database nor this walk has
                        // seen it. mSleepIntervalTable catches repeats within the walk, because
                        // accepted intervals are only queued and not yet in the database.
                        if ((result == null || result.size() == 0) && !mSleepIntervalTable.contains(startDateTime.toDate(), sleepPeriod.getSeconds())) {

                            final SleepIntervalData intervalData = new SleepIntervalData();

                            intervalData.setAccount(Common.CurrentAccount.getId());
                            intervalData.setStartTime(startDateTime.toDate());
                            intervalData.setEndTime(endDateTime.toDate());
                            intervalData.setSleepTimeSec((long) sleepPeriod.getSeconds());

                            mSleepIntervalTable.put(startDateTime.toDate(), sleepPeriod.getSeconds(), true);

                            // An end that is not after the start is set to the start, because
                            // Joda's Interval constructor throws when the end is before the start.
                            // The stored end time was set before this step.
                            if(!endDateTime.isAfter(startDateTime)) {
                                endDateTime = startDateTime;
                            }
                            Interval awakenTimeInterval = new Interval(startDateTime,endDateTime);
                            // iterateHour is the clock hour that contains the start. Example: a
                            // start of 23:10 and an end of 01:20 overlap the 23:00, 00:00 and
                            // 01:00 hours, so three entries are queued, each the hour plus two
                            // hours: 01:00, 02:00 and 03:00, passed through truncateMinute.
                            MutableInterval iterateHour = new MutableInterval(startDateTime.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), Hours.ONE);
                            intervalData.setStartAwakenedHour(Common.truncateMinute(awakenTimeInterval.getStart().toDate()));
                            intervalData.setEndAwakenedHour(Common.truncateMinute(awakenTimeInterval.getEnd().toDate()));
                            // Queue every hour the sleep interval overlaps for awakened data
                            while (awakenTimeInterval.overlap(iterateHour) != null) {
                                sleepDate.add(Common.truncateMinute(iterateHour.getStart().plusHours(2).toDate()));
                                iterateHour.setStart(iterateHour.getStart().plusHours(1));
                                iterateHour.setPeriodAfterStart(Hours.ONE);
                            }
                            mSleepIntervalInsertList.add(intervalData);

                            // Posted, so the next slot request goes out after this reply has been
                            // handled. A prevIndex of -1 wraps to 255.
                            mHandlerThis.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBTRefreshSession.getSleepIntervalTime((prevIndex < 0) ? 255 : prevIndex);
                                }
                            });
                        }
                        else {
                            // A stored or repeated interval ends the walk the same way an old one
                            // does.
                            mSleepIntervalTable.clear();
                            if (sleepDate.size() != 0) {
                                mBTRefreshSession.getSleepAwakenedData(sleepDate.remove(0));
                            }
                            else {
                                mSleepIntervalDoneQuery.countDown();
                                mHandlerThis.post(mSleepIntervalInsertRunnable);
                            }
                        }

                        if (result != null) {
                            result.close();
                        }
                    }
                    break;
                }
                // Event values: the two-byte fields at offsets 1-2, 3-4, 5-6 and 7-8 are saved as
                // EVENT_STEPS, EVENT_TIME, EVENT_CAL and EVENT_DIS. Both latches are counted down
                // whatever the reply's length, so this reply serves the set, get and cancel
                // watchers alike.
                case -72: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_EVENT_SET_START data length: " + data.length);

                    if (data.length >= 9) {
                        int steps = IProductHelper.bytesToInt(data[1], data[2]);
                        int time = IProductHelper.bytesToInt(data[3], data[4]);
                        int cal = IProductHelper.bytesToInt(data[5], data[6]);
                        int dis = IProductHelper.bytesToInt(data[7], data[8]);

                        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
                        settings.edit()
                                .putInt("EVENT_STEPS", steps)
                                .putInt("EVENT_TIME", time)
                                .putInt("EVENT_CAL", cal)
                                .putInt("EVENT_DIS", dis).commit();
                    }

                    mSetEventCounter.countDown();
                    mCancelEventCounter.countDown();
                    break;
                }
                // Counts the cancel latch down once, then asks for the event with getEvent.
                case -36: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_EVENT_SET_START data length: " + data.length);

                    mCancelEventCounter.countDown();
                    mBTRefreshSession.getEvent();
                    break;
                }
                // Counts down mSetEventCounter whatever the reply's length.
                case -18: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_EVENT_SET_START data length: " + data.length);

                    mSetEventCounter.countDown();
                    break;
                }
                // Counts down mSetEventCounter whatever the reply's length; the locator watchers
                // wait on that latch, as does -144 below.
                case -288: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_LOCATOR_SET data length: " + data.length);

                    mSetEventCounter.countDown();

                    break;
                }
                case -144: {
                    byte[] data = (byte[]) msg.obj;

                    Log.d(TAG, "BT_CMD_LOCATOR_SET data length: " + data.length);

                    mSetEventCounter.countDown();

                    break;
                }
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Sends the stored event end to the device. END_TIME defaults to 0, the epoch, so with no
     * stored value the goal has already passed and setEvent(0, now) is sent; an END_TIME still in
     * the future sends setEvent(1, end). The watcher posts -40 if the latch is still at 1 after
     * the wait, otherwise EVENT_SET_COMPLETE.
     */
    private final Runnable mBTSetEventProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mBTSetEvent start");
            SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(settings.getLong("END_TIME", 0));

            java.util.Date nowDate=new java.util.Date();
            java.util.Date goalDate=calendar.getTime();

            // Runs on mKillerExecutor, off this looper, because the replies that release the latch
            // are handled on the looper.
            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSetEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    // getCount() after the timed wait tells a timeout (still 1) from a reply that
                    // released the latch (0).
                    if(mSetEventCounter.getCount()!=0) {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = -40;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }
                    else {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.EVENT_SET_COMPLETE;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }

                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }

                    if(mLinkType!=4&&mLinkType!=5) {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(msg);
                    }
                    quitSafely();
                }
            });

            if(nowDate.after(goalDate)) {
                mBTRefreshSession.setEvent(0, new java.util.Date());
            }
            else {
                mBTRefreshSession.setEvent(1, goalDate);
            }

        }
    };

    /**
     * Sends setLocator(0). The watcher ends the link once a reply releases mSetEventCounter or
     * LOCATOR_TIMEOUT seconds pass, whichever comes first.
     */
    private final Runnable mBTLocatorCancelProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mBTLocatorProcedures start");

            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locator procedures wait only LOCATOR_TIMEOUT seconds, post no result to
                        // the UI and no -14, which matches the constructor skipping -28 for these
                        // link types.
                        mSetEventCounter.await(LOCATOR_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }
                    quitSafely();
                }
            });

            mBTRefreshSession.setLocator(0);
        }
    };

    /**
     * Same as the cancel procedure, but sends setLocator(1); link type 4 uses it.
     */
    private final Runnable mBTLocatorProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mBTLocatorProcedures start");

            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSetEventCounter.await(LOCATOR_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }
                    quitSafely();
                }
            });

            mBTRefreshSession.setLocator(1);
        }
    };

    /**
     * Sends setEvent(0, now) and waits on mCancelEventCounter, which needs two countdowns. On
     * success it posts -160, on timeout -40. These codes go to EventBus subscribers, not to
     * mHandlerCallback.
     */
    private final Runnable mBTCancelEventProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mBTCancelEvent start");
            SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(settings.getLong("END_TIME", 0));

            java.util.Date nowDate=new java.util.Date();
            java.util.Date goalDate=calendar.getTime();

            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCancelEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    // A count above zero means fewer than two countdowns arrived in time.
                    if(mCancelEventCounter.getCount()!=0) {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = -40;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }
                    else {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = -160;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }

                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }

                    if(mLinkType!=4&&mLinkType!=5) {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(msg);
                    }
                    quitSafely();
                }
            });

            mBTRefreshSession.setEvent(0, new java.util.Date());
        }
    };

    /**
     * Sends getEvent. On success it posts -160, on timeout -80. When the -72 reply is what
     * releases the latch, its values are already committed to preferences before the UI is told.
     */
    private final Runnable mBTGetEventProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mBTGetEvent start");

            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSetEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    if(mSetEventCounter.getCount()!=0) {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = -80;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }
                    else {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = -160;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }

                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }

                    if(mLinkType!=4&&mLinkType!=5) {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(msg);
                    }
                    quitSafely();
                }
            });

            mBTRefreshSession.getEvent();

        }
    };

    /**
     * First step of a refresh: it asks for the battery, and the -14 and -10 handlers carry the
     * chain on.
     */
    private final Runnable mBTRefreshProcedures = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Refresh procedure start");

            mBTRefreshSession.getBattery();
        }
    };

    /**
     * Sends time mode, height, weight and handedness from the current account. timeMode is 1 when
     * HOUR_TYPE_12 is set (its default is true), and hand is 2 for right-handed, 1 otherwise. The
     * account is looked up by email with greenDAO's unique(), which returns null when no row
     * matches and throws when several do.
     */
    private final Runnable mBTSetBasicDataProcedures = new Runnable() {
        @Override
        public void run() {
            // In refresh mode (mLinkType 0) no watcher is armed here, because the -576 reply arms
            // the refresh watcher itself.
            if(mLinkType!=0) {
                mKillerExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSetEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e) {
                            mIsRefreshing.set(false);
                            e.printStackTrace();
                        }
                        // EVENT_SET_FAIL after a timeout, EVENT_SET_COMPLETE when a reply released
                        // the latch.
                        if(mSetEventCounter.getCount()!=0) {
                            mUIHandler.post(new Runnable() {
                                public void run() {
                                    Log.i(TAG, "mBTSetEvent complete");
                                    Message msg = Message.obtain();
                                    msg.what = Common.EventMsgId.MainThread.EVENT_SET_FAIL;
                                    EventBus.getDefault().post(msg);
                                }
                            });
                        }
                        else {
                            mUIHandler.post(new Runnable() {
                                public void run() {
                                    Log.i(TAG, "mBTSetEvent complete");
                                    Message msg = Message.obtain();
                                    msg.what = Common.EventMsgId.MainThread.EVENT_SET_COMPLETE;
                                    EventBus.getDefault().post(msg);
                                }
                            });
                        }

                        Log.i(TAG, "Killing self...");
                        mBTRefreshSession.finishService();
                        mIsRefreshing.set(false);

                        if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                            EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                        }

                        if(mLinkType!=4&&mLinkType!=5) {
                            Message msg = Message.obtain();
                            msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                            EventBus.getDefault().post(msg);
                        }
                        quitSafely();
                    }
                });
            }
            Log.i(TAG, "Refresh procedure start");

            Account account = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();

            SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), 0);
            int timeMode = settings.getBoolean(Common.SharedPrefKeys.HOUR_TYPE_12, true) ? 1 : 0;
            int height = account.getHeight();
            int weight = account.getWeight();
            int hand = account.getIsRightHandedness() ? 2 : 1;

            mBTRefreshSession.setBasicData(timeMode, height, weight, hand);
        }
    };

    /**
     * Sends the account's walk goal. The result follows whether the -1152 reply releases
     * mSetEventCounter in time.
     */
    private final Runnable mBTSetWalkGoalProcedures = new Runnable() {
        @Override
        public void run() {
            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSetEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    if(mSetEventCounter.getCount()!=0) {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.EVENT_SET_FAIL;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }
                    else {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.EVENT_SET_COMPLETE;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }

                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }

                    if(mLinkType!=4&&mLinkType!=5) {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(msg);
                    }
                    quitSafely();
                }
            });

            Log.i(TAG, "Refresh procedure start");

            Account account = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();

            mBTRefreshSession.setWalkGoal(account.getWalkGoal());
        }
    };

    /**
     * Reminder type 1 sends a distance and any other type sends a time, both derived from the
     * account. The -2304 reply releases the watcher's latch.
     */
    private final Runnable mBTSetReminderProcedures = new Runnable() {
        @Override
        public void run() {
            mKillerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSetEventCounter.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        mIsRefreshing.set(false);
                        e.printStackTrace();
                    }
                    if(mSetEventCounter.getCount()!=0) {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.EVENT_SET_FAIL;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }
                    else {
                        mUIHandler.post(new Runnable() {
                            public void run() {
                                Log.i(TAG, "mBTSetEvent complete");
                                Message msg = Message.obtain();
                                msg.what = Common.EventMsgId.MainThread.EVENT_SET_COMPLETE;
                                EventBus.getDefault().post(msg);
                            }
                        });
                    }

                    Log.i(TAG, "Killing self...");
                    mBTRefreshSession.finishService();
                    mIsRefreshing.set(false);

                    if (EventBus.getDefault().isRegistered(BluetoothRefreshThread.this)) {
                        EventBus.getDefault().unregister(BluetoothRefreshThread.this);
                    }

                    if(mLinkType!=4&&mLinkType!=5) {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.START_LOCATOR;
                        EventBus.getDefault().post(msg);
                    }
                    quitSafely();
                }
            });

            Log.i(TAG, "Refresh procedure start");

            Account account = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();

            float reminderValue;
            int reminderType = account.getReminderType();
            if(reminderType==1) {
                // Rounds (d + 5) × 0.1 down to a multiple of 0.5, then multiplies by 1000. For d =
                // 17: 22 × 0.1 = 2.2, 2.2 / 0.5 = 4.4, truncated to 4, × 0.5 = 2.0, giving 2000.
                reminderValue = ((float) ((int) (((account.getReminderDistance() + 5f) * 0.1f / 0.5f))) * 0.5f)*1000;
            }
            else {
                // (t + 5) × 60, so t = 25 gives 1800.
                reminderValue = (account.getReminderTime() + 5f) * 60f;
            }

            // The float is truncated to int for the command.
            mBTRefreshSession.setReminder(reminderType, (int)reminderValue);
        }
    };

    /**
     * Sets up the hourly walk fetch from mWalkHourlyDBLastTime to now, both passed through
     * truncateMinute. hoursBetween counts whole hours, and 1 is added to include the current hour.
     * Example: 09:00 to 12:00 is 3 hours, so intervalHours is 4 and 09:00, 10:00, 11:00 and 12:00
     * are requested. Only the first request goes out here; the -160 handler sends the rest.
     */
    private final Runnable mRefreshWalkHourlyRunnable = new Runnable() {
        @Override
        public void run() {
            lastDatetime = new MutableDateTime(Common.truncateMinute(mWalkHourlyDBLastTime).getTime());
            MutableDateTime newDateTime = new MutableDateTime(Common.truncateMinute(new Date()));

            intervalHours = Hours.hoursBetween(lastDatetime, newDateTime).getHours() + 1;
            mWalkHourlyCounter.set(intervalHours);

            walkIndex = 0;

            if (walkIndex < intervalHours) {
                mBTRefreshSession.getWalkDataHourly(Common.truncateMinute(lastDatetime.toDate()));
                lastDatetime.addHours(1);
                walkIndex++;
            }
        }
    };

    /**
     * Runs on this looper, the thread that fills the queue, so no add can interleave with the
     * write.
     */
    private final Runnable mWalkHourlyInsertRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWalkHourlyInsertList.size() > 0) {
                Log.i(TAG, "Walk hourly data insert " + mWalkHourlyInsertList.size() + " data");
                // The batch is written in one transaction. The component latch is counted down
                // even when the list is empty, so an empty pass still completes. true attaches the
                // new rows to the session's identity scope, so an hour fetched again is not read
                // back as the cached row of the previous sync.
                Common.WalkDataDB.insertOrReplaceInTx(mWalkHourlyInsertList, true);
                mWalkHourlyInsertList.clear();
            }
            else {
                Log.w(TAG, "Walk hourly data Insert list empty");
            }

            mComponentCounter.countDown();
        }
    };

    /**
     * Posted from the -160 handler to begin the sleep walk; the -1280 reply carries the latest
     * slot index.
     */
    private final Runnable mGetSleepIntervalIndexRunnable = new Runnable() {
        @Override
        public void run() {
            mBTRefreshSession.getSleepIntervalLatestIndex();
        }
    };

    /**
     * Writes the queued sleep intervals in one transaction on this looper. It is posted when the
     * awakened queries end, at the same point mSleepIntervalDoneQuery is released.
     */
    private final Runnable mSleepIntervalInsertRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSleepIntervalInsertList.size() > 0) {
                Log.i(TAG, "Sleep Interval data insert " + mSleepIntervalInsertList.size() + " data");
                Common.SleepIntervalDB.insertOrReplaceInTx(mSleepIntervalInsertList, false);
                mSleepIntervalInsertList.clear();
            }
            else {
                Log.w(TAG, "Sleep interval data Insert list empty");
            }

            mComponentCounter.countDown();
        }
    };

    /**
     * Runs on mDataInsertExecutor. It waits until the sleep handlers release
     * mSleepIntervalDoneQuery or SLEEP_AWAKENED_INSERT_TIMEOUT seconds pass, writes the awakened
     * records, counts its component down, then starts the run part. After a timeout it writes
     * whatever has arrived so far.
     */
    private final Runnable mSleepAwakenedInsertRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mSleepIntervalDoneQuery.await(SLEEP_AWAKENED_INSERT_TIMEOUT, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mSleepAwakenedInsertList.size() > 0) {
                Log.i(TAG, "Sleep awakened data insert " + mSleepAwakenedInsertList.size() + " data");
                Common.SleepDataDB.insertOrReplaceInTx(mSleepAwakenedInsertList, false);
                mSleepAwakenedInsertList.clear();
            }
            else {
                Log.w(TAG, "Sleep awakened data Insert list empty");
            }

            mComponentCounter.countDown();

            // Created before getRunIndex is posted, so the -56 handler finds the list ready.
            runIndexes = new ArrayList<>();
            mHandlerThis.post(new Runnable() {
                @Override
                public void run() {
                    mBTRefreshSession.getRunIndex();
                }
            });
        }
    };
}
