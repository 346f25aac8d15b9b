/*
 * Opens and tracks GATT connections for the app and lets callers write synchronously. connect
 * lazily calls initialize for the adapter, registers the caller's callback under the address and
 * opens a connection reporting to the single mGattCallback, which finds that callback by the
 * device's address. The two Sync methods start a write and block the calling thread on one lock
 * and flag until the matching write callback fires or the wait times out. getInstance returns null
 * until initial has run, and closeAll closes every connection and forgets every callback.
 */
package com.example.bleapp.enjet.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared object holding one BluetoothGatt per device address. Every GATT event is handed on
 * to the callback given to connect for that address.
 */
public class GlobalGatt {
    private static final String TAG = "GlobalGatt";
    /**
     * Milliseconds, the unit Object.wait takes: each sync write waits at most 3 seconds.
     */
    private static final int MAX_CALLBACK_LOCK_WAIT_TIME = 3 * 1000;
    /**
     * The standard client characteristic configuration descriptor, which a peripheral reads to
     * decide whether to send notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static GlobalGatt mInstance;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Concurrent maps, since GATT events arrive on a different thread from the one calling connect
     * and closeAll.
     */
    private final Map<String, BluetoothGatt> mBluetoothGatts = new ConcurrentHashMap<String, BluetoothGatt>();
    private final Map<String, BluetoothGattCallback> mCallbacks = new ConcurrentHashMap<String, BluetoothGattCallback>();
    /**
     * One lock and one flag serve every address: a write callback from any device wakes whichever
     * sync write is waiting.
     */
    private final Object mWriteCallbackLock = new Object();
    private volatile boolean mWriteCallbackCalled;

    /**
     * The base class's methods do nothing, so events sent here are dropped.
     */
    private static final BluetoothGattCallback NO_CALLBACK = new BluetoothGattCallback() {
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            getCallback(gatt).onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            getCallback(gatt).onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            getCallback(gatt).onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The waiter is released before the caller's callback runs, so the sync method may
            // return while that callback is still executing.
            writeCallbackCalled();
            getCallback(gatt).onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            getCallback(gatt).onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            getCallback(gatt).onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writeCallbackCalled();
            getCallback(gatt).onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * getInstance returns null until this has run; the context is kept for the system service
     * lookup and for connectGatt.
     */
    public static void initial(Context context) {
        mInstance = new GlobalGatt();
        mInstance.mContext = context;
    }

    public static GlobalGatt getInstance() {
        return mInstance;
    }

    /**
     * False where the device has no Bluetooth.
     */
    public boolean initialize() {
        // The manager is kept after the first success, while the adapter is fetched again on every
        // call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * A gatt already held for the address is closed and replaced.
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        // The first connect initializes lazily; later ones skip this because the adapter is
        // already set.
        if (mBluetoothAdapter == null && !initialize()) {
            return false;
        }
        // Stored before connectGatt so the first connection-state event already finds the
        // callback.
        mCallbacks.put(address, callback);
        // autoConnect false asks for a direct connection attempt now rather than waiting for the
        // device to appear.
        BluetoothGatt gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        if (gatt == null) {
            Log.e(TAG, "connectGatt failed: " + address);
            return false;
        }
        // The new gatt is stored first and the old one closed after, so a lookup during a
        // reconnect finds a gatt.
        BluetoothGatt old = mBluetoothGatts.put(address, gatt);
        if (old != null) {
            old.close();
        }
        return true;
    }

    /**
     * Turns notification on or off and writes the client configuration descriptor, then waits up
     * to MAX_CALLBACK_LOCK_WAIT_TIME for onDescriptorWrite.
     */
    public boolean setCharacteristicNotificationSync(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // setCharacteristicNotification only changes local delivery; the descriptor write below is
        // what tells the peripheral.
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e(TAG, "setCharacteristicNotification failed: " + address);
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Cleared before the write starts so a flag left true by an earlier callback cannot end
        // this wait early.
        mWriteCallbackCalled = false;
        return waitForWriteCallback(gatt.writeDescriptor(descriptor));
    }

    /**
     * Writes the characteristic's value and waits up to MAX_CALLBACK_LOCK_WAIT_TIME for
     * onCharacteristicWrite.
     */
    public boolean writeCharacteristicSync(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt == null) {
            return false;
        }
        mWriteCallbackCalled = false;
        return waitForWriteCallback(gatt.writeCharacteristic(characteristic));
    }

    /**
     * started is the result of the write call; false means no callback will come, so it returns at
     * once. If the callback already fired the wait is skipped; a timeout or interrupt returns
     * whatever the flag holds, which is false if no callback came.
     */
    private boolean waitForWriteCallback(boolean started) {
        if (!started) {
            return false;
        }
        synchronized (mWriteCallbackLock) {
            try {
                if (!mWriteCallbackCalled) {
                    mWriteCallbackLock.wait(MAX_CALLBACK_LOCK_WAIT_TIME);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "wait for write interrupted, e:" + e);
            }
        }
        return mWriteCallbackCalled;
    }

    private void writeCallbackCalled() {
        // Set and notified under the lock, so a waiter that has just checked the flag cannot miss
        // the wake-up.
        synchronized (mWriteCallbackLock) {
            mWriteCallbackCalled = true;
            mWriteCallbackLock.notifyAll();
        }
    }

    // Events for an address with no callback, as after closeAll, go nowhere.
    private BluetoothGattCallback getCallback(BluetoothGatt gatt) {
        // Looked up by the event's device address, the same key connect stored the callback under.
        BluetoothGattCallback callback = mCallbacks.get(gatt.getDevice().getAddress());
        return callback != null ? callback : NO_CALLBACK;
    }

    public void disconnectGatt(String address) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt != null) {
            // The gatt stays in the map and its callback stays registered, so the disconnect event
            // still reaches the caller; a later connect for the address closes it.
            gatt.disconnect();
        }
    }

    public void closeAll() {
        for (BluetoothGatt gatt : mBluetoothGatts.values()) {
            // Each gatt is closed before the maps are cleared, so none is left open without a
            // reference.
            gatt.close();
        }
        mBluetoothGatts.clear();
        mCallbacks.clear();
    }
}
