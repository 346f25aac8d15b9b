/*
 * Callback that receives progress as a pair of ints, a location and a size.
 */
package com.example.bleapp.enjet.utils;

public interface DownLoadListener {
    //回调函数，用于在Activit等调用接口中，显示进度
    public void onSizeChangedListener(int location, int size);

}
