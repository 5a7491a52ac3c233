/*
 * Drives one Bluetooth LE device through a hierarchical Android state machine: adapter on, scan,
 * device choice, GATT connection, service discovery and then command exchange. Requests arrive as
 * messages keyed by MessageId. GATT callbacks and the adapter-state receiver post further messages
 * into the same queue, so transitions run on the machine's looper. BleConnectedState,
 * ServiceDiscoveredState and ReadyCommandState nest under BTConnectedState, so disconnect and stop
 * messages they don't handle reach it. Commands are encoded by the current product helper, written
 * one at a time by a single-thread executor that waits for each write callback, and answered in
 * request order from characteristic notifications through each request's replyTo messenger.
 */
package com.lanralio.freebee.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.bluetooth.BluetoothMainService.MessageId;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Queues;
import com.google.common.collect.Table;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Bluetooth State Machine of finite states for communication with Bluetooth device
  */
public class BluetoothStateMachine extends StateMachine {

    /**
     * These are the Bundle keys for command payloads. KEY through KEY3 hold the first through
     * fourth argument.
     */
    public static final String MESSAGE_PAYLOAD_BUNDLE_KEY = "payload";
    public static final String MESSAGE_PAYLOAD_BUNDLE_KEY1 = "payload1";
    public static final String MESSAGE_PAYLOAD_BUNDLE_KEY2 = "payload2";
    public static final String MESSAGE_PAYLOAD_BUNDLE_KEY3 = "payload3";

    private static final String TAG = BluetoothStateMachine.class.getName();

    private Context mContext;

    /**
     * The machine starts here and returns here on stop or Bluetooth off. It is the initial state
     * but the parent of no other state.
     */
    final BaseState mBaseState = new BaseState();
    private final ReadyState mReadyState = new ReadyState();
    private final ScanningState mScanningState = new ScanningState();
    private final BTConnectedState mBTConnectedState = new BTConnectedState();
    private final BleConnectedState mBleConnectedState = new BleConnectedState();
    private final ServiceDiscoveredState mServiceFoundState = new ServiceDiscoveredState();
    private final ReadyCommandState mReadyCommandState = new ReadyCommandState();
    /**
     * Receives UI events: new scan results, scan stop, device link and command readiness. It stays
     * null until setActivityMessenger is called, and every send to it is skipped while it is null.
     */
    private Messenger mActivityMessenger = null;
    /**
     * Posts to the context's main looper. The connectGatt for CONNECT_BLE runs there rather than
     * on the machine's thread.
     */
    private Handler mUIHandler = null;

    /**
     * Only launchLocator sets this after construction, so only the first call returns true.
     */
    private AtomicBoolean mLocatorFlag = new AtomicBoolean(false);


    private final BluetoothStateBroadcastReceiver mBTStateListener = new BluetoothStateBroadcastReceiver();
    private BluetoothAdapter mBTAdapter;
    /**
     * Set from GATT connection callbacks and cleared by CLOSE_BLE; read through isBleConnected.
     */
    private boolean mBleConnected = false;
    /**
     * True from entering BTConnectedState until ReadyState is entered, the adapter turns off or
     * closeBTConnected is called.
     */
    private boolean mBTConnected = false;
    /**
     * The device chosen by BT_PICK_DEVICE or restored by BT_RETRIEVE_DEVICE; cleared when the
     * adapter turns off.
     */
    private BluetoothDevice mBTDevice;
    /**
     * Holds scan results in arrival order. Each device's index is sent as arg1 of BT_NEW_DEVICE,
     * and BT_PICK_DEVICE later uses that index, so the list must not be reordered between the two.
     * It is cleared at each scan start and when a GATT connects.
     */
    private final List<BluetoothDevice> mBTScannedDevice = new ArrayList<>();
    private BluetoothGatt mBTGatt;
    /**
     * The row is the product UUID table row and the column is CHARACTER_WRITE or CHARACTER_NOTIFY.
     * ServiceDiscoveredState fills it, and ReadyCommandState reads it through a command's
     * uuidTableIndex.
     */
    private final Table<Integer, IProductHelper.AttributeTableColumn, BluetoothGattCharacteristic> mBTCharactersTable = HashBasedTable.create();
    private final BluetoothGattCallback mBTGattCallback = new BTGattCallback();
    /**
     * Supplies the UUID table, command encoding and reply decoding; the constructor fixes it to
     * META_HELPER.
     */
    private IProductHelper mCurrentProduct;
    /**
     * Requests still waiting for a reply, oldest first. Each characteristic notification answers
     * the head, so replies are matched to requests only by order.
     */
    private final ConcurrentLinkedQueue<Message> mBTReadQueue = Queues.newConcurrentLinkedQueue();
    /**
     * With a single thread, queued writes run strictly one after another. onQuitting shuts it down
     * with an interrupt.
     */
    private final ExecutorService mWriteExecutor = Executors.newSingleThreadExecutor();
    /**
     * False while a write is in flight. The write callback sets it back to true, as does every
     * path that closes the GATT, and that releases the busy-wait in the write task.
     */
    private final AtomicBoolean mCanWriteNext = new AtomicBoolean();
    private final AtomicBoolean mNeedReturn = new AtomicBoolean();
    /**
     * Set when the write in flight is rejected or reported failed.
     */
    private final AtomicBoolean mWriteFailed = new AtomicBoolean();
    /**
     * A daemon timer that is replaced before each service discovery. A cancelled Timer cannot
     * schedule again, so each cancel that needs a timer afterwards is followed by a new instance.
     */
    private Timer timer = new Timer(true);
    /**
     * Obtained on each BT_REQUEST_SCAN. When it is null, ScanningState starts neither a scan nor a
     * timeout.
     */
    private BleScannerWrapper.Scanner mBTScanner;

