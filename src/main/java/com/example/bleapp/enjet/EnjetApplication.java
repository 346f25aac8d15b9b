/*
 * Runs once when the app process starts and sets up the app-wide singletons before any screen
 * exists: the shared GATT holder, the engine manager and the background auto-connect scanner, then
 * the language and the log directory.
 */
package com.example.bleapp.enjet;

import android.app.Application;

import com.example.bleapp.enjet.backgroundscan.BackgroundScanAutoConnected;
import com.example.bleapp.enjet.constant.ConstantParam;
import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.GlobalGatt;
import com.example.bleapp.enjet.utils.LanguageManager;

import java.io.File;

public class EnjetApplication extends Application {

    /**
     * GlobalGatt comes first, since EnjetManager.initial takes its instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalGatt.initial(this);
        EnjetManager.initial(this);
        // The broadcast registration below calls getInstance, so initial must have run first.
        BackgroundScanAutoConnected.initial(this);
        // Bluetooth turning on restarts the background auto-connect, turning off stops it.
        BackgroundScanAutoConnected.getInstance().registerBluetoothOnOffAutoStartBroadcast();
        LanguageManager.initial(this);
        // Applies whichever language LanguageManager reports as current, so every screen created
        // afterwards starts in it.
        switchLang(LanguageManager.getCurrentLang(this));
        // 日志文件目录
        new File(ConstantParam.FILE_SAVE_CACHE).mkdirs();
    }

    // 5 中文, 0 英语
    public void switchLang(int type) {
        LanguageManager.switchLang(this, type);
    }
}
