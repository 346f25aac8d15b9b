/*
 * Decodes a byte array of at least 20 bytes into three 2-bit alignment values and five on/off
 * flags. parseData fills the fields from bytes 4 and 5, and the getters and toString read them
 * back. Before the first successful parse the fields hold 0 and false. After a failed parse they
 * keep their previous values, so callers should check the returned boolean before reading.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

public class EnjetResponsePacket5 {
    private static final String TAG = "EnjetResponsePacket5";
    private static final boolean D = false;




    //应答包F.5, 4-5 提示状态量的位
    public static final int PACKET_LENGTH = 20;
    /**
     * Each of the three alignment fields holds a value from 0 to 3.
     */
    private int alignStatusStop;            //提示位 对准停车
    private int alignStatusDaiSu;           //提示位 对准待速
    private int alignStatusFullSpeed;           //提示位 对准全速
    private boolean statusYoubeng;           //提示位 启动油泵, 01: 启动， 00： 停止
    private boolean statusQidongfa;           //提示位 启动阀，01: 启动， 00： 停止
    private boolean statusZhuyoufa;           //提示位 主油阀，01: 开， 00： 关
    private boolean statusDianhuotou;           //提示位 电火头，01: 开， 00： 关
    private boolean statusQidongdianji;           //提示位 启动电机，01: 启动， 00： 停止


    public boolean parseData(byte[] data) {
        boolean result = false;
        // Only a minimum length is checked, and bytes 0-3 are not inspected. Longer arrays are
        // accepted and their extra bytes are ignored. A null array throws NullPointerException
        // here.
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            // Byte 4 packs three 2-bit fields in bits 0-1, 2-3 and 4-5, and bits 6-7 are ignored.
            // Masking with 0x03 after the shift discards sign extension from negative bytes.
            // Example: 0x26 (00100110) gives stop 2, DaiSu 1 and full speed 2.
            alignStatusStop = data[4] & 0x03;
            alignStatusDaiSu = (data[4] >> 2) & 0x03;
            alignStatusFullSpeed = (data[4] >> 4) & 0x03;
            // Byte 5 carries one flag per bit in bits 0 through 4, and bits 5-7 are not read.
            // Example: 0x05 sets only statusYoubeng and statusZhuyoufa.
            statusYoubeng = ((data[5] & 0x01) != 0);
            statusQidongfa = ((data[5] & 0x02) != 0);
            statusZhuyoufa = ((data[5] & 0x04) != 0);
            statusDianhuotou = ((data[5] & 0x08) != 0);
            statusQidongdianji = ((data[5] & 0x10) != 0);
            result = true;
        }
        return result;
    }

    public String toString() {
        return "alignStatusStop: " + alignStatusStop + ", alignStatusDaiSu: " + alignStatusDaiSu +
                ", alignStatusFullSpeed: " + alignStatusFullSpeed + ", statusYoubeng: " + statusYoubeng +
        ", statusQidongfa: " + statusQidongfa + ", statusZhuyoufa: " + statusZhuyoufa +
        ", statusDianhuotou: " + statusDianhuotou + ", statusQidongdianji: " + statusQidongdianji;
    }

    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public int getAlignStatusStop(){
        return alignStatusStop;
    }

    public int getAlignStatusDaiSu(){return alignStatusDaiSu;}

    public int getAlignStatusFullSpeed(){return alignStatusFullSpeed;}

    public boolean isStatusYoubeng(){return statusYoubeng;}

    public boolean isStatusQidongfa(){return statusQidongfa;}

    public boolean isStatusZhuyoufa(){return statusZhuyoufa;}

    public boolean isStatusDianhuotou(){return statusDianhuotou;}

    public boolean isStatusQidongdianji(){return statusQidongdianji;}
}
