/*
 * Signs a user in against the local account table. butLoginOnClick finds the first account with
 * the typed email and checks the typed password against its stored salted hash. On success it
 * saves the login to preferences, sets Common.CurrentAccount and opens BluetoothScanningActivity.
 * A failure only sets an error message. Back, whether the button or the system key, opens
 * EntryActivity.
 */
package com.lanralio.freebee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;

import java.util.List;

public class LoginActivity extends ActionBarActivity {

    private static final String TAG = "LoginActivity";

    @InjectView(R.id.edit_login_email)
    EditText mEditEmail;

    @InjectView(R.id.edit_login_password)
    EditText mEditPassword;

    @InjectView(R.id.text_login_error_msg)
    TextView mTextErrorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.inject(this);
    }

    @OnClick(R.id.but_back)
    public void backButOnClick() {
        Intent intent = new Intent(this, EntryActivity.class);
        this.startActivity(intent);
    }

    public void butLoginOnClick(View view) {
        // The email must match exactly as typed; if several accounts share it, the first one
        // returned is used.
        List<Account> acList = Common.AccountDB.queryBuilder()
                .where(AccountDao.Properties.Email.eq(mEditEmail.getText().toString()))
                .list();

        if(acList.size() > 0) {
            Account account = acList.get(0);

            if(Common.checkPassword(mEditPassword.getText().toString(), account.getPassword()) == false) {
                mTextErrorMsg.setText(R.string.password_error);
            }
            else {
                Log.i(TAG, "Login successful. Account: " + account.getName());

                SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                // These are the keys EntryActivity reads at the next launch to skip this screen.
                settings.edit()
                        .putBoolean(Common.SharedPrefKeys.IS_LOGIN, true)
                        .putLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, account.getId())
                        .putString(Common.SharedPrefKeys.CURRENT_ACCOUNT_NAME, account.getName())
                        .putString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, account.getEmail())
                        .apply();

                Common.CurrentAccount = account;

                // Goes to scanning after a login here even when a device address is already saved
                // for this email.
                Intent intent = new Intent(this, BluetoothScanningActivity.class);
                this.startActivity(intent);
            }
        }
        else {
            mTextErrorMsg.setText(R.string.no_such_account);
        }
    }

    /**
     * Replaces the default back behaviour without calling super, so this activity is not finished
     * and stays beneath the new EntryActivity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, EntryActivity.class);
        this.startActivity(intent);
    }
}
