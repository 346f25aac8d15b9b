/*
 * Decodes a byte array of at least 20 bytes into three sets of minimum, maximum and current
 * values. Bytes 4-15 hold six 16-bit values that are each scaled by 60, and bytes 16-18 hold three
 * single-byte values. parseData fills the fields, and the getters and toString read them back. A
 * failed parse leaves the previous values unchanged.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

public class EnjetResponsePacket6 {
    private static final String TAG = "EnjetResponsePacket6";
    private static final boolean D = false;




    //应答包F.6, 4-15数据量数值， 16-18油位数据量
    public static final int PACKET_LENGTH = 20;
    private int daisuMin;        //数据量 怠速下限
    private int daisuMax;        //数据量 怠速上限
    private int daisuCur;       //数据量 怠速实时
    private int speedMin;        //数据量 速度下限
    private int speedMax;        //数据量 速度上限
    private int speedCur;        //数据量 速度实时
    private int oilMin;        //数据量 油位下限
    private int oilMax;        //数据量 油位上限
    private int oilCur;        //数据量 油位实时


    public boolean parseData(byte[] data) {
        boolean result = false;
        // This is a minimum-length check only, so bytes 0-3 and byte 19 are never validated.
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            // Each value is unsigned little-endian, low byte first, in the range 0..65535, and is
            // then multiplied by 60. The maximum result is 3,932,100, which fits in an int.
            // Masking with 0xff00 removes the sign bits that the shift copies from negative bytes.
            // Example: the bytes 0x10, 0x27 give 0x2710 = 10000, which is stored as 600000.
            daisuMin = ((data[4] & 0xff) | ((data[5] << 8) & 0xff00))*60;
            daisuMax = ((data[6] & 0xff) | ((data[7] << 8) & 0xff00))*60;
            daisuCur = ((data[8] & 0xff) | ((data[9] << 8) & 0xff00))*60;
            speedMin = ((data[10] & 0xff) | ((data[11] << 8) & 0xff00))*60;
            speedMax = ((data[12] & 0xff) | ((data[13] << 8) & 0xff00))*60;
            speedCur = ((data[14] & 0xff) | ((data[15] << 8) & 0xff00))*60;
            // The oil values are single unsigned bytes in the range 0..255 and are not scaled.
            oilMin = data[16] & 0xff;
            oilMax = data[17] & 0xff;
            oilCur = data[18] & 0xff;
            result = true;
        }
        return result;
    }



    public String toString() {
        return "daisuMin: " + daisuMin + ", daisuMax: " + daisuMax + ", daisuCur: " + daisuCur +
                ", speedMin: " + speedMin +
                ", speedMax: " + speedMax + ", speedCur: " + speedCur + ", oilMin: " + oilMin +
                ", oilMax: " + oilMax + ", oilCur: " + oilCur ;
    }


    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public int getDaisuMin(){
        return daisuMin;
    }

    public int getDaisuMax(){return daisuMax;}

    public int getDaisuCur(){return daisuCur;}

    public int getSpeedMin(){return speedMin;}

    public int getSpeedMax(){return speedMax;}

    public int getSpeedCur(){return speedCur;}

    public int getOilMin(){return oilMin;}

    public int getOilMax(){return oilMax;}

    public int getOilCur(){return oilCur;}


}
