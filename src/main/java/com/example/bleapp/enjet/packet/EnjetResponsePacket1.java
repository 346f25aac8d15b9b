/*
 * Decodes the engine's main status reply, a 20-byte frame, into fields that the getters expose.
 * parseData overwrites every field from fixed offsets, bytes 4 to 17, and leaves them untouched on
 * a short frame; two-byte values are low byte first. Before the first successful parse all fields
 * read 0 or false, and getMachineStatusShowString turns the status code into display text from
 * resources.
 */
package com.example.bleapp.enjet.packet;

import android.content.Context;
import android.util.Log;

import com.example.bleapp.enjet.R;

public class EnjetResponsePacket1 {
    private static final String TAG = "EnjetResponsePacket1";
    private static final boolean D = false;




    //应答包F.1, 主状态
    public static final int PACKET_LENGTH = 20;
    /**
     * Unsigned 0 to 255, taken from byte 4.
     */
    private int machineStatus;        //主状态码
    private boolean statusQiDongFa;         //启动阀
    private boolean statusZhuYouFa;         //主油阀
    private boolean statusDianHuoTou;       //点火头
    private boolean statusQiDongDianJi;     //启动电机
    private boolean statusYouBeng;          //油泵
    /**
     * Taken from bit 0x20 of byte 5, like the five flags above it from bits 0x01 to 0x10.
     */
    private boolean statusYouBengLiuLiangOrGongLv;  //油泵数值: 1 流量, 0 功率
    private int runningTime;       //运行时间
    private int youbengValue;     //油泵数值
    private int youmenValue;      //油门
    private int dianyaValue;      //电压 mV
    private int currentSpeedValue;    //当前转速
    private int maxSpeedValue;        //最大转速
    private int tempValue;            //温度


    /**
     * Only the length is checked, not the header. A short packet returns false and keeps the old
     * values.
     */
    public boolean parseData(byte[] data) {
        boolean result = false;
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
            machineStatus = data[4] & 0xff;
            statusQiDongFa = ((data[5] & 0x01) != 0);
            statusZhuYouFa = ((data[5] & 0x02) != 0);
            statusDianHuoTou = ((data[5] & 0x04) != 0);
            statusQiDongDianJi = ((data[5] & 0x08) != 0);
            statusYouBeng = ((data[5] & 0x10) != 0);
            statusYouBengLiuLiangOrGongLv = ((data[5] & 0x20) != 0);
            // Low byte first: bytes 0x10 and 0x02 give 0x0210 = 528. Masking the shifted high byte
            // with 0xff00 drops the sign extension, so a high byte of 0x80 gives 0x8000 rather
            // than a negative number.
            runningTime = (data[6] & 0xff) | ((data[7] << 8) & 0xff00);
            youbengValue = data[8] & 0xff;
            youmenValue = data[9] & 0xff;
            // Same 16-bit unsigned form, range 0 to 65535.
            dianyaValue = (data[10] & 0xff) | ((data[11] << 8) & 0xff00);
            // Speeds are multiplied by 60, as in packet 6.
            currentSpeedValue = ((data[12] & 0xff) | ((data[13] << 8) & 0xff00))*60;
            maxSpeedValue = ((data[14] & 0xff) | ((data[15] << 8) & 0xff00))*60;
            // Bytes 18 and 19 are not read.
            tempValue = (data[16] & 0xff) | ((data[17] << 8) & 0xff00);
            result = true;
        }
        return result;
    }

    public String toString() {
        return "machineStatus: " + machineStatus + ", statusQiDongFa: " + statusQiDongFa +
                ", statusZhuYouFa: " + statusZhuYouFa + ", statusDianHuoTou: " + statusDianHuoTou +
                ", statusQiDongDianJi: " + statusQiDongDianJi + ", statusYouBeng: " + statusYouBeng +
                ", statusYouBengLiuLiangOrGongLv: " + statusYouBengLiuLiangOrGongLv +
                ", runningTime: " + runningTime + ", youbengValue: " + youbengValue +
                ", youmenValue: " + youmenValue + ", dianyaValue: " + dianyaValue +
                ", currentSpeedValue: " + currentSpeedValue + ", maxSpeedValue: " + maxSpeedValue +
                ", tempValue: " + tempValue;
    }

    /**
     * The status code indexes the machine_status array; codes past its end give the unknown text.
     */
    public String getMachineStatusShowString(Context context) {
        String[] status = context.getResources().getStringArray(R.array.machine_status);
        // The mask in parseData keeps the code at 0 or above, so only the upper bound needs a
        // check.
        if (machineStatus < status.length) {
            return status[machineStatus];
        }
        return context.getString(R.string.machine_status_unknown);
    }

    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public boolean isStatusQiDongFa(){return statusQiDongFa;}

    public boolean isStatusZhuYouFa(){return statusZhuYouFa;}

    public boolean isStatusDianHuoTou(){return statusDianHuoTou;}

    public boolean isStatusQiDongDianJi(){return statusQiDongDianJi;}

    public boolean isStatusYouBeng(){return statusYouBeng;}

    public boolean isStatusYouBengLiuLiangOrGongLv(){return statusYouBengLiuLiangOrGongLv;}

    public int getRunningTime(){return runningTime;}

    public int getYoubengValue(){return youbengValue;}

    public int getYoumenValue(){return youmenValue;}

    public int getDianyaValue(){return dianyaValue;}

    public int getCurrentSpeedValue(){return currentSpeedValue;}

    public int getMaxSpeedValue(){return maxSpeedValue;}

    public int getTempValue(){return tempValue;}
}
