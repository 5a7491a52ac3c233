/*
 * Shows the current account's profile for editing and saves it, then hands off to the Bluetooth
 * service. onCreateView loads the account whose email matches Common.CurrentAccount and fills the
 * views, converting to inches and pounds when the account uses feet. The gender and hand radio
 * groups and the picker dialogs write into isMale, isLeft and mNewAccount, and imperial picks are
 * converted back to cm and kg. The save button writes the account to the database and posts
 * EventBus messages. If Bluetooth is on, it starts or binds BluetoothMainService under a 20 s
 * timeout; ActivityHandlerCallback then binds, scans and selects the remembered device, and an
 * EVENT_SET_COMPLETE event received through onEvent ends the wait.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Supplies its title through IFragmentInfoProvider, and listens on EventBus only between onResume
 * and onPause.
 */
public class ProfileFragment extends Fragment implements IFragmentInfoProvider {

    /**
     * Filled by ButterKnife.inject in onCreateView, so these are null until the view exists.
     */
    @InjectView(R.id.seg_button_gender) RadioGroup mSegButGender;
    @InjectView(R.id.seg_button_hand) RadioGroup mSegButHand;
    @InjectView(R.id.but_picker_date_of_birth) Button mButBirthday;
    @InjectView(R.id.but_picker_height) Button mButHeight;
    @InjectView(R.id.but_picker_weight) Button mButWeight;
    @InjectView(R.id.but_moving) Button mButMoving;
    @InjectView(R.id.edit_name) EditText mEditName;
    @InjectView(R.id.edit_email) EditText mEditEmail;

    /**
     * Mirror the two radio groups. onCreateView sets both before the save button can be pressed,
     * and the save button unboxes them.
     */
    private Boolean isMale;
    private Boolean isLeft;

    /**
     * Returned as-is by onAttachGetInfo; the constructor puts the title string id under
     * INFO_TITLE_TEXT.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<>();
    /**
     * Its HandlerCallback consumes every message without acting on it.
     */
    private Handler mUIHandler;
    /**
     * Bound to the main looper; handed to BluetoothRefreshThread and used to post the service
     * bind.
     */
    private Handler mHandler;
    /**
     * Address remembered for the current account; null means scanned devices are never
     * auto-selected.
     */
    private String mHistoryDeviceAddress;
    private ServiceConnection mBTServiceConnection;
    private boolean mServiceBound;
    private IBluetoothSession mBTSession;
    /**
     * Set when the service connection delivers its binder; null until then, so the users of it
     * check it first.
     */
    private IBluetoothSession mBTStubSession;
    /**
     * While false, doConnectBTService starts the service instead of binding to it.
     */
    private boolean mServiceStarted;
    private DateTimeFormatter mDateFormatter;
    private DatePickerDialog mBirthdayPickerDialog;
    /**
     * The account row being edited. The pickers change it at once, but it reaches the database
     * only when the save button calls update.
     */
    private Account mNewAccount;
    /**
     * Shared by the initial birthday setup, the birthday button and the date callback.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * One picker layout is reused for both the height and the weight dialogs.
     */
    private View mNumberPickerLayout;
    private NumberPicker mNumberPickerView;

    /**
     * Shown for the whole save; both the timeout path and the completion path dismiss it.
     */
    private ProgressDialog progressDialog;
    private Timer dialogTimer;
    /**
     * False while a save is pending; the timeout sets it once it has shown its notice.
     */
    private boolean eventComplete = false;
    private static final String TAG = ProfileFragment.class.getName();
    /**
     * Request code sent with the system prompt to turn Bluetooth on.
     */
    private static final int REQ_BT_ENABLE = 1;

    //everything is centimeters and kg internally
    private int mNumberTmpStorage = 0;
    /**
     * Labels for 48..91 inches, one per picker value, indexed by inches minus 48; for example, 67
     * is at index 19 and reads 5'7.
     */
    private String[] displayInches = new String[44];
    /**
     * Imperial defaults; onCreateView replaces both when the account uses feet.
     */
    private int heightInches = 67;
    private int weightPounds = 133;

    private String mHeightTitle;
    private String mWeightTitle;

