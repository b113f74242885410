/*
 * Builds the ledger's settings screen: theme choice, category and project lists, backup and
 * restore, an opt-in update check, and info dialogs. Each section's rows are inflated in code by
 * addRow into a container from the layout. The theme is stored in Prefs and applied through
 * AppCompatDelegate. List edits and restores go to the shared LedgerStore. A backup is built in
 * backup(), held in pendingBackup while the system file picker is open, and written by the
 * picker's result callback. The update check asks UpdateChecker for a user-set URL and compares
 * the reported versionCode with BuildConfig.VERSION_CODE.
 */
package com.dalnefen.ledger;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.util.Format;
import com.dalnefen.ledger.util.Prefs;
import com.dalnefen.ledger.util.UpdateChecker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. writeBackup gets the Uri the user picked, or null if
     * they cancelled.
     */
    private final ActivityResultLauncher<String> createBackup =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"), this::writeBackup);
    /**
     * OpenDocument takes an array of accepted MIME types at launch time and hands restoreFrom the
     * chosen Uri, or null on cancel.
     */
    private final ActivityResultLauncher<String[]> openBackup =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::restoreFrom);
    private Prefs prefs;
    private LedgerStore store;
    private TextView themeSystem, themeLight, themeDark;
    private TextView updateValue;
    private TextView urlSubtitle;
    /**
     * Holds the backup JSON text from the moment backup() builds it until writeBackup saves it. It
     * is not cleared afterwards, so it always holds the last text built.
     */
    private String pendingBackup;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        prefs = new Prefs(this);
        store = LedgerStore.get(this);
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        // setupUpdate assigns updateValue and urlSubtitle, which checkUpdate and refreshUrlRow
        // later read.
        setupTheme();
        setupData();
        setupUpdate();
        setupAbout();
    }

    private void setupTheme() {
        themeSystem = findViewById(R.id.btn_theme_system);
        themeLight = findViewById(R.id.btn_theme_light);
        themeDark = findViewById(R.id.btn_theme_dark);
        // Theme modes are 0 for system, 1 for light and 2 for dark; renderTheme and applyTheme use
        // the same numbering.
        themeSystem.setOnClickListener(v -> chooseTheme(0));
        themeLight.setOnClickListener(v -> chooseTheme(1));
        themeDark.setOnClickListener(v -> chooseTheme(2));
        renderTheme();
    }

    private void chooseTheme(int mode) {
        // Re-tapping the current mode skips both the store and setDefaultNightMode, which can
        // recreate running activities.
        if (mode != prefs.themeMode()) {
            prefs.setThemeMode(mode);
            applyTheme(mode);
        }
        // Restyling runs either way, so the segments always match the stored mode.
        renderTheme();
    }

    private void renderTheme() {
        int mode = prefs.themeMode();
        int on = ContextCompat.getColor(this, R.color.md_primary);
        int onText = ContextCompat.getColor(this, R.color.md_on_primary);
        int offText = ContextCompat.getColor(this, R.color.md_on_surface);
        styleSegment(themeSystem, mode == 0, on, onText, offText);
        styleSegment(themeLight, mode == 1, on, onText, offText);
        styleSegment(themeDark, mode == 2, on, onText, offText);
    }

    private void styleSegment(TextView view, boolean selected, int on, int onText, int offText) {
        GradientDrawable d = new GradientDrawable();
        // 17dp corner radius converted to pixels; at density 2.0 this is 34px.
        d.setCornerRadius(17f * getResources().getDisplayMetrics().density);
        d.setColor(selected ? on : Color.TRANSPARENT);
        view.setBackground(d);
        view.setTextColor(selected ? onText : offText);
    }

    private void applyTheme(int mode) {
        // Any mode other than 1 or 2, including unknown stored values, falls back to following the
        // system.
        int night;
        if (mode == 1) {
            night = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (mode == 2) {
            night = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            night = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        AppCompatDelegate.setDefaultNightMode(night);
    }

    private void setupData() {
        ViewGroup box = findViewById(R.id.data_container);
        // The openManage argument is the list kind: 0 for expense categories, 1 for income
        // categories, 2 for projects. saveList uses the same numbering.
        addRow(box, "支出分类", "自定义做账用的支出分类", "", v -> openManage(0));
        addRow(box, "收入分类", "自定义做账用的收入分类", "", v -> openManage(1));
        addRow(box, "项目管理", "项目分项台账按这里的项目归集", "", v -> openManage(2));
        addRow(box, "导出 Excel", "4 套模板，本机生成 xlsx", "",
                v -> startActivity(new Intent(this, ExportActivity.class)));
        addRow(box, "备份数据", "导出完整 JSON（记录 + 分类 + 项目）", "", v -> backup());
        addRow(box, "恢复数据", "从 JSON 备份覆盖当前数据", "", v ->
                openBackup.launch(new String[]{"application/json", "text/plain", "*/*"}));
    }

    private void setupUpdate() {
        ViewGroup box = findViewById(R.id.update_container);
        // The value column shows the last check stamp stored in prefs, or stays at the layout
        // default if no check has run yet.
        View row = addRow(box, "检查更新", "只在点这里时联网，其余时间完全离线",
                prefs.lastUpdateCheck().isEmpty() ? "" : "上次：" + prefs.lastUpdateCheck(), v -> checkUpdate());
        // The view is kept so checkUpdate can write a new stamp without rebuilding the row.
        updateValue = row.findViewById(R.id.row_value);
        View urlRow = addRow(box, "版本文件地址", urlSubtitle(), "", v -> showUrlDialog());
        // The field urlSubtitle holds the subtitle view, while the method urlSubtitle() computes
        // its text. The text is never empty, so this subtitle is always made visible.
        urlSubtitle = urlRow.findViewById(R.id.row_subtitle);
    }

    private String urlSubtitle() {
        String url = prefs.updateUrl();
        return url.isEmpty() ? "未设置，点这里填写完整链接" : url;
    }

    private void refreshUrlRow() {
        // The null check covers calls made before setupUpdate has run.
        if (urlSubtitle != null) urlSubtitle.setText(urlSubtitle());
    }

    private void setupAbout() {
        ViewGroup box = findViewById(R.id.about_container);
        // A null listener makes the row display-only; see the click == null branch in addRow.
        addRow(box, "版本", "简账 1.0.1", "versionCode 2", null);
        addRow(box, "隐私说明", "数据只存在本机，不联网、不上传", "", v -> showPrivacy());
        addRow(box, "使用说明", "记账与算税的几个要点", "", v -> showUsage());
    }

    /** Builds one row into box, followed by a divider, and returns the row view. */
    private View addRow(ViewGroup box, String title, String subtitle, String value, View.OnClickListener click) {
        View row = LayoutInflater.from(this).inflate(R.layout.view_setting_row, box, false);
        TextView t = row.findViewById(R.id.row_title);
        TextView s = row.findViewById(R.id.row_subtitle);
        TextView val = row.findViewById(R.id.row_value);
        t.setText(title);
        // An empty or null subtitle leaves the subtitle view at whatever visibility the row layout
        // gives it.
        if (subtitle != null && !subtitle.isEmpty()) {
            s.setText(subtitle);
            s.setVisibility(View.VISIBLE);
        }
        // The value view is likewise left at its layout default when no value is given.
        if (value != null && !value.isEmpty()) val.setText(value);
        if (click == null) {
            row.setClickable(false);
            row.setFocusable(false);
            row.findViewById(R.id.row_arrow).setVisibility(View.GONE);
            // Display-only rows lose their arrow and their background, so they do not look
            // tappable.
            row.setBackground(null);
        } else {
            row.setOnClickListener(click);
        }
        box.addView(row);
        View line = new View(this);
        // Full-width divider 1dp tall. The dialog dividers below are 1 raw pixel.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.md_outline_variant));
        box.addView(line);
        return row;
    }

    private int dp(int v) {
        // Truncates rather than rounds. At density 2.625, dp(10) gives 26.25, which becomes 26
        // pixels.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /* ==================== managers ==================== */

    private void openManage(int kind) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_manage, null);
        TextView title = v.findViewById(R.id.manage_title);
        TextView sub = v.findViewById(R.id.manage_subtitle);
        LinearLayout items = v.findViewById(R.id.items_container);
        TextInputEditText input = v.findViewById(R.id.et_new_item);
        title.setText(kind == 0 ? "支出分类" : kind == 1 ? "收入分类" : "项目");
        sub.setText("这些项目会出现在录入页的下拉选项里，改动即时生效。");

        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setView(v).create();
        v.findViewById(R.id.btn_done).setOnClickListener(x -> dialog.dismiss());

        // A one-element array lets the lambda reach itself through refresh[0]. The delete handlers
        // it creates need to rerun it, and a lambda cannot name the local variable it is being
        // assigned to.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            items.removeAllViews();
            // The list is re-read from the store on every refresh, so it reflects the latest
            // saveList call.
            List<String> list = kind == 0 ? store.categories(0)
                    : kind == 1 ? store.categories(1) : store.projects();
            // The placeholder is shown in place of rows when the list is empty. The loop below
            // then adds nothing.
            if (list.isEmpty()) {
                TextView empty = new TextView(this);
                empty.setText("还没有，先在上面添加一项");
                empty.setTextColor(ContextCompat.getColor(this, R.color.md_on_surface_variant));
                empty.setTextSize(12);
                empty.setPadding(dp(4), dp(12), dp(4), dp(12));
                items.addView(empty);
            }
            for (String it : list) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(4), dp(4), dp(4), dp(4));
                TextView name = new TextView(this);
                name.setText(it);
                name.setTextSize(14);
                name.setTextColor(ContextCompat.getColor(this, R.color.md_on_surface));
                // Zero width with weight 1 lets the name take the leftover space, so the delete
                // label sits at the right edge.
                row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView del = new TextView(this);
                del.setText("删除");
                del.setTextSize(12);
                del.setTextColor(ContextCompat.getColor(this, R.color.md_error));
                del.setPadding(dp(10), dp(6), dp(6), dp(6));
                del.setOnClickListener(x -> {
                    // Copies the list this refresh read, then removes the first entry equal to it.
                    // Because every change triggers a full refresh, this copy matches what the
                    // store holds.
                    List<String> next = new ArrayList<>(list);
                    next.remove(it);
                    saveList(kind, next);
                    refresh[0].run();
                });
                row.addView(del);
                items.addView(row);
                View div = new View(this);
                div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                div.setBackgroundColor(ContextCompat.getColor(this, R.color.md_outline_variant));
                items.addView(div);
            }
        };
        refresh[0].run();

        v.findViewById(R.id.btn_add_item).setOnClickListener(x -> {
            // The name is trimmed, so input made only of spaces counts as empty.
            String nm = input.getText() == null ? "" : input.getText().toString().trim();
            if (nm.isEmpty()) {
                Toast.makeText(this, "先输入名称", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> list = kind == 0 ? store.categories(0)
                    : kind == 1 ? store.categories(1) : store.projects();
            // The duplicate check uses exact String equality on the trimmed name, so names
            // differing only in case are both allowed.
            if (list.contains(nm)) {
                Toast.makeText(this, "已经有这一项了", Toast.LENGTH_SHORT).show();
                return;
            }
            // The new name is appended to the end of a copy. The store's list is only replaced
            // through saveList.
            List<String> next = new ArrayList<>(list);
            next.add(nm);
            saveList(kind, next);
            // The input is cleared before the refresh, so the next name starts from an empty
            // field.
            input.setText("");
            refresh[0].run();
        });

        dialog.show();
    }

    private void saveList(int kind, List<String> list) {
        // Any kind other than 0 or 1 is saved as the project list.
        if (kind == 0) store.setCategories(0, list);
        else if (kind == 1) store.setCategories(1, list);
        else store.setProjects(list);
    }

    /* ==================== backup / restore ==================== */

    private void backup() {
        // The two-space indented form is tried first. If it throws, the compact single-line form
        // is used, built from a fresh buildDataJson call.
        try {
            pendingBackup = store.buildDataJson().toString(2);
        } catch (Exception e) {
            pendingBackup = store.buildDataJson().toString();
        }
        // The suggested file name follows the pattern yyyyMMdd_HHmm, which is minute precision.
        // The user can rename it in the picker.
        String name = "简账备份_" + Format.fmt("yyyyMMdd_HHmm", new Date()) + ".json";
        createBackup.launch(name);
    }

    private void writeBackup(Uri uri) {
        // A null uri means the picker was cancelled. Nothing is written and no message is shown.
        if (uri == null || pendingBackup == null) return;
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            // openOutputStream may return null. Throwing here sends that case to the same failure
            // toast as I/O errors.
            if (os == null) throw new Exception("无法写入所选位置");
            os.write(pendingBackup.getBytes(StandardCharsets.UTF_8));
            os.flush();
            Toast.makeText(this, "备份已保存", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "备份失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreFrom(Uri uri) {
        if (uri == null) return;
        String json;
        // Reads the file as UTF-8 line by line, appending '\n' after each line, so the last line
        // also ends with a newline.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) throw new Exception("无法读取该文件");
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            json = sb.toString();
        } catch (Exception e) {
            Toast.makeText(this, "读取失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Only a quick substring test for a "records" key, not a full parse. Real parsing happens
        // in restoreFromJson, whose boolean result picks the toast.
        if (!json.contains("\"records\"")) {
            Toast.makeText(this, "这不是简账的备份文件", Toast.LENGTH_LONG).show();
            return;
        }
        // Restoring replaces current data, so it waits for explicit confirmation. The file text is
        // captured by the button lambda.
        new MaterialAlertDialogBuilder(this)
                .setTitle("恢复备份？")
                .setMessage("当前所有记录、分类和项目都会被备份文件覆盖，建议先备份一次。")
                .setNegativeButton("取消", null)
                .setPositiveButton("覆盖恢复", (d, w) -> {
                    boolean ok = store.restoreFromJson(json);
                    Toast.makeText(this, ok ? "已恢复，回到台账即可看到" : "恢复失败，文件可能损坏",
                            Toast.LENGTH_LONG).show();
                })
                .show();
    }

    /* ==================== update ==================== */

    private void checkUpdate() {
        String url = prefs.updateUrl();
        // With no URL set, nothing is fetched; the URL dialog opens instead.
        if (url.isEmpty()) {
            Toast.makeText(this, "先填版本文件地址，再点检查更新", Toast.LENGTH_SHORT).show();
            showUrlDialog();
            return;
        }
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        UpdateChecker.check(url, (info, error) -> {
            // The callback can arrive after the user has left the screen, so it does nothing once
            // the activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()) return;
            String stamp = Format.fmt("MM-dd HH:mm", new Date());
            // The stamp is recorded before the error branch, so failed checks also count as the
            // last check.
            prefs.setLastUpdateCheck(stamp);
            if (updateValue != null) updateValue.setText("上次：" + stamp);

            if (error != null) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("检查更新失败")
                        .setMessage("没能读取版本文件：\n" + error + "\n\n请检查地址是否正确、服务器是否可访问。")
                        .setPositiveButton("知道了", null)
                        .show();
                return;
            }
            // A null result with no error ends the check silently, after the stamp has been
            // updated.
            if (info == null) return;
            // Only a strictly larger versionCode counts as newer; an equal or smaller one falls to
            // the up-to-date dialog.
            if (info.versionCode > BuildConfig.VERSION_CODE) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("发现新版本 " + info.versionName)
                        .setMessage((info.notes.isEmpty() ? "有新版本可用。" : info.notes)
                                + (info.publishedAt.isEmpty() ? "" : "\n\n发布时间：" + info.publishedAt))
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("去下载", (d, w) -> {
                            // With an empty download URL, the button just closes the dialog.
                            if (!info.url.isEmpty()) {
                                try {
                                    // ACTION_VIEW fails if no app can handle the link. That
                                    // exception is caught and reported with a toast.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                                } catch (Exception ex) {
                                    Toast.makeText(this, "下载链接无法打开", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("已是最新版本")
                        .setMessage("当前 1.0.1，版本文件里的版本号是 " + info.versionCode + "。")
                        .setPositiveButton("好", null)
                        .show();
            }
        });
    }

    private void showUrlDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_update_url, null, false);
        TextInputEditText et = v.findViewById(R.id.et_url);
        TextInputLayout til = v.findViewById(R.id.til_url);
        til.setHint("https://…/ledger-version.json");
        et.setText(prefs.updateUrl());
        // Puts the cursor after the existing text so the user can edit or append.
        et.setSelection(et.length());
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("版本文件地址")
                .setView(v)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // The URL is saved trimmed. Saving an empty field clears the URL, so the next
                    // check opens this dialog again.
                    prefs.setUpdateUrl(et.getText() == null ? "" : et.getText().toString().trim());
                    refreshUrlRow();
                    Toast.makeText(this, "已保存，再点一次检查更新", Toast.LENGTH_SHORT).show();
                })
                .create();
        // The dialog's window only exists once it is shown. The resize mode and focus are set
        // there so the keyboard does not cover the field.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            et.requestFocus();
        });
        dialog.show();
    }

    /* ==================== info dialogs ==================== */

    private void showPrivacy() {
        // Static text only; this dialog reads and changes nothing.
        new MaterialAlertDialogBuilder(this)
                .setTitle("隐私说明")
                .setMessage("简账不收集任何数据。\n\n"
                        + "· 记录、分类、项目保存在应用私有目录的 JSON 文件里，只在这台设备上。\n"
                        + "· 只有你点「检查更新」时才会访问你填写的版本文件地址，没有后台网络请求。\n"
                        + "· 导出、备份、恢复都通过系统文件选择器完成，应用不申请存储权限。\n"
                        + "· 不接入统计、广告或推送 SDK。\n"
                        + "· 卸载应用会删除本地数据，重要账目请定期备份。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void showUsage() {
        // Static usage tips with no state and no action beyond closing.
        new MaterialAlertDialogBuilder(this)
                .setTitle("使用说明")
                .setMessage("1. 右下角「记一笔」写记录，只有日期必填，其余可以留白当日记。\n"
                        + "2. 「税务」页是 8 个离线测算工具，算完一键复制，直接粘到记录备注。\n"
                        + "3. 列表长按记录可复制或删除，点一下进入编辑；日历视图按天看收支。\n"
                        + "4. 导出和备份都在设置里，走系统文件选择器，不用存储权限。\n"
                        + "5. 右上角筛选可按类型、分类、项目、经手人、日期和关键词筛。")
                .setPositiveButton("知道了", null)
                .show();
    }
}
