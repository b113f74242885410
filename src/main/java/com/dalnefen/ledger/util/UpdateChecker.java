package com.dalnefen.ledger.util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 检查更新：在后台线程读取用户填写地址上的版本文件（JSON），结果回到主线程。
 * 版本文件的键：versionCode、versionName、notes、publishedAt、url，缺的键为 0 或空串。
 */
public final class UpdateChecker {

    /** 版本文件内容。 */
    public static class Info {
        public int versionCode;
        public String versionName = "";
        public String notes = "";
        public String publishedAt = "";
        public String url = "";
    }

    /** 成功时 error 为 null；失败时 info 为 null，error 是给用户看的原因。 */
    public interface Callback {
        void onResult(Info info, String error);
    }

    private UpdateChecker() {
    }

    public static void check(String url, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Info info = null;
            String error = null;
            try {
                info = fetch(url);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            Info result = info;
            String message = error;
            main.post(() -> callback.onResult(result, message));
        }, "update-check").start();
    }

    private static Info fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int size;
                while ((size = in.read(buffer)) > 0) out.write(buffer, 0, size);
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Info info = new Info();
            info.versionCode = json.optInt("versionCode", 0);
            info.versionName = json.optString("versionName", "");
            info.notes = json.optString("notes", "");
            info.publishedAt = json.optString("publishedAt", "");
            info.url = json.optString("url", "");
            return info;
        } finally {
            conn.disconnect();
        }
    }
}
