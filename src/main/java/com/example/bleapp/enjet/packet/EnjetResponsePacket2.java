/*
 * Decodes the engine's second-level status reply, a 20-byte frame of settings and totals, into
 * fields read through getters. parseData fills every field from bytes 4 to 16 and keeps the old
 * values on a short frame; multi-byte values are low byte first.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

public class EnjetResponsePacket2 {
    private static final String TAG = "EnjetResponsePacket2";
    private static final boolean D = false;




    //应答包F.2, 二级状态
    public static final int PACKET_LENGTH = 20;
    private int daisuValue;             //怠速
    private int fullSpeedValue;         //全速
    private boolean statusYouMen;       //油门模式, 1: 自定义曲线
    private int qidongyouliangValue;    //启动油量
    private int controlModeValue;       //操作模式
    private int responseModeValue;      //响应模式
    private int powerValue;             //功率设定
    private int totalWorkTime;          //累计运行时间


    /**
     * Only the length is checked, not the header. A short packet returns false and keeps the old
     * values.
     */
    public boolean parseData(byte[] data) {
        boolean result = false;
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            // Both speeds are multiplied by 60 like those of packet 1: bytes 0xE8 and 0x03 give
            // 1000, stored as 60000.
            daisuValue = ((data[4] & 0xff) | ((data[5] << 8) & 0xff00))*60;
            fullSpeedValue = ((data[6] & 0xff) | ((data[7] << 8) & 0xff00))*60;
            // Only bit 0 of byte 8 is read; the other bits are ignored.
            statusYouMen = ((data[8] & 0x01) != 0);
            qidongyouliangValue = data[9] & 0xff;
            controlModeValue = data[10] & 0xff;
            responseModeValue = data[11] & 0xff;
            powerValue = data[12] & 0xff;
            // Four bytes, low first: 0x01 0x00 0x01 0x00 give 0x00010001 = 65537. Bytes 17 to 19
            // are not read.
            totalWorkTime = (data[13] & 0xff) | ((data[14] & 0xff) << 8)
                    | ((data[15] & 0xff) << 16) | ((data[16] & 0xff) << 24);
            result = true;
        }
        return result;
    }

    public String toString() {
        return "daisuValue: " + daisuValue + ", fullSpeedValue: " + fullSpeedValue +
                ", statusYouMen: " + statusYouMen + ", qidongyouliangValue: " + qidongyouliangValue +
                ", controlModeValue: " + controlModeValue + ", responseModeValue: " + responseModeValue +
                ", powerValue: " + powerValue + ", totalWorkTime: " + totalWorkTime;
    }

    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public int getDaisuValue(){return daisuValue;}

    public int getFullSpeedValue(){return fullSpeedValue;}

    public boolean isStatusYouMen(){return statusYouMen;}

    public int getQidongyouliangValue(){return qidongyouliangValue;}

    public int getControlModeValue(){return controlModeValue;}

    public int getResponseModeValue(){return responseModeValue;}

    public int getPowerValue(){return powerValue;}

    public int getTotalWorkTime(){return totalWorkTime;}
}
