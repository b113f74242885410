/*
 * Turns a list of ledger records into .xlsx bytes laid out by one of four templates. build copies
 * the records, sorts them by date and hands them to a template builder. Each builder starts a
 * sheet with newSheet, adds the header row, writes one data row per record from row 5 and appends
 * totalRow and footer rows. It then wraps the sheet in an XlsxWriter.Workbook and returns
 * XlsxWriter.build. Formula references come from sh.rows.size() at the moment a row is appended,
 * so rows must be added in their on-sheet order. Every formula also carries a total computed in
 * Java as its cached value.
 */
package com.dalnefen.ledger.export;

import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.util.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the four templates into .xlsx files:
 *
 *   0 - 简易流水
 *   1 - 标准报销   (报销口径：报销人 / 费用类别 / 票据号齐全)
 *   2 - 项目分项台账 (按项目归集，自动小计)
 *   3 - 经手人汇总 (明细 + 按经手人汇总，公式引用)
 *
 * Each sheet has a merged title / info band, a frozen header, styled headers,
 * COUNTIF/SUMIF/SUM formulas with cached values and a footer note.
 */
public class ExcelExporter {

    // sheet row layout (1-based row ids for formulas)
    // 1 title (merged) / 2 info band / 3 blank spacer / 4 column headers(frozen) / 5.. data
    private static final int FIRST_DATA_ROW = 5;

    /**
     * The array index is the template number that build accepts: 0 simple, 1 reimbursement, 2
     * project, 3 handler. TEMPLATE_DESCS uses the same order.
     */
    public static final String[] TEMPLATE_NAMES = {"简易流水", "标准报销", "项目分项台账", "经手人汇总"};
    public static final String[] TEMPLATE_DESCS = {
            "按时间排列的收支流水，自动生成收入/支出/结余合计",
            "报销口径：报销人、费用类别、票据号齐全",
            "按项目归集，每个项目自动小计",
            "按经手人统计笔数、收支与净额"
    };

    /** Entry: build bytes for the chosen template over the chosen period. */
    public static byte[] build(int template, List<RecordItem> recs,
                               String period, String exportTime) throws java.io.IOException {
        // Sorting a copy leaves the caller's list in its own order. Collections.sort is stable, so
        // records with equal dates keep their input order.
        List<RecordItem> list = new ArrayList<>(recs);
        Collections.sort(list, new Comparator<RecordItem>() {
            public int compare(RecordItem a, RecordItem b) {
                return a.date.compareTo(b.date);
            }
        });
        // Any value other than 1, 2 or 3 falls through to the simple ledger, including 0 and
        // out-of-range numbers.
        switch (template) {
            case 1: return buildReimburse(list, period, exportTime);
            case 2: return buildProject(list, period, exportTime);
            case 3: return buildHandler(list, period, exportTime);
            default: return buildSimple(list, period, exportTime);
        }
    }

    // ---------- helpers ----------
    private static String typeLabel(RecordItem r) {
        // Every type other than income is labelled as expense. The SUMIF criteria in buildSimple
        // match exactly these two labels.
        return r.type == RecordItem.TYPE_INCOME ? "收入" : "支出";
    }
    private static double income(RecordItem r) {
        // A record without an amount adds 0 here, just as its amount cell is left blank on the
        // sheet, so the Java totals and the formula results agree.
        return (r.type == RecordItem.TYPE_INCOME && r.hasAmount) ? r.amount : 0.0;
    }
    private static double expense(RecordItem r) {
        return (r.type == RecordItem.TYPE_EXPENSE && r.hasAmount) ? r.amount : 0.0;
    }
    private static String nz(String s, String def) {
        // Null or whitespace-only input gives the default; anything else comes back trimmed. For
        // example, "  差旅 " gives "差旅" and "   " gives def.
        return (s == null || s.trim().isEmpty()) ? def : s.trim();
    }

