/*
 * Maps integer language codes to Locales, saves the chosen code through SPConfigInfo, and writes
 * the Locale into the app Resources configuration so later resource lookups use it. switchLang
 * saves the code first, then updates the configuration in a way that depends on the API level.
 * getCurrentLang and isZh read the saved code back. initial sets a static instance holding a
 * Context, and getInstance returns it, so it yields null until initial runs.
 */
package com.example.bleapp.enjet.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageManager {

    private static LanguageManager instance = null;

    private Context mContext;

    public static void initial(Context context) {
        instance = new LanguageManager();
        instance.mContext = context;
    }


    public static LanguageManager getInstance() {
        return instance;
    }

    public static Locale getLangByType(Context context, int langType) {
        Resources resources = context.getResources();// 应用资源获取对象
        Configuration config = resources.getConfiguration();// 获取设置对象
        // A langType outside 0 to 5 matches no case, so the configuration's current locale is
        // returned unchanged.
        Locale newLocale = config.locale;
        switch (langType) {
            case 0:
                newLocale = Locale.ENGLISH;
                break;
            case 1:
                newLocale = new Locale("de");
                break;
            case 2:
                newLocale = Locale.FRANCE;
                break;
            case 3:
                newLocale = Locale.ITALIAN;
                break;
            case 4:
                newLocale = new Locale("es");
                break;
            case 5:
                newLocale = Locale.CHINESE;
                break;
        }
        return newLocale;
    }

    /**
     * 切换app语言
     *
     * @param langType 语言对应的标识（0 英语, 1 德语, 2 法语, 3 意大利语, 4 西班牙语, 5 中文）
     */
    public static void switchLang(Context context, int langType) {
        Resources resources = context.getResources();// 应用资源获取对象
        Configuration config = resources.getConfiguration();// 获取设置对象

        Locale myLocale = getLangByType(context, langType);// 获取标识对应的语言对象
        DisplayMetrics dm = resources.getDisplayMetrics();// 获取显示参数
        // The code is saved before the configuration changes, so an out-of-range type is still
        // saved even though the locale stays as it was.
        SPConfigInfo.setLanguage(context, langType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(myLocale);
            LocaleList localeList = new LocaleList(myLocale);
            // On N and later this also changes the default locale list for the whole process, not
            // just these Resources.
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            resources.updateConfiguration(config, dm);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
            resources.updateConfiguration(config, dm);

        } else {
            config.locale = myLocale; // 切换
            resources.updateConfiguration(config, dm);
        }

    }

    public boolean isZh(Context context) {
        // 5 is the code that getLangByType maps to Locale.CHINESE.
        return getCurrentLang(context) == 5;
    }

    public static int getCurrentLang(Context context) {
        return SPConfigInfo.getLanguage(context);
    }
}
