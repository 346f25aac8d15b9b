/*
 * Shows live status from a BLE-connected device, reconnects to it automatically, and sends the
 * phone's location to it. Connection work goes through the EnjetManager singleton. EnjetManager
 * reports back through mEnjetManagerCallback, and every report ends in initValues, which clears
 * the screen and refills it from the four response packets in the manager's current WorkInfo. A
 * Bluetooth on/off broadcast receiver and tryReconnectDevice reconnect to the last saved address,
 * and isCloseApk stops that once the activity is being destroyed. onCreate also starts location
 * updates, which are passed to EnjetManager, and a session log file that onDestroy stops.
 */
package com.example.bleapp.enjet;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.bleapp.enjet.backgroundscan.BackgroundScanAutoConnected;
import com.example.bleapp.enjet.fragment.ScannerFragment;
import com.example.bleapp.enjet.packet.EnjetResponsePacket1;
import com.example.bleapp.enjet.packet.EnjetResponsePacket2;
import com.example.bleapp.enjet.packet.EnjetResponsePacket3;
import com.example.bleapp.enjet.packet.EnjetResponsePacket4;
import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.EnjetManagerCallback;
import com.example.bleapp.enjet.utils.GlobalGatt;
import com.example.bleapp.enjet.utils.MyBaseActivity;
import com.example.bleapp.enjet.utils.SPConfigInfo;
import com.example.bleapp.enjet.utils.ToastUtils;
import com.example.bleapp.enjet.utils.WorkInfo;
import com.example.bleapp.enjet.utils.WriteLog;
import com.example.bleapp.enjet.view.MainCircleSpeedView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends MyBaseActivity implements View.OnClickListener, ScannerFragment.OnDeviceSelectedListener {
    /**
     * Gates the debug-level Log.d calls in this class; the Log.i and Log.e calls ignore it.
     */
    private static final boolean D = true;
    private static final String TAG = MainActivity.class.getName();

    /**
     * Request code used with startActivityForResult in showBLEDialog and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    private ImageView mivSetting;
    private ImageView mivHelp;
    private ImageView mivReturn;

    ScannerFragment mScanDialog;

    private EnjetManager mEnjetManager;

    WriteLog mWriteLog;
    /**
     * When true, onCreate creates mWriteLog and onDestroy stops it; both checks must stay in step.
     */
    private boolean isneedLog = true;

    private MainCircleSpeedView mmcsvView;    // 转速表
    private TextView mtvDuration;    // 运行时间
    private TextView mtvTotalTime;   // 累计运行时间
    private TextView mtvStatusQiDongFa;   // 状态：启动阀
    private TextView mtvStatusZhuYouFa;   // 状态：主油阀
    private TextView mtvStatusDianHuoTou; // 状态：点火头
    private TextView mtvStatusQiDongDianJi; // 状态：启动电机
    private TextView mtvStatusYouBeng;  // 状态：油泵
    private TextView mtvStatusYouBengLiuLiang;   // 状态：油泵流量
    private TextView mtvStatusYouMen;   // 状态：油门
    private TextView mtvStatusDianYa;   // 状态：电压
    private TextView mtvTemp;           // 温度
    private ProgressBar mpbTemp;          // 温度条

    private TextView mtvStatusDaiSu;      // 状态：怠速
    private TextView mtvStatusFullSpeed; // 状态：全速
    private TextView mtvStatusYouMenMode; // 状态：油门模式
    private TextView mtvStatusQiDongYouLiang; // 状态：启动油量上限
    private TextView mtvStatusControlMode; // 状态：操作模式
    private TextView mtvStatusResponseMode; // 状态：响应模式
    private TextView mtvStatusPower;        // 状态：功率设定

    private TextView mtvMachineCode;      // 机器编号
    private TextView mtvMainStatus;       // 主状态
    private TextView mtvErrorToast;       // 故障提示

    private TextView mtvSetting;

    /**
     * Set to true just before tryReconnectDevice starts a connection and cleared by each state
     * change or Bluetooth on/off broadcast; in this class it is only read for logging.
     */
    private boolean isInReconnect = false;
    /**
     * Registered with each EnjetManager.Connect call and unregistered in onDestroy; all three
     * callbacks end by hiding the progress bar and/or redrawing the screen.
     */
    private EnjetManagerCallback mEnjetManagerCallback = new EnjetManagerCallback() {
        // Hides the connecting progress bar, then redraws with initValues. On a disconnect (false)
        // it first closes the manager with the false argument, shows a toast and tries to
        // reconnect. It still redraws afterwards, so the fields are cleared to blanks while the
        // reconnect is pending.
        @Override
        public void onConnectionStateChange(boolean status) {
            Log.i(TAG, "onConnectionStateChange: status: " + status + ", isInReconnect: " + isInReconnect);
            isInReconnect = false;

            cancelProgressBar();
            if (!status) {
                mEnjetManager.close(false);
                ToastUtils.getInstance().showToast(context, R.string.error_disconnect);

                tryReconnectDevice();
            }
            initValues();
        }

        // Connection failures end here instead of in onConnectionStateChange, so this callback
        // must also remove the progress bar; the error code is put into the localized message as
        // text.
        @Override
        public void onError(int errorCode) {
            Log.i(TAG, "onError: errorCode: " + errorCode);

            cancelProgressBar();
            ToastUtils.getInstance().showToast(context, String.format(getString(R.string.failed_to_connect_remote), String.valueOf(errorCode)));
        }

        // Redraws from the latest packets each time the manager reports new status data.
        @Override
        public void onStatusChanged() {
            Log.i(TAG, "onStatusChanged");
            initValues();
        }
    };

    private BluetoothOnOffStateReceiver mBluetoothOnOffStateReceiver;
    /**
     * Set in onDestroy; tryReconnectDevice checks it so no new connection is started while the
     * activity is being torn down.
     */
    private boolean isCloseApk = false;

    /**
     * Holds the dialog that is showing so showProtectTimeDialog does not stack a second one on
     * each status refresh; reset to null on dismiss.
     */
    AlertDialog protectTimeDialog;

    /**
     * If Bluetooth is off, asks the system to enable it; the answer arrives in onActivityResult,
     * which finishes the activity on refusal. Setup continues meanwhile, so the receiver
     * registered here also sees the adapter turning on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isBLEEnabled()) {
            showBLEDialog();
        }

        registerBluetoothOnOffAutoStartBroadcast();
        startLocation(this);
        if (isneedLog) {
            mWriteLog = new WriteLog(this);
            // Each session's log gets a name built from the current time with Locale.US digits, so
            // a new file name is used for every launch down to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            mWriteLog.setName(sdf.format(new Date()));
            mWriteLog.startLog();
        }
    }

    /**
     * Inflates the layout into the base activity's container, takes the EnjetManager singleton
     * that initValues and the click handlers depend on, and initializes GlobalGatt, whose adapter
     * tryReconnectDevice later uses.
     */
    @Override
    protected void initView() {
        final View view = View.inflate(context, R.layout.activity_main, null);
        addViewToContainer(view);

        mEnjetManager = EnjetManager.getInstance();
        GlobalGatt.getInstance().initialize();

        mtvStatusDaiSu = (TextView) getView(R.id.tvStatusDaiSu);
        mtvStatusFullSpeed = (TextView) getView(R.id.tvStatusFullSpeed);
        mtvStatusYouMenMode = (TextView) getView(R.id.tvStatusYouMenMode);
        mtvStatusQiDongYouLiang = (TextView) getView(R.id.tvStatusQiDongYouLiang);
        mtvStatusControlMode = (TextView) getView(R.id.tvStatusControlMode);
        mtvStatusResponseMode = (TextView) getView(R.id.tvStatusResponseMode);
        mtvStatusPower = (TextView) getView(R.id.tvStatusPower);

        mtvStatusQiDongFa = (TextView) getView(R.id.tvStatusQiDongFa);
        mtvStatusZhuYouFa = (TextView) getView(R.id.tvStatusZhuYouFa);
        mtvStatusDianHuoTou = (TextView) getView(R.id.tvStatusDianHuoTou);
        mtvStatusQiDongDianJi = (TextView) getView(R.id.tvStatusQiDongDianJi);
        mtvStatusYouBeng = (TextView) getView(R.id.tvStatusYouBeng);
        mtvStatusYouBengLiuLiang = (TextView) getView(R.id.tvStatusYouBengLiuLiang);
        mtvStatusYouMen = (TextView) getView(R.id.tvStatusYouMen);
        mtvStatusDianYa = (TextView) getView(R.id.tvStatusDianYa);

        mtvDuration = (TextView) getView(R.id.tvDuration);

        mtvMainStatus = (TextView) getView(R.id.tvMainStatus);

        mtvErrorToast = (TextView) getView(R.id.tvErrorToast);

        mtvTotalTime = (TextView) getView(R.id.tvTotalTime);

        // Only the two time counters get the digital font loaded from the app assets.
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/Digital2.ttf");
        mtvDuration.setTypeface(fontFace);
        mtvTotalTime.setTypeface(fontFace);

        mtvTemp = (TextView) getView(R.id.tvTemp);
        mpbTemp = (ProgressBar) getView(R.id.pbTemp);

        mtvMachineCode = (TextView) getView(R.id.tvMachineCode);

        mivSetting = (ImageView) getView(R.id.ivSetting);
        mivHelp = (ImageView) getView(R.id.ivHelp);
        mivReturn = (ImageView) getView(R.id.ivReturn);

        mtvSetting = (TextView) getView(R.id.tvSetting);

        mmcsvView = (MainCircleSpeedView) getView(R.id.mcsvView);
    }

    /**
     * Works in two stages: every field is first reset to an empty placeholder, then refilled only
     * if the manager is connected and the matching packet is non-null. A disconnect or a packet
     * not received yet therefore leaves blanks instead of stale values. The setting label and
     * machine code text also change to show whether any link exists.
     */
    @Override
    protected void initValues() {
        mtvMainStatus.setText("");
        mtvDuration.setText("00 00");
        mtvTotalTime.setText("00 00");
        mtvStatusQiDongFa.setText(String.format(getString(R.string.main_status_qidongfa), ""));
        mtvStatusZhuYouFa.setText(String.format(getString(R.string.main_status_zhuyoufa), ""));
        mtvStatusDianHuoTou.setText(String.format(getString(R.string.main_status_dianhuotou), ""));
        mtvStatusQiDongDianJi.setText(String.format(getString(R.string.main_status_qidongdianji), ""));
        mtvStatusYouBeng.setText(String.format(getString(R.string.main_status_youbeng), ""));
        mtvStatusYouBengLiuLiang.setText(String.format(getString(R.string.main_status_youbengliuliang), ""));
        mtvStatusYouMen.setText(String.format(getString(R.string.main_status_youmen), ""));
        mtvStatusDianYa.setText(String.format(getString(R.string.main_status_dianya), ""));
        // The reset keeps a maximum of 240 on the gauge and puts the current value at 0.
        mmcsvView.setSpeed(240, 0);
        mpbTemp.setProgress(0);
        mtvTemp.setText(String.format(getString(R.string.main_status_wendu), ""));
        mtvStatusDaiSu.setText(String.format(getString(R.string.main_status_daisu), ""));
        mtvStatusFullSpeed.setText(String.format(getString(R.string.main_status_full_speed), ""));
        mtvStatusYouMenMode.setText(String.format(getString(R.string.main_status_youmen_mode), ""));
        mtvStatusQiDongYouLiang.setText(String.format(getString(R.string.main_status_qidongyouliang), ""));
        mtvStatusControlMode.setText(String.format(getString(R.string.main_status_control_mode), ""));
        mtvStatusResponseMode.setText(String.format(getString(R.string.main_status_response_mode), ""));
        mtvStatusPower.setText(String.format(getString(R.string.main_status_power), ""));

        mtvErrorToast.setText("");
        mtvMachineCode.setText(R.string.no_connect_to_bluetooth);
        mtvSetting.setText(R.string.setting_text_no_connect);

        if (mEnjetManager.isConnect()) {
            mtvSetting.setText(R.string.setting_text);
            // Connected but without a packet4 yet, this placeholder stays; packet4 below
            // overwrites it with the machine code.
            mtvMachineCode.setText(R.string.no_connect_to_remote);

            WorkInfo workInfo = mEnjetManager.getCurrentWorkInfo();

            // 主状态界面
            EnjetResponsePacket1 packet1 = workInfo.getPacket1();
            if (packet1 != null) {
                mtvMainStatus.setText(packet1.getMachineStatusShowString(context));

                DecimalFormat df = new DecimalFormat("00");
                // Splits the running-time counter into two groups: quotient by 60 and remainder,
                // each padded to two digits. For example, 125 gives "02 05".
                String duration = df.format(packet1.getRunningTime() / 60) + " " + df.format(packet1.getRunningTime() % 60);
                mtvDuration.setText(duration);

                // The protection dialog opens once the first group reaches 25 (running time 1500
                // or more) and the continue-work flag is still 0. Pressing the dialog's button
                // sets the flag to 1, so later refreshes stop reopening it.
                if ((packet1.getRunningTime() / 60 >= 25) && (EnjetManager.getInstance().getCurrentContinueWork() == 0)) {
                    showProtectTimeDialog();
                }

                String tempString;
                if (packet1.isStatusQiDongFa()) {
                    tempString = getString(R.string.status_string_open);
                } else {
                    tempString = getString(R.string.status_string_close);
                }
                mtvStatusQiDongFa.setText(String.format(getString(R.string.main_status_qidongfa), tempString));

                if (packet1.isStatusZhuYouFa()) {
                    tempString = getString(R.string.status_string_open);
                } else {
                    tempString = getString(R.string.status_string_close);
                }
                mtvStatusZhuYouFa.setText(String.format(getString(R.string.main_status_zhuyoufa), tempString));

                if (packet1.isStatusDianHuoTou()) {
                    tempString = getString(R.string.status_string_open);
                } else {
                    tempString = getString(R.string.status_string_close);
                }
                mtvStatusDianHuoTou.setText(String.format(getString(R.string.main_status_dianhuotou), tempString));

                if (packet1.isStatusQiDongDianJi()) {
                    tempString = getString(R.string.status_string_open);
                } else {
                    tempString = getString(R.string.status_string_close);
                }
                mtvStatusQiDongDianJi.setText(String.format(getString(R.string.main_status_qidongdianji), tempString));

                if (packet1.isStatusYouBeng()) {
                    tempString = getString(R.string.status_string_open);
                } else {
                    tempString = getString(R.string.status_string_close);
                }
                mtvStatusYouBeng.setText(String.format(getString(R.string.main_status_youbeng), tempString));

                // A single packet value is shown under either the flow label or the power label,
                // picked by this flag.
                if (packet1.isStatusYouBengLiuLiangOrGongLv()) {
                    mtvStatusYouBengLiuLiang.setText(String.format(getString(R.string.main_status_youbengliuliang), String.valueOf(packet1.getYoubengValue())));
                } else {
                    mtvStatusYouBengLiuLiang.setText(String.format(getString(R.string.main_status_youbenggonglv), String.valueOf(packet1.getYoubengValue())));
                }

                mtvStatusYouMen.setText(String.format(getString(R.string.main_status_youmen), String.valueOf(packet1.getYoumenValue())));
                // The raw voltage is divided by 1000 and shown with one decimal, e.g. 12345
                // becomes "12.3"; the decimal separator follows the default locale.
                mtvStatusDianYa.setText(String.format(getString(R.string.main_status_dianya), String.format("%.1f", packet1.getDianyaValue() / 1000f)));

                mmcsvView.setSpeed(packet1.getMaxSpeedValue(), packet1.getCurrentSpeedValue());
                // Scales temperature against a full scale of 1100: 550 gives 50 percent. Values
                // above 1100 ask for more than 100.
                mpbTemp.setProgress((int) (packet1.getTempValue() / 1100.0f * 100));
                mtvTemp.setText(String.format(getString(R.string.main_status_wendu), String.valueOf(packet1.getTempValue())));
            }

            // 二级状态界面
            EnjetResponsePacket2 packet2 = workInfo.getPacket2();
            if (packet2 != null) {
                mtvStatusDaiSu.setText(String.format(getString(R.string.main_status_daisu), String.valueOf(packet2.getDaisuValue())));
                mtvStatusFullSpeed.setText(String.format(getString(R.string.main_status_full_speed), String.valueOf(packet2.getFullSpeedValue())));

                String tempString;
                if (packet2.isStatusYouMen()) {
                    tempString = getString(R.string.youmen_string_cust);
                } else {
                    tempString = getString(R.string.youmen_string_normal);
                }
                mtvStatusYouMenMode.setText(String.format(getString(R.string.main_status_youmen_mode), tempString));

                mtvStatusQiDongYouLiang.setText(String.format(getString(R.string.main_status_qidongyouliang), String.valueOf(packet2.getQidongyouliangValue())));

                // Only 0 and 2 have their own labels; 1 and any other value fall into the reserved
                // label.
                switch (packet2.getControlModeValue()) {
                    case 0:
                        tempString = getString(R.string.control_mode_zhuansu);
                        break;

                    case 2:
                        tempString = getString(R.string.control_mode_tuili);
                        break;

                    default:
                        tempString = getString(R.string.control_mode_yuliu);
                        break;
                }
                mtvStatusControlMode.setText(String.format(getString(R.string.main_status_control_mode), tempString));

                // Any value other than the three EnjetManager response-mode constants is shown as
                // reserved.
                switch (packet2.getResponseModeValue()) {
                    case EnjetManager.TYPE_RESPONSE_MODE_NORMAL:
                        tempString = getString(R.string.response_mode_normal);
                        break;

                    case EnjetManager.TYPE_RESPONSE_MODE_FAST:
                        tempString = getString(R.string.response_mode_fast);
                        break;

                    case EnjetManager.TYPE_RESPONSE_MODE_VERY_FAST:
                        tempString = getString(R.string.response_mode_very_fast);
                        break;

                    default:
                        tempString = getString(R.string.response_mode_yuliu);
                        break;
                }
                mtvStatusResponseMode.setText(String.format(getString(R.string.main_status_response_mode), tempString));

                mtvStatusPower.setText(String.format(getString(R.string.main_status_power), String.valueOf(packet2.getPowerValue())));

                // The total adds packet1's current running time to packet2's stored total. The sum
                // uses the same two-group format, e.g. 3600 + 125 = 3725 gives "62 05". The first
                // group is not limited to two digits.
                int totalWorkTime = packet2.getTotalWorkTime()
                        + ((packet1 == null) ? 0 : packet1.getRunningTime());

                DecimalFormat df = new DecimalFormat("00");
                String totalWorkTimeStr = df.format(totalWorkTime / 60) + " " + df.format(totalWorkTime % 60);
                mtvTotalTime.setText(totalWorkTimeStr);
            }

            // 故障提示
            EnjetResponsePacket3 packet3 = workInfo.getPacket3();
            if (packet3 != null) {
                String tempString = "";

                // All seven status slots at zero give the single "code 0" line; otherwise each
                // non-zero slot adds its own line, in slot order.
                if ((packet3.getErrorStatus1() == 0)
                        && (packet3.getErrorStatus2() == 0)
                        && (packet3.getErrorStatus3() == 0)
                        && (packet3.getErrorStatus4() == 0)
                        && (packet3.getErrorStatus5() == 0)
                        && (packet3.getErrorStatus6() == 0)
                        && (packet3.getErrorStatus7() == 0)) {
                    tempString += getErrorStringByCode(0) + "\n";
                } else {
                    if (packet3.getErrorStatus1() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus1()) + "\n";
                    }
                    if (packet3.getErrorStatus2() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus2()) + "\n";
                    }
                    if (packet3.getErrorStatus3() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus3()) + "\n";
                    }
                    if (packet3.getErrorStatus4() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus4()) + "\n";
                    }
                    if (packet3.getErrorStatus5() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus5()) + "\n";
                    }
                    if (packet3.getErrorStatus6() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus6()) + "\n";
                    }
                    if (packet3.getErrorStatus7() != 0) {
                        tempString += getErrorStringByCode(packet3.getErrorStatus7()) + "\n";
                    }
                }

                // Up to three run-history entries are added: the current count N and the two
                // before it (N-1, N-2). An entry appears only if its code is non-zero and its
                // count is above zero. With a run time of 1, only the N entry can appear.
                int num = packet3.getRunTime();
                int n;
                if (packet3.getRunTimeNErrorCode() != 0) {
                    n = num + 0;
                    if (n > 0) {
                        tempString += getRunErrorStringByCode(n, packet3.getRunTimeNErrorCode());
                    }
                }
                if (packet3.getRunTimeN1ErrorCode() != 0) {
                    n = num - 1;
                    if (n > 0) {
                        tempString += getRunErrorStringByCode(n, packet3.getRunTimeN1ErrorCode());
                    }
                }
                if (packet3.getRunTimeN2ErrorCode() != 0) {
                    n = num - 2;
                    if (n > 0) {
                        tempString += getRunErrorStringByCode(n, packet3.getRunTimeN2ErrorCode());
                    }
                }

                // The error view is replaced as a whole each refresh, so codes that have cleared
                // disappear.
                mtvErrorToast.setText(tempString);
            }

            // 机器编号
            EnjetResponsePacket4 packet4 = workInfo.getPacket4();
            if (packet4 != null) {
                mtvMachineCode.setText(packet4.getMachineCode());
            }
        }
    }

    /**
     * Maps a status code to its localized text; codes 1 to 18 have their own strings, and 0 or any
     * unknown code, including negatives, gives the code-0 text.
     */
    private String getErrorStringByCode(int code) {
        String string;
        switch (code) {
            case 0:
                string = getString(R.string.error_status_0);
                break;

            case 1:
                string = getString(R.string.error_status_1);
                break;

            case 2:
                string = getString(R.string.error_status_2);
                break;

            case 3:
                string = getString(R.string.error_status_3);
                break;

            case 4:
                string = getString(R.string.error_status_4);
                break;

            case 5:
                string = getString(R.string.error_status_5);
                break;

            case 6:
                string = getString(R.string.error_status_6);
                break;

            case 7:
                string = getString(R.string.error_status_7);
                break;

            case 8:
                string = getString(R.string.error_status_8);
                break;

            case 9:
                string = getString(R.string.error_status_9);
                break;

            case 10:
                string = getString(R.string.error_status_10);
                break;

            case 11:
                string = getString(R.string.error_status_11);
                break;

            case 12:
                string = getString(R.string.error_status_12);
                break;

            case 13:
                string = getString(R.string.error_status_13);
                break;

            case 14:
                string = getString(R.string.error_status_14);
                break;

            case 15:
                string = getString(R.string.error_status_15);
                break;

            case 16:
                string = getString(R.string.error_status_16);
                break;

            case 17:
                string = getString(R.string.error_status_17);
                break;

            case 18:
                string = getString(R.string.error_status_18);
                break;

            default:
                string = getString(R.string.error_status_0);
                break;
        }
        return string;
    }

    /**
     * Splits a 16-bit code into low and high bytes and adds one line per set bit, each formatted
     * with the run count cnt. Only bits 0–10 and 15 give text; the other bits are ignored.
     * Example: 0x0103 sets bits 0, 1 and 8 and gives three lines. The result is empty when no
     * checked bit is set.
     */
    private String getRunErrorStringByCode(int cnt, int code) {
        List<String> errorList = new ArrayList<>();

        // Casting to byte keeps the same bit pattern, so testing 0x80 still works after sign
        // extension.
        byte lowByte = (byte) (code & 0xff);
        byte highByte = (byte) ((code >> 8) & 0xff);

        if ((lowByte & 0x01) != 0) {
            errorList.add(getString(R.string.run_error_bit_0));
        }
        if ((lowByte & 0x02) != 0) {
            errorList.add(getString(R.string.run_error_bit_1));
        }
        if ((lowByte & 0x04) != 0) {
            errorList.add(getString(R.string.run_error_bit_2));
        }
        if ((lowByte & 0x08) != 0) {
            errorList.add(getString(R.string.run_error_bit_3));
        }
        if ((lowByte & 0x10) != 0) {
            errorList.add(getString(R.string.run_error_bit_4));
        }
        if ((lowByte & 0x20) != 0) {
            errorList.add(getString(R.string.run_error_bit_5));
        }
        if ((lowByte & 0x40) != 0) {
            errorList.add(getString(R.string.run_error_bit_6));
        }
        if ((lowByte & 0x80) != 0) {
            errorList.add(getString(R.string.run_error_bit_7));
        }
        if ((highByte & 0x01) != 0) {
            errorList.add(getString(R.string.run_error_bit_8));
        }
        if ((highByte & 0x02) != 0) {
            errorList.add(getString(R.string.run_error_bit_9));
        }
        if ((highByte & 0x04) != 0) {
            errorList.add(getString(R.string.run_error_bit_10));
        }
        if ((highByte & 0x80) != 0) {
            errorList.add(getString(R.string.run_error_bit_15));
        }

        String temp = "";
        for (String tmp : errorList) {
            temp += String.format(getString(R.string.run_error_string), cnt, tmp) + "\n";
        }
        return temp;
    }

    /**
     * Only the three header icons take clicks; onClick tells them apart by view identity.
     */
    @Override
    protected void initListeners() {
        mivSetting.setOnClickListener(this);
        mivHelp.setOnClickListener(this);
        mivReturn.setOnClickListener(this);
    }

    /**
     * Does nothing if a link exists or the scanner is already visible, so repeated taps do not
     * open several scanners. The registered listener is this activity, so a chosen device arrives
     * in onDeviceSelected.
     */
    public void showSelectDevicesDialog() {
        if (mEnjetManager.isConnect() || ((mScanDialog != null) && mScanDialog.isVisible())) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();
        mScanDialog = ScannerFragment.getInstance(context);
        mScanDialog.registerListen(this);
        mScanDialog.show(fm, "scan_fragment");
    }

    /**
     * Shows progress with the device name and closes any existing link before connecting. The
     * progress bar is removed later by onConnectionStateChange or onError.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        showProgressBar(String.format(getString(R.string.connect_with_device_name), device.getName()));

        mEnjetManager.close();

        mEnjetManager.Connect(device.getAddress(), mEnjetManagerCallback);
    }

    /**
     * The settings icon has two roles: it opens SettingActivity when connected and the device
     * scanner otherwise.
     */
    @Override
    public void onClick(View view) {
        if (view == mivSetting) {
            if (mEnjetManager.isConnect()) {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            } else {
                showSelectDevicesDialog();
            }
        } else if (view == mivHelp) {
            Intent intent = new Intent(context, HelpActivity.class);
            startActivity(intent);
        } else if (view == mivReturn) {
            finish();
        }
    }

    // 确保设备支持BLE
    private boolean ensureBLEExists() {
        // Returns false and shows a toast when the system does not report the BLE feature.
        boolean ok = true;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtils.getInstance().showToast(context, R.string.bluetooth_not_support_ble);
            ok = false;
        }

        return ok;
    }

    /**
     * A null adapter, as on hardware without Bluetooth, counts as disabled, same as an adapter
     * that is switched off.
     */
    private boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();

        return ((adapter != null) && adapter.isEnabled());
    }

    // 显示 请求开启蓝牙 的对话框
    private void showBLEDialog() {
        // Opens the system prompt to turn Bluetooth on; the answer comes back with
        // REQUEST_ENABLE_BT.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Reconnects to the address saved by SPConfigInfo, but only when one is stored, the activity
     * is not closing and no link exists. When the adapter is off it returns, and
     * BluetoothOnOffStateReceiver calls it again once the adapter turns on.
     */
    private void tryReconnectDevice() {
        // 重连设备
        String addr = SPConfigInfo.getLastConnectedAddress(context);
        if (D) {
            Log.d(TAG, "tryReconnectDevice, addr: " + addr);
        }
        if ((!TextUtils.isEmpty(addr)) && (!isCloseApk) && (!mEnjetManager.isConnect())) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return;
            }
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }

            isInReconnect = true;
            // The device is looked up through GlobalGatt's adapter, then connected by its address
            // with the same callback as a manual connect.
            BluetoothAdapter adapter = GlobalGatt.getInstance().getBluetoothAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(addr);
            mEnjetManager.Connect(device.getAddress(), mEnjetManagerCallback);
        }
    }

    /**
     * Only the enable-Bluetooth request is handled; if the user refuses, the activity finishes
     * because it cannot work without Bluetooth.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (D) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtils.getInstance().showToast(context, R.string.bluetooth_enabled);
                } else {
                    Log.e(TAG, "BT not enabled");
                    ToastUtils.getInstance().showToast(context, R.string.bluetooth_not_enabled);
                    finish();
                }
                break;
        }
    }

    /**
     * Tells the manager the app is back in its normal state each time this screen returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        EnjetManager.getInstance().updateCurrentAppStatus(EnjetManager.APP_STATUS_NORMAL);
    }

    /**
     * Sets isCloseApk before closing the connection so tryReconnectDevice refuses to reconnect
     * during teardown. The callback is unregistered before close, stopping redraws on a closing
     * activity. Then it stops the background auto-connect, removes the Bluetooth receiver and
     * location updates, and stops the log.
     */
    @Override
    protected void onDestroy() {
        if (D) {
            Log.d(TAG, "onDestroy()");
        }
        super.onDestroy();

        isCloseApk = true;

        mEnjetManager.unRegisterCallback(mEnjetManagerCallback);
        mEnjetManager.close();

        BackgroundScanAutoConnected.getInstance().stopAutoConnect();
        unregisterBluetoothOnOffAutoStartBroadcast();
        // The listener reference is nulled after removal, so this cleanup runs once.
        if (locationListener != null) {
            m_locationManager.removeUpdates(locationListener);
            locationListener = null;
            Log.i(TAG, "onActivityStoped");
        }

        if (isneedLog && mWriteLog != null) {
            mWriteLog.stopLog();
        }
    }

    /**
     * Listens for adapter on/off changes on the activity context for the activity's lifetime;
     * onDestroy must undo this with unregisterBluetoothOnOffAutoStartBroadcast.
     */
    public void registerBluetoothOnOffAutoStartBroadcast() {
        if (D) {
            Log.d(TAG, "registerBluetoothOnOffAutoStartBroadcast");
        }
        mBluetoothOnOffStateReceiver = new BluetoothOnOffStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBluetoothOnOffStateReceiver, filter);
    }

    public void unregisterBluetoothOnOffAutoStartBroadcast() {
        if (D) {
            Log.d(TAG, "unregisterBluetoothOnOffAutoStartBroadcast");
        }
        // The null check and the reset below make a second call do nothing instead of
        // unregistering the same receiver twice.
        if (mBluetoothOnOffStateReceiver != null) {
            context.unregisterReceiver(mBluetoothOnOffStateReceiver);
        }
        mBluetoothOnOffStateReceiver = null;
    }

    /**
     * Reconnects when the adapter turns on and closes the link when it turns off; the turning-off
     * state is deliberately ignored.
     */
    public class BluetoothOnOffStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Default 0 matches none of the handled states, so a broadcast without the extra
                // is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (D) {
                    Log.d(TAG, "BluetoothOnOffStateReceiver: state: " + state);
                }
                if (state == BluetoothAdapter.STATE_ON) {
                    try {
                        // Waits 200 ms after the adapter reports on before the reconnect attempt;
                        // this runs on the thread that delivers the broadcast.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isInReconnect = false;
                    tryReconnectDevice();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    isInReconnect = false;
                    mEnjetManager.close();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog, so only its button or a programmatic dismiss closes it. The
     * button sets the continue-work flag to 1; initValues checks that flag before showing the
     * dialog again.
     */
    private void showProtectTimeDialog() {
        if ((protectTimeDialog == null) || !protectTimeDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(R.string.protect_time_reach);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EnjetManager.getInstance().setCurrentContinueWork(1);
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    protectTimeDialog = null;
                }
            });

            protectTimeDialog = builder.create();
            protectTimeDialog.setCancelable(false);
            protectTimeDialog.show();
        }
    }

    /**
     * Kept so onDestroy can remove the listener from the same LocationManager instance that
     * startLocation registered it with.
     */
    LocationManager m_locationManager;
    /**
     * Stays null when neither GPS nor network is enabled, which makes startLocation skip all
     * location work.
     */
    String m_provider;

    /**
     * Only onLocationChanged acts; a null location is skipped, and the provider
     * enable/disable/status callbacks are deliberately empty.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            if (location != null) {
                String string = "onLocationChanged: 纬度为：" + location.getLatitude() + ",经度为：" + location.getLongitude() + location.getAltitude();
                Log.i(TAG, "string" + string);
                updateLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Sends latitude, longitude and altitude to the manager in that order.
     */
    private void updateLocation(Location location) {
        Log.i(TAG, "updateLocation(), location: " + location);
        EnjetManager.getInstance().updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    /**
     * Picks GPS if it is among the enabled providers, otherwise network. It sends the last known
     * fix at once so the manager has a position before the first update. Then it asks for updates
     * at least 3000 ms and 1 metre apart.
     */
    public void startLocation(Context context) {
        Log.i(TAG, "startLocation()");

        // Get the location manager
        m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> list = m_locationManager.getProviders(true);
        if(list.contains(LocationManager.GPS_PROVIDER))
        {
            m_provider = LocationManager.GPS_PROVIDER;//GPS定位
            Log.i(TAG, "startLocation(), is GPS");
        }
        else if(list.contains(LocationManager.NETWORK_PROVIDER)) {
            m_provider = LocationManager.NETWORK_PROVIDER;//网络定位
            Log.i(TAG, "startLocation(), is network");
        }

        if(m_provider != null) {
            Location location = m_locationManager.getLastKnownLocation(m_provider);
            if (location != null) {
                updateLocation(location);
            }
            m_locationManager.requestLocationUpdates(m_provider, 3000, 1, locationListener);
        }
    }

    /**
     * Each call returns a new Criteria asking for fine accuracy with altitude, bearing and speed,
     * no cost and high power allowed; startLocation chooses its provider by name instead.
     */
    public static Criteria createFineCriteria() {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setAltitudeRequired(true);
        c.setBearingRequired(true);
        c.setSpeedRequired(true);
        c.setCostAllowed(false);
        c.setPowerRequirement(Criteria.POWER_HIGH);
        return c;
    }
}
