/*
 * A local HttpServer on a free port serves two version files, with versionCode 2 and 3 and
 * matching names and notes. The test stores each file's URL through the settings dialog, then
 * clicks the check row. Since the answer arrives later, check polls until a dialog other than the
 * last one appears. The app's own versionCode is 2, so v3 counts as newer, v2 as current, and an
 * unknown path as a failure.
 */
package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalnefen.ledger.data.LedgerStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** 检查更新：版本文件由本测试在 127.0.0.1 上提供。 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each body is built once and captured by its handler, so every request gets the same
        // bytes.
        for (int code : new int[]{2, 3}) {
            byte[] body = ("{\"versionCode\":" + code + ",\"versionName\":\"1.0." + code
                    + "\",\"notes\":\"修复导出\",\"url\":\"\"}").getBytes(StandardCharsets.UTF_8);
            server.createContext("/v" + code + ".json", exchange -> {
                // The content length is sent as the body's exact byte length before writing.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        // The base URL uses the actually bound port, since it is only known after binding.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        LedgerStore.reset();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void setUrl(SettingsActivity settings, String url) {
        // Row 1 of update_container opens the URL dialog, and its positive button stores the text.
        SettingsTest.row(settings, R.id.update_container, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks 检查更新 and waits for the answer's dialog. */
    private Dialog check(SettingsActivity settings) throws Exception {
        // The dialog before the click is kept so a new one can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        SettingsTest.row(settings, R.id.update_container, 0).performClick();
        // Waits up to 400 × 10 ms, about 4 seconds, idling the main looper each time so the posted
        // result can show its dialog; after a timeout the old dialog is returned.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkReportsNewerCurrentAndFailure() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        Dialog askUrl = check(settings);  // no URL yet: the URL dialog opens instead
        assertEquals("先填版本文件地址，再点检查更新", ShadowToast.getTextOfLatestToast());
        assertTrue(askUrl.findViewById(R.id.et_url).isShown());

        // versionCode 3 is above the app's 2, so the title names the new version and the message
        // shows its notes.
        setUrl(settings, base + "v3.json");
        Dialog newer = check(settings);
        assertEquals("发现新版本 1.0.3", SettingsTest.text(newer, androidx.appcompat.R.id.alertTitle));
        assertEquals("修复导出", SettingsTest.text(newer, android.R.id.message));

        setUrl(settings, base + "v2.json");
        // An equal versionCode reports that the app is already up to date.
        assertEquals("已是最新版本", SettingsTest.text(check(settings), androidx.appcompat.R.id.alertTitle));

        // HttpServer answers 404 for a path with no context, and the failure dialog's message has
        // to carry that status.
        setUrl(settings, base + "missing.json");
        Dialog failed = check(settings);
        assertEquals("检查更新失败", SettingsTest.text(failed, androidx.appcompat.R.id.alertTitle));
        assertTrue(SettingsTest.text(failed, android.R.id.message).contains("HTTP 404"));
        // The check row's value shows when the last check ran, as three two-digit pairs and a
        // time, even after a failed check.
        assertTrue(((TextView) SettingsTest.row(settings, R.id.update_container, 0).findViewById(R.id.row_value))
                .getText().toString().matches("上次：\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }
}
