/*
 * Scans for a BLE device, connects to it through EnjetManager and scans again when the link drops
 * or fails. initial must run first to set up the shared instance, adapter and callback list. A
 * scan result with service 0000ffe0 and the name "ENJET" stops the scan, sets isInLogin and posts
 * a DeviceConnectRunnable. Connection results come back through mEnjetManagerCallback and are
 * routed into mHandler. A receiver for adapter on/off broadcasts restarts or tears down scanning
 * and the connection.
 */
package com.example.bleapp.enjet.backgroundscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.example.bleapp.enjet.R;
import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.EnjetManagerCallback;
import com.example.bleapp.enjet.utils.GlobalGatt;
import com.example.bleapp.enjet.utils.SpecScanRecord;
import com.example.bleapp.enjet.utils.ToastUtils;

import java.util.ArrayList;
import java.util.UUID;

public class BackgroundScanAutoConnected {
    private static final String TAG = "BackgroundScanAutoConnected";
    private static final boolean D = true;
    private static final String MATCH_NAME_1 = "ENJET";
    private static final String MATCHED_NAME = "Remote-qiqiship";
    private static final String MATCH_NAME = "blue120";
    /**
     * Scan time in milliseconds: 3,000,000 ms is 3000 s, or 50 minutes, before mStopLeScan turns
     * the scan off.
     */
    private static final long SCAN_PERIOD = 3000000;
    public static final int MSG_STATE_CONNECTED = 0;
    public static final int MSG_STATE_DISCONNECTED = 1;
    public static final int MSG_WRIST_STATE_CHANGED = 2;
    public static final int MSG_ERROR = 10;
    public static final int MSG_FIND_BONDED_DEVICE = 7;

    private static Context mContext;
    private static BackgroundScanAutoConnected mInstance;

    private static final UUID MATCHED_SERVICE_UUID =
    UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * Set when a matching device is found. It is cleared on connect, error, disconnect, any
     * adapter on/off change or closeConnect.
     */
    private boolean isInLogin = false;

    private volatile boolean mScanning;
    private Object mLock = new Object();
    private final int LOCK_WAIT_TIME = 15000;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private GlobalGatt mGlobalGatt;

    /**
     * Counts adverts seen since the last real scan start, so a scan that is on but has received
     * nothing can be spotted and restarted.
     */
    private int mReceiveAdvCount = 0;

    private BluetoothOnOffStateReceiver mBluetoothOnOffStateReceiver;

    EnjetManager mEnjetManager;

