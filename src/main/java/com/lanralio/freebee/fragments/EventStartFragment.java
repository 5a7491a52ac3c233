/*
 * Lets the user save an event end time in shared preferences, then asks the band to start, cancel
 * or read that event over the Bluetooth service, and reports the outcome in a dialog. A button
 * calls runOnBand, which shows a progress dialog, asks other subscribers to end any current link,
 * starts a 40 s timer and starts BluetoothMainService with a messenger. The service's replies
 * reach ActivityHandlerCallback: the start reply leads to binding, and the connected reply starts
 * the refresh thread. Results come back through onEvent to eventHandler, which matches them
 * against mEventType, stops the timer and closes the dialog.
 */
package com.lanralio.freebee.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.BluetoothRefreshThread;
import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event screen: picks the event's end time (pref END_TIME), then starts, cancels or reads the
 * event on the band through BluetoothRefreshThread link types 1, 2 and 3. The read values (prefs
 * EVENT_STEPS/TIME/CAL/DIS) are shown, and MainActivity's Share (-1280) sends them as text.
 */
public class EventStartFragment extends Fragment implements IFragmentInfoProvider {
    private static final String TAG = EventStartFragment.class.getName();

    /**
     * Request code sent with the enable-Bluetooth intent when the adapter is off.
     */
    private static final int REQ_BT_ENABLE = 0x01;

    /**
     * Result codes posted by BluetoothRefreshThread, and the notices for them, indexed by link
     * type: 1 set, 2 cancel, 3 get. The codes are shared between requests (-40 fails set and
     * cancel, -160 ends cancel and get), so mEventType decides which notice is meant.
     */
    private static final int[] OK_CODES = {0, -20, -160, -160};
    /**
     * Index 0 is unused because type 0 means no request. Example: during a cancel (type 2), -40
     * equals FAIL_CODES[2] and shows event_cancel_fail, while -160 equals OK_CODES[2] and shows
     * event_cancel_complete; during a get (type 3), -40 matches neither and is ignored.
     */
    private static final int[] FAIL_CODES = {0, -40, -40, -80};
    private static final int[] OK_NOTICES = {0, R.string.event_start_complete,
            R.string.event_cancel_complete, R.string.event_get_complete};
    private static final int[] FAIL_NOTICES = {0, R.string.event_start_fail,
            R.string.event_cancel_fail, R.string.event_get_fail};

    /**
     * Link type of the request in flight, or 0 when none is. Results that do not answer it are
     * ignored.
     */
    private int mEventType = 0;

    /**
     * Bound to the main looper in onCreateView; it runs the bind call and is handed to the refresh
     * thread.
     */
    private Handler mHandler;

    /**
     * Created per request as a daemon timer so it never keeps the process alive; nulled once a
     * result or the timeout is handled.
     */
    private Timer dialogTimer;
    /**
     * While this dialog is showing, a request is in flight and runOnBand refuses to start another.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled by ButterKnife.inject in onCreateView, so it is null before the view exists.
     */
    @InjectView(R.id.text_event_end_time)
    TextView mTextEndTime;
    @InjectView(R.id.text_event_result)
    TextView mTextResult;

    private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

    private ServiceConnection mBTServiceConnection;
    private IBluetoothSession mBTStubSession;

