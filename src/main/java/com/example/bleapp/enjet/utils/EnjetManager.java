/*
 * Manages one Bluetooth LE link to a device that exposes service fff0, using the shared GlobalGatt
 * helper for connect, write, notify and disconnect calls. After connecting, it discovers the
 * service and looks up the write (fff1) and notify (fff4) characteristics. It enables
 * notifications on a worker thread and then posts MSG_STATE_CONNECTED to mHandler. From there
 * mHandler notifies registered callbacks and resends a status packet every 2000 ms while
 * connected. Each notification goes through readPacket, which checks the header, stores parsed
 * packets in the current WorkInfo, and appends type-7 packets to a log file. initial(Context) must
 * run before getInstance() returns anything but null.
 */
package com.example.bleapp.enjet.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.bleapp.enjet.backgroundscan.BackgroundScanAutoConnected;
import com.example.bleapp.enjet.constant.ConstantParam;
import com.example.bleapp.enjet.packet.EnjetCommandPacket;
import com.example.bleapp.enjet.packet.EnjetResponsePacket1;
import com.example.bleapp.enjet.packet.EnjetResponsePacket2;
import com.example.bleapp.enjet.packet.EnjetResponsePacket3;
import com.example.bleapp.enjet.packet.EnjetResponsePacket4;
import com.example.bleapp.enjet.packet.EnjetResponsePacket5;
import com.example.bleapp.enjet.packet.EnjetResponsePacket6;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Singleton whose fields are written from GATT callback threads, short-lived worker threads and
 * the thread that owns mHandler.
 */
