/*
 * Decodes the reply that carries the machine number: the text starts at byte 4 and runs to the
 * first 0 byte or to the end of the 20-byte frame, and getMachineCode returns it.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

import java.nio.charset.Charset;

public class EnjetResponsePacket4 {
    private static final String TAG = "EnjetResponsePacket4";
    private static final boolean D = false;




    //应答包F.4, 4-19 机器编号, ASCII, 以0结束
    public static final int PACKET_LENGTH = 20;
    /**
     * Null until a frame of full length has been parsed.
     */
    private String machineCode;        //机器编号


    /**
     * Only the length is checked, not the header. A short packet returns false and keeps the old
     * values.
     */
    public boolean parseData(byte[] data) {
        boolean result = false;
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            int end = 4;
            // With no 0 byte the loop stops at 20, giving all 16 bytes; a 0 in byte 4 gives a code
            // of length zero.
            while (end < PACKET_LENGTH && data[end] != 0) {
                end++;
            }
            machineCode = new String(data, 4, end - 4, Charset.forName("US-ASCII"));
            result = true;
        }
        return result;
    }

    public String toString() {
        return "machineCode: " + machineCode;
    }

    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public String getMachineCode(){return machineCode;}
}
