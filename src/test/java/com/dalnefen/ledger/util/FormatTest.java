/*
 * Checks the text rules in Format: currency grouping and sign, short amounts that parse back
 * exactly, percent text, Chinese date labels, fallbacks for bad input, and clipping.
 */
package com.dalnefen.ledger.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;

/** 金额、数字与日期文本的规则。 */
public class FormatTest {

    @Test
    public void moneyGroupsAndSigns() {
        assertEquals("¥1,234.50", Format.money(1234.5));
        assertEquals("-¥1,234.50", Format.money(-1234.5));
        // A value that rounds to zero is shown without a minus sign.
        assertEquals("¥0.00", Format.money(-0.001));
    }

    @Test
    public void amountsRoundTripThroughTheEditor() {
        assertEquals("12.5", Format.moneyShort(12.5));
        assertEquals("100", Format.moneyShort(100));
        // Double.toString would print 1.23456789E7 here; plain digits keep the value editable and
        // let it parse back to the same double.
        assertEquals("12345678.9", Format.moneyShort(12345678.9));
        assertEquals(12345678.9, Format.parseDouble(Format.moneyShort(12345678.9)), 0);
        // Empty or non-numeric text parses to 0, and surrounding spaces are ignored.
        assertEquals(0, Format.parseDouble(""), 0);
        assertEquals(0, Format.parseDouble("abc"), 0);
        assertEquals(8.5, Format.parseDouble(" 8.5 "), 0);
    }

    @Test
    public void percentHasNoFloatNoise() {
        assertEquals("0.03%", Format.percent(0.0003));
        // Multiplying by 100 directly would carry binary noise such as 0.005000000000000001; the
        // expected text has none.
        assertEquals("0.005%", Format.percent(0.00005));
        assertEquals("0.1%", Format.percent(0.001));
        assertEquals("0.025%", Format.percent(0.00025));
    }

    @Test
    public void datesReadAsChineseAndSurviveBadInput() {
        assertEquals("周二", Format.weekdayCn("2024-03-05"));
        assertEquals("周日", Format.weekdayCn("2024-03-10"));
        assertEquals("2024年3月5日", Format.dayLabel("2024-03-05"));
        LocalDate now = LocalDate.now();
        // Today's date is labelled without its year, while the 2024 date keeps it.
        assertEquals(now.getMonthValue() + "月" + now.getDayOfMonth() + "日", Format.dayLabel(Format.today()));
        assertEquals("2024/03/05", Format.shortDate("2024-03-05"));
        // An invalid date gives an empty weekday, and the label and short forms return the input
        // unchanged.
        assertEquals("", Format.weekdayCn("2024-13-01"));
        assertEquals("2024-13-01", Format.dayLabel("2024-13-01"));
        assertEquals("2024-13-01", Format.shortDate("2024-13-01"));
        // Text longer than the limit keeps that many characters plus an ellipsis, and text exactly
        // at the limit is left alone.
        assertEquals("一二三…", Format.clip("一二三四", 3));
        assertEquals("一二三", Format.clip("一二三", 3));
    }
}