public class EnjetManager {
    /**
     * Codes for the what field of messages posted through SendMessage and handled in mHandler.
     */
    public final static int MSG_STATE_CONNECTED = 0;
    public final static int MSG_STATE_DISCONNECTED = 1;
    public final static int MSG_DATA_CHANGED = 2;
    public final static int MSG_GPS_DATA_CHANGED = 3;
    public final static int MSG_GPS_MARKER_DATA_CHANGED = 4;
    public final static int MSG_APP_STATUS = 10;
    public final static int MSG_REMOTE_VERSION_CODE_STATUS = 11;
    public final static int MSG_ERROR = 20;
    public final static int MSG_RECONNECT_TRY_TIME = 10000;
    /**
     * Delay in ms between periodic status packets; the MSG_APP_STATUS message doubles as the timer
     * tick.
     */
    public final static int MSG_APP_STATUS_TIME = 2000;
    /**
     * Watchdog delay in ms: if no type-4 packet arrives within this time after the last one,
     * mHandler clears packet4.
     */
    public final static int MSG_REMOTE_VERSION_CODE_STATUS_TIME = 5000;
    /**
     * Error codes delivered as msg.arg1 of MSG_ERROR and passed on to onError.
     */
    public final static int ERROR_CODE_ERROR_REMOTE = 1;
    public final static int ERROR_CODE_FAILED_DISCOVER_SERVICE = 2;
    /**
     * Command types passed as the first argument of EnjetCommandPacket.preparePacket.
     */
    public static final int CMD_TYPE_APP_STATUS = 0;
    public static final int CMD_TYPE_MACHINE_TEST = 2;
    public static final int CMD_TYPE_REMOTE_ADJUST = 3;
    public static final int CMD_TYPE_MACHINE_PARAM = 4;
    /**
     * Ids written to byte 0 of the sendTestCommand payload.
     */
    public static final int TYPE_TEST_YOUBENG = 1;
    public static final int TYPE_TEST_DIANHUOTOU = 2;
    public static final int TYPE_TEST_QIDONGFA = 3;
    public static final int TYPE_TEST_ZHUYOUFA = 4;
    public static final int TYPE_TEST_QIDONGDIANJI = 5;
    /**
     * Values for the controlMode byte of sendMachineParamCommand.
     */
    public static final int TYPE_CONTROL_MODE_ZHUANSU = 0;
    public static final int TYPE_CONTROL_MODE_TUILI = 1;
    /**
     * Values for the speedMode byte of sendMachineParamCommand.
     */
    public static final int TYPE_RESPONSE_MODE_NORMAL = 1;
    public static final int TYPE_RESPONSE_MODE_FAST = 2;
    public static final int TYPE_RESPONSE_MODE_VERY_FAST = 3;
    /**
     * Values for the alignMode byte of sendRemoteAlignCommand.
     */
    public static final int TYPE_REMOTE_ADJUST_FULL_SPEED = 1;
    public static final int TYPE_REMOTE_ADJUST_DAISU = 2;
    public static final int TYPE_REMOTE_ADJUST_STOP = 3;
    public static final int TYPE_REMOTE_ADJUST_RETURN = 4;
    /**
     * Written to byte 0 of each status packet; these two are not final.
     */
    public static int APP_STATUS_NORMAL = 0;
    public static int APP_STATUS_SETTING = 1;
    /**
     * Upper bound in ms that sendControlPacket waits for its flag.
     */
    private static final int MAX_CALLBACK_LOCK_WAIT_TIME = 3 * 1000;
    private static final String TAG = "EnjetManager";
    /**
     * Gates the debug-level logging throughout the class.
     */
    private static final boolean D = true;
    //service相关UUID
    private final static UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    //特征值相关UUID
    private final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Only notifications from this characteristic reach readPacket.
     */
    private final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor UUID.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //响应包相关
    public static final byte RESPONSE_TYPE_1 = 0x01;
    public static final byte RESPONSE_TYPE_2 = 0x02;
    public static final byte RESPONSE_TYPE_3 = 0x03;
    public static final byte RESPONSE_TYPE_4 = 0x04;
    public static final byte RESPONSE_TYPE_5 = 0x05;
    public static final byte RESPONSE_TYPE_6 = 0x06;
    public static final byte RESPONSE_TYPE_7 = 0x07;
    /**
     * Replaced on every initial() call.
     */
    private static EnjetManager mInstance;
    /**
     * Listeners; they are invoked only from mHandler, on its thread.
     */
    ArrayList<EnjetManagerCallback> mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by Connect and used as the key for every GlobalGatt call.
     */
    private String mDeviceAddress;
    /**
     * Last position from updateLocation. It is sent in status packets (latitude and longitude as
     * floats, altitude as an int) and appended to log footers.
     */
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Set true only by mHandler on MSG_STATE_CONNECTED and cleared by close. sendCommandToRemote
     * refuses to write while it is false.
     */
    private boolean isConnected = false;
    private static Context mContext;
    /**
     * Handshake flags read by sendControlPacket after its wait.
     */
    private volatile boolean mControlPacketCallbackCalled;
    private volatile boolean mControlPacketResponse;
    private final Object mControlPacketCallbackLock = new Object();
    private volatile boolean mGPSInfoCallbackCalled;
    private final Object mGPSInfoCallbackLock = new Object();
    private GlobalGatt mGlobalGatt;
    /**
     * Sent as byte 0 of each status packet.
     */
    private int mCurrentAppStatus = APP_STATUS_NORMAL;
    /**
     * Holds the latest parsed packet of each type. A fresh one is made by Connect, and it is set
     * to null by close(true).
     */
    private WorkInfo mWorkInfo;
    /**
     * Sent as byte 15 of each status packet, so only its low 8 bits reach the device.
     */
    private int mCurrentContinueWork = 0;
    /**
     * Toggled only through startWork and stopWork, both of which require a connection.
     */
    private boolean isInWork = false;

