package com.dalnefen.ledger.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，存在 SharedPreferences：主题模式、版本文件地址、上次检查更新时间。
 */
public class Prefs {

    private static final String FILE = "ledger_prefs";
    private static final String KEY_THEME = "theme_mode";
    private static final String KEY_UPDATE_URL = "update_url";
    private static final String KEY_LAST_CHECK = "last_update_check";

    private final SharedPreferences sp;

    public Prefs(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** 0 跟随系统，1 浅色，2 深色。 */
    public int themeMode() {
        return sp.getInt(KEY_THEME, 0);
    }

    public void setThemeMode(int mode) {
        sp.edit().putInt(KEY_THEME, mode).apply();
    }

    public String updateUrl() {
        return sp.getString(KEY_UPDATE_URL, "");
    }

    public void setUpdateUrl(String url) {
        sp.edit().putString(KEY_UPDATE_URL, url).apply();
    }

    public String lastUpdateCheck() {
        return sp.getString(KEY_LAST_CHECK, "");
    }

    public void setLastUpdateCheck(String stamp) {
        sp.edit().putString(KEY_LAST_CHECK, stamp).apply();
    }
}
