/*
 * Accepts a frame of at least 11 bytes whose first byte equals Head_Mark and reads a 16-bit count
 * from it. getCnt returns the count from the last successful parse, or 0 if no parse has
 * succeeded.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

public class IBoatingPacket {
    private static final String TAG = "IBoatingPacket";
    private static final boolean D = false;




    //iboating广播帧
    public static final byte Head_Mark = 3;
    public static final int PACKET_LENGTH = 11;
    private int mCnt;

    public boolean parseData(byte[] data) {
        boolean result = false;
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else if (Head_Mark != data[0]) {
            Log.w(TAG, "Head Mark1 not match. data[0]: " + data[0]);
        } else {
            // The count is unsigned little-endian. Example: bytes 7 and 8 of 0x2C, 0x01 give 300.
            mCnt = ((data[7] & 0xff) | ((data[8] << 8) & 0xff00));
            result = true;
        }
        return result;
    }

    public String toString() {
        return "mCnt: " + mCnt;
    }
    public int getCnt(){
        return mCnt;
    }

}