    /**
     * Stores the picked date in the account and updates the button label; the date is saved only
     * with the rest of the form.
     */
    private final DatePickerDialog.OnDateSetListener mBirthdayPickerCallback = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(year, monthOfYear, dayOfMonth);
            mNewAccount.setBirthday(mCalendar.getTime());
            mButBirthday.setText(mDateFormatter.print(mCalendar.getTime().getTime()));
        }
    };

    /**
     * Shared by the height and weight dialogs; the picker value it leaves in mNumberTmpStorage is
     * reset the next time a picker opens.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Runs on the thread that built the fragment. It receives the timeout from TimeoutTask, which
     * fires on the Timer's own thread and must not touch dialogs there.
     */
    private Handler dialogHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 1://dialog timer complete
                    // Ends the timer's thread, which would otherwise wait idle for more tasks.
                    if(dialogTimer!=null){
                        dialogTimer.cancel();
                    }
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    // Only this branch sets eventComplete and each save clears it, so the try-again
                    // notice appears at most once per save.
                    if(!eventComplete){
                        eventComplete=true;
                        if(getActivity()!=null){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.try_again)
                                    .setPositiveButton(R.string.confirm, null)
                                    .show();
                        }else{
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Scheduled once, 20000 ms after a save starts; it only posts message 1, so the dialog work
     * happens on dialogHandler's thread.
     */
    public class TimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = 1;
            dialogHandler.sendMessage(msg);
        }
    }

    /**
     * Handles the completion forwarded by onEvent.
     */
    private Handler eventHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            switch (msg.what) {

                case 1://written to device

                    // Cancelling and clearing the timer first stops a late timeout from closing
                    // things again or showing the try-again notice.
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
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * The title is in the map before anything calls onAttachGetInfo.
     */
    public ProfileFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.account_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are injected, the account is loaded, then every view is filled
        // from it.
        View rootView = inflater.inflate(
                R.layout.fragment_profile, container, false);
        ButterKnife.inject(this, rootView);
        /** Initialization **/
        mUIHandler = new Handler(Looper.getMainLooper(), new HandlerCallback());
        mHandler = new Handler(getActivity().getMainLooper());

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // The key is HISTORY_DEVICE_ADDRESS followed by the current account's email, so each
        // account keeps its own device. An empty email is used when none is stored.
        mHistoryDeviceAddress = prefs.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + prefs.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);

        SegButtonsOnCheckedChanged radioGrpOnChecked = new SegButtonsOnCheckedChanged();
        mSegButGender.setOnCheckedChangeListener(radioGrpOnChecked);
        mSegButHand.setOnCheckedChangeListener(radioGrpOnChecked);

        Locale locale = getResources().getConfiguration().locale;
        // Short date style in the device locale, used for the birthday button label.
        mDateFormatter = DateTimeFormat.shortDate().withLocale(locale);

        /** require database **/
        mNewAccount = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();
        // Titles are read once so the picker dialogs reuse them.
        mHeightTitle = getString(R.string.height);
        mWeightTitle = getString(R.string.weight);
        // Here the stored birthday must already be set. The picker opens on it, and its range runs
        // from 1 January 1930 to the present moment.
        mCalendar.setTime(mNewAccount.getBirthday());
        mBirthdayPickerDialog = new DatePickerDialog(getActivity(), mBirthdayPickerCallback,
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mBirthdayPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        Calendar earliestBirthday=Calendar.getInstance();
        earliestBirthday.set(1930,0,1);
        mBirthdayPickerDialog.getDatePicker().setMinDate(earliestBirthday.getTime().getTime());
        mButBirthday.setText(mDateFormatter.print(mCalendar.getTime().getTime()));
        // Checking a button also fires SegButtonsOnCheckedChanged, which sets the same value
        // again.
        if (mNewAccount.getIsMale()) {
            isMale = true;
            mSegButGender.check(R.id.but_male);
        } else {
            isMale = false;
            mSegButGender.check(R.id.but_female);
        }
        if (mNewAccount.getIsRightHandedness()) {
            isLeft = false;
            mSegButHand.check(R.id.but_right);
        } else {
            isLeft = true;
            mSegButHand.check(R.id.but_left);
        }
        // Any length unit other than UNIT_FEET counts as metric, for height and weight alike.
        boolean isKG=true;
        if (mNewAccount.getLengthUnit().equals(Common.AccountTableDefault.UNIT_FEET)) {
            isKG=false;
        }
        if(isKG) {
            mButWeight.setText(mNewAccount.getWeight() + " kg");
            mButHeight.setText(mNewAccount.getHeight() + " cm");
        }else{
            // Stored cm to the nearest inch, then clamped to 48..91 to match displayInches.
            // For example 170 cm / 2.54 = 66.9, which gives 67, shown as 5'7 FT.
            int heightValue=Math.round(mNewAccount.getHeight()/2.54f);
            if(heightValue>91)heightValue=91;
            else if(heightValue<48)heightValue=48;
            heightInches=heightValue;
            mButHeight.setText( heightValue/12  +"'"+heightValue%12 + " FT");
            // Stored kg to the nearest lb, clamped to 44..333. For example 60 kg / 0.45 =
            // 133.3, which gives 133 lbs.
            int weightValue=Math.round(mNewAccount.getWeight()/0.45f);
            if(weightValue>333)weightValue=333;
            else if(weightValue<44) weightValue=44;
            weightPounds=weightValue;
            mButWeight.setText( weightValue +" lbs");
        }

        // Builds the shared picker before any picker button can be tapped.
        initNumberPickerView();
        mButMoving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a save is still showing its progress dialog.
                if(progressDialog == null || !progressDialog.isShowing()) {

                    progressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.bt_connect),
                            getString(R.string.set_data),
                            true);

                    // Only the name is read back; the email field is shown but never saved.
                    mNewAccount.setName(mEditName.getText().toString());
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    //UI status changed to Moving before connecting
                    Message msg0 = Message.obtain();
                    // CHANGE_NAME is posted before the database update, while END_BT_LINK comes
                    // after it.
                    msg0.what = Common.EventMsgId.MainThread.CHANGE_NAME;
                    EventBus.getDefault().post(msg0);

                    // Copies the radio state into the account just before the update writes it.
                    if (isMale) {
                        mNewAccount.setIsMale(true);
                    } else {
                        mNewAccount.setIsMale(false);
                    }
                    if (isLeft) {
                        mNewAccount.setIsRightHandedness(false);
                    } else {
                        mNewAccount.setIsRightHandedness(true);
                    }

                    // Persists every pending edit, including the picker and birthday changes made
                    // earlier.
                    Common.AccountDB.update(mNewAccount);

                    Message msg = Message.obtain();
                    msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
                    EventBus.getDefault().post(msg);

                    //connect BT
                    try {
                        // Blocks the UI thread for 500 ms between posting END_BT_LINK and checking
                        // the adapter.
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    BluetoothAdapter bluetoothAdapter =
                            ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    // The account is saved either way; only the Bluetooth step depends on the
                    // adapter being on.
                    if (bluetoothAdapter.isEnabled()) {

                        // Daemon timer, so it never keeps the process alive. It runs only when
                        // Bluetooth is already on; the enable-request branch closes the dialog.
                        dialogTimer = new Timer(true);
                        // 20000 ms, so the try-again notice appears 20 s after the save if no
                        // completion arrives first.
                        dialogTimer.schedule(new TimeoutTask(), 20000);
                        // Cleared for each save so that save's timeout can show its notice once.
                        eventComplete = false;

                        // The previous save's connection is released before this one binds anew.
                        if(mServiceBound) {
                            getActivity().unbindService(mBTServiceConnection);
                        }
                        mServiceBound = false;
                        // A fresh connection object each save, so a late callback from the
                        // previous binding never uses this save's object.
                        mBTServiceConnection = new BTServiceConnection();
                        doConnectBTService();
                    } else {
                        // No timer is running on this path, so the dialog is closed here and the
                        // user is asked to turn Bluetooth on.
                        progressDialog.dismiss();
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQ_BT_ENABLE);
                    }
                }
            }
        });

        // Fills displayInches; for example i=48 gives 4'0 and i=91 gives 7'7. That is 44 labels,
        // matching the array size.
        for(int i=48;i<=91;i++){
            displayInches[i-48]= i/12+"'"+i%12;
        }
        // Name and email are shown after the account has been loaded.
        mEditName.setText(mNewAccount.getName());
        mEditEmail.setText(mNewAccount.getEmail());
        return rootView;
    }

    /**
     * Inflated with no parent so an AlertDialog can adopt it. The listener keeps the latest value
     * in mNumberTmpStorage, which the OK handlers read.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getActivity().getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    /**
     * ButterKnife routes all three picker buttons here.
     */
    @OnClick({R.id.but_picker_date_of_birth, R.id.but_picker_height, R.id.but_picker_weight })
    protected void propertyFieldsOnClick(View butView) {
        switch (butView.getId()) {
            case R.id.but_picker_date_of_birth:
                // Opens on the stored birthday when there is one; otherwise on whatever mCalendar
                // holds last.
                if (mNewAccount.getBirthday() != null)  // Default Date
                    mCalendar.setTime(mNewAccount.getBirthday());
                mBirthdayPickerDialog.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                mBirthdayPickerDialog.show();
                break;
            case R.id.but_picker_height:
                // Falls back to 170 cm when the height is null or negative. It is final so the OK
                // handler can compare against it.
                final int height = mNewAccount.getHeight() == null || mNewAccount.getHeight() < 0 ? 170 : mNewAccount.getHeight(); // Default height: 170
                mNumberTmpStorage = height;
                // Re-inflates when the previous dialog still holds the layout, because a View can
                // have only one parent.
                if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null)
                    initNumberPickerView();
                boolean isKG=true;
                if (mNewAccount.getLengthUnit().equals(Common.AccountTableDefault.UNIT_FEET)) {
                    isKG=false;
                }
                int maxValue=230;
                int minValue=120;

                if(!isKG){
                    maxValue=91;
                    minValue=48;
                    mNumberTmpStorage=heightInches;
                    // The labels are set before the range. NumberPicker needs as many labels as
                    // values, and 91-48+1 = 44.
                    mNumberPickerView.setDisplayedValues(displayInches);
                }else{
                    // Labels are cleared in metric mode so the 111 values from 120 to 230 are not
                    // checked against the 44-entry array.
                    mNumberPickerView.setDisplayedValues(null);
                }
                mNumberPickerView.setMinValue(minValue);
                mNumberPickerView.setMaxValue(maxValue);
                if(!isKG){
                    // Imperial mode opens on heightInches, which is the stored height converted
                    // when the view was built or the last inch value picked.
                    mNumberPickerView.setValue(heightInches);
                }else {
                    mNumberPickerView.setValue(height);
                }

                AlertDialog heightPickerDialog = new AlertDialog.Builder(getActivity())
                        .setView(mNumberPickerLayout)
                        .setTitle(mHeightTitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean isKG=true;
                                if (mNewAccount.getLengthUnit().equals(Common.AccountTableDefault.UNIT_FEET)) {
                                    isKG=false;
                                }
                                // Imperial picks are stored as the nearest cm, clamped. For example
                                // 67 in * 2.54 = 170.18, saved as 170 cm and shown as 5'7 FT. The
                                // value shown on opening, when kept, keeps the stored cm, e.g. 171.
                                int tmpHeightStorage=mNumberTmpStorage;
                                if(!isKG){
                                    tmpHeightStorage=tmpHeightStorage==heightInches?height:Math.round(tmpHeightStorage*2.54f);
                                    // Remembers the inch pick so the label and the next opening
                                    // use it instead of converting back from cm.
                                    heightInches=mNumberTmpStorage;
                                    if(tmpHeightStorage>230)tmpHeightStorage=230;
                                    else if(tmpHeightStorage<120)tmpHeightStorage=120;
                                }
                                mNewAccount.setHeight(tmpHeightStorage);
                                if(!isKG){
                                    // The label comes from the table, so 67 in shows 5'7 FT.
                                    mButHeight.setText(displayInches[heightInches-48] + " FT");
                                }else {
                                    // Metric keeps the picked cm unchanged; the range already
                                    // limits it to 120..230.
                                    mButHeight.setText(mNumberTmpStorage + " cm");
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, mOnCancelListener)
                        .create();
                heightPickerDialog.show();
                break;
            case R.id.but_picker_weight:
                // Falls back to 60 kg when the weight is null or negative.
                final int weight = mNewAccount.getWeight() == null || mNewAccount.getWeight() < 0 ? 60 : mNewAccount.getWeight(); // Default weight: 60
                mNumberTmpStorage = weight;
                if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null)
                    initNumberPickerView();
                boolean isKG2=true;
                if (mNewAccount.getLengthUnit().equals(Common.AccountTableDefault.UNIT_FEET)) {
                    isKG2=false;
                }
                // Metric range is 20..150 kg; imperial is 44..333 lbs.
                int maxValue2=150;
                int minValue2=20;

                if(!isKG2){
                    maxValue2=333;
                    minValue2=44;
                    // In imperial mode the picker starts from weightPounds, not from the stored kg.
                    mNumberTmpStorage=weightPounds;

                }
                // No label array is set here, so the weight picker shows plain numbers.
                mNumberPickerView.setMinValue(minValue2);
                mNumberPickerView.setMaxValue(maxValue2);

                if(!isKG2){
                    mNumberPickerView.setValue(weightPounds);
                }else {
                    mNumberPickerView.setValue(weight);
                }

                AlertDialog weightPickerDialog = new AlertDialog.Builder(getActivity())
                        .setView(mNumberPickerLayout)
                        .setTitle(mWeightTitle)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean isKG2=true;
                                if (mNewAccount.getLengthUnit().equals(Common.AccountTableDefault.UNIT_FEET)) {
                                    isKG2=false;
                                }

                                int tmpWeightStorage=mNumberTmpStorage;
                                if(!isKG2){
                                    // The pound pick is kept for the label and the next opening,
                                    // while the account gets kilograms.
                                    weightPounds=tmpWeightStorage;
                                    // Rounds, so 133 lbs * 0.45 = 59.85 is saved as 60 kg,
                                    // clamped to 20..150.
                                    tmpWeightStorage=Math.round(tmpWeightStorage*0.45f);
                                    if(tmpWeightStorage>150)tmpWeightStorage=150;
                                    else if(tmpWeightStorage<20) tmpWeightStorage=20;
                                }
                                mNewAccount.setWeight(tmpWeightStorage);
                                if(!isKG2){
                                    mButWeight.setText(weightPounds +" lbs");
                                }else {
                                    mButWeight.setText(tmpWeightStorage + " kg");
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, mOnCancelListener)
                        .create();
                weightPickerDialog.show();
                break;
        }
    }

    /**
     * Binds when the service is marked started. Otherwise it starts the service with a Messenger
     * whose Handler runs on the calling thread, and the replies drive the steps that follow.
     */
    private void doConnectBTService() {
        Intent intent = new Intent(getActivity(), BluetoothMainService.class);
        if(mServiceStarted){
            getActivity().bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        }else {
            Handler h = new Handler(new ActivityHandlerCallback());
            intent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, new Messenger(h));
            getActivity().startService(intent);
        }
    }

    /**
     * The binder is cast to IBluetoothSession, so the bound service must return a binder of that
     * type.
     */
    private class BTServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // From here on, the refresh thread and device selection can reach the session.
            mBTStubSession = (IBluetoothSession) service;
            if (mBTStubSession != null) {
                Log.d(TAG, "Bluetooth Stub Service Session connected");
                mBTStubSession.retrieveDevice();
            } else {
                Log.w(TAG, "Bluetooth Stub Service Session connected failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Bluetooth Stub Service Session disconnected");
        }
    }

    /**
     * Handles the service's replies through the Messenger. Returning true for every message stops
     * the Handler's own handleMessage from running.
     */
    private class ActivityHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //after service is connected
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    try {
                        // Waits 200 ms on the handler's thread before starting the device refresh.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    //after service connected, scan device
                    BluetoothRefreshThread.create(mBTStubSession, mHandler, getActivity(), 6).start();

                    break;

                // On start-up, the bind is posted to the main looper. Its result goes into
                // mServiceBound, so later unbinds happen only after a successful bind.
                case BluetoothMainService.MessageId.SERVICE_START:
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The reply can come after the screen has gone; nothing is bound then.
                            if(getActivity() == null) {
                                return;
                            }
                            Intent intent = new Intent(getActivity(), BluetoothMainService.class);

                            mServiceBound = getActivity().bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);

                        }
                    });
                    break;

                //device scanned
                case BluetoothMainService.MessageId.BT_NEW_DEVICE:

                    // Matches the scanned device by address. arg1 is its index in the scan, which
                    // is what selectScannedDevice takes.
                    if (mHistoryDeviceAddress != null) {

                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        if (device.getAddress().equals(mHistoryDeviceAddress)) {

                            Log.i(TAG, "Found history device");

                            int index = msg.arg1;
                            if(mBTStubSession != null) {
                                mBTStubSession.selectScannedDevice(index);
                            }
                        }
                    }

                    break;

            }
            return true;
        }
    }

    /**
     * Consumes every message posted to mUIHandler without acting on it.
     */
    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            return true;
        }
    }

    /**
     * To handle selection change
     */
    private class SegButtonsOnCheckedChanged implements RadioGroup.OnCheckedChangeListener {
        /**
         * i is the newly checked button id. Only the four known ids change state, and any other id
         * is ignored.
         */
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (radioGroup.getId()) {
                case R.id.seg_button_gender:
                    switch (i) {
                        case R.id.but_male:
                            isMale = true;
                            break;
                        case R.id.but_female:
                            isMale = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.seg_button_hand:
                    switch (i) {
                        case R.id.but_left:
                            isLeft = true;
                            break;
                        case R.id.but_right:
                            isLeft = false;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by EventBus for posted Message objects while the fragment is registered.
     * EVENT_SET_COMPLETE is forwarded as what=1 so the completion dialogs are shown by
     * eventHandler.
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

    /**
     * Events posted while the fragment is paused are not delivered here.
     */
    @Override
    public void onPause() {
        //should unregister from EventBus
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        // The isRegistered check stops a second registration when resuming.
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Set only once the service's -6 reply has bound the connection; before that there is
        // nothing to unbind.
        if(mServiceBound) {
            getActivity().unbindService(mBTServiceConnection);
        }
        super.onDestroy();
    }
}