    /**
     * 连接成功与失败的回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Any non-success status counts as a disconnect, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Attempts to discover services after successful connection.
                    mBluetoothGatt = gatt;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery:"
                            + mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
                }
            } else {
                Log.e(TAG, "onConnectionStateChange error: status " + status + " newState: " + newState);
                SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (D) Log.d(TAG, "onServicesDiscovered success.");
                // A missing service, write characteristic or notify characteristic each reports
                // ERROR_CODE_ERROR_REMOTE and disconnects. The MSG_ERROR handler then also runs
                // close().
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service == null) {
                    SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE, -1);
                    disconnectGatt();
                } else {
                    mWriteCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                    if (mWriteCharacteristic == null) {
                        SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE, -1);
                        disconnectGatt();
                    } else {
                        // Writes are sent without waiting for a write response from the device.
                        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mNotifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                        if (mNotifyCharacteristic == null) {
                            SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE, -1);
                            disconnectGatt();
                        } else {
                            // Notifications are enabled off the callback thread.
                            // MSG_STATE_CONNECTED is posted only after that call returns, so
                            // isConnected, and with it every send, becomes possible only
                            // afterwards.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mGlobalGatt.setCharacteristicNotificationSync(mDeviceAddress, mNotifyCharacteristic, true);
                                    SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
                                }
                            }).start();
                        }
                    }
                }
            } else {
                SendMessage(MSG_ERROR, null, ERROR_CODE_FAILED_DISCOVER_SERVICE, -1);
                disconnectGatt();
                Log.e(TAG, "onServicesDiscovered failed: " + status);
            }
        }

        @Override
        // 当 characteristic 改变时的回调
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // 接受response的value
            byte[] data = characteristic.getValue();
            // Notifications from any other characteristic are ignored.
            if (characteristic.getUuid().equals(NOTIFY_CHARACTERISTIC_UUID)) {
                readPacket(data);
            }
        }
    };

    /**
     * Builds a new instance each call, dropping the previous instance's callbacks and state.
     * mHandler is a no-argument Handler, so it binds to the Looper of the thread that calls this.
     */
    public static void initial(Context context) {
        Log.d(TAG, "initial()");
        mInstance = new EnjetManager();
        mContext = context;
        mInstance.mGlobalGatt = GlobalGatt.getInstance();
        mInstance.isConnected = false;
        mInstance.mCallbacks = new ArrayList<EnjetManagerCallback>();
    }

    /**
     * Returns null until initial() has run.
     */
    public static EnjetManager getInstance() {
        return mInstance;
    }

    /**
     * stopWork(false) runs before isConnected is cleared, because stopWork resets isInWork only
     * while still connected. Clearing mSaveFileName turns writeToFile into a no-op until a new
     * type-7 packet with index 0 arrives.
     */
    public void close(boolean forceClose) {
        Log.d(TAG, "close(), forceClose: " + forceClose);
        mGlobalGatt.closeAll();
        if (forceClose) {
            mWorkInfo = null;
            stopWork(false);
        }
        isConnected = false;
        mSaveFileName = "";
    }

    /**
     * Full close: drops WorkInfo and ends work mode.
     */
    public void close() {
        close(true);
    }

    public boolean isConnect() {
        if (D) Log.d(TAG, "isConnected: " + isConnected);
        return isConnected;
    }

    public boolean isInWork() {
        if (D) Log.d(TAG, "isInWork: " + isInWork);
        return isInWork;
    }

    /**
     * Resets work state and creates the WorkInfo that readPacket fills. The connection outcome
     * comes back later through mGattCallback and mHandler.
     */
    public void Connect(String address, EnjetManagerCallback callback) {
        if (D) Log.d(TAG, "Connect to: " + address);
        registerCallback(callback);
        isInWork = false;
        mCurrentContinueWork = 0;
        mWorkInfo = new WorkInfo();
        mDeviceAddress = address;
        mGlobalGatt.connect(address, mGattCallback);
    }

    /**
     * Duplicates are detected with equals, so a listener is added at most once.
     */
    public void registerCallback(EnjetManagerCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        Log.i(TAG, "registerCallback, mCallbacks.size(): " + mCallbacks.size());
    }

    public boolean isCallbackRegistered(EnjetManagerCallback callback) {
        return mCallbacks.contains(callback);
    }

    public void unRegisterCallback(EnjetManagerCallback callback) {
        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
        Log.i(TAG, "unRegisterCallback, mCallbacks.size(): " + mCallbacks.size());
    }

    /**
     * Wraps a single byte into a one-element array.
     */
    private boolean sendCommandToRemote(byte data) {
        return sendCommandToRemote(new byte[]{data});
    }

    /**
     * The do/while(false) serves as a breakable block. The result is true once the value has been
     * handed to writeCharacteristicSync; that call's outcome is not checked here.
     */
    private boolean sendCommandToRemote(byte[] data) {
        boolean result = false;
        do {
            if (!isConnect()) {
                if (D) Log.d(TAG, "sendCommandToRemote, with no connect. data: " + StringByteTrans.byte2HexStr(data));
                break;
            }
            Log.d(TAG, "sendCommandToRemote, data: " + StringByteTrans.byte2HexStr(data));
            if (mWriteCharacteristic == null) {
                Log.e(TAG, "sendCommandToRemote error, with mWriteCharacteristic == null.");
                break;
            }
            mWriteCharacteristic.setValue(data);
            mGlobalGatt.writeCharacteristicSync(mDeviceAddress, mWriteCharacteristic);
            result = true;
        } while (false);
        return result;
    }

