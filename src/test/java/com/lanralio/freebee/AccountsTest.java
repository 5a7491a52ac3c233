/*
 * Drives the sign-up, login and entry screens under Robolectric and checks what each one stores
 * and which screen it starts next. The static helpers type into fields, click, and accept the
 * newest dialog, and each click or accept idles the main looper so that posted work runs before
 * the checks. The signUp helper is shared by all tests but the second, which stops before a
 * birthday is picked. Accounts, the current account and the shared preferences are read straight
 * from Common and from the preferences named after the app.
 */
package com.lanralio.freebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** Sign up, log in and stay logged in, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, so the next assertion sees its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts the newest dialog with the values it already shows.
     */
    private static void okLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs(Context c) {
        // The preferences file is named by the app_name string, so the test reads the same file
        // the screens write.
        return c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Runs both sign-up stages with the given stage-1 fields; returns the activity. */
    static SignUpActivity signUp(String name, String email, String password) {
        // setup drives the activity to its resumed state, so its views can be found at once.
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        assertEquals("1/2", ((TextView) a.findViewById(R.id.text_page_counter)).getText().toString());
        type(a, R.id.edit_name, name);
        type(a, R.id.edit_email, email);
        type(a, R.id.edit_password, password);
        type(a, R.id.edit_password_confirm, password);
        click(a, R.id.but_next);
        // If stage 1 rejects the input, the stage-2 moving button is not in the view and the
        // activity comes back on page 1, so callers can read its error text.
        if (a.findViewById(R.id.but_moving) == null) return a;
        assertEquals("2/2", ((TextView) a.findViewById(R.id.text_page_counter)).getText().toString());
        click(a, R.id.but_picker_date_of_birth);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks a fixed birthday so that stage 2 has every value it needs.
        birthday.updateDate(1990, Calendar.MAY, 4);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.but_picker_height);
        // Height and weight are accepted at their pickers' defaults, which the first test expects
        // to be stored as 170 and 60.
        okLatestDialog();
        click(a, R.id.but_picker_weight);
        okLatestDialog();
        click(a, R.id.but_moving);
        return a;
    }

    @Test
    public void signUpStoresTheAccountAndOpensScanning() {
        SignUpActivity a = signUp("Ann", "ann@example.com", "secret");
        // Taking the started intent off the queue also keeps it out of the checks that later tests
        // make on other activities.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothScanningActivity.class.getName(), next.getComponent().getClassName());
        Account stored = Common.AccountDB.queryBuilder()
                .where(AccountDao.Properties.Email.eq("ann@example.com")).unique();
        assertFalse(stored.getPassword().contains("secret")); // kept hashed; logInChecksPasswordAndEmail logs in with it
        assertEquals(Integer.valueOf(170), stored.getHeight());
        assertEquals(Integer.valueOf(60), stored.getWeight());
        assertEquals(stored, Common.CurrentAccount);
        assertTrue(prefs(a).getBoolean(Common.SharedPrefKeys.IS_LOGIN, false));
        assertEquals((long) stored.getId(), prefs(a).getLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, -1));
        assertEquals("ann@example.com", prefs(a).getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, null));

        // a second account with the same email is refused, then a confirmation that differs, and an empty name
        SignUpActivity again = signUp("Bob", "ann@example.com", "pw");
        // The duplicate email is refused at stage 1, so signUp returns this activity still on page
        // 1.
        assertEquals(a.getString(R.string.account_exist),
                ((TextView) again.findViewById(R.id.text_error_account_info)).getText().toString());
        type(again, R.id.edit_email, "bob@example.com");
        // The confirmation differs from "pw" only in case, so the comparison must be
        // case-sensitive for this error to appear.
        type(again, R.id.edit_password_confirm, "pW");
        click(again, R.id.but_next);
        assertEquals(a.getString(R.string.password_mismatch),
                ((TextView) again.findViewById(R.id.text_error_account_info)).getText().toString());
        SignUpActivity empty = signUp("", "bob@example.com", "pw");
        // The message is built from the lack_account_info format with the name label put into it.
        assertEquals(a.getString(R.string.lack_account_info, a.getString(R.string.name)),
                ((TextView) empty.findViewById(R.id.text_error_account_info)).getText().toString());
        // Of the four attempts, only the first stores an account.
        assertEquals(1, Common.AccountDB.loadAll().size());
    }

    @Test
    public void stageTwoWithoutBirthdayShowsNotice() {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.edit_name, "Ann");
        type(a, R.id.edit_email, "ann@example.com");
        click(a, R.id.but_next);
        click(a, R.id.but_picker_height);
        okLatestDialog();
        click(a, R.id.but_picker_weight);
        okLatestDialog();
        click(a, R.id.but_moving);
        // No birthday was picked, so no account is stored, and the screen stays open with a dialog
        // showing.
        assertEquals(0, Common.AccountDB.loadAll().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logInChecksPasswordAndEmail() {
        // Signs up first so that the login has an account to find, and takes away the intent that
        // sign-up started.
        shadowOf(signUp("Ann", "ann@example.com", "secret")).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = (TextView) login.findViewById(R.id.text_login_error_msg);
        type(login, R.id.edit_login_email, "ann@example.com");
        type(login, R.id.edit_login_password, "wrong");
        click(login, R.id.but_login);
        assertEquals(login.getString(R.string.password_error), error.getText().toString());
        type(login, R.id.edit_login_email, "nobody@example.com");
        click(login, R.id.but_login);
        assertEquals(login.getString(R.string.no_such_account), error.getText().toString());
        // A failed login starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // The current account is cleared, so the check after the login shows that the login itself
        // set it.
        Common.CurrentAccount = null;
        type(login, R.id.edit_login_email, "ann@example.com");
        type(login, R.id.edit_login_password, "secret");
        click(login, R.id.but_login);
        assertEquals(BluetoothScanningActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@example.com", Common.CurrentAccount.getEmail());
        // The back button leads to the entry screen.
        click(login, R.id.but_back);
        assertEquals(EntryActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryLogsTheStoredAccountBackIn() {
        shadowOf(signUp("Ann", "ann@example.com", "secret")).getNextStartedActivity();
        Common.CurrentAccount = null;
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Lets the entry screen's delayed work run before the next screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(BluetoothScanningActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@example.com", Common.CurrentAccount.getEmail());

        // Once a device address is stored under the key built from the account's email, the entry
        // screen opens the main screen instead of scanning.
        prefs(entry).edit().putString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + "ann@example.com",
                "00:11:22:33:44:55").commit();
        EntryActivity again = Robolectric.buildActivity(EntryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