    /** Build a consistent sheet head: title band, info band, spacer; the header row is frozen. */
    private static XlsxWriter.Sheet newSheet(String name, String period, String exportTime,
                                             int colCount, float[] widths) {
        XlsxWriter.Sheet sh = new XlsxWriter.Sheet(name);
        sh.widths = widths;
        // row 1: title (merged)
        XlsxWriter.Row r1 = sh.row();
        r1.height = 32f;
        r1.add(XlsxWriter.Cell.text("简账 · " + name, 1));
        // The filler cells give the merged band a cell in every column. With colCount 7, the title
        // sits in A1 and the merge reaches the seventh column.
        for (int i = 1; i < colCount; i++) r1.add(XlsxWriter.Cell.text("", 1));
        sh.merges.add("A1:" + XlsxWriter.colName(colCount - 1) + "1");
        // row 2: info band (merged)
        XlsxWriter.Row r2 = sh.row();
        r2.height = 20f;
        r2.add(XlsxWriter.Cell.text("统计期间：" + period
                + "      导出时间：" + exportTime
                + "      由简账本地生成", 8));
        for (int i = 1; i < colCount; i++) r2.add(XlsxWriter.Cell.text("", 8));
        sh.merges.add("A2:" + XlsxWriter.colName(colCount - 1) + "2");
        // row 3: spacer
        XlsxWriter.Row r3 = sh.row();
        // The spacer row gets a height but no cells, which pushes the column header to row 4, the
        // row newSheet freezes.
        r3.height = 8f;
        // column header goes to row 4 and is frozen
        sh.frozenRows = 4;
        return sh;
    }

    /**
     * Must be called directly after newSheet so the header lands on frozen row 4 and data starts
     * at FIRST_DATA_ROW. Pass one name per column.
     */
    private static void header(XlsxWriter.Sheet sh, String... names) {
        XlsxWriter.Row r = sh.row();                 // row 4
        r.height = 26f;
        for (String n : names) r.add(XlsxWriter.Cell.text(n, 2));
    }

    private static void totalRow(XlsxWriter.Sheet sh, String label, int firstDataCol, int colCount,
                                 XlsxWriter.Cell... cells) {
        XlsxWriter.Row r = sh.row();
        r.height = 24f;
        // Value cells fill columns firstDataCol onward, the label goes in column 0 and the rest
        // are styled blanks. With firstDataCol 5, colCount 7 and one cell: label in A, blanks in
        // B–E, value in F, blank in G. Cells beyond colCount are dropped.
        for (int i = 0; i < colCount; i++) {
            if (i >= firstDataCol && i < firstDataCol + cells.length) r.add(cells[i - firstDataCol]);
            else if (i == 0) r.add(XlsxWriter.Cell.text(label, 6));
            else r.add(XlsxWriter.Cell.blank(6));
        }
        // merge the label across the columns before the first value
        int lastLabelCol = Math.min(firstDataCol - 1, colCount - 1);
        // With firstDataCol 5 the label merges A through E. With firstDataCol 1, lastLabelCol is
        // 0, so nothing merges and values start in B.
        if (lastLabelCol > 0) {
            // After sh.row() has appended this row, sh.rows.size() equals its 1-based row number.
            sh.merges.add("A" + sh.rows.size() + ":" + XlsxWriter.colName(lastLabelCol) + sh.rows.size());
        }
    }

    private static void footer(XlsxWriter.Sheet sh, int colCount, String note) {
        // a note below the ledger, separated by a blank row
        sh.row().height = 10f;                // spacer
        XlsxWriter.Row r = sh.row();
        r.add(XlsxWriter.Cell.text(note, 8));
        for (int i = 1; i < colCount; i++) r.add(XlsxWriter.Cell.text("", 8));
        sh.merges.add("A" + sh.rows.size() + ":" + XlsxWriter.colName(colCount - 1) + sh.rows.size());
    }

