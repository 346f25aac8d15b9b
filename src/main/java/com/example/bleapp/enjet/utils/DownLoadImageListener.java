/*
 * Callback that reports an image download's outcome as a success flag and a path.
 */
package com.example.bleapp.enjet.utils;

public interface DownLoadImageListener {

    public void onImageDownload(boolean success,String path);
}
