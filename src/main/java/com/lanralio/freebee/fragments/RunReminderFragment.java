/*
 * Lets the user choose a run reminder, either a distance or a time goal, with two seek bars, saves
 * it to the current account's database row, and then connects to the Bluetooth service to send it
 * to the device. onCreateView restores the stored values into the bars and unmasks the stored
 * type, and tapping a mask switches mReminderType. setReminderOnClick saves the row, shows a
 * progress dialog and starts BluetoothMainService; the service's replies in
 * ActivityHandlerCallback bind to it, pick the remembered device and start a refresh thread. An
 * EventBus completion message reaches eventHandler through onEvent, while a 20-second TimeoutTask
 * reaches dialogHandler and shows a retry notice if the save has not finished.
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

public class RunReminderFragment extends Fragment implements IFragmentInfoProvider {
    private static final String TAG = UnitFragment.class.getName();
    /**
     * Holds the title string resource id that the host reads through onAttachGetInfo.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<>();
    private Handler mUIHandler;
    private static final int REQ_BT_ENABLE = 1;
    private Handler mHandler;
    /**
     * Address of the device last used with the current account. It stays null when none is stored,
     * and then no scanned device is selected automatically.
     */
    private String mHistoryDeviceAddress;
    private int mWalkGoalValue;
    private IBluetoothSession mBTStubSession;
    private ServiceConnection mBTServiceConnection;
    /**
     * True only while a bindService call made by this fragment has succeeded; onDestroy and the
     * next save use it to decide whether to unbind.
     */
    private boolean mServiceBound;
    private boolean mServiceStarted;
    private Timer dialogTimer;
    /**
     * Cleared by each save and set when the timeout notice is shown.
     */
    private boolean eventComplete = false;
    private Account mNewAccount;
    private ProgressDialog progressDialog;
    /**
     * Stays NO until a mask is tapped or the account's stored type matches an enum value; while it
     * is NO, saving only shows a notice.
     */
    private Common.Reminders mReminderType = Common.Reminders.NO;

    @InjectView(R.id.seek_bar_distance)
    SeekBar mSeekBarDistance;
    @InjectView(R.id.view_distance_setter_mask)
    View mMaskDistance;
    @InjectView(R.id.text_distance_number)
    TextView mTextDistanceValue;

    @InjectView(R.id.seek_bar_time)
    SeekBar mSeekBarTime;
    @InjectView(R.id.view_time_setter_mask)
    View mMaskTime;
    @InjectView(R.id.text_time_value)
    TextView mTextTimeValue;

    @InjectView(R.id.text_distance_range)
    TextView mTextDistanceRange;

    public RunReminderFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT,
                R.string.run_reminder);
    }

    public static RunReminderFragment newInstance() {
        return new RunReminderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_run_reminder, container, false);

        ButterKnife.inject(this, rootView);

        mUIHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
        mHandler = new Handler(getActivity().getMainLooper());
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), 0);
        // The key is the history-device prefix followed by the current account email, or by an
        // empty string if no email is stored, so each account keeps its own device address.
        mHistoryDeviceAddress = sharedPreferences.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + sharedPreferences.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);
        // The reminder values below are read from this Account row, and setReminderOnClick writes
        // back to it.
        mNewAccount = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();

        // The low end of the range is distanceFormula(0) = 0.5 km. The high end is truncated to an
        // int, so a maximum of 95 would give (95+5)*0.1 = 10.0 and show 10.
        mTextDistanceRange.setText(String.format(getString(R.string.distance_range_km), distanceFormula(0), (int) distanceFormula(getResources().getInteger(R.integer.run_reminder_distance_max))));
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float round;
                switch (seekBar.getId()) {
                    case R.id.seek_bar_distance:
                        // Snaps the distance to 0.5 km steps. For example, progress 12 gives 1.7
                        // km, 1.7/0.5 = 3.4 truncates to 3, round = 1.5, and the bar is set to
                        // 15-5 = 10. That setProgress fires this listener again with 10, which
                        // maps back to 10, so the value no longer changes and the calls stop.
                        float distance = distanceFormula(progress);
                        distance = (int) (distance / .5f);
                        round = distance * .5f;
                        mSeekBarDistance.setProgress((int) (round * 10) - 5);
                        mTextDistanceValue.setText(String.format(getString(R.string.single_one_float) + "km", round));
                        break;
                    case R.id.seek_bar_time:
                        // round down to a multiple of 5
                        round = progress / 5;
                        progress = (int) (round * 5);
                        mSeekBarTime.setProgress(progress);
                        // The shown time is progress plus 5 minutes. Progress 20 shows "25min",
                        // and progress 55 reaches 60 and shows "1h0m".
                        if (progress + 5 >= 60) {
                            mTextTimeValue.setText(String.format("%dh%dm", (progress + 5) / 60, (progress + 5) % 60));
                        } else {
                            mTextTimeValue.setText(String.format("%dmin", progress + 5));
                        }
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mSeekBarTime.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mSeekBarDistance.setOnSeekBarChangeListener(onSeekBarChangeListener);




        // Picks the enum value whose intValue equals the account's stored reminder type; if no
        // value matches, mReminderType stays NO.
        for (Common.Reminders r : Common.Reminders.values())
            if (r.intValue() == Common.CurrentAccount.getReminderType())
                mReminderType = r;

        int tmp;
        // setProgress does not notify the listener when the value is unchanged, for example 0 on a
        // new bar, so the listener is also called directly to fill the labels and snap the value.
        tmp = mNewAccount.getReminderDistance();
        mSeekBarDistance.setProgress(tmp);
        onSeekBarChangeListener.onProgressChanged(mSeekBarDistance, tmp, true);
        tmp = mNewAccount.getReminderTime();
        mSeekBarTime.setProgress(tmp);
        onSeekBarChangeListener.onProgressChanged(mSeekBarTime, tmp, true);
        // Unmasks the stored type's bar; NO leaves both masks in place.
        switch (mReminderType) {
            case DISTANCE:
                masksOnClick(mMaskDistance);
                break;
            case TIME:
                masksOnClick(mMaskTime);
                break;
        }

        return rootView;
    }

    /**
     * When mServiceStarted is false, the service is only started, with a Messenger wrapping
     * ActivityHandlerCallback. The binding happens later, when the service replies with
     * SERVICE_START.
     */
    private void doConnectBTService() {
        Intent sessionServiceIntent = new Intent(getActivity(), BluetoothMainService.class);
        if (mServiceStarted)
            getActivity().bindService(sessionServiceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        else {
            Handler activityHandler = new Handler(new RunReminderFragment.ActivityHandlerCallback());
            sessionServiceIntent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(activityHandler));
            getActivity().startService(sessionServiceIntent);
        }
    }

    /**
     * Handles EventBus messages and reports a completed update.
     *
     * @param event
     */
    public void onEvent(Message event) {
        // Messages arrive only while this fragment is registered, between onResume and onPause.
        // EVENT_SET_COMPLETE is passed on to eventHandler, so the dialog work runs on that
        // handler's thread.
        switch (event.what) {
            case Common.EventMsgId.MainThread.EVENT_SET_COMPLETE:
                Message msg = new Message();
                msg.what = 1;
                eventHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * Maps bar progress to kilometres: 0 gives 0.5 km and 15 gives 2.0 km.
     */
    private float distanceFormula(int progress) {
        return (progress + 5) * .1f;
    }
    @OnClick({R.id.view_distance_setter_mask, R.id.view_time_setter_mask})
    protected void masksOnClick(View view) {
        view.setVisibility(View.INVISIBLE);
        switch (view.getId()) {
            case R.id.view_distance_setter_mask:
                mMaskTime.setVisibility(View.VISIBLE);
                mReminderType = Common.Reminders.DISTANCE;
                break;
            case R.id.view_time_setter_mask:
                mMaskDistance.setVisibility(View.VISIBLE);
                mReminderType = Common.Reminders.TIME;
                break;
        }
    }

    @OnClick(R.id.but_set_reminder)
    protected void setReminderOnClick() {
        // Taps are ignored while the progress dialog is showing, so a second save cannot start
        // during a transfer.
        if(progressDialog == null || !progressDialog.isShowing()) {
            if (mReminderType == Common.Reminders.NO) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.notice)
                        .setMessage(R.string.set_distance_first)
                        .setPositiveButton(R.string.confirm, null)
                        .show();

            } else {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.bt_connect), getString(R.string.set_data), true);
                // Stores the raw progress values rather than kilometres or minutes; these are the
                // same values onCreateView later feeds back into the bars.
                mNewAccount.setReminderType(mReminderType.intValue());
                mNewAccount.setReminderTime(mSeekBarTime.getProgress());
                mNewAccount.setReminderDistance(mSeekBarDistance.getProgress());
                Common.AccountDB.update(mNewAccount);

                // END_BT_LINK goes out on EventBus before the service is reconnected, and the
                // half-second sleep that follows blocks the calling thread.
                Message writeMsg = Message.obtain();
                writeMsg.what = Common.EventMsgId.MainThread.END_BT_LINK;
                EventBus.getDefault().post(writeMsg);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // check whether Bluetooth is enabled
                BluetoothAdapter adapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // By this point the account row is already updated in the database. Only the
                // progress dialog is closed, and the system is asked to turn Bluetooth on.
                if (!adapter.isEnabled()) {
                    progressDialog.dismiss();
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQ_BT_ENABLE);
                } else {
                    // The timer runs on a daemon thread and fires TimeoutTask once after 20
                    // seconds unless eventHandler cancels it first.
                    dialogTimer=new Timer(true);
                    dialogTimer.schedule(new TimeoutTask(), 20 * 1000);//20秒后开始未完成的话 跳出提示框
                    eventComplete = false;
                    // The previous save's connection is released before this one binds anew.
                    if (mServiceBound) {
                        getActivity().unbindService(mBTServiceConnection);
                    }
                    mServiceBound = false;
                    // Each save uses a new connection object, which the binding in
                    // doConnectBTService or SERVICE_START then uses.
                    mBTServiceConnection = new RunReminderFragment.BTServiceConnection();
                    doConnectBTService();
                }
            }
        }

    }

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }

    @Override
    public void onPause() {
        // onResume registers with EventBus and onPause unregisters; the isRegistered checks keep a
        // repeated call from registering or unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (mServiceBound) {
            getActivity().unbindService(mBTServiceConnection);
        }
        super.onDestroy();
    }

    private class BTServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder object itself implements IBluetoothSession, so it is cast directly
            // instead of being wrapped in a proxy.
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

    /*
        Triggers the retry notice when the update has not finished in time
     */
    public class TimeoutTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts to dialogHandler, which closes the dialogs and
         * shows the alert on its own thread.
         */
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            dialogHandler.sendMessage(msg);
        }
    }

    /**
     * Created without a Looper, so it handles messages on the thread that constructs the fragment.
     */
    private Handler dialogHandler = (new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Ends the timer's thread, which would otherwise wait idle for more tasks.
                    if (dialogTimer != null) {
                        dialogTimer.cancel();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // eventComplete is set here and cleared by each save, so the retry notice
                    // appears at most once per save.
                    if (!eventComplete) {
                        eventComplete = true;
                        // The alert is skipped when the fragment is no longer attached to an
                        // activity.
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
    });

    private Handler eventHandler = (new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    // Cancelling before the 20 seconds are up keeps TimeoutTask from firing, so
                    // the retry notice does not follow the completion notice.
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
    });

    /**
     * Callback for mUIHandler. Its switch has no cases, and it returns true for every message, so
     * no message reaches Handler.handleMessage.
     */
    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
            }

            return true;
        }
    }

    private class ActivityHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // After a 200 ms pause on this handler's thread, a refresh thread is started with
                // the session, mHandler and the activity.
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    // start refreshing data with the device
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothRefreshThread.create(mBTStubSession, mHandler, getActivity(), 8).start();
                    break;

                // msg.obj carries the scanned device and msg.arg1 its index in the service's scan
                // list. The device is selected only if its address equals the remembered one and a
                // session is connected.
                case BluetoothMainService.MessageId.BT_NEW_DEVICE:
                    //if the history device in scan list, then connect to it.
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
                // The bind is posted to mHandler on the main looper. Storing bindService's result
                // in mServiceBound tells onDestroy and the next save whether there is a binding to
                // undo.
                case BluetoothMainService.MessageId.SERVICE_START:
                    // bind to the Bluetooth service
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The reply can come after the screen has gone; nothing is bound then.
                            if (getActivity() == null) {
                                return;
                            }
                            Intent sessionServiceIntent = new Intent(getActivity(), BluetoothMainService.class);
                            mServiceBound = getActivity().bindService(sessionServiceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);

                        }
                    });
                    break;
            }
            return true;
        }
    }
}
