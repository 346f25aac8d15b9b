/*
 * App-wide locations: the log directory on external storage, fixed when the class loads, and the
 * upload base address, which stays assignable at run time.
 */
package com.example.bleapp.enjet.constant;

import android.os.Environment;

public class ConstantParam {
    // 日志文件目录, 以'/'结尾
    public static final String FILE_SAVE_CACHE = Environment.getExternalStorageDirectory().getPath() + "/Enjet/";

    // 日志文件上传地址, 文件名接在后面; 指向本机的上传服务 (stubs/UploadServer.java)
    public static String FILE_UPLOAD_URL = "http://127.0.0.1:8080/";
}
