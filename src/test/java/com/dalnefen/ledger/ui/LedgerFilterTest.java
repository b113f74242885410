/*
 * Checks how LedgerFilter decides whether a RecordItem passes and how it labels its active
 * conditions. Fields are set one at a time on a single filter, so each assertion depends on the
 * state left by the lines before it.
 */
package com.dalnefen.ledger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnefen.ledger.data.RecordItem;

import org.junit.Test;

/** 筛选规则：日期含两端、关键词不分大小写、标签文字。 */
public class LedgerFilterTest {

    @Test
    public void matchesInclusiveRangeAndKeyword() {
        RecordItem r = new RecordItem();
        r.date = "2024-03-05";
        r.note = "Invoice 报销";
        LedgerFilter f = new LedgerFilter();
        f.start = "2024-03-05";
        f.end = "2024-03-05";
        assertTrue(f.matches(r));
        // The date range includes both ends, and an empty end leaves the range open.
        f.end = "2024-03-04";
        assertFalse(f.matches(r));
        f.end = "";
        f.keyword = "invoice";
        assertTrue(f.matches(r));
        // The record's type is never set, so choosing income is expected to exclude it.
        f.type = RecordItem.TYPE_INCOME;
        assertFalse(f.matches(r));
    }

    @Test
    public void labelNamesActiveConditions() {
        LedgerFilter f = new LedgerFilter();
        // A fresh filter names no condition, and type 0 shows as 支出, so the default type is not 0.
        // A missing start is shown as 最早.
        assertEquals("全部记录", f.label());
        f.type = 0;
        f.project = "一号店";
        f.end = "2024-03-31";
        f.keyword = "房租";
        assertEquals("支出 · 一号店 · 最早 ~ 2024-03-31 · “房租”", f.label());
        f.reset();
        assertFalse(f.isActive());
    }
}
