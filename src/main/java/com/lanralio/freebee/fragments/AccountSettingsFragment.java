/*
 * Lets the user edit the current account's display name. onCreateView loads the account row whose
 * email matches Common.CurrentAccount, shows its name and email, and wires the save button. On
 * save the edited name is copied into that row and written back through Common.AccountDB, a
 * CHANGE_NAME message is posted on the default EventBus for its subscribers, and a completion
 * dialog is shown.
 */
package com.lanralio.freebee.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class AccountSettingsFragment extends Fragment implements
		IFragmentInfoProvider {

	private static final String TAG = AccountSettingsFragment.class.getName();
	
	@InjectView(R.id.edit_name) EditText mEditName;
	@InjectView(R.id.edit_email) EditText mEditEmail;
	@InjectView(R.id.but_moving) Button mButMoving;
	private Account mNewAccount;
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

	public AccountSettingsFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT,
				R.string.account_settings);
	}

	public static AccountSettingsFragment newInstance() {
		return new AccountSettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account_settings, container,
				false);
		ButterKnife.inject(this, rootView);
		
		// Expects exactly one matching row: if no account has that email, unique() returns null
		// and the setText calls below throw, and greenDAO's unique() also throws when several rows
		// match.
		mNewAccount = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();
		mEditName.setText(mNewAccount.getName());
		mEditEmail.setText(mNewAccount.getEmail());
		mButMoving.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the name field is copied back; text typed into the email field is not
				// saved.
				mNewAccount.setName(mEditName.getText().toString());
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the confirmation dialog appears, when a view holds focus.
				View focusedView = getActivity().getCurrentFocus();
				if (focusedView != null) {
					inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// update matches on the entity's primary key, so it rewrites the row loaded above
				// rather than inserting a new one.
				Common.AccountDB.update(mNewAccount);
				// Message.obtain takes a message from the shared pool; subscribers tell events
				// apart by the what code.
				Message msg1 = Message.obtain();
				msg1.what = Common.EventMsgId.MainThread.CHANGE_NAME;
				EventBus.getDefault().post(msg1);
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.notice)
				.setMessage(R.string.update_complete)
				.setPositiveButton(R.string.confirm, null)
				.show();
			}});
		return rootView;
	}

	@Override
	public HashMap<Integer, Object> onAttachGetInfo() {
		return mInfo;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
