/*
 * Lets the user find a nearby device over Bluetooth and pick one, then opens the main screen once
 * it connects. onCreate starts the Bluetooth service with a Messenger that wraps a handler whose
 * callback is the list adapter, so service messages land in the adapter's handleMessage on the
 * main thread. A start message triggers a delayed bind; once bound, the activity opens its own
 * session and requests a scan if Bluetooth is on. New-device messages fill an index table, which
 * is regrouped by name into a list of headers and rows. A remembered address, a tap or a single
 * result at scan end picks the device, and a connected message hands over to the main screen after
 * a delay.
 */
package com.lanralio.freebee;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also the swipe-to-refresh listener: a pull gesture calls onRefresh, which shows the spinner and
 * asks the session for a scan.
 */
public class BluetoothScanningActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = BluetoothScanningActivity.class.getName();

  /**
   * Request code that matches the enable-Bluetooth prompt to its answer in onActivityResult.
   */
  private final int BT_ENABLE_REQ_CODE = 1;

  private Intent mBTServiceIntent;
  /**
   * True if the adapter was on at start or the user accepted the prompt; it gates the automatic
   * scan in onServiceConnected.
   */
  private boolean mIsBTEnabled = false;
  /**
   * Set only when the delayed bind runs, so onDestroy unbinds only a connection that was actually
   * bound.
   */
  private boolean mIsBound = false;
  private final ServiceConnection mBTServiceConnection = new ServiceConnectionCallback();
  /**
   * Holds the session returned by newSession, not the raw binder. It is null before binding and
   * after a disconnect, which onRefresh checks.
   */
  private IBluetoothSession mBTSession = null;
  /**
   * Addresses already listed, used to skip repeat reports of a device until a service start
   * message clears the set.
   */
  private final Set<String> mDeviceAddressSet = new HashSet<>();
  /**
   * Runs on the main thread's looper, delivering service messages to the list adapter and running
   * the delayed screen changes.
   */
  private Handler mUIHandler;

  /**
   * Read for the remembered device address, which is keyed by the current account's email.
   */
  SharedPreferences mSettings;

  @InjectView(R.id.list_view_scanned_device)
  ListView mListScannedDevice;

  @InjectView(R.id.layout_bt_scan_refresher)
  SwipeRefreshLayout mLayoutSwipeRefresh;

  @InjectView(R.id.layout_chosen_product)
  View mLayoutProductChosen;

  @InjectView(R.id.img_product_chosen)
  ImageView mImgProductChosen;

  @InjectView(R.id.text_product_chosen)
  TextView mTextProductChosen;

  @InjectView(R.id.text_product_chosen_address)
  TextView mTextProductChosenAddress;

  @InjectView(R.id.text_connect_title)
  TextView mTextTitle;
  @InjectView(R.id.but_ask_buy)
  Button mBtnBuy;

  @InjectView(R.id.text_connect_find)
  TextView vTextFind;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bluetooth_scanning);
    // Must come right after setContentView: the injected fields stay null until then, and they are
    // used just below.
    ButterKnife.inject(this);

    ScannedDeviceListAdapter listAdapter = new ScannedDeviceListAdapter();
    mListScannedDevice.setAdapter(listAdapter);
    mListScannedDevice.setOnItemClickListener(listAdapter);
    mLayoutSwipeRefresh.setOnRefreshListener(this);
    mLayoutSwipeRefresh.setColorSchemeResources(R.color.theme_light_blue, R.color.theme_dark_gray);
    // The adapter is the handler's callback, so every message sent to this handler reaches
    // ScannedDeviceListAdapter.handleMessage.
    mUIHandler = new Handler(listAdapter);

    mSettings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

    // Start BluetoothMainService
    mBTServiceIntent = new Intent(this, BluetoothMainService.class);
    // Passing the messenger in the start intent gives the service a way to reach the handler
    // before any session is bound.
    Messenger uiMessenger = new Messenger(mUIHandler);
    mBTServiceIntent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY, uiMessenger);
    startService(mBTServiceIntent);

    // Prompt the user to start Bluetooth
    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter btAdapter = btManager.getAdapter();
    mIsBTEnabled = btAdapter.isEnabled();
    // If Bluetooth is off, the system prompt is shown; onActivityResult handles the answer and
    // starts the scan once Bluetooth is on.
    if (!mIsBTEnabled)
    {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableIntent, BT_ENABLE_REQ_CODE);
    }

    mLayoutSwipeRefresh.setProgressBackgroundColorSchemeColor(0x88FFFFFF);

    // Clear previously scanned devices
    mDeviceAddressSet.clear();

    // The buy button appears only when a scan ends with nothing found. Its dialog offers a rescan
    // or, after 500 ms, a jump to the main screen.
    mBtnBuy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(BluetoothScanningActivity.this)
                .setMessage(R.string.not_found)
                .setNegativeButton(R.string.rescan, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    mBTSession.requestScan();
                    // Hiding the button and showing the spinner restores the scanning state until
                    // the next stop-scan message.
                    mBtnBuy.setVisibility(View.INVISIBLE);
                    mLayoutSwipeRefresh.setRefreshing(true);
                  }
                })
                .setPositiveButton(R.string.preview, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    mUIHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        Intent intent = new Intent(getApplication(), MainActivity.class);
                        // Clearing the task removes this activity from the back stack, so going
                        // back from the main screen does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra(Common.INTENT_EXTRA_SERVICE_STARTED, true);
                        startActivity(intent);
                      }
                    }, 500);
                  }
                }).show();
      }
    });
    // Starts hidden; handleMessage shows it when a scan ends with an empty result.
    mBtnBuy.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case (BT_ENABLE_REQ_CODE): {
        // Declining re-issues the prompt, so the user is asked again each time until Bluetooth is
        // enabled.
        if (resultCode != Activity.RESULT_OK) {
          Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableIntent, BT_ENABLE_REQ_CODE);
        }
        else {
          mIsBTEnabled = true;
          // If the session is not bound yet, onServiceConnected starts the scan instead, because
          // mIsBTEnabled is now true.
          if (mBTSession != null)
            onRefresh();
        }
      }
      break;

      default:
        break;
    }
  }

  @Override
  public void onRefresh() {
    // The spinner shows even when no session exists yet; the stop-scan message turns it off.
    mLayoutSwipeRefresh.setRefreshing(true);
    Log.d(TAG, "Refreshing...");
    // Before the session is bound, onServiceConnected starts the scan.
    if (mBTSession != null)
      mBTSession.requestScan();
  }

  public void onAskProductClick(View v) {
  }

  @Override
  public void onDestroy() {
    // unbindService throws for a connection that was never bound.
    if (mIsBound)
      unbindService(mBTServiceConnection);
    super.onDestroy();
  }

  private class ServiceConnectionCallback implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service's binder is the session interface itself. newSession then gives this activity
      // its own session, tied to the handler's messenger, and replaces the field with it.
      mBTSession = (IBluetoothSession) binder;
      if (mBTSession != null) {
        mBTSession = mBTSession.newSession(new Messenger(mUIHandler));
        Log.i(TAG, "IBluetoothSession bound");

        // While Bluetooth is still off, the scan waits for onActivityResult.
        if (mIsBTEnabled)
          onRefresh();
      } else {
        Log.w(TAG, "IBluetoothSession binding failed");
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // With the session dropped, onRefresh skips scan requests until the next bind.
      mBTSession = null;
      Log.i(TAG, "IBluetoothSession unbind");
    }
  }

  /**
   * Backs the list, receives service messages and handles taps. mScannedDeviceTable holds each
   * listed device with its index in the service's table, in arrival order. mScannedDeviceTableSort
   * is the displayed, grouped list rebuilt from it.
   */
  private class ScannedDeviceListAdapter extends BaseAdapter
          implements Handler.Callback, AdapterView.OnItemClickListener {

    private List<Map.Entry<Integer, BluetoothDevice>> mScannedDeviceTable = new ArrayList<>();
    /**
     * Mixes header entries (group label as key, null value) with device entries (index as key,
     * device as value). A null value is how getView and onItemClick tell them apart.
     */
    private List<Map.Entry> mScannedDeviceTableSort = new ArrayList<>();
    private LayoutInflater mLayoutInflater =
            (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    public ScannedDeviceListAdapter() {
    }

    @Override
    public int getCount() {
      // Counts headers too: two groups holding three devices give five rows.
      return mScannedDeviceTableSort.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns the position itself, not the entry; entries are looked up in
      // mScannedDeviceTableSort instead.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;

      // A null value marks a group header, which gets the header layout and shows its label.
      if (mScannedDeviceTableSort.get(position).getValue() != null){
        v = mLayoutInflater.inflate(R.layout.layout_bt_scanned_item, parent, false);
        TextView text = v.findViewById(R.id.text_product);
        ImageView img = v.findViewById(R.id.img_product);
        ViewHolder holder = new ViewHolder(text, img);
        v.setTag(holder);

        // Device rows show the address. The image depends on which keyword the name contains, and
        // names with neither keyword get the default image.
        BluetoothDevice device = (BluetoothDevice) mScannedDeviceTableSort.get(position).getValue();
        String name = device.getName();
        String address = device.getAddress();
        if (name.toLowerCase().contains("pollux")) {
          holder.text.setText(address);
          holder.img.setImageResource(R.drawable.meta_png);
        } else if (name.toLowerCase().contains("gamma")) {
          holder.text.setText(address);
          holder.img.setImageResource(R.drawable.gamma_png);
        } else {
          holder.text.setText(address);
          holder.img.setImageResource(R.drawable.meta_png);
        }
      }else{
        v = mLayoutInflater.inflate(R.layout.layout_bt_scanned_header, parent, false);
        TextView text = v.findViewById(R.id.text_product);
        ViewHolder holder = new ViewHolder(text, null);
        v.setTag(holder);

        // Header keys are the group labels assigned in sortScannedTable.
        String name = (String) mScannedDeviceTableSort.get(position).getKey();
        holder.text.setText(name);
      }

      return v;
    }

    /**
     * Auto-picks when a scan ends with exactly one listed device, using that device's service
     * index. Zero or several devices leave the choice to the user. It repeats doPickDevice's
     * steps, so a change to one belongs in both.
     */
    private void checkOneProduct(){
      if(mScannedDeviceTable.size() == 1) {
        Map.Entry<Integer, BluetoothDevice> pair = mScannedDeviceTable.get(0);
        mBTSession.selectScannedDevice(pair.getKey());

        // Opens the same preferences file as mSettings, since both are named after the app.
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        settings.edit().putBoolean(Common.SharedPrefKeys.NEED_SET_HEIGHT, true).apply();

        String newDeviceName = pair.getValue().getName();
        String newDeviceAddress = pair.getValue().getAddress();

        // The flag is rewritten on every pick, so a device without either suffix clears a value
        // left by an earlier one.
        if (newDeviceName.endsWith("A07")||newDeviceName.endsWith("A09"))
          settings.edit().putBoolean(Common.SharedPrefKeys.IS_A07_A09, true).apply();
        else
          settings.edit().putBoolean(Common.SharedPrefKeys.IS_A07_A09, false).apply();

        if (newDeviceName.toLowerCase().contains("pollux")){
          Common.CurrentAccount.setProductType(Common.Products.POLLUX);
          mTextProductChosen.setText("POLLUX");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.meta_png);
        } else if (newDeviceName.toLowerCase().contains("gamma")) {
          Common.CurrentAccount.setProductType(Common.Products.GAMMA);
          mTextProductChosen.setText("GAMMA");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.gamma_png);
        } else {
          Common.CurrentAccount.setProductType(Common.Products.POLLUX);
          mTextProductChosen.setText("Freebee Series");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.meta_png);
        }

        mTextTitle.setText(R.string.connecting);
        Animation appearAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.anim_login_alpha_appear
        );
        mLayoutProductChosen.startAnimation(appearAnimation);
        mLayoutProductChosen.setVisibility(View.VISIBLE);
        mLayoutSwipeRefresh.setVisibility(View.GONE);
        Common.AccountDB.update(Common.CurrentAccount);
      }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Positions index the grouped list, so a tap on a header yields an entry with a null value
      // and is ignored.
      Map.Entry<Integer, BluetoothDevice> pair = mScannedDeviceTableSort.get(position);
      if (pair == null)
        Log.w(TAG, "No such device");
      else{
        if(mScannedDeviceTableSort.get(position).getValue() != null)
          doPickDevice(pair.getKey(), pair.getValue().getName(), pair.getValue().getAddress());
      }
    }

    /**
     * Tells the session which device to use by its index in the service's table, which is the key
     * of each entry and not the list position.
     */
    private void doPickDevice(int indexInTable, String newDeviceName, String newDeviceAddress) {
      {
        mBTSession.selectScannedDevice(indexInTable);

        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        settings.edit().putBoolean(Common.SharedPrefKeys.NEED_SET_HEIGHT, true).apply();
        if (newDeviceName.endsWith("A07") || newDeviceName.endsWith("A09"))
          settings.edit().putBoolean(Common.SharedPrefKeys.IS_A07_A09, true).apply();
        else
          settings.edit().putBoolean(Common.SharedPrefKeys.IS_A07_A09, false).apply();

        // Maps the name to a product type and display label by keyword. Names with neither keyword
        // fall back to the first type with a generic label.
        if (newDeviceName.toLowerCase().contains("pollux")) {
          Common.CurrentAccount.setProductType(Common.Products.POLLUX);
          mTextProductChosen.setText("POLLUX");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.meta_png);
        } else if (newDeviceName.toLowerCase().contains("gamma")) {
          Common.CurrentAccount.setProductType(Common.Products.GAMMA);
          mTextProductChosen.setText("GAMMA");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.gamma_png);
        } else {
          Common.CurrentAccount.setProductType(Common.Products.POLLUX);
          mTextProductChosen.setText("Freebee Series");
          mTextProductChosenAddress.setText(newDeviceAddress);
          mImgProductChosen.setImageResource(R.drawable.meta_png);
        }

        mTextTitle.setText(R.string.connecting);
        Animation appearAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.anim_login_alpha_appear
        );
        // Showing the chosen-device panel and hiding the list ends picking: the stop-scan handler
        // sees the visible panel and skips its own checks.
        mLayoutProductChosen.startAnimation(appearAnimation);
        mLayoutProductChosen.setVisibility(View.VISIBLE);
        mLayoutSwipeRefresh.setVisibility(View.GONE);
        // Persists the new product type on the current account.
        Common.AccountDB.update(Common.CurrentAccount);
      }
    }

    /**
     * Rebuilds the displayed list from scratch on each new device. Devices are grouped under one
     * of three labels by name keyword, and each group adds a header entry followed by its devices
     * in arrival order. Group order follows HashMap iteration, not insertion. For example, devices
     * A (first keyword), B (no keyword) and C (first keyword) give header, A, C, header, B, with
     * the two groups in either order.
     */
    void sortScannedTable(){
      mScannedDeviceTableSort.clear();
      HashMap<String, List> tableSort = new HashMap<>();

      for(int i = 0; i < mScannedDeviceTable.size(); i++){
        Map.Entry<Integer, BluetoothDevice> pair = mScannedDeviceTable.get(i);
        String name = pair.getValue().getName();

        if(name.toLowerCase().contains("pollux")){
          name = "POLLUX";
        }else if(name.toLowerCase().contains("gamma")){
          name = "GAMMA";
        }else{
          name = "Freebee Series";
        }

        List<Map.Entry<Integer, BluetoothDevice>> value = new ArrayList<>();
        // Reuses the group's existing list so its devices accumulate. For an existing group the
        // put below stores the same list again; for a new group it stores the new list.
        if(tableSort.containsKey(name)){
          value = tableSort.get(name);
        }
        value.add(pair);

        tableSort.put(name, value);
      }

      // Each group is listed as a header entry followed by its devices
      Iterator iter = tableSort.keySet().iterator();
      while(iter.hasNext()){
        String key = (String)iter.next();
        Map.Entry<String, BluetoothDevice> pair = new AbstractMap.SimpleImmutableEntry<>(key, null);
        mScannedDeviceTableSort.add(pair);

        List<Map.Entry<Integer, BluetoothDevice>> value =  tableSort.get(key);
        for(int j = 0; j < value.size(); j++){
            mScannedDeviceTableSort.add(value.get(j));
        }
      }
    }

    @Override
    public boolean handleMessage(Message msg) {
      boolean ret = false;
      switch (msg.what) {
        // A device was found
        case BluetoothMainService.MessageId.BT_NEW_DEVICE: {
          BluetoothDevice device = (BluetoothDevice) msg.obj;
          int indexInTable = msg.arg1;
          // Repeat reports of an address that is already listed are ignored.
          if (!mDeviceAddressSet.contains(device.getAddress())) {
            // The remembered address is stored under a fixed prefix plus the current account's
            // email, so each account remembers its own device; with no email stored, the key is
            // the prefix alone.
            String historyDeviceAddress = mSettings.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + mSettings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);
            // A match is picked at once and never added to the list, so the stop-scan handler
            // later finds the panel visible.
            if (historyDeviceAddress != null && historyDeviceAddress.equals(device.getAddress())) {
              doPickDevice(indexInTable, device.getName(), device.getAddress());
            } else {
              // Keys the entry by the service's table index from arg1, which selectScannedDevice
              // needs later.
              Map.Entry<Integer, BluetoothDevice> pair = new AbstractMap.SimpleImmutableEntry<>(indexInTable, device);

              mDeviceAddressSet.add(device.getAddress());
              mScannedDeviceTable.add(pair);
              sortScannedTable();
              notifyDataSetChanged();
              // ret becomes true only when the list changed; duplicates and the auto-pick leave it
              // false.
              ret = true;

              vTextFind.setVisibility(View.VISIBLE);
              vTextFind.setText(R.string.connect_find);
            }
          }
        }
        break;

        // Scanning finished
        case BluetoothMainService.MessageId.BT_STOP_SCAN: {
          // The spinner stops first, whether or not a device was chosen.
          mLayoutSwipeRefresh.setRefreshing(false);
          ret = true;
          // A device already picked (the remembered one, or a tap) leaves nothing to show or pick.
          if (mLayoutProductChosen.getVisibility() == View.VISIBLE)
            break;
          // An empty list shows the buy button and the not-found text; checkOneProduct then does
          // nothing, since the size is zero.
          if(mScannedDeviceTable.size() == 0) {
            mBtnBuy.setVisibility(View.VISIBLE);
            vTextFind.setVisibility(View.VISIBLE);
            vTextFind.setText(R.string.connect_not_find);
          }
          checkOneProduct();
        }
        break;

        case BluetoothMainService.MessageId.BT_CONNECTED: {
          // Waits 3000 ms before opening the main screen, leaving the connecting panel visible in
          // the meantime.
          mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

              Intent intent = new Intent(getApplication(), MainActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              intent.putExtra(Common.INTENT_EXTRA_SERVICE_STARTED, true);
              startActivity(intent);
            }
          }, 3000);
          ret = true;
        }
        break;

        // Rebind the service and reset the scanned list
        case BluetoothMainService.MessageId.SERVICE_START:
          // The bind is deferred by 100 ms. The address set and both tables are emptied right away,
          // so the next scan can re-add the same devices.
          mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

              // mIsBound is set in the same step as bindService, so if onDestroy runs before the
              // delay ends, it skips unbinding.
              bindService(mBTServiceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
              mIsBound = true;
            }
          }, 100);
          mDeviceAddressSet.clear();
          mScannedDeviceTable.clear();
          mScannedDeviceTableSort.clear();
          // Notifying after clearing keeps the list view in step with the emptied lists, where
          // getCount is now zero.
          notifyDataSetChanged();
          vTextFind.setVisibility(View.INVISIBLE);
          break;
        default:
          break;
      }

      return ret;
    }

    /**
     * Holds a row's views; header rows pass null for the image.
     */
    private class ViewHolder {
      public TextView text;
      public ImageView img;

      public ViewHolder(TextView text, ImageView img) {
        this.text = text;
        this.img = img;
      }
    }
  }
}