    /**
     * Re-arms the watchdog on every type-4 packet. While these packets keep arriving within 5000
     * ms, MSG_REMOTE_VERSION_CODE_STATUS never fires.
     */
    private void setClearRemoteConnectInfo() {
        Log.i(TAG, "setClearRemoteConnectInfo");
        mHandler.removeMessages(MSG_REMOTE_VERSION_CODE_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_REMOTE_VERSION_CODE_STATUS, MSG_REMOTE_VERSION_CODE_STATUS_TIME);
    }

    public int getCurrentContinueWork() {
        return mCurrentContinueWork;
    }

    /**
     * Only the low byte of this value is sent, as byte 15 of the status packet.
     */
    public void setCurrentContinueWork(int mCurrentContinueWork) {
        this.mCurrentContinueWork = mCurrentContinueWork;
    }

    /**
     * Stored only; the values go out with the next status packet or log footer.
     */
    public void updateLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    /**
     * ByteBuffer defaults to big-endian, so 1.0f becomes 3F 80 00 00.
     */
    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * Sends at once and restarts the periodic timer, so the next tick comes a full 2000 ms later
     * instead of alongside this send.
     */
    public void updateCurrentAppStatus(int appStatus) {
        mCurrentAppStatus = appStatus;
        if (isConnect()) {
            mHandler.removeMessages(MSG_APP_STATUS);
            sendAppStatusInfoCommand();
            mHandler.sendEmptyMessageDelayed(MSG_APP_STATUS, MSG_APP_STATUS_TIME);
        }
    }

    /**
     * 16-byte payload: byte 0 status, 1–4 latitude float (big-endian), 5–8 longitude float, 9–12
     * Unix seconds (little-endian), 13–14 low 16 bits of altitude (little-endian), 15
     * continue-work. A time of 0x12345678 is sent as 78 56 34 12.
     */
    public boolean sendAppStatusInfoCommand() {
        byte[] data = new byte[16];
        data[0] = (byte) (mCurrentAppStatus & 0x00FF);
        byte[] tmp = float2ByteArray((float) mLatitude);
        for (int i = 1; i < 5; i++) {
            data[i] = tmp[i - 1];
        }
        tmp = float2ByteArray((float) mLongitude);
        for (int i = 5; i < 9; i++) {
            data[i] = tmp[i - 5];
        }
        Date date = new Date();
        // Milliseconds are cut to whole seconds and narrowed to int.
        int time = (int) (date.getTime() / 1000);
        data[9] = (byte) ((time >> 0) & 0x000000FF);
        data[10] = (byte) ((time >> 8) & 0x000000FF);
        data[11] = (byte) ((time >> 16) & 0x000000FF);
        data[12] = (byte) ((time >> 24) & 0x000000FF);
        // Truncates toward zero: an altitude of 300.7 gives 300 = 0x012C, so byte 13 is 0x2C and
        // byte 14 is 0x01.
        int alt = (int) mAltitude;
        data[13] = (byte) ((alt >> 0) & 0x000000FF);
        data[14] = (byte) ((alt >> 8) & 0x000000FF);
        data[15] = (byte) mCurrentContinueWork;
        return sendCommandToRemote(EnjetCommandPacket.preparePacket(1, data));
    }

    /**
     * Byte 0 holds the test id and byte 1 holds 1 for on or 0 for off.
     */
    public boolean sendTestCommand(int id, boolean control) {
        byte[] data = new byte[2];
        data[0] = (byte) (id & 0x00FF);
        data[1] = (byte) (control ? 1 : 0);
        return sendCommandToRemote(EnjetCommandPacket.preparePacket(CMD_TYPE_MACHINE_TEST, data));
    }

    public boolean sendRemoteAlignCommand(int alignMode) {
        byte[] data = new byte[1];
        data[0] = (byte) (alignMode & 0xFF);
        return sendCommandToRemote(EnjetCommandPacket.preparePacket(CMD_TYPE_REMOTE_ADJUST, data));
    }