    /**
     * Title is stored at construction so the host can read it before the view is made.
     */
    public EventStartFragment() {
        super();
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.event);
    }

    public static EventStartFragment newInstance() {
        return new EventStartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_start, container, false);
        ButterKnife.inject(this, rootView);

        mHandler = new Handler(getActivity().getMainLooper());

        updateEndTimeText();
        updateResultText();

        return rootView;
    }

    /**
     * Every key this screen reads or writes (END_TIME and the EVENT_* values) lives in the file
     * named after the app_name string.
     */
    private SharedPreferences getPrefs() {
        return getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private void updateEndTimeText() {
        long endTime = getPrefs().getLong("END_TIME", 0);
        // 0 is the default for a key never written, so it means no end time was picked.
        if (endTime == 0) {
            mTextEndTime.setText(R.string.event_no_end_time);
        } else {
            Date date = new Date(endTime);
            // Date and time use the device's locale formats and 12/24-hour setting.
            mTextEndTime.setText(DateFormat.getDateFormat(getActivity()).format(date) + " "
                    + DateFormat.getTimeFormat(getActivity()).format(date));
        }
    }

    private void updateResultText() {
        SharedPreferences settings = getPrefs();
        // Keys not yet written show as 0.
        mTextResult.setText(getString(R.string.event_result, settings.getInt("EVENT_STEPS", 0),
                settings.getInt("EVENT_TIME", 0), settings.getInt("EVENT_CAL", 0),
                settings.getInt("EVENT_DIS", 0)));
    }

    /**
     * Picks a date, then a time, starting from the saved end time if it is still ahead.
     */
    @OnClick(R.id.but_event_end_time)
    protected void pickEndTimeOnClick() {
        final Calendar calendar = Calendar.getInstance();
        long endTime = getPrefs().getLong("END_TIME", 0);
        // A past or unset end time is ignored, so the pickers open on the current moment.
        if (endTime > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(endTime);
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date changes here; the time picker then replaces hour and minute on the
                // same calendar.
                calendar.set(year, month, day);
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed so the stored value is a whole
                        // minute, e.g. 18:30 picked gives 18:30:00.000.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // commit writes synchronously, so updateEndTimeText reads the new value.
                        getPrefs().edit().putLong("END_TIME", calendar.getTimeInMillis()).commit();
                        updateEndTimeText();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity())).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @OnClick(R.id.but_event_start)
    protected void startOnClick() {
        runOnBand(1);
    }

    @OnClick(R.id.but_event_cancel)
    protected void cancelOnClick() {
        runOnBand(2);
    }

    @OnClick(R.id.but_event_get)
    protected void getOnClick() {
        runOnBand(3);
    }

    /**
     * Connects to the band the way WalkGoalFragment does; the -2 reply starts a refresh thread of
     * the given link type.
     */
    private void runOnBand(int type) {
        // Ignores repeated taps while a request is running.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.bt_connect),
                getString(type == 3 ? R.string.loading_data : R.string.set_data), true);

        // Asks the EventBus subscribers to end any open band link before a new one is made.
        Message msg = Message.obtain();
        msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
        EventBus.getDefault().post(msg);

        // Pause between ending the old link and connecting again; it runs on the UI thread, which
        // is blocked for that time.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final BluetoothAdapter btAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (btAdapter.isEnabled()) {
            // Set only when Bluetooth is on; otherwise it stays 0 and any result that arrives is
            // ignored.
            mEventType = type;
            // Longer than the thread's own 30 s reply wait, so its result comes first once the
            // band is connected; this covers a band that is never reached.
            dialogTimer = new Timer(true);
            dialogTimer.schedule(new TimeoutTask(), 40000);

            mBTServiceConnection = new BTServiceConnection();
            doConnectBTService();
        } else {
            progressDialog.dismiss();
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQ_BT_ENABLE);
        }
    }

    /**
     * The service gets a messenger for status replies; binding waits for the -6 reply.
     */
    private void doConnectBTService() {
        Intent serviceIntent = new Intent(getActivity(), BluetoothMainService.class);
        // Replies from the service are handled by ActivityHandlerCallback on the looper of the
        // thread calling this, the main thread here.
        serviceIntent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(new Handler(new ActivityHandlerCallback())));
        getActivity().startService(serviceIntent);
    }

    private void showNotice(int message) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Runs on the timer's own thread, so it only posts code 1 and leaves the handling to
     * eventHandler.
     */
    public class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            eventHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Called by EventBus only between onResume and onPause. Results are handed to eventHandler;
     * -1280 is MainActivity's Share.
     */
    public void onEvent(Message message) {
        // Other message ids are ignored.
        switch (message.what) {
            case -20:
            case -40:
            case -80:
            case -160:
                eventHandler.sendEmptyMessage(message.what);
                break;
            case Common.EventMsgId.MainThread.EVENT_SHARE:
                // Shares the text now on screen, so it holds the last values read into the prefs.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, mTextResult.getText().toString());
                startActivity(Intent.createChooser(send, getString(R.string.event_share)));
                break;
        }
    }

    /**
     * what 1 is the timer's timeout; negative codes are the refresh thread's results.
     */
    private Handler eventHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Read once so the check and the notice below use the same request type.
            int type = mEventType;
            // Example: during a start (type 1), a -160 is neither 1, -20 nor -40, so it is dropped
            // and the dialog stays up.
            if (type == 0 || (msg.what != 1 && msg.what != OK_CODES[type] && msg.what != FAIL_CODES[type])) {
                return;
            }
            // Cleared first, so a timeout or duplicate code arriving after this result is dropped.
            mEventType = 0;
            if (dialogTimer != null) {
                dialogTimer.cancel();
                dialogTimer = null;
            }
            // The dialog is closed even if the fragment is detached; only the notice needs an
            // activity.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (msg.what == 1) {
                showNotice(R.string.try_again);
            } else {
                // Cancel and get both read the event back, which rewrites the EVENT_* prefs.
                updateResultText();
                showNotice(msg.what == OK_CODES[type] ? OK_NOTICES[type] : FAIL_NOTICES[type]);
            }
        }
    };

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }

    @Override
    public void onPause() {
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

    /**
     * Handles the status replies the service sends through the messenger given in
     * doConnectBTService.
     */
    private class ActivityHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothMainService.MessageId.SERVICE_START:
                    // bind to the service once it has started
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mBTServiceConnection was created in runOnBand before the service was
                            // started, so it is set here.
                            Intent serviceIntent = new Intent(getActivity(), BluetoothMainService.class);
                            getActivity().bindService(serviceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    });
                    break;
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    // A request that already timed out starts nothing; type 0 would be a full sync.
                    if (mEventType == 0) {
                        break;
                    }
                    // Short pause on the handler's thread before the link is used.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Uses the session stored in onServiceConnected and the request type chosen in
                    // runOnBand.
                    BluetoothRefreshThread.create(mBTStubSession, mHandler, getActivity(), mEventType).start();

                    break;
            }
            // Returning true marks every message as handled, including unknown ids.
            return true;
        }
    }

    private class BTServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is used directly as the session, so the service must run in this process.
            mBTStubSession = (IBluetoothSession) service;

            if (mBTStubSession != null) {
                Log.d(TAG, "Bluetooth Stub Service Session connected");
                // Once bound, the device is requested; the refresh thread starts only on a later
                // connected reply.
                mBTStubSession.retrieveDevice();
            } else {
                Log.w(TAG, "Bluetooth Stub Service Session connected failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The stored session is kept after a disconnect; only a log line is written.
            Log.d(TAG, "Bluetooth Stub Service Session disconnected");
        }
    }
}
