/*
 * Background service that reconnects to BluetoothMainService so that the device address stored for
 * the current account can be selected again. A one-second check loop reads the locator preference
 * and the stop flag, then starts or stops a 30-second locator loop. Each locator cycle, and each
 * START_LOCATOR_NOW event, posts END_BT_LINK on the event bus, waits half a second, then starts or
 * binds BluetoothMainService. That service's messages arrive through a Messenger handler, which
 * binds on SERVICE_START, selects a newly found device that matches the stored address, and starts
 * a refresh thread on connect.
 */
package com.lanralio.freebee.bluetooth;

import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lanralio.freebee.BluetoothRefreshThread;
import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class BluetoothLocatorService extends Service {

    private static final String TAG = BluetoothLocatorService.class.getName();

    /**
     * Session from BluetoothMainService's binder; it is null until the first connection, so it is
     * checked before selecting a device.
     */
    private IBluetoothSession mBTStubSession;

    /**
     * Replaced with a new instance before every connect attempt, so each bind gets a fresh
     * connection object.
     */
    private ServiceConnection mBTServiceConnection;

    /**
     * The connection bound last; it is unbound before the next one is bound and at destroy.
     */
    private ServiceConnection mBoundConnection;

    private ProgressDialog progressDialog;

    /**
     * Main-looper handler; binding and the refresh threads run through it.
     */
    private Handler mHandler;

    private static final int REQ_BT_ENABLE = 1;

    private boolean mServiceStarted;

    /**
     * Address stored for the current account, read once in onCreate; when nothing is stored it is
     * null and no device is auto-selected.
     */
    private String mHistoryDeviceAddress;

    /**
     * Non-null exactly while the locator loop is scheduled; the check loop uses this to tell
     * whether the loop is running.
     */
    private Handler locatorHandler = null;

    private Handler checkHandler = new Handler();

    private boolean eventComplete = false;

    /**
     * Set by STOP_LOCATOR and cleared by START_LOCATOR; while set, the check loop treats the
     * locator as off.
     */
    private boolean stop = false;

    private Runnable locatorRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            // When Bluetooth is off, the cycle skips connecting but still reschedules itself.
            if (btAdapter.isEnabled()) {
                Message msg = Message.obtain();
                msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
                // Asks listeners to end the current link first; the 500 ms pause follows before a
                // new connection is made.
                EventBus.getDefault().post(msg);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mBTServiceConnection = new BTServiceConnection();

                doConnectBTService();
            }
            Log.i("time:", (new Date()).toString());
            // The runnable reposts itself, so the loop repeats every 30 seconds until the check
            // loop or onDestroy removes it.
            locatorHandler.postDelayed(this, 30 * 1000);
        }
    };

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            final SharedPreferences pref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            boolean locator = pref.getBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, false);

            // A STOP_LOCATOR event overrides an on preference for this tick.
            if (stop) {
                locator = false;
            }
            if (locator) {
                // Once locatorHandler exists, later ticks with the locator on do nothing; the
                // first cycle runs 30 seconds after the locator is switched on.
                if (locatorHandler == null) {
                    locatorHandler = new Handler();
                    locatorHandler.postDelayed(locatorRunnable, 30 * 1000);
                }
            } else {
                if (locatorHandler != null) {
                    // The loop is stopped only when the preference itself is off. If only the stop
                    // flag is set (flag true, preference true), this test fails and the loop keeps
                    // running.
                    if (!pref.getBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, false)) {
                        locatorHandler.removeCallbacks(locatorRunnable);
                        locatorHandler = null;

                        // After the loop is stopped, one last reconnect runs, the same as a
                        // locator cycle.
                        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                        if (btAdapter.isEnabled()) {
                            Message msg = Message.obtain();
                            msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
                            EventBus.getDefault().post(msg);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mBTServiceConnection = new BTServiceConnection();

                            doConnectBTService();
                        }
                    }
                }
            }
            // Rechecks every second until onDestroy removes it.
            checkHandler.postDelayed(this, 1000);
        }
    };



    @Override
    public void onCreate() {

        mHandler = new Handler(getMainLooper());

        final SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        String email = settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, "");

        // The key is the history key with the account email appended, so each account keeps its
        // own address; with no stored email the suffix is empty.
        mHistoryDeviceAddress = settings.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + email, null);


        // Starts the check loop; onDestroy removes it.
        checkHandler.postDelayed(checkRunnable, 1000);

        //获取EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            //注册EventBus
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Handles the messages BluetoothMainService sends back through the Messenger passed when it is
     * started.
     */
    private class ActivityHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothMainService.MessageId.SERVICE_START:
                    mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          Intent intent = new Intent(BluetoothLocatorService.this, BluetoothMainService.class);
                                          // Unbinds the previously bound connection before binding
                                          // the new one, so at most one binding is held.
                                          if (mBoundConnection != null)
                                              unbindService(mBoundConnection);
                                          mBoundConnection = mBTServiceConnection;
                                          bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
                                      }
                                  }
                    );
                    break;
                case BluetoothMainService.MessageId.BT_NEW_DEVICE:
                    // Auto-selection needs a stored address; arg1 carries the device's index,
                    // which is passed to selectScannedDevice.
                    if (mHistoryDeviceAddress != null) {
                        BluetoothDevice btDevice = (BluetoothDevice) msg.obj;
                        if (btDevice.getAddress().equals(mHistoryDeviceAddress)) {
                            Log.i(TAG, "Found history device");

                            final int deviceIndex = msg.arg1;

                            if (mBTStubSession != null) {

                                mBTStubSession.selectScannedDevice(deviceIndex);

                            }

                        }
                    }
                    break;
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final SharedPreferences pref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                    boolean locator = pref.getBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, false);

                    if (locator) {
                        BluetoothRefreshThread refreshThread = BluetoothRefreshThread.create(mBTStubSession, mHandler,
                                BluetoothLocatorService.this, 4);
                        refreshThread.start();
                    } else {
                        BluetoothRefreshThread refreshThread = BluetoothRefreshThread.create(mBTStubSession, mHandler,
                                BluetoothLocatorService.this, 5);
                        refreshThread.start();
                    }
                    break;
                default:
                    break;
            }

            // Every message is reported as handled, including unknown ids.
            return true;
        }
    }

    private class BTServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast expects BluetoothMainService to return an IBluetoothSession as its binder.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops both loops, drops the current binding and unregisters from the event bus, undoing
        // what onCreate and the loops set up.
        checkHandler.removeCallbacks(checkRunnable);
        if (locatorHandler != null) {
            locatorHandler.removeCallbacks(locatorRunnable);
            locatorHandler = null;
        }
        if (mBoundConnection != null) {
            unbindService(mBoundConnection);
            mBoundConnection = null;
        }
        //判断时候注册
        if (EventBus.getDefault().isRegistered(this)) {
            //反注册EventBus
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus calls this on the posting thread; STOP and START only flip the flag that the next
     * check tick reads.
     */
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Common.EventMsgId.MainThread.STOP_LOCATOR:
                stop = true;
                break;
            case Common.EventMsgId.MainThread.START_LOCATOR:
                stop = false;
                break;
            case Common.EventMsgId.MainThread.START_LOCATOR_NOW:
                // Runs the same reconnect as a locator cycle, straight away rather than on the
                // 30-second loop.
                Message msg1 = Message.obtain();
                msg1.what = Common.EventMsgId.MainThread.END_BT_LINK;
                EventBus.getDefault().post(msg1);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mBTServiceConnection = new BTServiceConnection();

                doConnectBTService();
                break;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service onBind");
        // Returning null means clients cannot bind; the service is used only in started form.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind called");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Get Unbind");
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    /**
     * When mServiceStarted is set, binds right away with the current connection. Otherwise it
     * starts BluetoothMainService with a Messenger over a new handler, and binding waits for that
     * service's SERVICE_START message.
     */
    private void doConnectBTService() {
        Intent intent = new Intent(this, BluetoothMainService.class);

        if (mServiceStarted) {
            bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        } else {

            // A new handler and Messenger are created on each call that starts the service.
            Handler uiHandler = new Handler(new ActivityHandlerCallback());

            intent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(uiHandler));

            startService(intent);
        }

    }
}
