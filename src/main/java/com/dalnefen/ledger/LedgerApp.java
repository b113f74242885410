/*
 * Application start-up that sets the JVM default locale to Simplified Chinese and maps the saved
 * theme preference to AppCompat's default night mode before any activity is created.
 */
package com.dalnefen.ledger;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalnefen.ledger.util.Prefs;

import java.util.Locale;

/**
 * 应用入口：在首个 Activity 创建前应用语言与主题模式。
 */
public class LedgerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 强制简体中文 locale
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        int mode = new Prefs(this).themeMode();
        int night;
        // Preference 1 means light and 2 means dark; any other value, including 0, follows the
        // system.
        switch (mode) {
            case 1: night = AppCompatDelegate.MODE_NIGHT_NO; break;
            case 2: night = AppCompatDelegate.MODE_NIGHT_YES; break;
            default: night = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; break;
        }
        AppCompatDelegate.setDefaultNightMode(night);
    }
}
