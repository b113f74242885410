/*
 * Export screen where the user picks a time range (this month, this year or all records) and one
 * of the exporter's templates, and the matching records are written as an .xlsx file to a place
 * chosen in the system save dialog. Range and template are plain int fields that click listeners
 * change, and each change repaints the selection styling; a range change also recounts records for
 * the hint line. Export runs in two steps. prepareExport builds the bytes and the file name into
 * pending fields and launches the document creator. writeFile then receives the chosen Uri and
 * writes those pending bytes.
 */
package com.dalnefen.ledger;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.export.ExcelExporter;
import com.dalnefen.ledger.util.Format;

import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 导出中心：选时间范围 → 选模板 → 系统文件保存器写出 .xlsx。
 * 模板以卡片呈现（标题 + 描述 + 选中态），文件保存走系统 CreateDocument。
 */
public class ExportActivity extends BaseActivity {

    /**
     * MIME type handed to CreateDocument so the system dialog creates an .xlsx document.
     */
    private static final String MIME_XLSX =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Index into ExcelExporter.TEMPLATE_NAMES and TEMPLATE_DESCS, starting at the first template;
     * the same index is passed to ExcelExporter.build.
     */
    private int template = 0;
    private int range = 0;          // 0 本月 1 本年 2 全部
    private TextView rangeHint;
    private TextView rangeMonth, rangeYear, rangeAll;

    /** 模板卡片与选中指示位，持有以便改 stroke */
    private final List<MaterialCardView> cards = new ArrayList<>();
    private final List<TextView> checks = new ArrayList<>();

    // 暂存生成好的字节与文件名，等用户在系统对话框里选定位置后再写
    private byte[] pendingBytes;
    private String pendingName;

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires; writeFile receives null when the user cancels the dialog.
     */
    private final ActivityResultLauncher<String> createDoc =
            registerForActivityResult(new ActivityResultContracts.CreateDocument(MIME_XLSX), this::writeFile);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        rangeHint = findViewById(R.id.range_hint);
        rangeMonth = findViewById(R.id.range_month);
        rangeYear = findViewById(R.id.range_year);
        rangeAll = findViewById(R.id.range_all);

        buildTemplateCards();

        // Each range button sets the index, repaints all three segments and recounts records for
        // the hint text.
        rangeMonth.setOnClickListener(v -> { range = 0; renderRange(); updateHint(); });
        rangeYear.setOnClickListener(v -> { range = 1; renderRange(); updateHint(); });
        rangeAll.setOnClickListener(v -> { range = 2; renderRange(); updateHint(); });
        // Paints the initial "this month" state before any click.
        renderRange();

