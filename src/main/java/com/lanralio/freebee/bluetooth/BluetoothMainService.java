/*
 * Runs the app's Bluetooth work inside an Android Service. onCreate starts a background
 * HandlerThread, and its looper is shared by a small control handler and a BluetoothStateMachine,
 * so start, stop and client commands are handled one at a time on that thread. onStartCommand
 * records the UI messenger, registers the adapter state receiver once and queues SERVICE_START.
 * onDestroy queues SERVICE_STOP and unregisters the receivers. Bound clients get a ServiceSession,
 * and its command methods turn each call into a message that carries a MessageId code, an optional
 * Bundle payload and, in most cases, the session's messenger, then post it to the state machine.
 */
package com.lanralio.freebee.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanralio.freebee.dao.AccountDao;

import java.util.Date;
import java.util.Map;

public class BluetoothMainService extends Service {
	
	/**
	 * Also used as the name of the background HandlerThread created in onCreate.
	 */
	private static final String TAG = BluetoothMainService.class.getName();
	public static final String INTENT_UI_MESSENGER_KEY = "ui-messenger";
	/**
	 * Assigned in the static block at the end of the class as this class's name followed by
	 * ".KILL_MAIN_BT_SERVICE".
	 */
	public static final String BROADCAST_ACTION_KILL_SERVICE;
	/**
	 * Lets onStartCommand register mBTStateReceiver at most once across repeated starts, and lets
	 * onDestroy unregister it only when registered. Unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private boolean mBTStateRegistered = false;
	private BluetoothStateMachine mSM;
	private ServiceThreadHandler mSMThreadHandler;
	private BroadcastReceiver mBTStateReceiver;
	
	/**
	 * Registered in onCreate for the kill action only and unregistered in onDestroy. The stopSelf
	 * call leads to onDestroy, which queues SERVICE_STOP to the state machine.
	 */
	private final BroadcastReceiver mServiceLifeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BROADCAST_ACTION_KILL_SERVICE)) {
				Log.i(TAG, "It's a good day to die");
				stopSelf();
			}
		}
		
	};
	
    /**
     * Bound to the same looper as mSM, so mSM.start() and the forwarded stop run on the state
     * machine's thread, in the order they were queued.
     */
    private final class ServiceThreadHandler extends Handler{

		public ServiceThreadHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MessageId.SERVICE_START:
				mSM.start();
				break;
			case MessageId.SERVICE_STOP:
				// fall through
				mSM.sendMessage(MessageId.SERVICE_STOP);
			default:
				break;
			}
		}    	
    }

	/**
	 * Shared set of Message.what codes used by the service, its sessions, the state machine and
	 * the UI messenger; every value is negative.
	 */
	public static final class MessageId {
		
		public static final int SERVICE_START = -6;
		public static final int SERVICE_STOP = -12;
		public static final int BLE_CONNECTED = -4;
		public static final int BLE_DISCONNECTED = -16;
		public static final int BT_ABORT = -32;
		public static final int BT_CONNECTED = -2;
		public static final int BT_DISCONNECTED = -8;
		public static final int BT_REQUEST_SCAN = -64;
		public static final int BT_STOP_SCAN = -128;
		public static final int LAUNCH_LOCATOR = -96;
		public static final int BT_NEW_DEVICE = -256;
		public static final int BT_PICK_DEVICE = -512;
		public static final int BT_SERVICE_SCANNED = -1024;
		public static final int BT_DEVICE_ON = -2048;
		public static final int CLOSE_BLE = -48;
		public static final int CONNECT_BLE = -24;
		
		//command message
		public static final int BT_CMD_EVENT_SET_START = -18;
		public static final int BT_CMD_EVENT_SET_CANCEL = -36;
		public static final int BT_CMD_EVENT_GET = -72;
		public static final int BT_CMD_GET_NOW_WALK_DATA = -224;
		public static final int BT_CMD_GET_HISTORY_DATA_C0 = -160;
		public static final int BT_CMD_GET_HISTORY_DATA_C1 = -320;
		public static final int BT_CMD_GET_HISTORY_DATA_D0 = -640;
		public static final int BT_CMD_GET_BATTERY_INFO = -14;
		public static final int BT_CMD_GET_RUN_INDEX = -28;
		public static final int BT_CMD_GET_RUN_INTERVAL	= -56;
		public static final int BT_CMD_GET_RUN_INTERVAL_DATA = -112;
		public static final int BT_CMD_SET_TIME = -10;
		public static final int BT_CMD_SET_BASIC_DATA = -576;
		public static final int BT_CMD_SET_WALK_GOAL = -1152;
		public static final int BT_CMD_GET_SLEEP_TIME_DAILY = -640;
		public static final int BT_CMD_GET_HOURLY_WALK_DATA = -160;
		public static final int BT_CMD_GET_DAILY_WALK_DATA = -640;
		public static final int BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX = -1280;
		public static final int BT_CMD_GET_SLEEP_INTERVAL_DATA = -2560;
		public static final int BT_CMD_GET_SLEEP_AWAKENED_DATA = -320;
		public static final int BT_CMD_SET_TIME_MODE = -21;
		public static final int BT_CMD_LOCATOR_SET = -144;
		public static final int BT_CMD_LOCATOR_SET_CANCEL = -288;
		public static final int BT_CMD_SET_REMINDER = -2304;
		public static final int BT_RETRIEVE_DEVICE = -4096;
		
		//even elements "2x" means need to get return value
		public static boolean cmdNeedReturn(int msgId) {
			// The sign is dropped first, so only the low bit of the magnitude decides.
			// BT_CMD_GET_BATTERY_INFO is -14, and 14 & 1 is 0, so the result is true.
			// BT_CMD_SET_TIME_MODE is -21, and 21 & 1 is 1, so the result is false.
			return (Math.abs(msgId) & 0b1) == 0;
		}
	}
	
	public BluetoothMainService() {
	}
	
    @Override
    public void onCreate() {
        // Both the control handler and the state machine take this thread's looper, so the thread
        // has to be started before getLooper is called.
        HandlerThread SMThread = new HandlerThread(TAG);
        SMThread.start();
        mSMThreadHandler = new ServiceThreadHandler(SMThread.getLooper());
        mSM = new BluetoothStateMachine(SMThread.getLooper(), this);
        // The receiver is only fetched here; it is registered in onStartCommand.
        mBTStateReceiver = mSM.getBTStateReceiver();
        mBTStateRegistered = false;
        
        // Registered here so that a kill broadcast can stop the service even before onStartCommand
        // has run.
        registerReceiver(mServiceLifeReceiver, new IntentFilter(BROADCAST_ACTION_KILL_SERVICE));
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A start intent without this extra gives null, and then the state machine's messenger and
		// the start notice below are skipped.
		Messenger uiMessenger = intent.getParcelableExtra(INTENT_UI_MESSENGER_KEY);
		if(uiMessenger != null)
			mSM.setActivityMessenger(uiMessenger);
		Log.d(TAG, "BluetoothMainService start command");
    	// The registered flag keeps a second startService call from registering the same receiver
    	// twice.
    	if(mBTStateReceiver != null && !mBTStateRegistered) {
    		registerReceiver(mBTStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    		mBTStateRegistered = true;
    	}
		// The start goes through the control handler, so mSM.start() runs on the background thread
		// and not on the main thread that calls onStartCommand.
		mSMThreadHandler.obtainMessage(MessageId.SERVICE_START).sendToTarget();
		// A separate Message is needed because the one sent to the handler is owned by the
		// handler's queue once it is sent.
		Message startMsg = Message.obtain();
		startMsg.what = MessageId.SERVICE_START;
		if(uiMessenger != null) {
			try {
				uiMessenger.send(startMsg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
        // Once the process has been killed, the system does not recreate the service unless a new
        // start is requested.
        return START_NOT_STICKY;
    }
 
    @Override
    public void onDestroy() {
    	// Queued before the receivers are removed. The handler forwards it to mSM on the
    	// background thread, so the stop is handled after commands that are already queued.
    	mSMThreadHandler.sendEmptyMessage(MessageId.SERVICE_STOP);
    	if(mBTStateReceiver != null && mBTStateRegistered) {
    		unregisterReceiver(mBTStateReceiver);
    		mBTStateRegistered = false;
    	}
    	
    	// Registered unconditionally in onCreate, so it is always unregistered here.
    	unregisterReceiver(mServiceLifeReceiver);
    }
  
    @Override  
    public IBinder onBind(Intent intent) {
		Log.d(TAG, "Service onBind");
    	// Each bind gets a session with no client messenger. A client that needs replies calls
    	// newSession with its own Messenger.
    	return new ServiceSession();
    }
    
    @Override
    public void onRebind(Intent intent) {
    	Log.d(TAG, "onRebind called");
    }

    @Override
    public boolean onUnbind(Intent intent){
    	Log.d(TAG,"Get Unbind");
    	// Returning false means onRebind is not called. A later bind goes through onBind again.
    	return false;
    }
    
    /**
     * Each instance holds one client's reply messenger. Its command methods stamp that messenger
     * as replyTo, so commands from different sessions are told apart while sharing one state
     * machine.
     */
    private class ServiceSession extends IBluetoothSession{
    	private Messenger mClientMessenger;
    	
    	public ServiceSession(){
    		mClientMessenger = null;
    	};
    	
    	/**
    	 * The log line calls hashCode on m, so passing null here throws NullPointerException.
    	 */
    	private ServiceSession(Messenger m) {
    		mClientMessenger = m;
    		Log.d(TAG, "Session messenger hash: " + mClientMessenger.hashCode());
    	}

		@Override
		public IBluetoothSession newSession(Messenger m) {
			return new ServiceSession(m);
		}

		@Override
		public void finishService() {
			// CLOSE_BLE closes the GATT; the picked band stays connected for the next client.
			Message closeMsg = mSM.obtainMessage(MessageId.CLOSE_BLE);
			mSM.sendMessage(closeMsg);
		}

		@Override
		public boolean isBluetoothConnected() {
			return mSM.isBTConnected();
		}

		@Override
		public boolean isBluetoothLeConnected() {
			return mSM.isBleConnected();
		}

		@Override
		public void requestScan() {
			Message scanMsg = mSM.obtainMessage(MessageId.BT_REQUEST_SCAN);
			mSM.sendMessage(scanMsg);
		}

		@Override
		public void retrieveDevice() {
			Message retrieveMsg = mSM.obtainMessage(MessageId.BT_RETRIEVE_DEVICE);
			mSM.sendMessage(retrieveMsg);
		}

		@Override
		public void selectScannedDevice(int hashCode) {
			Message pickDeviceMsg = mSM.obtainMessage(MessageId.BT_PICK_DEVICE);
			// The state machine receives the chosen device only as this int in arg1, with no
			// payload bundle.
			pickDeviceMsg.arg1 = hashCode;
			mSM.sendMessage(pickDeviceMsg);
		}

		@Override
		public void connectBle() {
			// The state machine's messenger is replaced with this session's messenger before
			// CONNECT_BLE is posted. After that, the last session to connect receives its
			// messages.
			mSM.setActivityMessenger(getReplyMessenger());
			mSM.obtainMessage(MessageId.CONNECT_BLE).sendToTarget();
		}

		@Override
		public Messenger getReplyMessenger() {
			return mClientMessenger;
		}

		@Override
		public void setTime(Date newTime) {
			Message setTimeMsg = mSM.obtainMessage(MessageId.BT_CMD_SET_TIME);
			// Date payloads are sent as epoch milliseconds from getTime, so a null Date throws
			// before anything is sent.
			setTimeMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", newTime.getTime());
			setTimeMsg.setData(payload);
			mSM.sendMessage(setTimeMsg);
		}

		@Override
		public void setBasicData(int timeMode, int height, int weight, int hand) {
			Message setBasicMsg = mSM.obtainMessage(MessageId.BT_CMD_SET_BASIC_DATA);
			Bundle payload = new Bundle();
			// Each int is widened and stored with putLong under a positional key, "payload"
			// through "payload3", so the receiver has to read them with getLong and the same keys.
			payload.putLong("payload", timeMode);
			payload.putLong("payload1", height);
			payload.putLong("payload2", weight);
			payload.putLong("payload3", hand);
			setBasicMsg.setData(payload);
			setBasicMsg.replyTo = mClientMessenger;
			mSM.sendMessage(setBasicMsg);
		}

		@Override
		public void getBattery() {
			Message getBatteryMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_BATTERY_INFO);
			getBatteryMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getBatteryMsg);
		}

		@Override
		public void getEvent() {
			Message getEventMsg = mSM.obtainMessage(MessageId.BT_CMD_EVENT_GET);
			getEventMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getEventMsg);
		}

		@Override
		public void setReminder(int alarmHourIndex, int alarmValue) {
			Message setReminderMsg = mSM.obtainMessage(MessageId.BT_CMD_SET_REMINDER);
			setReminderMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", alarmHourIndex);
			payload.putLong("payload1", alarmValue);
			setReminderMsg.setData(payload);
			mSM.sendMessage(setReminderMsg);
		}

		@Override
		public void setWalkGoal(int goal) {
			Message setWalkGoalMsg = mSM.obtainMessage(MessageId.BT_CMD_SET_WALK_GOAL);
			setWalkGoalMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", goal);
			setWalkGoalMsg.setData(payload);
			mSM.sendMessage(setWalkGoalMsg);
		}

		@Override
		public void setEvent(int setOrCancel, Date alarmTime) {
			Message setEventMsg;
			// Only 1 selects the start code. Any other value, such as 0 or 2, sends the cancel
			// code.
			if(setOrCancel == 1) {
				setEventMsg = mSM.obtainMessage(MessageId.BT_CMD_EVENT_SET_START);
			}else {
				setEventMsg = mSM.obtainMessage(MessageId.BT_CMD_EVENT_SET_CANCEL);
			}
			setEventMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", alarmTime.getTime());
			setEventMsg.setData(payload);
			mSM.sendMessage(setEventMsg);
		}

		@Override
		public void setLocator(int setOrCancel) {
			Message setLocatorSetMsg;
			if(setOrCancel == 1) {
				setLocatorSetMsg = mSM.obtainMessage(MessageId.BT_CMD_LOCATOR_SET);
			}else {
				setLocatorSetMsg = mSM.obtainMessage(MessageId.BT_CMD_LOCATOR_SET_CANCEL);
			}
			setLocatorSetMsg.replyTo = mClientMessenger;
			mSM.sendMessage(setLocatorSetMsg);
		}

		@Override
		public void setSuspendMode() {
			
		}

		@Override
		public void setTimeMode(int timeMode) {
			// Only multiples of 12 are sent. For example, 12, 24 and 0 pass, while 13 gives a
			// nonzero remainder and the call silently does nothing.
			if((timeMode % 12)  == 0) {
				Message setTimeModeMsg = mSM.obtainMessage(MessageId.BT_CMD_SET_TIME_MODE);
				setTimeModeMsg.replyTo = mClientMessenger;
				Bundle payload = new Bundle();
				payload.putLong("payload", timeMode);
				setTimeModeMsg.setData(payload);
				mSM.sendMessage(setTimeModeMsg);
			}
		}

		@Override
		public void getWalkDataNow() {
			Message getWalkDataNowMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_NOW_WALK_DATA);
			getWalkDataNowMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getWalkDataNowMsg);
		}

		@Override
		public void getWalkDataHourly(Date uTime) {
			Message getWalkHourlyDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_HOURLY_WALK_DATA);
			getWalkHourlyDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", uTime.getTime());
			getWalkHourlyDataMsg.setData(payload);
			mSM.sendMessage(getWalkHourlyDataMsg);
		}

		@Override
		public void getSleepIntervalLatestIndex() {
			Message getSleepIndexMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX);
			getSleepIndexMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getSleepIndexMsg);
		}

		@Override
		public void getSleepIntervalTime(int intervalIndex) {
			Message getSleepIntervalDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_SLEEP_INTERVAL_DATA);
			getSleepIntervalDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			// Unlike the Date commands, this index is stored with putInt, so the receiver has to
			// read it with getInt and not getLong.
			payload.putInt("payload", intervalIndex);
			getSleepIntervalDataMsg.setData(payload);
			mSM.sendMessage(getSleepIntervalDataMsg);
		}

		@Override
		public void getWalkDataDaily(Date uTime) {
			Message getWalkDailyDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_DAILY_WALK_DATA);
			getWalkDailyDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", uTime.getTime());
			getWalkDailyDataMsg.setData(payload);
			mSM.sendMessage(getWalkDailyDataMsg);
		}

		@Override
		public void getSleepTimeDaily(Date uTime) {
			Message getDailySleepDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_SLEEP_TIME_DAILY);
			getDailySleepDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", uTime.getTime());
			getDailySleepDataMsg.setData(payload);
			mSM.sendMessage(getDailySleepDataMsg);
		}

		@Override
		public void getSleepAwakenedData(Date uTime) {
			Message getAwakenedDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_SLEEP_AWAKENED_DATA);
			getAwakenedDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putLong("payload", uTime.getTime());
			getAwakenedDataMsg.setData(payload);
			mSM.sendMessage(getAwakenedDataMsg);
		}

		@Override
		public void getRunIndex() {
			Message getRunIndexMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_RUN_INDEX);
			getRunIndexMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getRunIndexMsg);
		}

		@Override
		public void getRunInterval(int runIndex) {
			Message getRunIntervalMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_RUN_INTERVAL);
			getRunIntervalMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putInt("payload", runIndex);
			getRunIntervalMsg.setData(payload);
			mSM.sendMessage(getRunIntervalMsg);
		}

		@Override
		public void getRunIntervalData(int runIndex) {
			Message getRunIntervalDataMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_RUN_INTERVAL_DATA);
			getRunIntervalDataMsg.replyTo = mClientMessenger;
			Bundle payload = new Bundle();
			payload.putInt("payload", runIndex);
			getRunIntervalDataMsg.setData(payload);
			mSM.sendMessage(getRunIntervalDataMsg);
		}

		@Override
		public void getBatteryProperties() {
			// Sends the same code and replyTo as getBattery, so the state machine cannot tell the
			// two calls apart.
			Message getBatteryMsg = mSM.obtainMessage(MessageId.BT_CMD_GET_BATTERY_INFO);
			getBatteryMsg.replyTo = mClientMessenger;
			mSM.sendMessage(getBatteryMsg);
		}

		@Override
		public void getPersonalProperties() {
		}

		@Override
		public void setPersonalProperties(
				Map<AccountDao.Properties, Integer> dataMap) {
		}

    }
	
	static {
		// Built from the class name so that the action string matches the IntentFilter registered
		// in onCreate.
		BROADCAST_ACTION_KILL_SERVICE = BluetoothMainService.class.getName() + ".KILL_MAIN_BT_SERVICE";
	}
}
