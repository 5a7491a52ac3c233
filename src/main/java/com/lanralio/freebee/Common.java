/*
 * Holds app-wide state and helpers shared by the activities: static DAO handles and the logged-in
 * Account, date truncation helpers that share one Calendar, and salted PBKDF2 password hashing and
 * checking. Nested classes group message ids, SharedPreferences keys, account defaults, reminder
 * codes and product names. The DAO fields start null, so AccountDB must be assigned before
 * EntryActivity or LoginActivity query it. Otherwise the query throws a NullPointerException,
 * which EntryActivity catches and LoginActivity does not.
 */
package com.lanralio.freebee;

import com.lanralio.freebee.bluetooth.FreebeeMETAHelper;
import com.lanralio.freebee.bluetooth.IProductHelper;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.dao.RunIntervalDao;
import com.lanralio.freebee.dao.RunIntervalDataDao;
import com.lanralio.freebee.dao.SleepDataDao;
import com.lanralio.freebee.dao.SleepDataDayDao;
import com.lanralio.freebee.dao.SleepIntervalDataDao;
import com.lanralio.freebee.dao.WalkDataDao;
import com.lanralio.freebee.dao.WalkDataDayDao;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.joda.time.MutableDateTime;

public class Common {

    public static final String INTENT_EXTRA_SERVICE_STARTED = "bt-service_intent";

    public static final String MAIN_DB_NAME = "main-db";

    public static AccountDao AccountDB = null;

    /**
     * The logged-in account. LoginActivity sets it after a password match, and EntryActivity sets
     * it when restoring a saved login; it stays null until one of them succeeds.
     */
    public static Account CurrentAccount = null;

    public static WalkDataDao WalkDataDB = null;
    public static WalkDataDayDao WalkDataDayDB = null;

    public static SleepDataDao SleepDataDB = null;
    public static SleepIntervalDataDao SleepIntervalDB = null;
    public static SleepDataDayDao SleepDataDailyDB = null;

    public static RunIntervalDao RunIntervalDB = null;
    public static RunIntervalDataDao RunIntervalDataDB = null;

    public static final int DATA_PRESERVED_DAYS = 90;

    public static final int WALK_GOAL_MINIMUM = 3000;

    /**
     * One calendar in the default time zone, reused by the three Date helpers. Each call first
     * resets it from its argument, so results do not depend on earlier calls, but the helpers must
     * be called from one thread at a time.
     */
    private static final Calendar mCalendar = new GregorianCalendar();

    /**
     * Returns midnight of the given day in the default zone; for example, 14:37:12.345 becomes
     * 00:00:00.000 of the same date, and the argument itself is not changed.
     */
    public static Date truncateTime(Date date) {
        mCalendar.setTime(date);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTime();
    }

    /**
     * Returns 23:59:00.000 of the same day, not 23:59:59.999, because seconds and milliseconds are
     * zeroed. A time such as 23:59:30 on that day therefore falls after the returned value.
     */
    public static Date truncateTimeEndDay(Date date) {
        mCalendar.setTime(date);
        mCalendar.set(Calendar.HOUR_OF_DAY, 23);
        mCalendar.set(Calendar.MINUTE, 59);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTime();
    }

    /**
     * Unlike the Date overload, this mutates the argument in place to the start of its day in its
     * own zone and returns nothing.
     */
    public static void truncateTime(MutableDateTime date) {
        date.setHourOfDay(0);
        date.setMinuteOfHour(0);
        date.setSecondOfDay(0);
        date.setMillisOfSecond(0);
    }

    /**
     * Zeroes minutes, seconds and milliseconds but keeps the hour, so 14:37:12 becomes 14:00:00.
     */
    public static Date truncateMinute(Date time) {
        mCalendar.setTime(time);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar.getTime();
    }

