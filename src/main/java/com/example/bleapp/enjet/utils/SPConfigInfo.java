/*
 * Static read and write helpers over one private SharedPreferences file; each call opens it
 * through the given context, and every setter commits before returning.
 */
package com.example.bleapp.enjet.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the last connected device and the language type.
 */
public class SPConfigInfo {
    private static final String SP_NAME = "enjet_config";
    private static final String KEY_LAST_CONNECTED_ADDRESS = "last_connected_address";
    private static final String KEY_LANGUAGE = "language";

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getLastConnectedAddress(Context context) {
        return getSP(context).getString(KEY_LAST_CONNECTED_ADDRESS, "");
    }

    public static void setLastConnectedAddress(Context context, String address) {
        // commit writes to disk on the calling thread and returns only when done, so the value is
        // stored when the method returns.
        getSP(context).edit().putString(KEY_LAST_CONNECTED_ADDRESS, address).commit();
    }

    // 0 (English) when none is saved
    public static int getLanguage(Context context) {
        return getSP(context).getInt(KEY_LANGUAGE, 0);
    }

    public static void setLanguage(Context context, int language) {
        getSP(context).edit().putInt(KEY_LANGUAGE, language).commit();
    }
}
