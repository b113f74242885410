/*
 * Checks the spreadsheet bytes that ExcelExporter.build returns for templates 0 to 3, using one
 * fixed list of four records. read unzips the workbook, requires every part to parse as XML and
 * turns each sheet into a map from cell reference to formula and shown value. build feeds RECORDS
 * through the exporter and read, and assertCell compares one cell. Each test then checks sorting,
 * blank amounts, text escaping, formula text and the cached totals that follow from the four
 * records.
 */
package com.dalnefen.ledger.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnefen.ledger.data.RecordItem;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** 四套模板：工作簿各部件是合法 XML，表名、明细和合计公式及其缓存值都对。 */
public class ExcelExporterTest {

    /** Sheet name → cell ref → {formula or null, value or text}. Every part must parse as XML. */
    public static Map<String, Map<String, String[]>> read(byte[] xlsx) throws Exception {
        // Entries keep zip order; an entry that is not well-formed XML makes parse throw and fails
        // the test.
        Map<String, Document> parts = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                parts.put(e.getName(), DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(out.toByteArray())));
            }
        }
        // The package-level content-types part and root relationships must both be present, or the
        // file is not a valid workbook package.
        assertTrue(parts.containsKey("[Content_Types].xml") && parts.containsKey("_rels/.rels"));
        Map<String, Map<String, String[]>> book = new LinkedHashMap<>();
        // Sheet i in workbook.xml is paired with worksheets/sheet(i+1).xml, so this relies on the
        // exporter numbering sheet files in the order the workbook lists them.
        NodeList sheets = parts.get("xl/workbook.xml").getElementsByTagName("sheet");
        for (int i = 0; i < sheets.getLength(); i++) {
            Map<String, String[]> cells = new LinkedHashMap<>();
            NodeList cs = parts.get("xl/worksheets/sheet" + (i + 1) + ".xml").getElementsByTagName("c");
            for (int j = 0; j < cs.getLength(); j++) {
                Element c = (Element) cs.item(j);
                NodeList f = c.getElementsByTagName("f");
                // A cell's text content joins the formula text and the cached value, with the
                // formula first, so cutting off the formula's length leaves only the value. For
                // example, a cell holding SUM(F5:F8) and 130 gives {"SUM(F5:F8)", "130"}, and an
                // empty cell gives {null, ""}.
                cells.put(c.getAttribute("r"), new String[]{
                        f.getLength() == 0 ? null : f.item(0).getTextContent(),
                        c.getTextContent().substring(f.getLength() == 0 ? 0 : f.item(0).getTextContent().length())});
            }
            book.put(((Element) sheets.item(i)).getAttribute("name"), cells);
        }
        return book;
    }

    /**
     * hasAmount is true only for a positive amount, so the 0 record becomes a text-only row. Every
     * note mixes & and < > to check that XML escaping survives.
     */
    private static RecordItem record(String date, int type, double amount, String project, String handler) {
        RecordItem r = new RecordItem();
        r.date = date;
        r.type = type;
        r.hasAmount = amount > 0;
        r.amount = amount;
        r.project = project;
        r.handler = handler;
        r.note = "备注 & <说明>";
        return r;
    }

    /**
     * Dates are deliberately out of order so that the tests can see sorting. Expenses total 100 +
     * 30 = 130 and income is 250.5, which gives a balance of 120.5. One record has an empty
     * project and one has an empty handler.
     */
    private static final List<RecordItem> RECORDS = Arrays.asList(
            record("2026-03-04", RecordItem.TYPE_EXPENSE, 30, "B店", ""),
            record("2026-03-01", RecordItem.TYPE_EXPENSE, 100, "A店", "张三"),
            record("2026-03-02", RecordItem.TYPE_INCOME, 250.5, "A店", "李四"),
            record("2026-03-03", RecordItem.TYPE_EXPENSE, 0, "", "张三"));

    private static Map<String, Map<String, String[]>> build(int template) throws Exception {
        return read(ExcelExporter.build(template, RECORDS, "2026年3月", "2026-03-31 18:00"));
    }

    /**
     * The ref doubles as the failure message; a missing cell gives null and fails the comparison.
     */
    private static void assertCell(Map<String, String[]> sheet, String ref, String formula, String value) {
        assertArrayEquals(ref, new String[]{formula, value}, sheet.get(ref));
    }

    @Test
    public void simpleLedgerSortsByDateAndTotalsWithSumif() throws Exception {
        Map<String, String[]> sh = build(0).get("简易流水");
        // After sorting, rows 5 to 8 hold 03-01, 03-02, 03-03 and 03-04, so row 7 is the
        // zero-amount record.
        assertCell(sh, "A5", null, "2026/03/01");
        assertCell(sh, "F5", null, "100");
        assertCell(sh, "G5", null, "备注 & <说明>");
        assertCell(sh, "F7", null, "");  // text-only record: no amount
        assertCell(sh, "F9", "SUMIF(B5:B8,\"收入\",F5:F8)", "250.5");
        assertCell(sh, "F10", "SUMIF(B5:B8,\"支出\",F5:F8)", "130");
        assertCell(sh, "F11", "SUMIF(B5:B8,\"收入\",F5:F8)-SUMIF(B5:B8,\"支出\",F5:F8)", "120.5");
    }

    @Test
    public void reimbursementSumsExpensesOnly() throws Exception {
        Map<String, String[]> sh = build(1).get("标准报销");
        assertCell(sh, "C5", null, "张三");
        assertCell(sh, "F6", null, "");  // the income row shows no amount
        assertCell(sh, "F9", "SUM(F5:F8)", "130");
    }

    @Test
    public void projectLedgerSubtotalsEachProject() throws Exception {
        // Rows 5–6 with subtotal row 7 hold A店 (250.5 income, 100 expense), the row-8 group is the
        // empty project, and row 10 with subtotal 11 holds B店's 30 expense. The grand totals in
        // row 12 add only the subtotal rows.
        Map<String, String[]> sh = build(2).get("项目分项台账");
        assertCell(sh, "A5", null, "A店");
        assertCell(sh, "F7", "SUM(F5:F6)", "250.5");
        assertCell(sh, "G7", "SUM(G5:G6)", "100");
        assertCell(sh, "A8", null, "未归项目");
        assertCell(sh, "G11", "SUM(G10:G10)", "30");
        assertCell(sh, "F12", "SUM(F7,F9,F11)", "250.5");
        assertCell(sh, "G12", "SUM(G7,G9,G11)", "130");
    }

    @Test
    public void handlerSummaryFormulasReadTheDetailSheet() throws Exception {
        Map<String, Map<String, String[]>> book = build(3);
        assertEquals(Arrays.asList("明细", "经手人汇总"), new ArrayList<>(book.keySet()));
        Map<String, String[]> sum = book.get("经手人汇总");
        assertCell(sum, "A5", null, "张三");
        // 张三 appears twice (the 100 expense and the zero record), which gives a count of 2 and
        // expenses of 100.
        assertCell(sum, "B5", "COUNTIF(明细!$B$5:$B$8,A5)", "2");
        assertCell(sum, "D5", "SUMIF(明细!$B$5:$B$8,A5,明细!$G$5:$G$8)", "100");
        assertCell(sum, "A7", null, "未指定");
        assertCell(sum, "E8", "C8-D8", "120.5");
        int refs = 0;
        for (String[] cell : sum.values()) {
            // The pattern captures the text before each "!", stopping at "(", ",", "!" or "$", so
            // every cross-sheet reference must name a sheet that really exists in the book.
            Matcher sheet = Pattern.compile("([^(,!$]+)!").matcher(cell[0] == null ? "" : cell[0]);
            for (; sheet.find(); refs++) assertTrue(sheet.group(1), book.containsKey(sheet.group(1)));
        }
        assertEquals(15, refs);  // three handlers, five sheet references each
    }
}
