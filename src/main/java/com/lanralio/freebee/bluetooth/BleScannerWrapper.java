/*
 * Hides the two Android LE scan APIs behind one Scanner type, chosen by getScanner from the
 * running API level. Callers pass a ScanCallback to startScan; the scanner stores it and forwards
 * each found device to it. stopScan must later be called on the same object. Only the
 * Lollipop-and-later scanner applies the service UUID filters and reports scan failures.
 */
package com.lanralio.freebee.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScannerWrapper {

    private static final String TAG = BleScannerWrapper.class.getName();

    /**
     * Caller-side callback; onResult can fire repeatedly for the same device, since nothing here
     * removes repeats.
     */
    public interface ScanCallback {

        void onResult(BluetoothDevice btDevice);

        void onScanError(int resultCode);
    }

    public static abstract class Scanner {

        protected BluetoothAdapter mBTAdapter;

        /**
         * Set by each startScan; the platform callbacks forward to whichever callback the latest
         * start stored.
         */
        protected ScanCallback mUserCallback;

        protected Scanner(BluetoothAdapter btAdapter) {
            mBTAdapter = btAdapter;
        }

        public abstract void startScan(ScanCallback callback);

        public abstract void startScan(ScanCallback callback, List<UUID> serviceUUIDs);

        public abstract void stopScan();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class NewBleScanner extends Scanner {

        /**
         * One platform callback instance per scanner, so stopScan passes the same object that
         * startScan registered.
         */
        private BTCallback mBTCallback = new BTCallback();

        private BluetoothLeScanner mScanner;

        public NewBleScanner(BluetoothAdapter bluetoothAdapter) {
            super(bluetoothAdapter);
        }

        @Override
        public void startScan(final ScanCallback callback) {
            mUserCallback = callback;
            // Fetched at each start; stopScan uses this stored instance, so it needs a startScan
            // to have run first.
            mScanner = mBTAdapter.getBluetoothLeScanner();
            mScanner.startScan(mBTCallback);
        }

        @Override
        public void startScan(final ScanCallback callback, List<UUID> serviceUUIDs) {
            mUserCallback = callback;
            mScanner = mBTAdapter.getBluetoothLeScanner();

            // Balanced mode trades scan latency against power use.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

            List<ScanFilter> bleScanFilters = new ArrayList<>();

            // One builder is reused for every UUID; each build takes the UUID just set, giving one
            // filter per UUID. An empty UUID list passes no filters at all.
            ScanFilter.Builder bleScanBuilder = new ScanFilter.Builder();

            for (UUID serviceUUID : serviceUUIDs) {
                bleScanFilters.add(bleScanBuilder.setServiceUuid(new ParcelUuid(serviceUUID)).build());
            }

            mScanner.startScan(bleScanFilters, settings, mBTCallback);
        }

        @Override
        public void stopScan() {
            mScanner.stopScan(mBTCallback);
        }

        private class BTCallback extends android.bluetooth.le.ScanCallback {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only the device is passed on; the signal strength and advertisement data in the
                // result are dropped.
                mUserCallback.onResult(result.getDevice());
            }

            @Override
            public void onScanFailed(int errorCode) {
                mUserCallback.onScanError(errorCode);
            }
        }
    }

    private static class OldBleScanner extends Scanner {

        private BTCallback mBTCallback = new BTCallback();

        public OldBleScanner(BluetoothAdapter bluetoothAdapter) {
            super(bluetoothAdapter);
        }

        @Override
        public void startScan(final ScanCallback callback) {
            mUserCallback = callback;
            mBTAdapter.startLeScan(mBTCallback);
        }

        @Override
        public void startScan(final ScanCallback callback, List<UUID> serviceUUIDs) {
            mUserCallback = callback;
            // The older API call takes no filter, so the UUID list is ignored and every LE device
            // found is reported.
            mBTAdapter.startLeScan(mBTCallback);
        }

        @Override
        public void stopScan() {
            // Must receive the same callback object that was passed to startLeScan.
            mBTAdapter.stopLeScan(mBTCallback);
        }

        private class BTCallback implements BluetoothAdapter.LeScanCallback {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                mUserCallback.onResult(device);
            }
        }
    }

    public static Scanner getScanner(BluetoothAdapter btAdapter) {
        Log.d(TAG, "Current API Level: " + Build.VERSION.SDK_INT);

        Scanner bleScanner;
        // LOLLIPOP is API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Choose New Ble Scanner");
            bleScanner = new NewBleScanner(btAdapter);
        } else {
            Log.d(TAG, "Choose Old Ble Scanner");
            bleScanner = new OldBleScanner(btAdapter);
        }

        return bleScanner;
    }


}