    /**
     * daisu, maxSpeed and startOil each become 16-bit little-endian values; bits above 16 are
     * dropped. For example, maxSpeed 1500 = 0x05DC is sent as DC 05.
     */
    public boolean sendMachineParamCommand(int daisu, int maxSpeed, int controlMode, int speedMode, int startOil) {
        byte[] data = new byte[8];
        data[0] = (byte) (daisu & 0x000000FF);
        data[1] = (byte) ((daisu >> 8) & 0x000000FF);
        data[2] = (byte) (maxSpeed & 0x000000FF);
        data[3] = (byte) ((maxSpeed >> 8) & 0x000000FF);
        data[4] = (byte) (controlMode & 0xFF);
        data[5] = (byte) (speedMode & 0xFF);
        data[6] = (byte) (startOil & 0x000000FF);
        data[7] = (byte) ((startOil >> 8) & 0x000000FF);
        return sendCommandToRemote(EnjetCommandPacket.preparePacket(CMD_TYPE_MACHINE_PARAM, data));
    }

    /**
     * Uses the machine-test command type with id 0 and control off.
     */
    public boolean sendStopCommand() {
        byte[] data = new byte[]{0x00, 0x00};
        return sendCommandToRemote(EnjetCommandPacket.preparePacket(CMD_TYPE_MACHINE_TEST, data));
    }

    /**
     * Clears the flag, then waits on the lock for up to 3000 ms unless the flag is already set.
     * The result is true only if the flag was set and mControlPacketResponse is true. A timeout or
     * interrupt leaves the result false.
     */
    private boolean sendControlPacket(byte[] data) {
        boolean result = false;
        if (sendCommandToRemote(data)) {
            mControlPacketCallbackCalled = false;
            synchronized (mControlPacketCallbackLock) {
                try {
                    if (!mControlPacketCallbackCalled) {
                        mControlPacketCallbackLock.wait(MAX_CALLBACK_LOCK_WAIT_TIME);
                        Log.d(TAG, "wait for control packet: " + MAX_CALLBACK_LOCK_WAIT_TIME + "ms");
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "sendControlPacket Sleeping interrupted, e:" + e);
                }
            }
            if (mControlPacketCallbackCalled) {
                if (mControlPacketResponse) {
                    result = true;
                }
            }
        }
        return result;
    }

    private boolean sendRequestPacket(byte[] data) {
        return sendCommandToRemote(data);
    }

    /**
     * Only sets the flag. It fails when not connected or when work mode is already on.
     */
    public boolean startWork() {
        boolean result = false;
        do {
            if (isConnect()) {
                if (isInWork) {
                    Log.w(TAG, "is in work now.");
                    break;
                }
            } else {
                break;
            }
            isInWork = true;
            result = true;
        } while (false);
        return result;
    }

    public boolean stopWork() {
        return stopWork(true);
    }

    /**
     * needSync is only logged. Returns false when disconnected or not in work mode.
     */
    public boolean stopWork(boolean needSync) {
        boolean result = false;
        Log.i(TAG, "stopWork, needSync: " + needSync + ", isConnect(): " + isConnect() + ", isInWork: " + isInWork);
        do {
            if (isConnect()) {
                if (!isInWork) {
                    Log.w(TAG, "isn't in work now.");
                    break;
                }
            } else {
                break;
            }
            isInWork = false;
            result = true;
        } while (false);
        return result;
    }

    /**
     * The outcome arrives later in onConnectionStateChange.
     */
    public void disconnectGatt() {
        if (D) Log.d(TAG, "disconnect()");
        mGlobalGatt.disconnectGatt(mDeviceAddress);
    }

