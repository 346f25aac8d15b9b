/*
 * Holds no state of its own: getInstance lazily creates one shared object, and putObject reads a
 * whole file into memory, sends it in one HTTP PUT and reports the resulting address or null.
 */
package com.example.bleapp.enjet.utils;

import android.util.Log;

import com.example.bleapp.enjet.constant.ConstantParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads engine log files to ConstantParam.FILE_UPLOAD_URL.
 */
public class SinaFileHelper {
    private static final String TAG = "SinaFileHelper";

    private static SinaFileHelper mInstance;

    /**
     * Synchronized so two threads calling it first cannot each create an instance.
     */
    public static synchronized SinaFileHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SinaFileHelper();
        }
        return mInstance;
    }

    /**
     * PUTs the file's bytes to the upload address plus the file's name. Returns that address, or
     * null when the file can't be read or the server does not answer 200.
     */
    public String putObject(String path) {
        HttpURLConnection conn = null;
        try {
            File file = new File(path);
            // URLEncoder does form encoding and turns spaces into +; the replace makes them %20,
            // so a name like engine log.txt becomes engine%20log.txt.
            String fileHttpPath = ConstantParam.FILE_UPLOAD_URL
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            // The whole file is held in memory so its exact length is known before the request
            // opens.
            byte[] data = readFile(file);
            conn = (HttpURLConnection) new URL(fileHttpPath).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // A fixed length sets Content-Length and streams the body instead of buffering it in
            // the connection.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            // Any status other than 200, including 201 or 204, counts as failure.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return fileHttpPath;
            }
            Log.e(TAG, "putObject failed, code: " + code);
        } catch (Exception e) {
            Log.e(TAG, "putObject failed, e: " + e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike and releases the connection.
                conn.disconnect();
            }
        }
        return null;
    }

    private static byte[] readFile(File file) throws Exception {
        // Reads in 4096-byte chunks; the finally closes the stream even when a read throws.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
