/*
 * Handles the first sign-up step as a Fragment. onAttach captures the host activity as the
 * callback, onCreateView inflates the layout and injects the views, and each click on the next
 * button checks the form. The click reads the four text fields and shows one message in the error
 * TextView when name or email is missing, the email is already stored in Common.AccountDB, or the
 * passwords do not match. Otherwise it builds an Account and passes it to the host. The callback
 * is cleared again in onDetach.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

/**
 * First sign-up step. It collects name, email and password, refuses an email that is already
 * stored or a password that differs from its confirmation, and hands a new Account, its password
 * hashed, to the host activity.
 */
public class SignUpStage1Fragment extends Fragment {


    /**
     * Set in onAttach and nulled in onDetach; nextButOnClick hands the finished Account through
     * it.
     */
    private OnFragmentInteractionListener mActivityCallback;

    private static final String TAG = "SignUpStage1Fragment";


    /**
     * Package-private so the generated injector in this package can assign these fields in
     * onCreateView and null them in reset.
     */
    @InjectView(R.id.edit_email)
    EditText vEditEmail;
    @InjectView(R.id.edit_name)
    EditText vEditName;
    @InjectView(R.id.edit_password)
    EditText vEditPassword;
    @InjectView(R.id.edit_password_confirm)
    EditText vEditPasswordConfirm;
    @InjectView(R.id.text_error_account_info)
    TextView vTextErrorAccountInfo;


    public static SignUpStage1Fragment newInstance() {
        return new SignUpStage1Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container only lends layout parameters; the returned
        // view is added by the fragment machinery.
        View rootView = inflater.inflate(R.layout.fragment_sign_up_stage1, container, false);
        ButterKnife.inject(this, rootView);
        // Return the View so that it can be inflated
        return rootView;
    }

    @OnClick(R.id.but_next)
    public void nextButOnClick(View butView) {
        String strEditName = vEditName.getText().toString();
        String strEditEmail = vEditEmail.getText().toString();
        String strEditPassword = vEditPassword.getText().toString();
        String strEditPasswordConfirm = vEditPasswordConfirm.getText().toString();

        // check validation;
        if (strEditName.length() > 0 && strEditEmail.length() > 0) {
            // check account existed;
            List<Account> accountList = Common.AccountDB.queryBuilder()
                    .where(AccountDao.Properties.Email.eq(strEditEmail))
                    .list();
            // The query tests Email for exact equality, so any row with the same text, even a
            // single one, means the address is taken.
            if (accountList.size() > 0) {
                Log.e(TAG, "Account " + strEditName + " exist");
                vTextErrorAccountInfo.setText(getString(R.string.account_exist));
                vTextErrorAccountInfo.setVisibility(View.VISIBLE);
            } else if (!strEditPassword.equals(strEditPasswordConfirm)) {
                // Passwords are compared as exact strings only after the email is known to be
                // free; two empty fields count as matching.
                vTextErrorAccountInfo.setText(getString(R.string.password_mismatch));
                vTextErrorAccountInfo.setVisibility(View.VISIBLE);
            } else {
                Account newAccount = Common.AccountTableDefault.newInstance();
                newAccount.setName(strEditName);
                newAccount.setEmail(strEditEmail);
                // The Account carries only the result of Common.hashPassword, and nothing is
                // inserted into the database here.
                newAccount.setPassword(Common.hashPassword(strEditPassword, null));

                Log.i(TAG, "Successfully create account: " + strEditName);
                mActivityCallback.onStageOneFinish(newAccount);
            }
        } else {
            // hit missing info errors;
            List<String> missingFieldNames = new ArrayList<String>();
            Joiner joiner = Joiner.on(", ").skipNulls();
            if (strEditName.length() <= 0) {
                missingFieldNames.add(getString(R.string.name));
            }
            if (strEditEmail.length() <= 0) {
                missingFieldNames.add(getString(R.string.email));
            }
            // Example: with both fields empty, the name and email labels are joined with a comma
            // and a space, and that text fills the lack_account_info template.
            String missingInfo = joiner.join(missingFieldNames.iterator());
            if (missingInfo.length() > 0) missingInfo = String.format(getString(R.string.lack_account_info), missingInfo);
            vTextErrorAccountInfo.setVisibility(View.VISIBLE);
            vTextErrorAccountInfo.setText(missingInfo);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the rethrown message
            // names the activity.
            mActivityCallback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = null;
    }

    public interface OnFragmentInteractionListener {
        public void onStageOneFinish(Account newAccount);
    }

}
