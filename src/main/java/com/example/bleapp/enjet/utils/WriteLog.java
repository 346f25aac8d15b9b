/*
 * Keeps at most one logcat child process per instance. startLog ends any earlier process, then
 * launches a new one that writes to a file named by the last setName call, and stopLog kills it.
 */
package com.example.bleapp.enjet.utils;

import android.content.Context;
import android.util.Log;

import com.example.bleapp.enjet.constant.ConstantParam;

/**
 * Records the app's log (logcat -v time) into FILE_SAVE_CACHE + name + ".log" from startLog to
 * stopLog.
 */
public class WriteLog {
    private static final String TAG = "WriteLog";

    private String mName;
    private Process mProcess;

    public WriteLog(Context context) {
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Where no logcat can run, the failure is logged and nothing is recorded.
     */
    public void startLog() {
        // Ending the old process first keeps two logcat writers from running for the same
        // instance.
        stopLog();
        // If setName was never called, string concatenation puts the text null into the file name.
        String path = ConstantParam.FILE_SAVE_CACHE + mName + ".log";
        try {
            mProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", path});
        } catch (Exception e) {
            Log.e(TAG, "startLog failed, e: " + e);
        }
    }

    public void stopLog() {
        if (mProcess != null) {
            mProcess.destroy();
            // Clearing the field makes later stopLog calls do nothing until startLog succeeds
            // again.
            mProcess = null;
        }
    }
}
