/*
 * Shows the splash screen and, after a delay read from resources, routes according to the saved
 * login state. A stored positive account id loads that account into Common.CurrentAccount. It then
 * opens MainActivity if a device address is saved for the account's email, or
 * BluetoothScanningActivity if none is. Otherwise, or on any lookup error, it fades in the sign-up
 * and login buttons. The delayed routing runs on a Handler that onDestroy clears.
 */
package com.lanralio.freebee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.dao.WalkData;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class EntryActivity extends ActionBarActivity {

    private static final String TAG = EntryActivity.class.getName();

    @InjectView(R.id.img_logo) ImageView vImgLogo;
    @InjectView(R.id.text_slogan) TextView vTextSlogan;
    @InjectView(R.id.layout_entry_buttons) View vEntryButtons;

    /**
     * Created on the main thread, so the posted routing runs there and can touch views.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        ButterKnife.inject(this);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                // A missing or false login flag shows the login views, and so does a set flag
                // whose id is -1 (the default) or 0.
                if(settings.getBoolean(Common.SharedPrefKeys.IS_LOGIN, false)) {
                    long accountId = settings.getLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, -1);
                    if(accountId <= 0) {
                        showLoginViews();
                    }
                    else {
                        try {
                            // get(0) throws when no row has this id, and a null AccountDB throws
                            // too; the catch below turns both into showing the login views.
                            Common.CurrentAccount = Common.AccountDB.queryBuilder()
                                .where(AccountDao.Properties.Id.eq(accountId))
                                .list().get(0);

                            String acc = settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, "");
                            String deviceAddr = settings.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + acc, null);
                            if(deviceAddr == null) {
                                startActivity(new Intent(EntryActivity.this, BluetoothScanningActivity.class));
                            }
                            else {
                                startActivity(new Intent(EntryActivity.this, MainActivity.class));
                            }

                        }
                        catch (Exception e) {
                            Log.e(TAG, "Login info error");
                            e.printStackTrace();
                            showLoginViews();
                        }
                    }
                }
                else {
                    showLoginViews();
                }
            }
        }, getResources().getInteger(R.integer.entry_activity_duration));
    }

    @Override
    protected void onDestroy() {
        // Drops the pending routing runnable, so a screen closed before the delay ends does not
        // start another activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showLoginViews() {
        Animation entryButtonsAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_login_alpha_appear);
        vEntryButtons.startAnimation(entryButtonsAnim);
        vEntryButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Inserts day times 24 random WalkData rows for account 0, with burned 1 to 500, duration 1 to
     * 60, steps 1 to 250 and distance in [0, 1). roll changes only the rolled field without
     * carrying, so 24 hour rolls return to the starting hour and day rolls wrap within the month.
     */
    private void generateFakeWalkData(int day) {
        Random random = new Random();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        for(int i=0; i<day; ++i) {
            for(int m=0; m<24; ++m) {
                WalkData walkData = new WalkData();
                walkData.setAccount(0L);
                walkData.setBurned(Math.abs(random.nextLong()) % 500 + 1);
                walkData.setDistance(Math.abs(random.nextFloat() % 2.5f));
                walkData.setDuration(Math.abs(random.nextLong()) % 60 + 1);
                walkData.setSteps(Math.abs(random.nextLong()) % 250 + 1);
                cal.roll(Calendar.HOUR_OF_DAY, 1);
                walkData.setTime(cal.getTime());
                Common.WalkDataDB.insert(walkData);
            }

            cal.roll(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @OnClick(R.id.but_sign_up)
    public void butsOnClick(View view) {
        // Opens SignUpActivity or LoginActivity according to the clicked view's id; any other id
        // does nothing.
        switch (view.getId()) {
            case R.id.but_sign_up: {
                Intent intent = new Intent(this, SignUpActivity.class);
                this.startActivity(intent);
                break;
            }

            case R.id.but_login: {
                Intent intent = new Intent(this, LoginActivity.class);
                this.startActivity(intent);
                break;
            }
        }
    }
}
