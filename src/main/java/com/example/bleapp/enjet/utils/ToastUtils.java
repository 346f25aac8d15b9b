/*
 * Shows short toasts through one lazily made instance, taking either ready text or a string
 * resource that is resolved through the given context.
 */
package com.example.bleapp.enjet.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static ToastUtils instance;

    public static ToastUtils getInstance() {
        // The instance is made on the first call and reused for every later one.
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
