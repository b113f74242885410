/*
 * Base activity that wraps each subclass's context in a copy of its configuration with the locale
 * set to Simplified Chinese, so resources resolve in that language.
 */
package com.dalnefen.ledger;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * 全中文界面：运行时将 Locale 强制为简体中文。
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.setLocale(Locale.SIMPLIFIED_CHINESE);
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }
}
