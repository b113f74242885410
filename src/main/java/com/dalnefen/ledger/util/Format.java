package com.dalnefen.ledger.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

/**
 * 全局文本格式：金额、日期、星期。日期字符串一律是 yyyy-MM-dd。
 */
public final class Format {

    private static final String[] WEEKDAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private Format() {
    }

    /** 今天，yyyy-MM-dd。 */
    public static String today() {
        return LocalDate.now().toString();
    }

    /** 展示用金额：¥1,234.50，负数为 -¥1,234.50。 */
    public static String money(double v) {
        String text = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US))
                .format(Math.abs(v));
        // Rounds first, so a tiny negative such as -0.001 shows as ¥0.00 without a sign.
        return (v < 0 && !text.equals("0.00") ? "-¥" : "¥") + text;
    }

    /** 回填到输入框的金额：纯数字，不分组，去掉多余的 0（12.5、100）。 */
    public static String moneyShort(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** 用户输入的数字；空或读不懂时为 0。 */
    public static double parseDouble(String text) {
        if (text == null) return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 3月5日；不是今年时带上年份：2023年3月5日。读不懂的日期原样返回。 */
    public static String dayLabel(String date) {
        LocalDate d = parse(date);
        if (d == null) return date == null ? "" : date;
        String md = d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
        return d.getYear() == LocalDate.now().getYear() ? md : d.getYear() + "年" + md;
    }

    /** 周一 … 周日；读不懂的日期为空串。 */
    public static String weekdayCn(String date) {
        LocalDate d = parse(date);
        return d == null ? "" : WEEKDAYS[d.getDayOfWeek().getValue() - 1];
    }

    public static String fmt(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** 税率：0.0003 → 0.03%，0.00005 → 0.005%。 */
    public static String percent(double rate) {
        return BigDecimal.valueOf(rate).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /** Excel 日期列：2024/03/05，导出可能跨年所以保留年份。读不懂的日期原样返回。 */
    public static String shortDate(String date) {
        LocalDate d = parse(date);
        if (d == null) return date == null ? "" : date;
        return String.format(Locale.CHINA, "%04d/%02d/%02d",
                d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** 超过 max 个字符时截断并补 …。 */
    public static String clip(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    private static LocalDate parse(String date) {
        try {
            return LocalDate.parse(date);
        } catch (Exception e) {
            return null;
        }
    }
}