    /**
     * -1 means leave arg1 or arg2 at the 0 an obtained Message starts with. A null handler only
     * logs.
     */
    private void SendMessage(int msgType, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = msgType;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (obj != null) {
                msg.obj = obj;
            }
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * 读取数据包
     */
    private void readPacket(byte[] data) {
        Log.d(TAG, "<-- Receive Data value: " + StringByteTrans.byte2HexStr(data));
        byte formatByte0;
        byte formatByte1;
        byte cmdType;
        do {
            if (data.length < 20) {
                break;
            }
            formatByte0 = data[0];
            formatByte1 = data[1];
            // header: 0x00 0xAA <type> 0x00
            if (formatByte0 != 0
                    || formatByte1 != (byte) 0xAA
                    || data[3] != 0) {
                Log.e(TAG, "!!! Receive Error Data value !!!");
                break;
            }
            // Byte 2 selects the packet type.
            cmdType = data[2];
            switch (cmdType) {
                case RESPONSE_TYPE_1: {
                    EnjetResponsePacket1 packet1 = new EnjetResponsePacket1();
                    packet1.parseData(data);
                    Log.i(TAG, "packet1: " + packet1);
                    mWorkInfo.setPacket1(packet1);
                }
                break;
                case RESPONSE_TYPE_2: {
                    EnjetResponsePacket2 packet2 = new EnjetResponsePacket2();
                    packet2.parseData(data);
                    Log.i(TAG, "packet2: " + packet2);
                    mWorkInfo.setPacket2(packet2);
                }
                break;
                case RESPONSE_TYPE_3: {
                    EnjetResponsePacket3 packet3 = new EnjetResponsePacket3();
                    packet3.parseData(data);
                    Log.i(TAG, "packet3: " + packet3);
                    mWorkInfo.setPacket3(packet3);
                }
                break;
                case RESPONSE_TYPE_4: {
                    // The watchdog is re-armed before parsing, so even a type-4 packet that fails
                    // to parse keeps packet4 alive.
                    setClearRemoteConnectInfo();
                    EnjetResponsePacket4 packet4 = new EnjetResponsePacket4();
                    packet4.parseData(data);
                    Log.i(TAG, "packet4: " + packet4);
                    mWorkInfo.setPacket4(packet4);
                }
                break;
                case RESPONSE_TYPE_5: {
                    EnjetResponsePacket5 packet5 = new EnjetResponsePacket5();
                    packet5.parseData(data);
                    Log.i(TAG, "packet5: " + packet5);
                    mWorkInfo.setPacket5(packet5);
                }
                break;
                case RESPONSE_TYPE_6: {
                    EnjetResponsePacket6 packet6 = new EnjetResponsePacket6();
                    packet6.parseData(data);
                    Log.i(TAG, "packet6: " + packet6);
                    mWorkInfo.setPacket6(packet6);
                }
                break;
                case RESPONSE_TYPE_7: {
                    // Byte 4 is a signed sequence index: 0 opens a new log file and 63 appends the
                    // footer. Values above 127 read as negative.
                    int index = data[4];
                    if (index == 0) {
                        // The file name is the cache directory, the sanitized machine code, "-", a
                        // 14-digit local timestamp and ".txt". Without packet4 the name part is
                        // empty; a null machine code yields the text "null".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        String name = "";
                        EnjetResponsePacket4 packet4Tmp = mWorkInfo.getPacket4();
                        if (packet4Tmp != null) {
                            name = toFileNamePart(packet4Tmp.getMachineCode());
                        }
                        mSaveFileName = ConstantParam.FILE_SAVE_CACHE + name
                                + "-" + sdf.format(new Date()) + ".txt";
                        File file = new File(mSaveFileName);
                        if (!file.exists()) {
                            try {
                                // Creation failures are ignored; writeToFile opens the file in
                                // append mode, which creates it anyway.
                                file.createNewFile();
                            } catch (Exception e) {

                            }
                        }
                    }
                    // Each type-7 packet is appended as one hex line followed by CRLF. With no
                    // file name set, the write is skipped.
                    String log = StringByteTrans.byte2HexStrService(data);
                    writeToFile(log, mSaveFileName);
                    writeToFile("\r\n", mSaveFileName);
                    if (index == 63) {
                        do {
                            if (TextUtils.isEmpty(mSaveFileName)) {
                                // Returning here leaves readPacket early, so no MSG_DATA_CHANGED
                                // is posted for this packet.
                                return;
                            }
                            writeToFile("\nLat:" + mLatitude, mSaveFileName);
                            writeToFile("\nLng:" + mLongitude, mSaveFileName);
                            writeToFile("\nHeightLevel:" + mAltitude, mSaveFileName);
                            int runTime = 0;
                            if (mWorkInfo.getPacket1() != null) {
                                runTime = mWorkInfo.getPacket1().getRunningTime();
                            }
                            DecimalFormat df = new DecimalFormat("00");
                            // Splits runTime into the quotient and remainder by 60, each padded to
                            // two digits; 125 gives "02 05".
                            String duration = df.format(runTime / 60) + " " + df.format(runTime % 60);
                            writeToFile("\nRun Time After Maintain:" + duration + " min", mSaveFileName);
                            int totalTime = 0;
                            if (mWorkInfo.getPacket2() != null) {
                                totalTime = mWorkInfo.getPacket2().getTotalWorkTime();
                            }
                            // The total written is packet2's total work time plus packet1's
                            // running time, with either one counting as 0 when absent.
                            totalTime = totalTime + runTime;
                            duration = df.format(totalTime / 60) + " " + df.format(totalTime % 60);
                            writeToFile("\nTotalTime:" + duration + " min", mSaveFileName);
                            // Passes the file path to the helper's putObject on a new thread and
                            // logs the string it returns. mSaveFileName is read when the thread
                            // runs.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = mSaveFileName;
                                    String fileHttpPath = SinaFileHelper.getInstance().putObject(path);
                                    Log.e(TAG, "fileHttpPath: " + fileHttpPath);
                                }
                            }).start();
                        } while (false);
                    }
                }
                break;
            }
            // Listeners are told after every accepted packet; they read the new data through
            // getCurrentWorkInfo.
            SendMessage(MSG_DATA_CHANGED, null, -1, -1);
        } while (false);
    }

    /**
     * Path of the current type-7 log; an empty string means no file is open.
     */
    private String mSaveFileName = "";

    /**
     * Replaces '/', '\\' and the platform separator with '_' so a machine code cannot add
     * directory levels; for example, "A/B" becomes "A_B". A null name is passed through.
     */
    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    //写入到内存卡
    public void writeToFile(String msg, String filePath) {
        if (msg != null && !TextUtils.isEmpty(filePath)) {
            Log.i(TAG, "writeToFile(), filePath: " + filePath + ", msg: " + msg);
            File myfile = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(myfile, true);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("gbk"))) {
                osw.write(msg);
                osw.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every listener call in the class goes through this handler, on the Looper thread that was
     * current when the instance was built.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Saves the address, marks the link connected, sends the first status packet,
                // starts the 2000 ms loop, notifies listeners and stops background auto-connect.
                case MSG_STATE_CONNECTED:
                    SPConfigInfo.setLastConnectedAddress(mContext, mDeviceAddress);
                    isConnected = true;
                    sendAppStatusInfoCommand();
                    mHandler.sendEmptyMessageDelayed(MSG_APP_STATUS, MSG_APP_STATUS_TIME);
                    for (EnjetManagerCallback callback : mCallbacks) {
                        callback.onConnectionStateChange(true);
                    }
                    BackgroundScanAutoConnected.getInstance().stopAutoConnect();
                    break;
                case MSG_STATE_DISCONNECTED:
                    // Stops the status loop, then close(false) keeps WorkInfo and work state so
                    // the data stays readable after the drop.
                    mHandler.removeMessages(MSG_APP_STATUS);
                    close(false);
                    for (EnjetManagerCallback callback : mCallbacks) {
                        callback.onConnectionStateChange(false);
                    }
                    break;
                case MSG_DATA_CHANGED:
                    for (EnjetManagerCallback callback : mCallbacks) {
                        callback.onStatusChanged();
                    }
                    break;
                // The watchdog fired because no type-4 packet arrived for 5000 ms. packet4 is
                // cleared so listeners no longer see stale data.
                case MSG_REMOTE_VERSION_CODE_STATUS:
                    if (mWorkInfo != null) {
                        mWorkInfo.setPacket4(null);
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onStatusChanged();
                        }
                    }
                    break;
                // The loop re-arms only while connected; sendAppStatusInfoCommand itself writes
                // nothing when disconnected.
                case MSG_APP_STATUS:
                    sendAppStatusInfoCommand();
                    if (isConnect()) {
                        mHandler.sendEmptyMessageDelayed(MSG_APP_STATUS, MSG_APP_STATUS_TIME);
                    }
                    break;
                // Listeners get the code before close(true) drops WorkInfo and closes all GATT
                // links.
                case MSG_ERROR:
                    mHandler.removeMessages(MSG_APP_STATUS);
                    int errorCode = msg.arg1;
                    for (EnjetManagerCallback callback : mCallbacks) {
                        callback.onError(errorCode);
                    }
                    EnjetManager.this.close();
                    break;
            }
        }
    };

    /**
     * Null before the first Connect and after close(true).
     */
    public WorkInfo getCurrentWorkInfo() {
        return mWorkInfo;
    }
}
