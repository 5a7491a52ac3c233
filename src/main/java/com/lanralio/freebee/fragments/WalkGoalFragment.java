/*
 * Screen for choosing a daily walk goal, which then runs a Bluetooth session through
 * BluetoothMainService. The seek bar holds the goal as an offset above Common.WALK_GOAL_MINIMUM,
 * rounded down to multiples of 500. Tapping the set button saves the goal to the account row,
 * shows a progress dialog and starts or binds the service. Service replies arrive through a
 * Messenger on ActivityHandlerCallback, which binds once the service starts, selects the
 * remembered device from the scan and starts a refresh thread once connected. The dialog ends
 * either with a success notice, when EVENT_SET_COMPLETE arrives over EventBus, or with a retry
 * notice, when a 20-second timer fires.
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
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.BluetoothRefreshThread;
import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WalkGoalFragment extends Fragment implements IFragmentInfoProvider {
    private static final String TAG = UnitFragment.class.getName();

    /**
     * Request code sent with the system prompt that asks the user to turn Bluetooth on.
     */
    private static final int REQ_BT_ENABLE = 0x01;
    /**
     * Cleared on each set tap and set by the first timeout after it, so the retry notice shows at
     * most once per tap.
     */
    private boolean eventComplete = false;

    private Handler mUIHandler;

    private Handler mHandler;

    /**
     * Address of the device last used by the current account, or null when none is stored; scanned
     * devices are matched against it.
     */
    private String mHistoryDeviceAddress;
    private Timer dialogTimer;
    private ProgressDialog progressDialog;

    private Account mNewAccount;

    @InjectView(R.id.seek_bar_walk_goal)
    SeekBar mSeekBarWalkGoal;
    @InjectView(R.id.text_goal_number)
    TextView mTextGoalNumber;

    /**
     * Goal as an offset above Common.WALK_GOAL_MINIMUM, kept equal to the seek bar's progress; the
     * stored goal is this value plus the minimum.
     */
    private int mWalkGoalValue;

    /**
     * Returned by onAttachGetInfo; the constructor fills in only the title string resource.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

    private ServiceConnection mBTServiceConnection;
    /**
     * Becomes true only when the bind made after SERVICE_START succeeds, and is checked before
     * every unbindService call.
     */
    private boolean mServiceBound;
    private boolean mServiceStarted;
    /**
     * Session from the bound service, null until onServiceConnected; scan selection and the
     * refresh thread both use it.
     */
    private IBluetoothSession mBTStubSession;

    public WalkGoalFragment() {
        super();
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.walk_goal_set);
    }

    public static WalkGoalFragment newInstance() {
        return new WalkGoalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_walk_goal, container, false);
        ButterKnife.inject(this, rootView);

        // mWalkGoalValue is still 0 here, so the text first shows the minimum; the seek bar
        // listener set up below updates it once the stored goal is applied.
        updateGoalText();

        // mUIHandler's callback consumes every message without acting; mHandler runs posted work
        // on the main thread, binds the service and is handed to the refresh thread.
        mUIHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
        mHandler = new Handler(getActivity().getMainLooper());

        final SharedPreferences settings = getActivity().getSharedPreferences(
                getString(R.string.app_name), 0);
        // The key joins the history-device key with the current account email, so each account
        // remembers its own device; an empty email is used when none is stored.
        mHistoryDeviceAddress = settings.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);

        mNewAccount = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();
        // Example: a stored goal of the minimum plus 3000 puts the seek bar at 3000.
        mWalkGoalValue = mNewAccount.getWalkGoal() - Common.WALK_GOAL_MINIMUM;

        mSeekBarWalkGoal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division rounds down to a multiple of 500, so 1234 becomes 1000. Setting
                // 1000 calls this listener again, and 1000 rounds to itself, so the nested call
                // changes nothing more.
                progress = progress / 500 * 500;
                mSeekBarWalkGoal.setProgress(progress);
                mWalkGoalValue = progress;

                updateGoalText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // When the stored offset differs from the current progress, this fires the listener above,
        // which rounds it and refreshes the text.
        mSeekBarWalkGoal.setProgress(mWalkGoalValue);

        return rootView;
    }

    private void updateGoalText() {
        mTextGoalNumber.setText(String.format(getString(R.string.single_number) + "s", (mWalkGoalValue + Common.WALK_GOAL_MINIMUM)));
    }

    /**
     * If the service is already started this binds directly. Otherwise it starts the service with
     * a Messenger whose handler runs ActivityHandlerCallback, and binding waits for the
     * SERVICE_START reply. mBTServiceConnection must be set before this is called.
     */
    private void doConnectBTService() {
        Intent serviceIntent = new Intent(getActivity(), BluetoothMainService.class);
        if (mServiceStarted) {
            getActivity().bindService(serviceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Built without a looper argument, so it uses the calling thread's looper, which is
            // the main thread when called from a button tap.
            Handler handler = new Handler(new ActivityHandlerCallback());
            serviceIntent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(handler));
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Runs on the Timer's own thread, so it only sends what 1 to dialogHandler, which does the
     * dialog work on its own looper.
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
     * EventBus calls this for each posted Message only while the fragment is registered, between
     * onResume and onPause. EVENT_SET_COMPLETE is passed to eventHandler as what 1, so the dialog
     * work runs on that handler's looper.
     */
    public void onEvent(Message message) {
        Message msg;
        switch (message.what) {
            case Common.EventMsgId.MainThread.EVENT_SET_COMPLETE:
                msg = new Message();
                msg.what = 1;
                eventHandler.sendMessage(msg);
                break;
        }
    }

    @OnClick(R.id.but_set_goal)
    protected void setGoalOnClick() {
        // A tap while the dialog is still up does nothing, so a running attempt is not started a
        // second time.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(
                    getActivity(), getString(R.string.bt_connect), getString(R.string.set_data),
                    true);

            // The goal is saved to the account row before any Bluetooth work, so it is kept even
            // if the device is never reached.
            mNewAccount.setWalkGoal(mWalkGoalValue + Common.WALK_GOAL_MINIMUM);
            Common.AccountDB.update(mNewAccount);

            Message msg = Message.obtain();
            // END_BT_LINK is meant for other EventBus subscribers; this fragment's onEvent ignores
            // it.
            msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
            EventBus.getDefault().post(msg);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final BluetoothAdapter btAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (btAdapter.isEnabled()) {
                // A daemon timer, so it does not keep the process alive; after 20000 ms the
                // timeout path runs unless eventHandler cancels the timer first.
                dialogTimer = new Timer(true);
                dialogTimer.schedule(new TimeoutTask(), 20000);
                eventComplete = false;

                // The previous tap's connection is released before this tap binds a new one.
                if (mServiceBound) {
                    getActivity().unbindService(mBTServiceConnection);
                }
                mServiceBound = false;
                mBTServiceConnection = new BTServiceConnection();
                doConnectBTService();
            } else {
                // The dialog is closed before the system prompt; the goal is already saved, but no
                // connection is attempted in this branch.
                progressDialog.dismiss();
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQ_BT_ENABLE);
            }
        }
    }

    /**
     * Returning true marks each message as handled, so the Handler never passes it on to its own
     * handleMessage.
     */
    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            return true;
        }
    }

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }

    /**
     * While paused, a posted EVENT_SET_COMPLETE is not seen, so an attempt that completes then
     * ends only through the timeout.
     */
    @Override
    public void onPause() {
        // unregister
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // register
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered checks stop a repeated resume from registering twice, which
            // EventBus rejects.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Only a bind that succeeded is undone, since unbinding a connection that was never bound
        // throws.
        if (mServiceBound) {
            getActivity().unbindService(mBTServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Created during field initialisation, so it runs on the looper of the thread that constructs
     * the fragment; TimeoutTask sends it what 1.
     */
    private Handler dialogHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Ends the timer's thread, which would otherwise wait idle for more tasks.
                    if (dialogTimer != null) {
                        dialogTimer.cancel();
                    }
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Only the first timeout of each tap shows the notice.
                    if (!eventComplete) {
                        eventComplete = true;
                        if (getActivity() != null) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                                    .setMessage(R.string.try_again)
                                    .setPositiveButton(R.string.confirm, null).show();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * onEvent sends this what 1. Cancelling the timer here stops the retry notice from following
     * the success notice.
     */
    private Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (dialogTimer != null) {
                        dialogTimer.cancel();
                        dialogTimer = null;
                    }
                    progressDialog.dismiss();
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                            .setMessage(R.string.update_complete)
                            .setPositiveButton(R.string.confirm, null).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private class ActivityHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // A device is selected only when its address equals the account's remembered one;
                // arg1 is passed on as the index for selectScannedDevice.
                case BluetoothMainService.MessageId.BT_NEW_DEVICE:
                    if (mHistoryDeviceAddress != null) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        if (device.getAddress().equals(mHistoryDeviceAddress)) {
                            Log.i(TAG, "Found history device");

                            int idx = msg.arg1;
                            if (mBTStubSession != null) {
                                mBTStubSession.selectScannedDevice(idx);
                            }
                        }
                    }
                    break;
                case BluetoothMainService.MessageId.SERVICE_START:
                    // bind to the service once it has started
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The reply can come after the screen has gone; nothing is bound then.
                            if (getActivity() == null) {
                                return;
                            }
                            Intent serviceIntent = new Intent(getActivity(), BluetoothMainService.class);
                            // The return value records whether the bind succeeded, and the later
                            // unbindService calls depend on it.
                            mServiceBound = getActivity().bindService(serviceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    });
                    break;
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Starts a refresh thread with the session, the main-thread handler and the
                    // activity.
                    BluetoothRefreshThread.create(mBTStubSession, mHandler, getActivity(), 7).start();

                    break;
            }
            // Every message is reported as handled, including ids that are not listed.
            return true;
        }
    }

    private class BTServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder itself to implement IBluetoothSession, as it does when
            // the service runs in this process.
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
}
