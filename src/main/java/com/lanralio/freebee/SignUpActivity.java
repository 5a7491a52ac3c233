/*
 * Runs a two-stage sign-up. onCreate shows stage one's fragment, and stage one's finish callback
 * stacks stage two's fragment on the back stack. Stage two's finish copies its fields onto the
 * stage-one account, stores it, logs in as it and opens Bluetooth scanning. nowStage records which
 * stage is shown, so the on-screen back button either leaves for the entry screen or pops back to
 * stage one, and the page counter text follows the stage.
 */
package com.lanralio.freebee;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.fragments.SignUpStage1Fragment;
import com.lanralio.freebee.fragments.SignUpStage2Fragment;

import java.util.Locale;

public class SignUpActivity extends ActionBarActivity implements SignUpStage1Fragment.OnFragmentInteractionListener,
        SignUpStage2Fragment.OnFragmentInteractionListener {
    private static final int TOTAL_STAGE = 2;

    private static final String TAG = SignUpActivity.class.getName();
    /**
     * Holds the id returned by the insert. It stays -1 until stage two finishes, and the fragments
     * read it through getNewAccountId.
     */
    private long mNewAccountId = -1;

    /**
     * Holds the account collected in stage one; stage two's values are copied onto it, so
     * onStageTwoFinish relies on onStageOneFinish having run first.
     */
    private Account myAccount   ;

    /**
     * Is 0 while stage one is shown and 1 while stage two is.
     */
    private int nowStage = 0;

    @InjectView(R.id.but_back)
    ImageView vButBack;

    @InjectView(R.id.text_page_counter)
    TextView vTextPageCounter;

    @InjectView(R.id.text_sign_up_title)
    TextView textViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Must follow setContentView, because the views are found in the inflated layout.
        ButterKnife.inject(this);

        // A German locale shrinks the title text to size 20.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
            textViewTitle.setTextSize(20);
        }
        SignUpStage1Fragment stage1Fragment = SignUpStage1Fragment.newInstance();

        vButBack.setVisibility(View.VISIBLE);
        // Fills page_counter_format with the current stage 1 and the total of 2.
        vTextPageCounter.setText(String.format(getString(R.string.page_counter_format), 1, TOTAL_STAGE));


        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Uses replace with no back stack entry, so stage one is the base of the fragment stack
        // and cannot be popped.
        transaction.replace(R.id.layout_fragment_holder, stage1Fragment);
        transaction.commit();
    }



    @OnClick(R.id.but_back)
    public void backButOnClick(){
        if(nowStage == 0) {
            vTextPageCounter.setText(String.format(getString(R.string.page_counter_format), 1, TOTAL_STAGE));
            Intent intent = new Intent(this, EntryActivity.class);
            startActivity(intent);
        }else if(nowStage == 1){
            nowStage = 0;
            vTextPageCounter.setText(String.format(getString(R.string.page_counter_format), 1, TOTAL_STAGE));
            // The pop removes the stage-two fragment that was added with addToBackStack, leaving
            // stage one showing underneath.
            getFragmentManager().popBackStack();;
        }
    }

    @Override
    public void onStageOneFinish(Account account) {
        myAccount = account;
        SignUpStage2Fragment stage2Fragment = SignUpStage2Fragment.newInstance();
        nowStage = 1;
        vButBack.setVisibility(View.VISIBLE);
        vTextPageCounter.setText(String.format(getString(R.string.page_counter_format), 2, TOTAL_STAGE));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();


        // Uses add, not replace, so stage one stays in the holder beneath stage two, and the back
        // stack entry lets backButOnClick pop back to it.
        transaction.add(R.id.layout_fragment_holder, stage2Fragment);
        transaction.addToBackStack("stage1");
        transaction.commit();
    }

    @Override
    public void onStageTwoFinish(Account account) {
        try {
            myAccount.setBirthday(account.getBirthday());
            myAccount.setLengthUnit(account.getLengthUnit());
            myAccount.setWeightUnit(account.getWeightUnit());
            myAccount.setIsMale(account.getIsMale());
            myAccount.setIsRightHandedness(account.getIsRightHandedness());
            myAccount.setHeight(account.getHeight());
            myAccount.setWeight(account.getWeight());

            // insert returns the new row id, which the query below uses to read the stored account
            // back.
            mNewAccountId = Common.AccountDB.insert(myAccount);

            //Use this new id to perform an immediate Automatic Login
            Account newAccount = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Id.eq(mNewAccountId)).list().get(0);
            // The row read back from the database, not the in-memory myAccount, becomes the
            // logged-in account.
            Common.CurrentAccount = newAccount;

            //Store the id we logged in as
            final SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            // Persists the login flag and the new account's id, name and email in the preferences
            // file named after the app.
            settings.edit().putBoolean(Common.SharedPrefKeys.IS_LOGIN, true).putLong(Common.SharedPrefKeys.CURRENT_ACCOUNT_ID, mNewAccountId).putString(Common.SharedPrefKeys.CURRENT_ACCOUNT_NAME, newAccount.getName())
                    .putString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, newAccount.getEmail()).apply();


        }catch (ArrayIndexOutOfBoundsException e){
            Log.w(TAG, "New created account login failed");
        }



        // The scanning screen opens whether or not the insert and login steps above completed.
        Intent intent = new Intent(this, BluetoothScanningActivity.class);

        startActivity(intent);
    }

    @Override
    public long getNewAccountId(){
        return mNewAccountId;
    }


    @Override
    public void onBackPressed(){
        // System back returns to the entry screen from either stage, unlike the on-screen back
        // button, which steps back from stage two to stage one.
        Intent intent = new Intent(this, EntryActivity.class);
        startActivity(intent);
    }
}