        findViewById(R.id.btn_export).setOnClickListener(v -> prepareExport());
        // Runs last, after the views are found and the range is set, so the first hint shows the
        // count for the current month.
        updateHint();
    }

    /** 时间范围三选一：用纯代码画选中态 */
    private void renderRange() {
        int colorPrimary = ContextCompat.getColor(this, R.color.md_primary);
        int colorOnPrimary = ContextCompat.getColor(this, R.color.md_on_primary);
        int colorOnSurface = ContextCompat.getColor(this, R.color.md_on_surface);
        styleSegment(rangeMonth, range == 0, colorPrimary, colorOnPrimary, colorOnSurface);
        styleSegment(rangeYear, range == 1, colorPrimary, colorOnPrimary, colorOnSurface);
        styleSegment(rangeAll, range == 2, colorPrimary, colorOnPrimary, colorOnSurface);
    }

    private void styleSegment(TextView view, boolean selected, int primary, int onPrimary, int onSurface) {
        GradientDrawable bg = new GradientDrawable();
        // Radius of 17dp converted to pixels with the screen density.
        bg.setCornerRadius(17 * getResources().getDisplayMetrics().density); // 胶囊形
        bg.setColor(selected ? primary : Color.TRANSPARENT); // 未选态透明
        view.setBackground(bg);
        view.setTextColor(selected ? onPrimary : onSurface);
    }

    /** 动态生成模板卡片，点击即选中 */
    private void buildTemplateCards() {
        ViewGroup container = findViewById(R.id.template_container);
        // One card per template name; TEMPLATE_DESCS is read with the same i, so it must be at
        // least as long as TEMPLATE_NAMES.
        for (int i = 0; i < ExcelExporter.TEMPLATE_NAMES.length; i++) {
            // Inflated with attachToRoot false so the container supplies the layout params, then
            // added explicitly below.
            View card = LayoutInflater.from(this).inflate(R.layout.item_template_card, container, false);
            TextView title = card.findViewById(R.id.template_title);
            TextView desc = card.findViewById(R.id.template_desc);
            TextView check = card.findViewById(R.id.template_check);
            title.setText(ExcelExporter.TEMPLATE_NAMES[i]);
            desc.setText(ExcelExporter.TEMPLATE_DESCS[i]);
            // Copied to a final local because the lambda cannot capture the changing loop
            // variable.
            final int index = i;
            card.setOnClickListener(v -> { template = index; renderSelection(); });
            container.addView(card);
            // The cast needs the card layout's root to be a MaterialCardView; cards and checks
            // stay index-aligned with the template indices.
            cards.add((MaterialCardView) card);
            checks.add(check);
        }
        renderSelection();
    }

    /** 根据当前 template 刷新卡片描边与 √ 显隐 */
    private void renderSelection() {
        // Exactly one card is highlighted: with template 1, card 1 gets a 2dp primary stroke and a
        // visible check, and every other card gets a 1dp outline stroke and a hidden check.
        for (int i = 0; i < cards.size(); i++) {
            boolean selected = (i == template);
            MaterialCardView card = cards.get(i);
            card.setStrokeWidth((int) dp(selected ? 2 : 1));
            card.setStrokeColor(ContextCompat.getColor(this,
                    selected ? R.color.md_primary : R.color.md_outline_variant));
            // INVISIBLE rather than GONE keeps the check's space, so the card layout does not
            // shift when the selection moves.
            checks.get(i).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private float dp(int v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** 按当前范围筛选记录 */
    private List<RecordItem> recordsForRange() {
        // Reads all records from the store on each call, so the hint and the export both reflect
        // current data.
        List<RecordItem> all = LedgerStore.get(this).all();
        List<RecordItem> out = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        // Records are matched by date-string prefix; Calendar.MONTH counts from 0, so month index
        // 2 is padded to "-03" and the key becomes the four-digit year followed by "-03".
        String monthKey = String.format(Locale.CHINA, "%04d-%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        String yearKey = String.format(Locale.CHINA, "%04d", now.get(Calendar.YEAR));
        for (RecordItem r : all) {
            // Range 2 passes both checks and keeps every record.
            if (range == 0 && !r.date.startsWith(monthKey)) continue;
            if (range == 1 && !r.date.startsWith(yearKey)) continue;
            out.add(r);
        }
        return out;
    }

    private String periodLabel() {
        Calendar now = Calendar.getInstance();
        // Unlike the filter key, the month here is not zero-padded, giving for example "…年3月".
        if (range == 0) return now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月";
        if (range == 1) return now.get(Calendar.YEAR) + "年全年";
        return "全部记录";
    }

    private void updateHint() {
        // Runs the full filter only to get a count, so every range click rereads the store.
        int count = recordsForRange().size();
        rangeHint.setText("当前范围：" + periodLabel() + " · 共 " + count + " 笔记录");
    }

    /** 点击导出：先生成 .xlsx 字节，再弹出系统保存位置选择器 */
    private void prepareExport() {
        List<RecordItem> records = recordsForRange();
        // An empty range stops here, so no dialog opens and the pending fields keep whatever they
        // held before.
        if (records.isEmpty()) {
            Toast.makeText(this, "当前范围没有记录，换个时间范围试试", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String exportedAt = Format.fmt("yyyy-MM-dd HH:mm", new Date());
            // The bytes are built before the dialog opens and are held in pendingBytes until
            // writeFile runs.
            pendingBytes = ExcelExporter.build(template, records, periodLabel(), exportedAt);
            // The name is the app prefix and the template name, followed by today's ISO date with
            // its dashes removed (yyyyMMdd), then .xlsx.
            pendingName = "简账_" + ExcelExporter.TEMPLATE_NAMES[template] + "_"
                    + LocalDate.now().toString().replace("-", "") + ".xlsx";
            // The name is only a suggestion in the dialog and the user may change it; the success
            // toast still shows pendingName.
            createDoc.launch(pendingName);
        } catch (Exception e) {
            Toast.makeText(this, "生成失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 用户选定保存位置后写出字节 */
    private void writeFile(Uri uri) {
        // A null Uri means the dialog was cancelled, and null pendingBytes means nothing was
        // prepared, so both cases return silently.
        if (uri == null || pendingBytes == null) return;
        // try-with-resources closes the stream on success and on failure.
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            // openOutputStream can return null; throwing the local checked exception sends that
            // case to the same catch block, which shows its message.
            if (os == null) throw new IOExceptionWithMessage("无法写入所选位置");
            os.write(pendingBytes);
            os.flush();
            Toast.makeText(this, "已导出：" + pendingName, Toast.LENGTH_LONG).show();
            // The activity closes only after a successful write; on any failure the screen stays
            // open so the user can retry.
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 简易异常壳 */
    private static class IOExceptionWithMessage extends Exception {
        IOExceptionWithMessage(String m) { super(m); }
    }
}
