/*
 * Lets the user turn the Bluetooth locator on or off and save that choice. onCreateView highlights
 * part of the description, binds BluetoothMainService to open a session that reports through
 * mUIHandler, and sets the on/off toggle from the IS_LOCATOR_ON preference. Toggling only changes
 * the locatorOn field. The set button writes that field to preferences, posts START_LOCATOR_NOW on
 * the EventBus when it is on, and shows a progress dialog that checkRunnable replaces with a
 * completion notice one second later. onDestroy unbinds the service and cancels any pending
 * runnable and dialog.
 */
package com.lanralio.freebee.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class LocatorFragment extends Fragment implements
		IFragmentInfoProvider {

	private static final String TAG = LocatorFragment.class.getName();
	private Handler mUIHandler;
	private IBluetoothSession mBTSession;
	@InjectView(R.id.but_set) Button mBtnLocator;
	@InjectView(R.id.seg_button_locator) RadioGroup mSegLocatorToggle;
	@InjectView(R.id.text_locator_description) TextView mTextDescription;
    /**
     * Pending choice from the toggle; it can differ from the stored preference until the set
     * button is pressed.
     */
    private boolean locatorOn;
	private ProgressDialog progressDialog;
	private String descriptionText = "When  Connect  is choosen, your Bluetooth will be open. Your device will vibrate once when the Bluetooth is not connect to your phone.\n\nPlease be reminded that using the LOCATOR will allow more power consumption of your phone.";
	/**
	 * Posted once per press of the set button with a one-second delay; progressDialog is always
	 * assigned before it is posted, so the dismiss here has a dialog to act on.
	 */
	private Runnable checkRunnable = new Runnable(){
		@Override
		public void run() {
			progressDialog.dismiss();
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.update_complete)
			.setPositiveButton(R.string.confirm, null)
			.show();
			
		}
	};
	private final ServiceConnection mBTServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// The cast relies on the binder from BluetoothMainService implementing
			// IBluetoothSession; the new session carries a Messenger around mUIHandler, so the
			// service's messages arrive on the main thread.
			IBluetoothSession btSession = (IBluetoothSession) service;
			if (btSession != null) {
				mBTSession = btSession.newSession(new Messenger(mUIHandler));
				if (mBTSession != null) {
					Log.d(TAG, "BT Service connect");
				}
			} else {
				Log.e(TAG, "BT Service connect failed");
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "BT Service disconnect");
		}

	};
	
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

	public LocatorFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT,
				R.string.locator);
	}

	public static LocatorFragment newInstance() {
		return new LocatorFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_locator, container,
				false);
		ButterKnife.inject(this, rootView);
		
		SpannableStringBuilder sb = new SpannableStringBuilder(descriptionText);
		BackgroundColorSpan bcs = new BackgroundColorSpan(Color.rgb(0, 204, 255));
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 255, 255));
		// Offsets 5 to 14 cover the word Connect together with the single spaces on each side of
		// it, drawn as white text on a light-blue block; these indexes must be moved if
		// descriptionText changes.
		sb.setSpan(bcs, 5, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(fcs, 5, 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mTextDescription.setText(sb);
		// The handler must exist before bindService, because onServiceConnected wraps it in a
		// Messenger.
		mUIHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
		Intent serviceIntent = new Intent(getActivity(),BluetoothMainService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running; the binding lasts
		// until onDestroy unbinds it.
		getActivity().bindService(serviceIntent, mBTServiceConnection,Context.BIND_AUTO_CREATE);
		
		SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		locatorOn = pref.getBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, false);
		// The toggle is set before its listener is attached, so this initial check does not fire
		// onCheckedChanged.
		if(locatorOn){
			mSegLocatorToggle.check(R.id.but_on);
		}else{
			mSegLocatorToggle.check(R.id.but_off);
		}
		mSegLocatorToggle.setOnCheckedChangeListener(new SegButtonsOnCheckedChanged());
		
		mBtnLocator.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
				// commit writes synchronously and stores whatever the toggle last chose; turning
				// the locator off only stores false and posts nothing.
				pref.edit().putBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, locatorOn).commit();
				if(locatorOn){
					Message msg0 = Message.obtain();
    				msg0.what = Common.EventMsgId.MainThread.START_LOCATOR_NOW;
    				EventBus.getDefault().post(msg0);
				}
				progressDialog = ProgressDialog.show(getActivity(), getString(R.string.bt_connect), getString(R.string.set_data), true);
				// mUIHandler runs on the main looper, so the dialog calls run on the UI thread;
				// onDestroy removes the runnable if the screen goes first.
				mUIHandler.postDelayed(checkRunnable, 1000);
				
			}});
		return rootView;
	}

	@Override
	public HashMap<Integer, Object> onAttachGetInfo() {
		return mInfo;
	}

	@Override
	public void onDestroy() {
		getActivity().unbindService(mBTServiceConnection);
		// mUIHandler is created in onCreateView, so this assumes the view was built; the progress
		// dialog is dismissed as well so it does not outlive the fragment.
		mUIHandler.removeCallbacks(checkRunnable);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Every message from the Bluetooth session is consumed and ignored.
            return true;
        }
    }
    private class SegButtonsOnCheckedChanged implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other id, such as no selection, leaves locatorOn unchanged.
            switch (checkedId) {
                case R.id.but_on:
                	locatorOn = true;
                    break;
                case R.id.but_off:
                	locatorOn = false;
                    break;
            }
        }
    }

}