    // ---------- Template 0: 简易流水 ----------
    private static byte[] buildSimple(List<RecordItem> recs, String period, String exportTime)
            throws java.io.IOException {
        float[] w = {13f, 8f, 13f, 15f, 11f, 14f, 28f};
        XlsxWriter.Sheet sh = newSheet("简易流水", period, exportTime, 7, w);
        header(sh, "日期", "类型", "分类", "项目", "经手人", "金额", "备注");

        double incSum = 0, expSum = 0;
        int n = 0;
        for (RecordItem r : recs) {
            XlsxWriter.Row row = sh.row();
            row.height = 22f;
            row.add(XlsxWriter.Cell.text(Format.shortDate(r.date), 4));
            row.add(XlsxWriter.Cell.text(typeLabel(r), 4));
            row.add(XlsxWriter.Cell.text(nz(r.category, "未分类"), 3));
            row.add(XlsxWriter.Cell.text(r.project, 3));
            row.add(XlsxWriter.Cell.text(r.handler, 3));
            // A record without an amount gets an empty text cell, not a zero, so the SUMIF totals
            // skip it.
            row.add(r.hasAmount ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
            // The bill-number fallback is used only when the note is null or blank; otherwise the
            // trimmed note is shown.
            row.add(XlsxWriter.Cell.text(nz(r.note, r.billNo.isEmpty() ? "" : "票据号 " + r.billNo), 3));
            incSum += income(r); expSum += expense(r);
            n++;
        }
        // With 3 records the data rows are 5–7, so last is 7. The max keeps the range from ending
        // above row 5.
        int last = Math.max(FIRST_DATA_ROW, FIRST_DATA_ROW + n - 1);
        String typeRng = "B" + FIRST_DATA_ROW + ":B" + last;
        String amtRng = "F" + FIRST_DATA_ROW + ":F" + last;
        // The SUMIF matches the type label in column B and sums column F. incSum is the cached
        // value shown until a spreadsheet recalculates. Value cells start at column index 5, which
        // puts them in F under the amounts.
        totalRow(sh, "收入合计", 5, 7,
                XlsxWriter.Cell.formula("SUMIF(" + typeRng + ",\"收入\"," + amtRng + ")", incSum, 7));
        totalRow(sh, "支出合计", 5, 7,
                XlsxWriter.Cell.formula("SUMIF(" + typeRng + ",\"支出\"," + amtRng + ")", expSum, 7));
        // The balance formula repeats both SUMIF terms rather than pointing at the two rows above.
        totalRow(sh, "结余", 5, 7,
                XlsxWriter.Cell.formula("SUMIF(" + typeRng + ",\"收入\"," + amtRng + ")-SUMIF(" + typeRng + ",\"支出\"," + amtRng + ")",
                        incSum - expSum, 7));
        footer(sh, 7, "说明：金额留空的记录是纯文字日记，不参与合计；合计使用 SUMIF 公式，改动明细后自动重算。");

        XlsxWriter.Workbook wb = new XlsxWriter.Workbook();
        wb.sheets.add(sh);
        return XlsxWriter.build(wb);
    }

    // ---------- Template 1: 标准报销 ----------
    private static byte[] buildReimburse(List<RecordItem> recs, String period, String exportTime)
            throws java.io.IOException {
        float[] w = {6f, 13f, 11f, 15f, 13f, 14f, 15f, 8f, 26f};
        XlsxWriter.Sheet sh = newSheet("标准报销", period, exportTime, 9, w);
        header(sh, "序号", "日期", "报销人", "项目", "费用类别", "金额", "票据号", "票据", "备注");

        int idx = 1; double sum = 0;
        for (RecordItem r : recs) {
            XlsxWriter.Row row = sh.row();
            row.height = 22f;
            // The sequence number counts every record, including ones with no amount or of income
            // type.
            row.add(XlsxWriter.Cell.num(idx, 4));
            row.add(XlsxWriter.Cell.text(Format.shortDate(r.date), 4));
            row.add(XlsxWriter.Cell.text(r.handler, 3));
            row.add(XlsxWriter.Cell.text(r.project, 3));
            row.add(XlsxWriter.Cell.text(nz(r.category, "未分类"), 3));
            // Only expense amounts are written, so SUM over column F covers the same values as
            // sum.
            row.add(r.hasAmount && r.type == RecordItem.TYPE_EXPENSE
                    ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
            row.add(XlsxWriter.Cell.text(r.billNo, 3));
            row.add(XlsxWriter.Cell.text(r.hasReceipt ? "有" : "无", 4));
            row.add(XlsxWriter.Cell.text(r.note, 3));
            if (r.hasAmount) sum += expense(r);
            idx++;
        }
        // After the loop idx is count + 1, so 5 + idx - 2 is the last data row. With 4 records idx
        // is 5 and last is 8.
        int last = Math.max(FIRST_DATA_ROW, FIRST_DATA_ROW + idx - 2);
        totalRow(sh, "支出合计", 5, 9,
                XlsxWriter.Cell.formula("SUM(F" + FIRST_DATA_ROW + ":F" + last + ")", sum, 7));
        footer(sh, 9, "说明：按报销口径列出报销人、费用类别与票据信息，空字段自动留白；金额合计为 SUM 公式。");

        XlsxWriter.Workbook wb = new XlsxWriter.Workbook();
        wb.sheets.add(sh);
        return XlsxWriter.build(wb);
    }

    // ---------- Template 2: 项目分项台账 ----------
    private static byte[] buildProject(List<RecordItem> recs, String period, String exportTime)
            throws java.io.IOException {
        float[] w = {15f, 13f, 13f, 24f, 11f, 14f, 14f};
        XlsxWriter.Sheet sh = newSheet("项目分项台账", period, exportTime, 7, w);
        header(sh, "项目", "日期", "分类", "摘要", "经手人", "收入", "支出");

        // LinkedHashMap keeps projects in the order they first appear; since the list is
        // date-sorted, that is the order of each project's earliest record. Blank project names
        // share the 未归项目 group.
        Map<String, List<RecordItem>> byProj = new LinkedHashMap<>();
        for (RecordItem r : recs) {
            String k = nz(r.project, "未归项目");
            List<RecordItem> g = byProj.get(k);
            if (g == null) { g = new ArrayList<>(); byProj.put(k, g); }
            g.add(r);
        }
        double allInc = 0, allExp = 0;
        List<String> subRows = new ArrayList<>();
        for (Map.Entry<String, List<RecordItem>> e : byProj.entrySet()) {
            // This is the row number the group's first record is about to take. With 3 records in
            // the first group, firstRow is 5 and lastRow is 7.
            int firstRow = sh.rows.size() + 1;
            double inc = 0, exp = 0;
            boolean first = true;
            for (RecordItem r : e.getValue()) {
                XlsxWriter.Row row = sh.row();
                row.height = 22f;
                // The project name is written only on the group's first row; later rows leave that
                // column empty.
                row.add(XlsxWriter.Cell.text(first ? e.getKey() : "", 3));
                row.add(XlsxWriter.Cell.text(Format.shortDate(r.date), 4));
                row.add(XlsxWriter.Cell.text(nz(r.category, "未分类"), 3));
                row.add(XlsxWriter.Cell.text(r.note, 3));
                row.add(XlsxWriter.Cell.text(r.handler, 3));
                row.add(r.hasAmount && r.type == RecordItem.TYPE_INCOME ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
                row.add(r.hasAmount && r.type == RecordItem.TYPE_EXPENSE ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
                inc += income(r); exp += expense(r);
                first = false;
            }
            int lastRow = sh.rows.size();
            // totalRow appends the next row, so the subtotal lands on lastRow + 1. In the example
            // above that is row 8, and the next group starts at row 9.
            int subRow = lastRow + 1;
            totalRow(sh, "小计", 5, 7,
                    XlsxWriter.Cell.formula("SUM(F" + firstRow + ":F" + lastRow + ")", inc, 7),
                    XlsxWriter.Cell.formula("SUM(G" + firstRow + ":G" + lastRow + ")", exp, 7));
            // References are stored in F,G pairs, one pair per subtotal row.
            subRows.add("F" + subRow); subRows.add("G" + subRow);
            allInc += inc; allExp += exp;
        }
        // With no records a single placeholder row is written, and both grand totals fall back to
        // the formula "0".
        if (byProj.isEmpty()) {
            XlsxWriter.Row row = sh.row();
            row.height = 22f;
            row.add(XlsxWriter.Cell.text("所选期间没有记录", 3));
            for (int i = 1; i < 7; i++) row.add(XlsxWriter.Cell.blank(3));
        }
        // The grand total adds only the subtotal cells, such as SUM(F8,F12), so the detail rows
        // are not counted twice.
        String incF = subRows.isEmpty() ? "0" : "SUM(" + joinCells(subRows, 0) + ")";
        String expF = subRows.isEmpty() ? "0" : "SUM(" + joinCells(subRows, 1) + ")";
        totalRow(sh, "全部项目合计", 5, 7,
                XlsxWriter.Cell.formula(incF, allInc, 7),
                XlsxWriter.Cell.formula(expF, allExp, 7));
        footer(sh, 7, "说明：同一项目的记录自动归组并生成小计；项目或摘要为空时自动留白，不影响公式计算。");

        XlsxWriter.Workbook wb = new XlsxWriter.Workbook();
        wb.sheets.add(sh);
        return XlsxWriter.build(wb);
    }

    /** Join the subtotal refs of one column (0 -> col F, 1 -> col G) from refs like "F7". */
    private static String joinCells(List<String> refs, int which) {
        StringBuilder sb = new StringBuilder();
        for (String r : refs) {
            // Refs are chosen by their column letter, and the comma-separated list keeps the order
            // of subRows.
            if (which == 0 && r.startsWith("F")) { if (sb.length() > 0) sb.append(","); sb.append(r); }
            if (which == 1 && r.startsWith("G")) { if (sb.length() > 0) sb.append(","); sb.append(r); }
        }
        // When no ref matches, a single row-1 reference of the chosen column is returned.
        return sb.length() == 0 ? (which == 0 ? "F1" : "G1") : sb.toString();
    }

    // ---------- Template 3: 经手人汇总 ----------
    private static byte[] buildHandler(List<RecordItem> recs, String period, String exportTime)
            throws java.io.IOException {
        // sheet 1: detail
        float[] w = {13f, 11f, 8f, 13f, 15f, 13f, 13f, 25f};
        XlsxWriter.Sheet detail = newSheet("明细", period, exportTime, 8, w);
        header(detail, "日期", "经手人", "类型", "分类", "项目", "收入", "支出", "备注");

        int dataStart = FIRST_DATA_ROW;
        int n = 0;
        for (RecordItem r : recs) {
            XlsxWriter.Row row = detail.row();
            row.height = 22f;
            row.add(XlsxWriter.Cell.text(Format.shortDate(r.date), 4));
            // The blank-handler default here is the same one the summary uses for its keys, so the
            // summary's COUNTIF and SUMIF criteria find these cells in column B.
            row.add(XlsxWriter.Cell.text(nz(r.handler, "未指定"), 3));
            row.add(XlsxWriter.Cell.text(typeLabel(r), 4));
            row.add(XlsxWriter.Cell.text(nz(r.category, "未分类"), 3));
            row.add(XlsxWriter.Cell.text(r.project, 3));
            row.add(r.hasAmount && r.type == RecordItem.TYPE_INCOME ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
            row.add(r.hasAmount && r.type == RecordItem.TYPE_EXPENSE ? XlsxWriter.Cell.num(r.amount, 5) : XlsxWriter.Cell.text("", 5));
            row.add(XlsxWriter.Cell.text(r.note, 3));
            n++;
        }
        // last is the final detail row, for example 7 with 3 records. The summary formulas use it
        // in absolute ranges on the 明细 sheet.
        int last = Math.max(dataStart, dataStart + n - 1);

        // sheet 2: summary grouped by handler
        XlsxWriter.Sheet sum = newSheet("经手人汇总", period, exportTime, 5, new float[]{14f, 9f, 15f, 15f, 15f});
        header(sum, "经手人", "笔数", "收入合计", "支出合计", "净额");
        // Both maps are filled in the same loop, so they hold the same keys in the same order. The
        // int[] and double[] values are mutable holders updated in place.
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (RecordItem r : recs) {
            String k = nz(r.handler, "未指定");
            int[] c = counts.get(k); if (c == null) { c = new int[1]; counts.put(k, c); }
            c[0]++;
            double[] s = sums.get(k); if (s == null) { s = new double[2]; sums.put(k, s); } // 0=inc,1=exp
            s[0] += income(r); s[1] += expense(r);
        }
        // first summary row; taken before the placeholder row so the totals never sum their own row
        int sumRow = sum.rows.size() + 1;
        int firstSum = sumRow;
        if (counts.isEmpty()) {
            XlsxWriter.Row empty = sum.row();
            empty.add(XlsxWriter.Cell.text("所选期间没有记录", 3));
            for (int i = 1; i < 5; i++) empty.add(XlsxWriter.Cell.blank(3));
        }
        double gInc = 0, gExp = 0; int gN = 0;
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            double[] s = sums.get(e.getKey());
            XlsxWriter.Row row = sum.row();
            row.height = 22f;
            row.add(XlsxWriter.Cell.text(e.getKey(), 3));
            // sumRow is this summary row, so A<sumRow> is the handler name just written. The
            // $-anchored ranges keep pointing at the detail rows if the formula is copied.
            row.add(XlsxWriter.Cell.formula("COUNTIF(明细!$B$" + dataStart + ":$B$" + last + ",A" + sumRow + ")",
                    e.getValue()[0], 4));
            row.add(XlsxWriter.Cell.formula("SUMIF(明细!$B$" + dataStart + ":$B$" + last + ",A" + sumRow + ",明细!$F$" + dataStart + ":$F$" + last + ")",
                    s[0], 5));
            row.add(XlsxWriter.Cell.formula("SUMIF(明细!$B$" + dataStart + ":$B$" + last + ",A" + sumRow + ",明细!$G$" + dataStart + ":$G$" + last + ")",
                    s[1], 5));
            // The net amount is this row's income minus its expense. The cached value s[0] - s[1]
            // matches it.
            row.add(XlsxWriter.Cell.formula("C" + sumRow + "-D" + sumRow, s[0] - s[1], 5));
            gInc += s[0]; gExp += s[1]; gN += e.getValue()[0];
            // After the last handler, sumRow equals the number of the total row that is appended
            // next.
            sumRow++;
        }
        int lastSum = Math.max(firstSum, sumRow - 1);
        // firstDataCol 1 puts the four values in B–E with the label alone in A. When there are
        // handlers, the net formula C<sumRow>-D<sumRow> points at this total row's own sums. For
        // example, with 3 handlers on rows 5–7 the total row is 8.
        totalRow(sum, "合计", 1, 5,
                XlsxWriter.Cell.formula("SUM(B" + firstSum + ":B" + lastSum + ")", gN, 6),
                XlsxWriter.Cell.formula("SUM(C" + firstSum + ":C" + lastSum + ")", gInc, 7),
                XlsxWriter.Cell.formula("SUM(D" + firstSum + ":D" + lastSum + ")", gExp, 7),
                XlsxWriter.Cell.formula("C" + sumRow + "-D" + sumRow, gInc - gExp, 7));
        footer(sum, 5, "说明：汇总页用 COUNTIF / SUMIF 引用「明细」页，改动明细自动重算；经手人为空的记录归入「未指定」。");

        XlsxWriter.Workbook wb = new XlsxWriter.Workbook();
        // The detail sheet is added first; the summary formulas refer to it by its name, 明细.
        wb.sheets.add(detail);
        wb.sheets.add(sum);
        return XlsxWriter.build(wb);
    }
}