    /**
     * The form an account's password is stored in: "salt:key", the salt and the PBKDF2 key of the
     * password with it, both Base64. A null salt draws a new random one.
     */
    public static String hashPassword(String password, String salt) {
        try {
            // A new salt is 16 random bytes, which NO_WRAP Base64 turns into 24 characters with no
            // line breaks and no colon. This keeps the first colon of the result as the separator.
            if (salt == null) {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                salt = Base64.encodeToString(random, Base64.NO_WRAP);
            }
            // The salt's Base64 text, as UTF-8 bytes, is the PBKDF2 salt rather than the decoded
            // random bytes, so a check must pass the same string. 10000 iterations produce 256
            // bits, which are 32 bytes and encode to 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return salt + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // The checked exceptions arise when the platform lacks the algorithm or UTF-8, so they
            // are rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /** True when the typed password hashes, with the stored salt, to the stored password. */
    public static boolean checkPassword(String password, String stored) {
        // The salt is everything before the first colon. A stored value with no colon (index -1)
        // or an empty salt (index 0) fails without hashing, and a null stored value throws.
        int colon = stored.indexOf(':');
        // Re-hashing with the stored salt rebuilds the same "salt:" prefix, so comparing the whole
        // strings compares the keys; isEqual is false when the lengths differ.
        return colon > 0 && MessageDigest.isEqual(stored.getBytes(),
                hashPassword(password, stored.substring(0, colon)).getBytes());
    }

    /**
     * Every id here is distinct and negative.
     */
    public static class EventMsgId {
        public static class MainThread {
            public static final int GLOBAL_REFRESH_COMPLETE = -10;

            public static final int TIME_BAR_SLEEP_REFRESH_START = -6;
            public static final int TIME_BAR_SLEEP_REFRESH_COMPLETE = -12;
            public static final int TIME_BAR_WALK_REFRESH_START = -2;
            public static final int TIME_BAR_WALK_REFRESH_COMPLETE = -4;

            public static final int EVENT_SET_FAIL = -80;
            public static final int EVENT_SET_COMPLETE = -20;
            public static final int EVENT_CANCEL_COMPLETE = -40;
            public static final int EVENT_GET_COMPLETE = -160;

            public static final int START_LOCATOR = -14;
            public static final int START_LOCATOR_NOW = -56;

            public static final int STOP_LOCATOR = -28;

            public static final int END_BT_LINK = -18;

            public static final int GLOBAL_CHANGE_BATTERY = -640;

            public static final int GLOBAL_REFRESH_GOAL = -320;

            public static final int OPEN_MENU = -72;

            public static final int CHANGE_NAME = -36;

            public static final int EVENT_SHARE = -1280;
        }
    }

    /**
     * Keys into the private preferences file named after R.string.app_name. HISTORY_DEVICE_ADDRESS
     * is a prefix that EntryActivity joins with the account email, giving one saved device per
     * account.
     */
    public static class SharedPrefKeys {
        public static final String NOW_STEP = "now-step";
        public static final String NOW_TIME = "now-time";
        public static final String NOW_CAL = "now-cal";
        public static final String NOW_DISTANCE = "now-distance";

        public static final String BEST_VALUE_STEPS = "best-steps";
        public static final String BEST_VALUE_WALKING_TIME = "best-duration";
        public static final String BEST_VALUE_BURNED = "best-burned";
        public static final String BEST_VALUE_DISTANCE = "best-distance";

        public static final String HISTORY_DEVICE_ADDRESS = "picked-device-name";
        public static final String NEED_SET_HEIGHT = "need-set-height";
        public static final String IS_A07_A09 = "is-a07-a09";

        public static final String HOUR_TYPE_12 = "horType12";

        public static final String IS_LOGIN = "isLogin";
        public static final String CURRENT_ACCOUNT_ID = "currentAccountId";
        public static final String CURRENT_ACCOUNT_NAME = "currentAccountName";
        public static final String CURRENT_ACCOUNT_EMAIL = "currentAccountEmail";

        public static final String IS_LOCATOR_ON = "LOCATOR";
    }

    public static class AccountTableDefault {

        public static final String UNIT_FEET = "feet";

        public static final String UNIT_METER = "meter";

        public static final String UNIT_KG = "kg";

        public static final String UNIT_LBS = "lbs";

        /**
         * Sets only the default preferences; id, name, email and password are not set here.
         */
        public static Account newInstance() {
            Account account = new Account();

            account.setIsMale(true);
            account.setIsRightHandedness(true);

            account.setLengthUnit(UNIT_METER);
            account.setWeightUnit(UNIT_KG);
            account.setWalkGoal(8000);
            account.setSleepGoalHour(8);

            account.setProductType(Products.META);

            // Stored as the enum's int code, 3 for NO.
            account.setReminderType(Reminders.NO.intValue());
            account.setReminderDistance(25);
            account.setReminderTime(35);

            return account;
        }
    }

    /**
     * Each constant carries a fixed code from 1 to 3, which is what gets stored in an account.
     */
    public static enum Reminders {
        DISTANCE(1),
        TIME(2),
        NO(3);

        private int value;
        Reminders(int val) {
            value = val;
        }

        public int intValue() {
            return value;
        }
    }

    public static class Products {
        public static final String META = "meta";
        public static final String GAMMA = "gamma";
        public static final String DEVICE_PREFIX = "freebee";
        public static final String POLLUX = "pollux";

        public static final IProductHelper META_HELPER = new FreebeeMETAHelper();
        /**
         * Both product types share the same helper instance, a single FreebeeMETAHelper created
         * when Products is first used.
         */
        public static final IProductHelper GAMMA_HELPER = META_HELPER;
    }
}
