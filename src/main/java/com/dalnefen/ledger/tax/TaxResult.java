/*
 * Mutable result holder that a calculator fills with ordered detail lines, a tax figure and a net
 * figure with their labels, a note and a showNet flag. toCopyText renders all of these as a
 * plain-text summary under a title.
 */
package com.dalnefen.ledger.tax;

import com.dalnefen.ledger.util.Format;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 税务测算结果。由 {@link TaxCalculator} 各项计算返回。
 *
 * <p>{@link #lines} 为「明细标签 → 数值」，按插入顺序保存；金额统一用
 * {@link Format#money(double)} 格式化为字符串。
 */
public class TaxResult {

    /**
     * Insertion order is kept, so lines print in the order the calculator added them. Reusing a
     * label overwrites that row's value in place instead of adding a new row.
     */
    public final LinkedHashMap<String, String> lines = new LinkedHashMap<>();
    public double tax = 0;          // 预扣/应缴税额（元）
    public double net = 0;          // 税后/到手（元）
    public String taxLabel = "应纳税额";
    public String netLabel = "税后金额";
    public String note = "";        // 口径/提示
    public boolean showNet = true;  // 为 false 时不展示税后金额（如印花税）

    /** 追加一行「标签：值」明细。 */
    public void line(String label, String value) { lines.put(label, value); }

    /** 追加一行金额明细（自动格式化为元）。 */
    public void lineMoney(String label, double v) { lines.put(label, Format.money(v)); }

    /** 生成可复制的纯文本结果摘要。 */
    public String toCopyText(String title) {
        StringBuilder b = new StringBuilder();
        b.append("【").append(title).append("】\n");
        for (Map.Entry<String, String> e : lines.entrySet()) {
            b.append(e.getKey()).append("：").append(e.getValue()).append("\n");
        }
        b.append("————————————————\n");
        // When showNet is false only the tax line is printed, and net and netLabel are ignored.
        if (showNet) {
            b.append(taxLabel).append("：").append(Format.money(tax)).append("\n");
            b.append(netLabel).append("：").append(Format.money(net)).append("\n");
        } else {
            b.append(taxLabel).append("：").append(Format.money(tax)).append("\n");
        }
        b.append("（简账·税务测算，仅估算，不作为报税依据）");
        return b.toString();
    }
}
