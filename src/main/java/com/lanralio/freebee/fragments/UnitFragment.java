/*
 * Lets the user choose a 12- or 24-hour clock and metric or imperial units, then saves the choices
 * and sends them to the device over Bluetooth. Two radio groups keep is12 and isKg current. The
 * button stores the hour type in shared preferences, writes the units to the account row, posts
 * END_BT_LINK and, if Bluetooth is on, starts a 20-second timeout and the Bluetooth service. The
 * service replies through a Messenger: SERVICE_START leads to binding, a device matching the saved
 * address is selected, and BT_CONNECTED starts a refresh thread. EVENT_SET_COMPLETE from the
 * EventBus ends the wait with a success alert; the timeout ends it with a retry alert.
 */
package com.lanralio.freebee.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.BluetoothRefreshThread;
import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UnitFragment extends Fragment implements IFragmentInfoProvider {

	private final static String TAG = UnitFragment.class.getName();
	/**
	 * Holds the title string resource, handed to the host through onAttachGetInfo.
	 */
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();
	/**
	 * Request code passed to startActivityForResult when Bluetooth is off.
	 */
	private final static int REQ_BT_ENABLE = 1;

	private IBluetoothSession mBTSession;
	/**
	 * Set from the service binder in onServiceConnected and null before that, so the BT_NEW_DEVICE
	 * path checks it before use.
	 */
	private IBluetoothSession mBTStubSession;
	/**
	 * Main-looper handler; runs the bind after SERVICE_START and is handed to the refresh thread.
	 */
	private Handler mHandler;
	private Handler mUIHandler;
	/**
	 * Address of the device saved for the current account; when null, no scanned device is ever
	 * selected.
	 */
	private String mHistoryDeviceAddress;
	/**
	 * Chooses in doConnectBTService between binding at once and starting the service first.
	 */
	private boolean mServiceStarted;

	@InjectView(R.id.seg_button_hour) RadioGroup mSegButHour;
	@InjectView(R.id.seg_button_unit) RadioGroup mSegButUnit;
	@InjectView(R.id.but_moving) Button mButMoving;

	private ServiceConnection mBTServiceConnection;
	/**
	 * True only when the bindService call made after SERVICE_START returned true; each
	 * unbindService is guarded by it.
	 */
	private boolean mServiceBound;
	/**
	 * Account row for the current email, changed in place and written back on each tap.
	 */
	private Account mNewAccount;

	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Replaced on each tap and cancelled by both the success and the timeout path.
	 */
	private Timer dialogTimer;
	private boolean eventComplete = false;

	private ProgressDialog progressDialog;

	/**
	 * Uses the looper of the thread that constructs the fragment, so TimeoutTask, running on the
	 * timer thread, can hand the timeout over to it.
	 */
	private Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 1 is the only code TimeoutTask sends.
				case 1:
					// Ends the timer's thread, which would otherwise wait idle for more tasks.
					if (dialogTimer != null) {
						dialogTimer.cancel();
					}
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// Set here and cleared by each tap, so the first timeout of each tap shows
					// the alert.
					if (!eventComplete) {
						eventComplete = true;
						if (getActivity() != null) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(R.string.try_again)
									.setPositiveButton(R.string.confirm, null)
									.show();
						}
					}
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * onEvent forwards EVENT_SET_COMPLETE here so the dialog work runs on this handler's looper,
	 * not on the thread that posted the event.
	 */
	private Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Cancelling the timer first keeps the retry alert from following the success
					// alert.
					if (dialogTimer != null) {
						dialogTimer.cancel();
						dialogTimer = null;
					}
					progressDialog.dismiss();

					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.notice)
							.setMessage(R.string.update_complete)
							.setPositiveButton(R.string.confirm, null)
							.show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	public static UnitFragment newInstance() {
		return new UnitFragment();
	}

	/**
	 * The title is in the map before the host first asks for it.
	 */
	public UnitFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.account_unit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_unit, container,
				false);
		// Fills the three @InjectView fields, which are null until this runs, so it must come
		// before the listeners and check calls below.
		ButterKnife.inject(this, rootView);

		// Its callback consumes every message without acting on it.
		mUIHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
		mHandler = new Handler(getActivity().getMainLooper());
		SharedPreferences prefs = getActivity().getSharedPreferences(
				getString(R.string.app_name), Context.MODE_PRIVATE);
		// The key is the history-address prefix joined with the current account's email (empty if
		// none), so each account keeps its own saved device.
		mHistoryDeviceAddress = prefs.getString(
				Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS
						+ prefs.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""),
				null);

		// One listener serves both groups and tells them apart by group id.
		SegButtonsOnCheckedChanged radioGrpOnChecked = new SegButtonsOnCheckedChanged();
		mSegButHour.setOnCheckedChangeListener(radioGrpOnChecked);
		mSegButUnit.setOnCheckedChangeListener(radioGrpOnChecked);

		// Loads the account row whose email equals the current account's; its saved length unit
		// decides which unit button starts checked.
		mNewAccount = Common.AccountDB
				.queryBuilder()
				.where(AccountDao.Properties.Email.eq(Common.CurrentAccount
						.getEmail())).unique();
		Log.i("aa", mNewAccount.getLengthUnit() + " meter");
		// Any length unit other than meter, compared ignoring case, selects feet and pounds.
		if (mNewAccount.getLengthUnit().equalsIgnoreCase(Common.AccountTableDefault.UNIT_METER)) {
			mSegButUnit.check(R.id.but_meter_kg);
			isKg = true;
		} else {
			mSegButUnit.check(R.id.but_feet_lbs);
			isKg = false;
		}

		// Without a saved value the 12-hour clock is chosen.
		boolean hour12 = getActivity().getSharedPreferences(
				getString(R.string.app_name), 0).getBoolean(Common.SharedPrefKeys.HOUR_TYPE_12, true);

		if (hour12) {
			mSegButHour.check(R.id.but_12);
			is12 = true;

		} else {
			mSegButHour.check(R.id.but_24);
			is12 = false;
		}

		mButMoving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Taps are ignored while the progress dialog shows, so only one update runs at a
				// time.
				if (progressDialog == null || !progressDialog.isShowing()) {

					// Indeterminate dialog; it stays until success, timeout or the Bluetooth-off
					// branch dismisses it.
					progressDialog = ProgressDialog
							.show(getActivity(),
									getString(R.string.bt_connect),
									getString(R.string.set_data), true);

					SharedPreferences settings = getActivity()
							.getSharedPreferences(
									getString(R.string.app_name), 0);
					// set and save horType
					if (is12) {
						settings.edit().putBoolean(Common.SharedPrefKeys.HOUR_TYPE_12, true).commit();
					} else {
						settings.edit().putBoolean(Common.SharedPrefKeys.HOUR_TYPE_12, false).commit();
					}

					// Length and weight units change together: meter with kilograms, feet with
					// pounds.
					if (isKg) {
						mNewAccount.setLengthUnit(Common.AccountTableDefault.UNIT_METER);
						mNewAccount.setWeightUnit(Common.AccountTableDefault.UNIT_KG);
					} else {
						mNewAccount.setLengthUnit(Common.AccountTableDefault.UNIT_FEET);
						mNewAccount.setWeightUnit(Common.AccountTableDefault.UNIT_LBS);
					}

					// write to DB
					Common.AccountDB.update(mNewAccount);

					// Posted to every registered EventBus subscriber before the service connection
					// below is set up.
					Message msg = Message.obtain();
					msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
					EventBus.getDefault().post(msg);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
							.getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager
							.getAdapter();

					// With Bluetooth off, the dialog is closed and only the enable request is
					// sent; no timer or service connection is started on this path.
					if (bluetoothAdapter.isEnabled()) {
						// A daemon timer; TimeoutTask fires once after 20,000 ms unless a success
						// message cancels it first.
						dialogTimer = new Timer(true);
						dialogTimer.schedule(new TimeoutTask(), 20000);
						eventComplete = false;

						// Each tap replaces the connection, unbinding the one bound before.
						if (mServiceBound) {
							getActivity().unbindService(mBTServiceConnection);
						}
						mServiceBound = false;
						// A new connection object each tap, so the unbound one is not reused.
						mBTServiceConnection = new BTServiceConnection();
						doConnectBTService();
					} else {
						progressDialog.dismiss();
						Intent enableBTIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBTIntent, REQ_BT_ENABLE);
					}

				}
			}
		});

		return rootView;
	}

	/**
	 * 构建Bluetooth服务连接
	 */
	private void doConnectBTService() {
		// With mServiceStarted false the service is started, not bound; binding waits for its
		// SERVICE_START reply through the Messenger.
		Intent intent = new Intent(getActivity(), BluetoothMainService.class);
		if (mServiceStarted) {
			getActivity().bindService(intent, mBTServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			// The Handler takes the looper of the calling thread, here the click handler's.
			Handler callbackHandler = new Handler(new ActivityHandlerCallback());
			intent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(callbackHandler));
			getActivity().startService(intent);
		}
	}

	/**
	 * Called by EventBus for each posted Message while registered, from onResume to onPause; only
	 * EVENT_SET_COMPLETE is acted on.
	 */
	public void onEvent(Message msg) {
		switch (msg.what) {
			case Common.EventMsgId.MainThread.EVENT_SET_COMPLETE:
				Message msg0 = new Message();
				msg0.what = 1;
				eventHandler.sendMessage(msg0);
				break;

		}
	}

	@Override
	public HashMap<Integer, Object> onAttachGetInfo() {
		return mInfo;
	}

	@Override
	public void onPause() {
		// A completion event posted while paused is therefore missed, and the 20-second timeout
		// closes the dialog instead.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check prevents registering the same subscriber twice, which EventBus rejects with an
		// exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroy() {
		// False until the service's -6 reply has bound the connection.
		if (mServiceBound) {
			getActivity().unbindService(mBTServiceConnection);
		}
		super.onDestroy();
	}

	/* Inner classes for bluetooth service */
	private class HandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			return true;
		}

	}

	private class BTServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder is cast directly, so the service must return an object implementing
			// IBluetoothSession.
			mBTStubSession = (IBluetoothSession) service;
			if (mBTStubSession != null) {
				Log.d(TAG, "Bluetooth Stub Service Session connected");
				mBTStubSession.retrieveDevice();
			} else {
				Log.w(TAG, "Bluetooth Stub Service Session connected failed");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Bluetooth Stub Service Session disconnected");
		}
	}

	/**
	 * Runs on the timer's thread, so it only posts code 1 to dialogHandler, which handles the
	 * dialogs.
	 */
	public class TimeoutTask extends TimerTask {
		@Override
		public void run() {

			Message msg = new Message();
			msg.what = 1;
			dialogHandler.sendMessage(msg);
		}
	}

	/**
	 * Handles the replies BluetoothMainService sends through the Messenger given in
	 * doConnectBTService.
	 */
	private class ActivityHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case BluetoothMainService.MessageId.BT_NEW_DEVICE:
				// Only a device whose address equals the saved one is selected, by the index
				// carried in arg1; a device reported with arg1 2 and a matching address leads to
				// selectScannedDevice(2), and all other devices are ignored.
				if (mHistoryDeviceAddress != null) {
					BluetoothDevice device = (BluetoothDevice) msg.obj;
					if (device.getAddress().equals(mHistoryDeviceAddress)) {
						Log.i(TAG, "Found history device");
						int index = msg.arg1;
						if (mBTStubSession != null) {
							mBTStubSession.selectScannedDevice(index);
						}
					}
				}
				break;

			case BluetoothMainService.MessageId.SERVICE_START:
				// Posted to mHandler so the bind runs on the main looper.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The reply can come after the screen has gone; nothing is bound then.
						if (getActivity() == null) {
							return;
						}
						Intent intent = new Intent(getActivity(),
								BluetoothMainService.class);
						mServiceBound = getActivity().bindService(intent, mBTServiceConnection,
								Context.BIND_AUTO_CREATE);
					}
				});
				break;
			case BluetoothMainService.MessageId.BT_CONNECTED:
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The refresh thread receives the session bound earlier and the main-looper
				// handler.
				BluetoothRefreshThread.create(mBTStubSession, mHandler, getActivity(), 6).start();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Both are assigned on every path of onCreateView, so they hold values before the button can
	 * be tapped.
	 */
	private Boolean isKg;
	private Boolean is12;

	private class SegButtonsOnCheckedChanged implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// Dispatches by group id; a checkedId matching no case leaves the flag unchanged.
			switch (radioGroup.getId()) {
			case R.id.seg_button_hour:
				getActivity()
						.getSharedPreferences(getString(R.string.app_name), 0);

				switch (checkedId) {
				case R.id.but_12:
					is12 = true;

					break;
				case R.id.but_24:
					is12 = false;

					break;
				}
				break;
			case R.id.seg_button_unit:

				switch (checkedId) {
				case R.id.but_meter_kg:
					isKg = true;
					break;
				case R.id.but_feet_lbs:
					isKg = false;
					break;
				}
			}
		}
	}

}
