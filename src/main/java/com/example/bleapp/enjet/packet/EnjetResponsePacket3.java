/*
 * Decodes the engine's fault reply, a 20-byte frame, into seven raw fault bytes, a run count and
 * the fault bits of the last three runs. parseData reads fixed offsets 4 to 18, with two-byte
 * values low byte first, and keeps the old values on a short frame; all fields are 0 before the
 * first successful parse.
 */
package com.example.bleapp.enjet.packet;

import android.util.Log;

public class EnjetResponsePacket3 {
    private static final String TAG = "EnjetResponsePacket3";
    private static final boolean D = false;




    //应答包F.3, 4-10 故障码, 11-12 运行次数, 13-18 最近三次运行的故障位
    public static final int PACKET_LENGTH = 20;
    /**
     * errorStatus1 to errorStatus7 hold bytes 4 to 10 in order, each as an unsigned 0 to 255.
     */
    private int errorStatus1;
    private int errorStatus2;
    private int errorStatus3;
    private int errorStatus4;
    private int errorStatus5;
    private int errorStatus6;
    private int errorStatus7;
    private int runTime;                //运行次数
    private int runTimeNErrorCode;      //第N次运行的故障位
    private int runTimeN1ErrorCode;     //第N-1次运行的故障位
    private int runTimeN2ErrorCode;     //第N-2次运行的故障位


    /**
     * Only the length is checked, not the header. A short packet returns false and keeps the old
     * values.
     */
    public boolean parseData(byte[] data) {
        boolean result = false;
        if (data.length < PACKET_LENGTH) {
            Log.w(TAG, "Length not match");
        } else {
            // Each byte is kept whole; no bit is split out here.
            errorStatus1 = data[4] & 0xff;
            errorStatus2 = data[5] & 0xff;
            errorStatus3 = data[6] & 0xff;
            errorStatus4 = data[7] & 0xff;
            errorStatus5 = data[8] & 0xff;
            errorStatus6 = data[9] & 0xff;
            errorStatus7 = data[10] & 0xff;
            // Bytes 0x05 and 0x01 give 0x0105 = 261 runs; the 0xff00 mask keeps a high byte of
            // 0x80 or more positive.
            runTime = (data[11] & 0xff) | ((data[12] << 8) & 0xff00);
            // Three 16-bit fault words follow, newest first, in bytes 13-14, 15-16 and 17-18; byte
            // 19 is not read.
            runTimeNErrorCode = (data[13] & 0xff) | ((data[14] << 8) & 0xff00);
            runTimeN1ErrorCode = (data[15] & 0xff) | ((data[16] << 8) & 0xff00);
            runTimeN2ErrorCode = (data[17] & 0xff) | ((data[18] << 8) & 0xff00);
            result = true;
        }
        return result;
    }

    public String toString() {
        return "errorStatus: " + errorStatus1 + ", " + errorStatus2 + ", " + errorStatus3 + ", " +
                errorStatus4 + ", " + errorStatus5 + ", " + errorStatus6 + ", " + errorStatus7 +
                ", runTime: " + runTime + ", runTimeNErrorCode: " + runTimeNErrorCode +
                ", runTimeN1ErrorCode: " + runTimeN1ErrorCode + ", runTimeN2ErrorCode: " + runTimeN2ErrorCode;
    }

    /**
     * 实现的是返回变量的值，用于其他类中调用发动机的值
     **/
    public int getErrorStatus1(){return errorStatus1;}

    public int getErrorStatus2(){return errorStatus2;}

    public int getErrorStatus3(){return errorStatus3;}

    public int getErrorStatus4(){return errorStatus4;}

    public int getErrorStatus5(){return errorStatus5;}

    public int getErrorStatus6(){return errorStatus6;}

    public int getErrorStatus7(){return errorStatus7;}

    public int getRunTime(){return runTime;}

    public int getRunTimeNErrorCode(){return runTimeNErrorCode;}

    public int getRunTimeN1ErrorCode(){return runTimeN1ErrorCode;}

    public int getRunTimeN2ErrorCode(){return runTimeN2ErrorCode;}
}
