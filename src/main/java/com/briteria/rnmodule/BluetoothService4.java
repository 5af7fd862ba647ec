/*
 * Scans with the adapter's LE scanner into a list it shares with BluetoothModule. It also opens a
 * GATT connection to one address and, after service discovery, writes through the first
 * characteristic that has a write property. The GATT callbacks report back to the module: success
 * once a writable characteristic is found, lost when a ready link drops, and error otherwise.
 * mGatt marks the current connection, so callbacks from any other GATT are ignored, and connect
 * closes the previous one before opening the next.
 */
package com.briteria.rnmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE (4.0) transport: scans for devices and prints through a writable GATT characteristic.
 */
public class BluetoothService4 {
    public static final String TAG = "BluetoothService4";

    private ReactApplicationContext mContext;
    private BluetoothModule mModule;
    private BluetoothAdapter mAdapter;
    /**
     * Shared with the module by reference through setDevices; startScan replaces it, so results
     * reported after a new scan starts land in the new list.
     */
    private List<BluetoothLeDevice> mDevices = new ArrayList<>();
    private BluetoothLeDevice mBluetoothLeDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * True only between a discovery that found a writable characteristic and the next disconnect;
     * write and isConnected depend on it.
     */
    private boolean mConnected = false;

    BluetoothService4(ReactApplicationContext context, BluetoothModule module) {
        mContext = context;
        mModule = module;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Each device found is listed once, by address, in a fresh list handed to the module.
     */
    public void startScan() {
        // If there is no adapter, or the platform returns no scanner while Bluetooth is off, the
        // scan is skipped and nothing is reported.
        BluetoothLeScanner scanner = mAdapter == null ? null : mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            // The new list is handed over before scanning starts, so the module sees results as
            // they arrive.
            mDevices = new ArrayList<>();
            mModule.setDevices(mDevices);
            scanner.startScan(mScanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = mAdapter == null ? null : mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A linear check by address keeps the first entry: advertisements from MAC, OTHER, MAC
            // leave two devices in that order.
            for (BluetoothLeDevice found : mDevices) {
                if (found.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            mDevices.add(new BluetoothLeDevice(device));
        }
    };

    void connect(String mac) {
        // Closing the old GATT first means its late callbacks fail the gatt != mGatt check and
        // cannot touch the new connection.
        disconnect();
        BluetoothDevice device = mAdapter.getRemoteDevice(mac);
        mBluetoothLeDevice = new BluetoothLeDevice(device);
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    boolean isConnected(BluetoothLeDevice device) {
        // Compares by reference, so only the object that getmBluetoothLeDevice returns matches,
        // not another wrapper for the same address.
        return mConnected && device == mBluetoothLeDevice;
    }

    BluetoothLeDevice getmBluetoothLeDevice() {
        return mBluetoothLeDevice;
    }

    /**
     * Output is dropped unless a writable characteristic is connected.
     */
    public void write(byte[] out) {
        // mConnected is set only after mWriteCharacteristic is non-null, so the characteristic is
        // present whenever this branch runs.
        if (mConnected) {
            mWriteCharacteristic.setValue(out);
            // The whole array goes out as one characteristic value; nothing here splits it or
            // waits for the write to finish.
            mGatt.writeCharacteristic(mWriteCharacteristic);
        }
    }

    /**
     * Safe to call when nothing was ever connected.
     */
    void disconnect() {
        // The fields are cleared before closing, so a callback raised by this GATT while it closes
        // is ignored as stale.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mConnected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt) {
                return;
            }
            // Success is not reported yet; the module hears of it only after discovery finds a
            // writable characteristic.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (mConnected) {
                disconnect();
                mModule.onConnectionLost("Device connection was lost");
            } else {
                Log.e(TAG, "connection failed, status " + status);
                mModule.onConnectionError("Unable to connect to device");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            // A failed discovery is handled like a device with no writable characteristic.
            mWriteCharacteristic = status == BluetoothGatt.GATT_SUCCESS ? findWritable(gatt) : null;
            if (mWriteCharacteristic == null) {
                mModule.onConnectionError("No writable characteristic");
            } else {
                // Set before the module is told, so isConnected already answers true inside
                // onConnectionSuccess.
                mConnected = true;
                mModule.onConnectionSuccess(BluetoothModule.V4, gatt.getDevice().getAddress());
            }
        }
    };

    private static BluetoothGattCharacteristic findWritable(BluetoothGatt gatt) {
        // Either write property qualifies, so PROPERTY_WRITE_NO_RESPONSE alone is enough. The
        // first match in service and characteristic order wins, and null means there is none.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & writable) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }
}