    /**
     * Registers for EventBus events, takes the adapter from the system BluetoothManager and builds
     * the state tree. addState with a second argument makes that state the parent, so unhandled
     * messages climb from ReadyCommand to ServiceDiscovered to BleConnected to BTConnected. start
     * must be called before any message is processed.
     */
    protected BluetoothStateMachine(Looper looper, Context context) {
        super(TAG, looper);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        mContext = context;
        mUIHandler = new Handler(context.getMainLooper());
        mCurrentProduct = Common.Products.META_HELPER;
        mLocatorFlag.set(false);
        final BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = btManager.getAdapter();
        // State transition initialization
        addState(mBaseState);
        addState(mReadyState);
        addState(mScanningState);
        addState(mBTConnectedState);
        addState(mBleConnectedState, mBTConnectedState);
        addState(mServiceFoundState, mBleConnectedState);
        addState(mReadyCommandState, mServiceFoundState);
        setInitialState(mBaseState);
    }

    @Override
    public void start() {
        super.start();
        Log.d(TAG, "Bluetooth State Machine start");
        // If the adapter is already on, no state-change broadcast will announce it, so
        // BT_DEVICE_ON is queued here to move from BaseState to ReadyState.
        if (mBTAdapter.isEnabled())
            sendMessage(MessageId.BT_DEVICE_ON);
    }
    @Override
    protected void onQuitting() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // shutdownNow interrupts a write task sleeping in its wait loop, which makes it leave the
        // loop.
        mWriteExecutor.shutdownNow();
        if (timer!=null)
            timer.cancel();
    }

    public void setActivityMessenger(Messenger messenger){
        this.mActivityMessenger = messenger;
    }


    public boolean launchLocator(){
        // getAndSet returns the previous value: the first call sees false and returns true, and
        // later calls see true and return false, because nothing here resets the flag.
        if (mLocatorFlag.getAndSet(true))
            return false;
        else return true;
    }

    public boolean isBleConnected(){
        return mBleConnected;
    }

    public  boolean isBTConnected(){
        return mBTConnected;
    }

    public void closeBTConnected(){
        // Only the flag is cleared; the machine's state and the GATT are left as they are.
        mBTConnected = false;
    }

    public BroadcastReceiver getBTStateReceiver(){
        // This class hands the receiver out rather than registering it itself; the caller
        // registers it for ACTION_STATE_CHANGED.
        return mBTStateListener;
    }

    /**
     * EventBus delivers posted Message events here. END_BT_LINK closes the GATT and frees the
     * write slot so that a write task waiting for its callback can finish; the state is not
     * changed here.
     */
    public void onEvent(Message msg){
        switch (msg.what){
            case Common.EventMsgId.MainThread.END_BT_LINK:
                mCanWriteNext.set(true);
                if (mBTGatt != null){
                     mBTGatt.close();
                     mBTGatt = null;
                }
                break;
        }
    }

    /**
     * Called by the Bluetooth stack. It turns connection, discovery and data results into flags,
     * queue updates and messages, so that transitions still run on the machine's own thread.
     */
    private final class BTGattCallback extends BluetoothGattCallback{
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, " enter Gatt Connected");
                    mBleConnected = true;
                    // Once a link exists the old scan indices are dropped, so a later pick must
                    // come from a new scan.
                    mBTScannedDevice.clear();
                    sendMessage(MessageId.BLE_CONNECTED);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                // DISCONNECTING is treated as already lost, so the disconnect is handled before
                // the link actually closes.
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG, " enter Gatt Disconnected");
                    mBleConnected = false;
                    sendMessage(MessageId.BLE_DISCONNECTED);
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Success cancels the timer so no reconnect task scheduled on it runs. Failure only
            // logs and leaves the machine in BleConnectedState.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (timer!=null)
                    timer.cancel();
                sendMessage(MessageId.BT_SERVICE_SCANNED);
            } else {
                Log.e(TAG, "Service scan failed");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // mNeedReturn stays set while any request still waits for its reply, so a command that
            // needs no reply does not make the pending replies be dropped.
            if (mNeedReturn.get()){

                String debugStr = "Notify raw data: ";
                for (byte aValue : characteristic.getValue()) {
                    debugStr += aValue + " ";
                }
                Log.d(TAG, debugStr);

                // Each notification removes exactly one request, the oldest. With an empty queue,
                // poll returns null and the notification is dropped. A request without replyTo is
                // consumed silently. Otherwise the reply carries obj decoded by dataFilter for the
                // request's what.
                Message headMsg = mBTReadQueue.poll();
                if (headMsg!=null && headMsg.replyTo != null){
                    Log.d(TAG, "Reply messenger hash: "+ headMsg.replyTo.hashCode());
                    Message replyMsg = new Message();
                    // copyFrom carries what, arg1, arg2 and the Bundle over, so the requester can
                    // tell which request this answers. Only obj is replaced.
                    replyMsg.copyFrom(headMsg);
                    replyMsg.obj = mCurrentProduct.dataFilter(replyMsg.what, characteristic.getValue());
                    try{
                        headMsg.replyTo.send(replyMsg);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Send reply failed. Message.what= " + headMsg.what);
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed status marks the write as failed, which makes the write task drop its
            // queued reply request. The slot is still freed so the next write can go.
            if (status != BluetoothGatt.GATT_SUCCESS){
                Log.e(TAG, "onCharacteristicWrite failed. status= " + status);
                mWriteFailed.set(true);
                mCanWriteNext.set(true);
            } else {
                String debugStr = "Write raw data: ";
                for (byte aValue : characteristic.getValue()) {
                    debugStr += aValue + " ";
                }
                Log.d(TAG, debugStr);
                mCanWriteNext.set(true);
            }
        }
    }

    /**
     * Reads the adapter's current state instead of the intent's extra. STATE_TURNING_ON and any
     * other state are ignored.
     */
    private final class BluetoothStateBroadcastReceiver extends BroadcastReceiver{
        private final String TAG = BluetoothStateBroadcastReceiver.class.getName();
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){

                int state = mBTAdapter.getState();

                switch (state){
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Receive bluetooth turn on");
                        sendMessage(MessageId.BT_DEVICE_ON);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "Receive bluetooth turn off");
                        // Turning off counts as off at once. The device is forgotten, so after
                        // Bluetooth returns a device must be picked or retrieved again.
                        mBTDevice = null;
                        mBTConnected = false;
                        sendMessage(MessageId.BT_DISCONNECTED);
                }
            }

        }
    }

    /**
     * On a bond state change this opens a GATT to mBTDevice with autoConnect off.
     * BTConnectedState's exit unregisters it and ignores the error when it was not registered.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")){
                BluetoothDevice aDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                aDevice.getAddress();
                aDevice.getBondState();
                mBTGatt = mBTDevice.connectGatt(mContext, false, mBTGattCallback);
            }
        }
    };

    /**
     * The idle state with no link. It waits for the adapter to turn on and is where SERVICE_STOP
     * is finally carried out. It reports every message as handled, including unexpected ones,
     * which are only logged.
     */
    private  class BaseState extends State {
        @Override
        public void enter() {
            Log.d(TAG, "Enter BaseState");
        }

        @Override
        public void exit() {
            Log.d(TAG, "Exit BaseState");
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what){
                case MessageId.BT_DEVICE_ON:
                    transitionTo(mReadyState);
                    break;
                case MessageId.SERVICE_STOP:
                    if (mBTGatt != null){
                        Log.d(TAG, "Enter CLOSE SERVICE");
                        mBTGatt.close();
                        mBTGatt = null;
                    }
                    // quit ends the machine after this message. onQuitting then releases EventBus,
                    // the executor and the timer.
                    quit();
                    break;
                // A Bluetooth-off or start request needs nothing while idle.
                case MessageId.BT_DISCONNECTED:
                case MessageId.SERVICE_START:
                    break;
                default:
                    Log.w(TAG, "Unexpected message on BaseState. what= " + msg.what);
            }
            return HANDLED;
        }
    }

    /**
     * Scans for up to SCANNING_TIMEOUT milliseconds (10 seconds) and reports each matching device
     * to the UI. Any message it doesn't handle is deferred and the machine goes back to
     * ReadyState. A deferred message goes to the front of the queue on the next transition, so
     * ReadyState processes it first.
     */
    private class ScanningState extends State{
        private final String TAG = ScanningState.class.getName();
        private final int SCANNING_TIMEOUT = 10000;
        @Override
        public void enter() {
            Log.d(TAG, "Enter ScanningState");
            if (mBTScanner != null){
                // The scan filter takes service UUIDs from both the _R and the primary columns of
                // the product table, so devices advertising either one are found.
                List<UUID> serviceUUIDs = new ArrayList<>(mCurrentProduct.getUUIDTable()
                        .column(IProductHelper.AttributeTableColumn.SERVICE_R).values());
                serviceUUIDs.addAll(mCurrentProduct.getUUIDTable()
                        .column(IProductHelper.AttributeTableColumn.SERVICE).values());
                mBTScannedDevice.clear();
                mBTScanner.startScan(new BleScannerWrapper.ScanCallback() {
                    @Override
                    public void onResult(BluetoothDevice device) {
                        String deviceName = device.getName();
                        Log.d(TAG, "Discover device: " + deviceName);
                        // Only named devices whose name contains freebee, in any letter case, are
                        // kept; unnamed devices are logged and dropped.
                        if ( deviceName != null &&
                                deviceName.toLowerCase().contains("freebee") ) {
                            // The index is taken before adding, so it is the device's position in
                            // mBTScannedDevice. For example, the third match gets arg1 = 2.
                            final int index = mBTScannedDevice.size();
                            mBTScannedDevice.add(device);
                            if (mActivityMessenger != null) {
                                Message msg = Message.obtain();
                                msg.what = MessageId.BT_NEW_DEVICE;
                                msg.obj = device;
                                msg.arg1 = index;
                                try {
                                    mActivityMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onScanError(int errorCode) {
                        Log.e(TAG, "Scanning error, error code: " + errorCode);
                        // Posted as -32, so the transition is made on the state machine's thread.
                        sendMessage(MessageId.BT_ABORT);
                    }
                }, serviceUUIDs);
                // The timeout is posted only when a scan actually started. If the scan ends by
                // another route, exit removes the pending -128, so it cannot end a later scan.
                sendMessageDelayed(MessageId.BT_STOP_SCAN, SCANNING_TIMEOUT);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what){
                case MessageId.BLE_CONNECTED:
                    transitionTo(mBleConnectedState);
                    break;
                case MessageId.BT_PICK_DEVICE:
                    if (mBTScanner != null)
                        mBTScanner.stopScan();
                    // ReadyState owns device selection, so the pick is stopped here, deferred and
                    // then replayed there.
                    deferMessage(msg);
                    transitionTo(mReadyState);
                    break;
                case MessageId.BT_STOP_SCAN:
                    if (mBTScanner != null)
                        mBTScanner.stopScan();
                    // The UI gets the same BT_STOP_SCAN id to learn that the scan is over, whether
                    // it ended by timeout or by request.
                    if (mActivityMessenger != null){
                        Message uimsg = Message.obtain();
                        uimsg.what = msg.what;
                        try {
                            mActivityMessenger.send(uimsg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    removeMessages(MessageId.BT_STOP_SCAN);
                    transitionTo(mReadyState);
                    break;
                case MessageId.BT_ABORT:
                    transitionTo(mReadyState);
                    break;
                default:
                    deferMessage(msg);
                    transitionTo(mReadyState);
            }
            return HANDLED;
        }

        @Override
        public void exit() {
            Log.d(TAG, "Leave ScanningState");
            removeMessages(MessageId.BT_STOP_SCAN);
        }
    }

    /**
     * The adapter is on but there is no device link. From here a scan can be started, a device
     * picked from the scan list or the last device for the current account restored. The last two
     * defer BT_CONNECTED so that BTConnectedState reports the link to the UI right after entry.
     */
    private class ReadyState extends State{

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what){
                case MessageId.BT_REQUEST_SCAN:
                    Log.d(TAG, "Request scanning");
                    // A new scanner is taken on each request. ScanningState skips scanning if this
                    // returns null.
                    mBTScanner = BleScannerWrapper.getScanner(mBTAdapter);
                    transitionTo(mScanningState);
                    break;
                case MessageId.BT_RETRIEVE_DEVICE:
                    Log.d(TAG, "Bluetooth retrieve device");
                    try {
                        String historyDevice ;
                    SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
                    // The stored address is keyed per account: the HISTORY_DEVICE_ADDRESS key with
                    // the current account email appended, or with nothing appended when no email
                    // is stored. When no address was saved, null is passed on.
                    historyDevice= prefs.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + prefs.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);
                    // If this or anything before it throws, the catch below swallows it and the
                    // machine stays in ReadyState without a reply to the sender.
                    mBTDevice = mBTAdapter.getRemoteDevice(historyDevice);
                    deferMessage(obtainMessage(MessageId.BT_CONNECTED));
                    transitionTo(mBTConnectedState);
                    } catch(Exception e){}
                    break;
                case MessageId.BT_PICK_DEVICE:
                    Log.d(TAG, "Bluetooth pick device");
                    final int deviceIndex = msg.arg1;
                    try{
                        // arg1 must be an index from a BT_NEW_DEVICE of the latest scan. An
                        // out-of-range index is logged and nothing changes.
                        mBTDevice = mBTScannedDevice.get(deviceIndex);
                        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
                        // The address is saved under the same per-account key that
                        // BT_RETRIEVE_DEVICE reads.
                        settings.edit().putString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), mBTDevice.getAddress()).apply();
                        deferMessage(obtainMessage(MessageId.BT_CONNECTED));
                        transitionTo(mBTConnectedState);
                    }catch (IndexOutOfBoundsException e){
                        Log.e(TAG, "No such device index: " + deviceIndex);
                    }
                    break;
                case MessageId.CONNECT_BLE:
                    // With no device link, a BLE connect request is answered at once with
                    // BT_DISCONNECTED, so the requester isn't left waiting.
                    if(msg.replyTo!=null) {
                        final Message reply = Message.obtain();
                        reply.what = MessageId.BT_DISCONNECTED;
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A close request is passed on to BaseState, which quits.
                case MessageId.SERVICE_STOP:
                    deferMessage(msg);
                    transitionTo(mBaseState);
                    break;
                // ScanningState's exit removes a pending scan timeout, so a -128 here is ignored.
                case MessageId.BT_STOP_SCAN:
                    break;
                default:
                    Log.d(TAG, "ReadyState Unexpected message: " + msg.what);
            }
            return HANDLED;
        }

        @Override
        public void enter() {
            Log.d(TAG, "Enter ReadyState");
            // Arriving here from any other state marks the device link as gone.
            mBTConnected = false;
        }

        @Override
        public void exit() {
            Log.d(TAG, "Leave ReadyState");
        }
    }

    /**
     * A device is chosen but no GATT is usable yet. It is also the ancestor of every connected
     * state, so it handles disconnects, stops and BLE_CONNECTED for all of them.
     */
    private class  BTConnectedState extends State{

        @Override
        public void enter() {
            Log.d(TAG, "Enter BT Connect State");
            mBTConnected = true;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MessageId.CONNECT_BLE:
                    Log.d(TAG, "Enter BT Connect State CONNECT_BLE");
                    if (mBTDevice != null)   {
                        Log.d(TAG, "Enter BT Connect State CONNECT_BLE NOT NULL");
                        // connectGatt runs on the main looper with autoConnect off, and mBTGatt is
                        // assigned there. The callback's BLE_CONNECTED then leads to
                        // BleConnectedState. A CONNECT_BLE with no device does nothing.
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mBTDevice.getBondState() ==  BluetoothDevice.BOND_NONE){
                                    mBTGatt = mBTDevice.connectGatt(mContext, false, mBTGattCallback);
                                } else {
                                    mBTGatt = mBTDevice.connectGatt(mContext, false, mBTGattCallback);
                                }

                            }
                        });
                    }
                    break;
               // This case falls through on purpose. The GATT is closed and the queues are reset
               // as for a disconnect, and then the transition to BaseState replays the deferred
               // SERVICE_STOP there.
               case MessageId.SERVICE_STOP:
                    // BaseState then quits.
                    deferMessage(msg);
               case MessageId.BT_DISCONNECTED:
               // A dropped link (-16) stays here, where the next connectBle (-24) opens a new GATT.
               case MessageId.BLE_DISCONNECTED:
                    // Closing frees the write slot and drops every pending reply request, because
                    // a closed GATT delivers no notification to answer them.
                    if (mBTGatt != null){
                        mBTGatt.close();
                        mBTGatt = null;
                    }
                    mCanWriteNext.set(true);
                    mBTReadQueue.clear();
                    // Only a BLE drop stays on the device link, leaving any child state. Bluetooth
                    // off and stop go to BaseState.
                    transitionTo(msg.what == MessageId.BLE_DISCONNECTED ? mBTConnectedState : mBaseState);
                    break;
                case MessageId.BLE_CONNECTED:
                    transitionTo(mBleConnectedState);
                    break;
                case MessageId.BT_CONNECTED:
                    // This arrives as the message deferred by ReadyState's pick or retrieve, so
                    // the UI learns of the link right after entry.
                    if (mActivityMessenger != null){
                        Message m = Message.obtain();
                        m.what = MessageId.BT_CONNECTED;
                        try{
                            mActivityMessenger.send(m);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown msg in BTConnected state: " + msg.what);
                    break;
            }
            return HANDLED;
        }

        @Override
        public void exit() {
            // unregisterReceiver throws for a receiver that is not registered; that error is
            // ignored.
            try {
                mContext.unregisterReceiver(mBluetoothReceiver);
            } catch (Exception e){

            }
            Log.d(TAG, "Leave BT Connect State");
        }
    }

    /**
     * A GATT exists and its services are being discovered. Only BT_SERVICE_SCANNED is handled
     * here; returning false for the rest passes them to BTConnectedState.
     */
    private class BleConnectedState extends State {
        @Override
        public boolean processMessage(Message msg) {
            boolean handled = false;

            switch ( msg.what ) {

                case MessageId.BT_SERVICE_SCANNED:
                    transitionTo(mServiceFoundState);
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
        @Override
        public void enter() {
            Log.d(TAG, "Enter ConnectedState mGatt " + mBTGatt);
            // Both branches put in a new daemon timer before discovery. With no GATT, for example
            // after ServiceDiscoveredState found no match and closed it, a new GATT is opened with
            // autoConnect on and discovery is requested at once.
            if (mBTGatt != null){
                if (timer!=null)
                    timer.cancel();
                timer = new Timer(true);

                mBTGatt.discoverServices();
            } else {
                if (timer!=null)
                    timer.cancel();
                mBTGatt = mBTDevice.connectGatt(mContext, true, mBTGattCallback);
                timer = new Timer(true);
                mBTGatt.discoverServices();
            }}
        @Override
        public void exit() {
            Log.d(TAG, "Leave ConnectedState");
        }
    }

    /**
     * Maps the product's UUID table onto the discovered services. For each table row it checks the
     * primary and the _R service, stores any write and notify characteristics under that row and
     * turns on local notifications for notify characteristics. All messages are passed to the
     * parent states.
     */
    private class ServiceDiscoveredState extends State {
        @Override
        public boolean processMessage(Message msg) {
            return NOT_HANDLED;
        }
        @Override
        public void enter() {
            if (timer!=null)
                timer.cancel();
            Log.d(TAG, "Enter ServiceDiscoveredState");
            final Table<Integer, IProductHelper.AttributeTableColumn, UUID> uuidTable = mCurrentProduct.getUUIDTable();
            BluetoothGattService service;
            boolean isMatch = false;
            for ( int uuidIndex : uuidTable.rowKeySet() ) {
                UUID serviceUUID = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.SERVICE);
                UUID serviceUUID_R = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.SERVICE_R);
                // Without a GATT the loop stops early and isMatch stays false.
                if (mBTGatt == null)
                    break;
                List<BluetoothGattService> allServices = mBTGatt.getServices();
                for (BluetoothGattService aService: allServices){
                    Log.i("get services", "service :  " + aService.getUuid().toString());
                }
                // getService returns null for a service the device lacks, so a row may match only
                // one of its two services.
                service =  mBTGatt.getService(serviceUUID);
                if ( service != null ) {
                    UUID characterUUID = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_WRITE);
                    service.getCharacteristics();
                    BluetoothGattCharacteristic character = service.getCharacteristic(characterUUID);
                    if ( character != null ) {
                        isMatch = true;
                        Log.d(TAG, "Add character: " + characterUUID.toString());
                        Log.d(TAG, "UUID table index= " + uuidIndex);
                        mBTCharactersTable.put(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_WRITE, character);
                    }
                    characterUUID = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_NOTIFY);
                    character = service.getCharacteristic(characterUUID);
                    if ( character != null ) {
                        isMatch = true;
                        Log.d(TAG, "Add notify character: " + characterUUID.toString());
                        Log.d(TAG, "UUID table index= " + uuidIndex);
                        mBTCharactersTable.put(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_NOTIFY, character);
                        mBTGatt.setCharacteristicNotification(character, true);
                    }
                }
                service = mBTGatt.getService(serviceUUID_R);
                if (service != null) {
                    // Characteristics from the _R service are stored in the same CHARACTER_WRITE
                    // and CHARACTER_NOTIFY columns. If both services match one row, the _R ones
                    // replace the primary ones.
                    UUID characterUUID = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_WRITE_R);
                    service.getCharacteristics();
                    BluetoothGattCharacteristic character = service.getCharacteristic(characterUUID);
                    if ( character != null ) {
                        isMatch = true;
                        Log.d(TAG, "Add character: " + characterUUID.toString());
                        Log.d(TAG, "UUID table index= " + uuidIndex);
                        mBTCharactersTable.put(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_WRITE, character);
                    }
                    characterUUID = uuidTable.get(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_NOTIFY_R);
                    character = service.getCharacteristic(characterUUID);
                    if ( character != null ) {
                        isMatch = true;
                        Log.d(TAG, "Add notify character: " + characterUUID.toString());
                        Log.d(TAG, "UUID table index= " + uuidIndex);
                        mBTCharactersTable.put(uuidIndex, IProductHelper.AttributeTableColumn.CHARACTER_NOTIFY, character);
                        mBTGatt.setCharacteristicNotification(character, true);
                    }
                }
            }
            // One characteristic of either kind in any row is enough to count as a match.
            if ( isMatch ) {
                transitionTo(mReadyCommandState);
            } else {
                // With no match, the GATT is closed, the machine's thread sleeps half a second and
                // BleConnectedState is left and entered again. Its enter then opens a new GATT
                // with autoConnect on, because mBTGatt is now null.
                Log.d(TAG, "Enter BT Close Ready");
                mBTGatt.close();
                mBTGatt = null;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                transitionTo(mBleConnectedState);
            }
        }
        @Override
        public void exit() {
            Log.d(TAG, "Leave ServiceDiscoveredState");
        }
    }

    /**
     * Services are matched. Each command message is encoded by the product helper from its Bundle
     * arguments and queued for writing. Disconnect and stop messages go up to the parent states.
     * Every other message is handled here, and unknown ones are only logged.
     */
    private class ReadyCommandState extends State {

        @Override
        public boolean processMessage(Message msg) {
            try {
                IProductHelper.CommandEntity commandEntity = null;
                Log.d(TAG, "Get command: " + msg.what);
                switch ( msg.what ) {

                    case MessageId.BT_CMD_GET_SLEEP_INTERVAL_DATA:
                        // Arguments come from the Bundle keys, and a missing key reads as 0
                        // because Bundle getters default to 0. ArrayUtils.toArray wraps the values
                        // in a boxed array; commands without arguments pass null.
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getInt(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_SET_REMINDER:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY),
                                                   msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY1)));
                        break;
                    case MessageId.BT_CMD_GET_SLEEP_LATEST_INTERVAL_INDEX:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_SET_WALK_GOAL:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_GET_HISTORY_DATA_D0:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_SET_BASIC_DATA:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY),
                                                   msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY1),
                                                   msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY2),
                                                   msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY3)));
                        break;
                    case MessageId.BT_CMD_GET_HISTORY_DATA_C1:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_LOCATOR_SET_CANCEL:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_GET_NOW_WALK_DATA:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_GET_HISTORY_DATA_C0:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_LOCATOR_SET:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_GET_RUN_INTERVAL_DATA:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getInt(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_EVENT_GET:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_GET_RUN_INTERVAL:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getInt(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.CLOSE_BLE:
                        // This closes the GATT and goes back to BTConnectedState, where the next
                        // connectBle (-24) opens a new one. The write flag is released so that a
                        // pending write task does not stay blocked.
                        if (mBTGatt != null){
                            Log.d(TAG, "Enter CLOSE CLOSE");
                            mBTGatt.close();
                            mBleConnected = false;
                            mBTGatt = null;
                            mCanWriteNext.set(true);
                        }
                        // The reply queue is cleared and the transition made even when no GATT was
                        // open.
                        mBTReadQueue.clear();
                        transitionTo(mBTConnectedState);
                        break;
                    case MessageId.BT_CMD_EVENT_SET_CANCEL:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_GET_RUN_INDEX:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_SET_TIME_MODE:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.BT_CMD_EVENT_SET_START:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    // These are passed up through ServiceDiscoveredState and BleConnectedState to
                    // BTConnectedState, which moves to BaseState for -12 and -8 and closes the
                    // dropped link for -16.
                    case MessageId.BLE_DISCONNECTED:
                    case MessageId.SERVICE_STOP:
                    case MessageId.BT_DISCONNECTED:
                        return NOT_HANDLED;
                    case MessageId.BT_CMD_GET_BATTERY_INFO:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what, null);
                        break;
                    case MessageId.BT_CMD_SET_TIME:
                        commandEntity = mCurrentProduct.encodeCommand(msg.what,
                                ArrayUtils.toArray(msg.getData().getLong(MESSAGE_PAYLOAD_BUNDLE_KEY)));
                        break;
                    case MessageId.SERVICE_START:
                        return HANDLED;


                    default:
                        Log.w(TAG, "Unrecognized command, msg.what= " + msg.what);
                        break;
                }

                // Only an encoded command is written; CLOSE_BLE and unrecognized messages leave
                // commandEntity null.
                if ( commandEntity != null ) {

                    // Commands always write through the CHARACTER_WRITE column, so a
                    // characteristic found under either the primary or the _R service is used the
                    // same way. Discovery may have matched only a notify characteristic.
                    final BluetoothGattCharacteristic characterSender = mBTCharactersTable.get(commandEntity.uuidTableIndex, IProductHelper.AttributeTableColumn.CHARACTER_WRITE);
                    if (characterSender == null) {
                        Log.e(TAG, "No write characteristic. Message.what= " + msg.what);
                        return HANDLED;
                    }
                    // The value is set by the write task itself, as commands share the
                    // characteristic.
                    final byte[] rawCommand = commandEntity.rawCommand;
                    final Message msgRead = new Message();
                    // Example: A needs a reply, so the queue becomes [A] and the flag is true. B
                    // needs none, so the flag stays true while A is still queued. If A's reply had
                    // already arrived, B would set the flag false.
                    if (MessageId.cmdNeedReturn(msg.what)) {
                        mNeedReturn.set(true);
                        msgRead.copyFrom(msg);
                        mBTReadQueue.add(msgRead);

                    } else {
                        mNeedReturn.set(!mBTReadQueue.isEmpty());
                    }
                    // The write task and the reply queue get their own copies because the Looper
                    // recycles the incoming Message after processMessage returns.
                    final Message msgWrite = new Message();
                    msgWrite.copyFrom(msg);
                    mWriteExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the executor thread. The slot is taken and the failure
                            // flag reset before writing, so only this write's outcome sets them.
                            mCanWriteNext.set(false);
                            mWriteFailed.set(false);
                            Log.d(TAG, "Next command: " + msgWrite.what);
                            characterSender.setValue(rawCommand);
                            // When writeCharacteristic returns false no write callback will
                            // follow, so the wait loop is skipped and the next task runs at once.
                            // A close may have released the GATT since the command was queued.
                            final BluetoothGatt gatt = mBTGatt;
                            if (gatt != null && gatt.writeCharacteristic(characterSender)){
                                Log.i(TAG, "Command standby..."); //TODO Find appropriate wait interval
                                // Polls every 10 ms until the write callback, a close or an
                                // end-of-link event frees the slot. An interrupt from shutdownNow
                                // also ends the wait.
                                while (!mCanWriteNext.get()){
                                    try {
                                        Thread.sleep(10);
                                        continue;
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                                Log.i(TAG,"Next command");
                            } else {
                                Log.e(TAG, "Dispatch writing message failed. Message.what= " + msgWrite.what);
                                mWriteFailed.set(true);
                            }
                            // A command that never reached the device gets no reply, so its
                            // request leaves the reply queue.
                            if (mWriteFailed.get())
                                mBTReadQueue.remove(msgRead);
                        }
                    });
                }
            } catch (IllegalArgumentException e){
                // An IllegalArgumentException from encoding or from reading the arguments is only
                // logged; the message still counts as handled.
                Log.e(TAG, "Bluetooth message format seems to be wrong");
                e.printStackTrace();
            }

            return HANDLED;
        }
        @Override
        public void enter() {
            Log.d(TAG, "Enter ReadyCommandState");
            // The UI is sent BLE_CONNECTED only here, after services matched, not when the GATT
            // first connects.
            if (mActivityMessenger != null ){
                Message m = Message.obtain();
                m.what = MessageId.BLE_CONNECTED;
                try {
                    mActivityMessenger.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void exit() {
            Log.d(TAG, "Leave ReadyCommandState");
        }
    }
     /**
      * Runs on the timer's thread. It cancels the current timer, reopens the GATT to mBTDevice
      * with autoConnect on, schedules another copy of itself 10 seconds later on a new timer and
      * requests discovery. It repeats until a cancel of timer elsewhere stops it, such as a
      * successful discovery or entering ServiceDiscoveredState.
      */
     public class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            if (timer!=null)
                timer.cancel();
            if (mBTGatt != null) {
                Log.d(TAG, "Enter CLOSE Timer");
                mBTGatt.close();
            }
            mBTGatt = null;
            mBTGatt = mBTDevice.connectGatt(mContext, true, mBTGattCallback);
            timer = new Timer(true);
            timer.schedule(new ReconnectTimerTask(), 10000);
            mBTGatt.discoverServices();
        }
    }
}