    /**
     * Each call builds a new instance, so the null checks below always find null fields and fetch
     * the manager and adapter again. getInstance returns null until this has run.
     */
    public static void initial(Context ctx) {
    	mInstance = new BackgroundScanAutoConnected();
        mContext = ctx;
        
        mInstance.mEnjetManager = EnjetManager.getInstance();

        if (mInstance.mBluetoothManager == null) {
            mInstance.mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mInstance.mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        if (mInstance.mBluetoothAdapter == null) {
            mInstance.mBluetoothAdapter = mInstance.mBluetoothManager.getAdapter();
            if (mInstance.mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }

        // The callback list exists only after initial, so registerCallback and unregisterCallback
        // need initial to have run.
        mInstance.mCallbacks = new ArrayList<BackgroundScanCallback>();

    }

    public static BackgroundScanAutoConnected getInstance() {
        return mInstance;
    }


    /**
     * Created during construction, so it posts to the looper of the thread that called initial.
     * Both the stop timer and connect runnables run there.
     */
    private Handler mScanHandler = new Handler();
    Runnable mStopLeScan = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "le delay time reached");
            scanLeDevice(false);
        }
    };
    
    ArrayList<BackgroundScanCallback> mCallbacks;

    /**
     * The contains check keeps each callback in the list only once.
     */
    public void registerCallback(BackgroundScanCallback cb) {
        if (!mCallbacks.contains(cb))
           mCallbacks.add(cb);
    }

    public  void unregisterCallback(BackgroundScanCallback cb) {
        if (mCallbacks.contains(cb))
            mCallbacks.remove(cb);
    }
    
    public void closeConnect(){
        // The flag is cleared before the manager closes, so isInLogin already reads false while
        // the link is being torn down.
        isInLogin = false;
    	mEnjetManager.close();
    }

    /**
     * Scans only when not connected and the adapter is on. If a link already exists, any running
     * scan is stopped instead.
     */
    public void startAutoConnect() {
        Log.d(TAG, "startAutoConnect()");
        if (!mEnjetManager.isConnect()) {
            if (mBluetoothAdapter.isEnabled())
                scanLeDevice(true);
        } else
            stopAutoConnect();
    }

    /**
     * Unlike startAutoConnect, this starts or extends a scan even while connected.
     */
    public void forceLeScan() {
        if (mBluetoothAdapter.isEnabled())
            scanLeDevice(true);        
    }

    public void stopAutoConnect() {
        Log.d(TAG, "stopAutoConnect()");
        if (mBluetoothAdapter.isEnabled())
            scanLeDevice(false);
    }

    /*To monitor the bluetooth state to enable or disable.
    if enable, do auto connect.
     */
    public void registerBluetoothOnOffAutoStartBroadcast() {
        Log.d(TAG, "registerBluetoothOnOffAutoStartBroadcast");
        mBluetoothOnOffStateReceiver = new BluetoothOnOffStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothOnOffStateReceiver, filter);
    }

    public void unregisterBluetoothOnOffAutoStartBroadcast() {
        Log.d(TAG, "unregisterBluetoothOnOffAutoStartBroadcast");
        if (mBluetoothOnOffStateReceiver != null) {
            // Nothing is unregistered when no receiver is held, and the field is cleared either
            // way.
            mContext.unregisterReceiver(mBluetoothOnOffStateReceiver);
        }
        mBluetoothOnOffStateReceiver = null;

    }




    public void scanLeDevice(final boolean enable) {

        // No scan call is made with the adapter off. This is why the receiver stops a scan
        // directly while the adapter turns off.
        if (!mBluetoothAdapter.isEnabled())
        { 
        	Log.d(TAG, "scanLeDevice, enable: " + enable + ", wrong with bt not enable.");
        	return;
        }
        
        if (true == enable) {
            // A second start request does not begin a new scan. It restarts the scan only if no
            // advert has arrived yet, then resets the 50-minute stop timer.
            if (mScanning == enable) {
                Log.e(TAG, "the le scan is already on");
                if (mReceiveAdvCount == 0) {
                    Log.w(TAG, "May be something wrong, le scan may be not real start, try restart it.");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
                mScanHandler.removeCallbacks(mStopLeScan);
                mScanHandler.postDelayed(mStopLeScan, SCAN_PERIOD);
                return;
            }
            mScanHandler.postDelayed(mStopLeScan, SCAN_PERIOD);
            Log.d(TAG, "start the le scan, on time is " + SCAN_PERIOD + "ms");
            mReceiveAdvCount = 0;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if (mScanning == enable) {
                Log.e(TAG, "the le scan is already off");
                return;
            }
            mScanHandler.removeCallbacks(mStopLeScan);
            Log.d(TAG, "stop the le scan");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Reached only when the state actually changes. The early returns leave mScanning as it
        // was.
        mScanning = enable;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results that arrive after a stop are dropped.
            if (!mScanning) {
                Log.e(TAG, "is stop le scan, return");
                return;
            }

            mReceiveAdvCount++;
            
            SpecScanRecord record = SpecScanRecord.parseFromBytes(scanRecord);

            Log.d(TAG, record.toString());
            // Adverts without service UUID 0000ffe0 are ignored before the name is checked.
            if (record.getServiceUuids() == null || (!record.getServiceUuids().contains(new ParcelUuid(MATCHED_SERVICE_UUID)))) {
            	return;
            }
            
            // The scan is stopped before connecting, and the connect is posted to mScanHandler
            // rather than run inside the scan callback.
            if (MATCH_NAME_1.equals(record.getDeviceName())) {
                stopAutoConnect();
                isInLogin = true;
                mScanHandler.post(new DeviceConnectRunnable(BackgroundScanAutoConnected.this, device));
            }
        }
    };

    /*to control connect*/
    EnjetManagerCallback mEnjetManagerCallback = new EnjetManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean connectionState) {
            if (D) Log.d(TAG, "onConnectionStateChange, status: " + connectionState);
            // On connect, a separate thread stops the scan and posts MSG_STATE_CONNECTED. Every
            // outcome ends up handled on mHandler's thread.
            if (connectionState) {//当连接状态发生变化，首先判断是否连接上了
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stopAutoConnect();
                        SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
                    }
                }).start();
            } else {//异常断开，整个状态需要初始化
            	SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }
        @Override
        public void onError(int error) {
            if (D) Log.d(TAG, "onError, error: " + error);
            // The error code travels in arg1, and arg2 stays unset.
            SendMessage(MSG_ERROR, null, error, -1);
        }
    };

    public class BluetoothOnOffStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (D) Log.d(TAG, "BluetoothOnOffStateReceiver: state: "+state);

                // After a 200 ms sleep on the receiving thread, the login flag is reset and
                // auto-connect runs, which scans if no link exists.
                if (state == BluetoothAdapter.STATE_ON) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    isInLogin = false;
                    startAutoConnect();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // The scan is stopped here directly because scanLeDevice returns early once
                    // the adapter is no longer enabled.
                    if (mScanning) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mScanHandler.removeCallbacks(mStopLeScan);
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // A link the manager still reports after the adapter is off gets a false login
                    // state sent to the callbacks. The manager is closed in every case.
                    if (mEnjetManager.isConnect()) {
                        Log.w(TAG, "May be close bluetooth, but not disconnect, something may be error!");
                        for (BackgroundScanCallback cb : mCallbacks) {
                            cb.onLoginStateChange(false);
                        }
                    }
                    isInLogin = false;
                    mEnjetManager.close();
                }
            }
        }
    }

    /**
     * A plain class with an empty method, so a listener overrides only what it needs.
     */
    public static class BackgroundScanCallback {
        public void onLoginStateChange(boolean isConnected) {};
    }
    
    /**
     * -1 means "leave unset": SendMessage(MSG_ERROR, null, 7, -1) sets arg1 to 7 and leaves arg2
     * at its obtained value. A real value of -1 cannot be passed this way.
     */
    private void SendMessage(int msgType, Object obj, int wParam, int lParam) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = msgType;
            if (wParam != -1)
                msg.arg1 = wParam;
            if (lParam != -1)
                msg.arg2 = lParam;
            if (obj != null)
                msg.obj = obj;
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }
    
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An error closes the manager, scans again, and tells every callback the login is
                // lost.
                case MSG_ERROR: {
                    ToastUtils.getInstance().showToast(mContext, R.string.something_error);
                    isInLogin = false;
                    mEnjetManager.close();

                    startAutoConnect();
                    for (BackgroundScanCallback cb : mCallbacks) {
                        cb.onLoginStateChange(false);
                    }
                    break;
                }

                case MSG_STATE_CONNECTED: {
                    if (D) Log.d(TAG, "MSG_STATE_CONNECTED, connect");
                    isInLogin = false;
                    ToastUtils.getInstance().showToast(mContext, R.string.connect_success);
                    break;
                }
                // On disconnect the manager is not closed here, but scanning restarts and every
                // callback is told false, as in the error case.
                case MSG_STATE_DISCONNECTED: {
                    if (D) Log.d(TAG, "MSG_STATE_DISCONNECTED, something is error");
                    ToastUtils.getInstance().showToast(mContext, R.string.connect_disconnect);

                    isInLogin = false;
                    startAutoConnect();
                    for (BackgroundScanCallback cb : mCallbacks) {
                        cb.onLoginStateChange(false);
                    }
                    break;
                }

            }
        }
    };

    public boolean isInLogin() {
        return isInLogin;
    }
}
