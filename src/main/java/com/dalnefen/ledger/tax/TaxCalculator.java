/*
 * Static estimators that each turn amounts in yuan into a TaxResult. Each one computes a tax
 * figure and a net figure, rounds both to two decimals through round2, and records its
 * intermediate values as labelled detail lines. The bracketed cases (cumulative salary withholding
 * and the annual bonus) look up the rate and quick deduction in threshold tables through rate and
 * quick. The three per-payment incomes share deduction's 800-or-20% rule. surtax takes a VAT
 * amount as its input, so a caller chains vat's tax into it. No state is kept between calls, and
 * TITLES, SHORT_DESC and the T_ constants give the display labels in a fixed order.
 */
package com.dalnefen.ledger.tax;

import com.dalnefen.ledger.util.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 中国个人税务估算引擎。所有入参均为「元」，避免与记账的「分」混用。
 *
 * <p>范围：
 * <ul>
 *   <li>综合所得预扣：工资薪金 / 劳务报酬 / 稿酬 / 特许权使用费（按次），全年一次性奖金</li>
 *   <li>流转税：小规模增值税、附加税（城建 + 教育费）</li>
 *   <li>行为税：印花税（按合同所列金额）</li>
 * </ul>
 * 口径均<strong>按次 / 按月（一次性奖金为按年）</strong>预扣；年度汇算时按次项需并入综合所得合并计税，
 * 最终以汇算清缴为准，与本估算结果可能不同。
 */
public class TaxCalculator {

    // ---------------------------------------------------------------------
    // 综合所得：累计预扣法 · 七级超额累进（年）
    // 按累计应纳税所得额所在级距套用税率与速算扣除数
    // ---------------------------------------------------------------------

    private static final double[][] ANNUAL = {
            {36000, 0.03, 0},
            {144000, 0.10, 2520},
            {300000, 0.20, 16920},
            {420000, 0.25, 31920},
            {660000, 0.30, 52920},
            {960000, 0.35, 85920},
            {Double.MAX_VALUE, 0.45, 181920}
    };

    /** 月度累计预扣。 */
    public static TaxResult salary(double monthlyGross, int month, double socialInsMonthly,
                                   double specialDeductionMonthly, double prePaidTax) {
        TaxResult r = new TaxResult();
        // Month is clamped to 1–12, so 0 or a negative month counts as January and 13 or more
        // counts as December. Every cumulative figure below is the month count times the monthly
        // value, which assumes the same pay each month.
        int m = Math.max(1, Math.min(12, month));
        // The 5000 yuan standard deduction accrues per month, for example 15000 by March.
        double cum = 5000 * m;
        double cumIncome = monthlyGross * m;
        double cumIns = socialInsMonthly * m;
        double cumSpecial = specialDeductionMonthly * m;
        // Clamped at zero so that low earners never get a negative taxable base. Example: 20000
        // gross, month 3, 2000 insurance and 1000 special give 60000 − 15000 − 6000 − 3000 =
        // 36000. That still falls in the 3% row because brackets are inclusive, so the tax is
        // 1080.
        double cumTaxable = Math.max(0, cumIncome - cum - cumIns - cumSpecial);
        double annualTax = Math.max(0, cumTaxable * rate(cumTaxable, ANNUAL) - quick(cumTaxable, ANNUAL));
        // This is the tax due for months 1–m minus prePaidTax, so it equals this month's
        // withholding only when prePaidTax is the total already withheld for earlier months. With
        // 720 prepaid in the example above it gives 360. The zero floor stops over-withholding
        // from showing as a negative amount.
        double monthTax = Math.max(0, annualTax - prePaidTax);

        r.lineMoney("累计收入（1-" + m + "月）", cumIncome);
        r.lineMoney("累计减除费用", cum);
        r.lineMoney("累计专项扣除（五险一金）", cumIns);
        r.lineMoney("累计专项附加扣除", cumSpecial);
        r.lineMoney("累计应纳税所得额", cumTaxable);
        r.lineMoney("累计应纳税额", annualTax);
        r.lineMoney("已预缴税额", prePaidTax);
        r.tax = round2(monthTax);
        // Special additional deductions lower taxable income only, so they are not subtracted from
        // take-home pay.
        r.net = round2(monthlyGross - socialInsMonthly - monthTax);
        r.taxLabel = "本月应预扣个税";
        r.netLabel = "本月税后到手（收入-五险一金-个税）";
        r.note = "适用 3%–45% 七级超额累进税率；专项附加扣除按你填写的每月合计额计算。";
        return r;
    }

    // ---------------------------------------------------------------------
    // 劳务报酬 / 稿酬 / 特许权使用费：按次预扣（费用减除后 × 税率 − 速算扣除数）
    // 费用减除：收入 ≤ 4000 减 800，否则减 20%
    // 劳务报酬：应纳税所得额超 20000 / 50000 分别适用 30% / 40% 预扣率
    // 稿酬：20% 税率减按 70%；特许权使用费：20%
    // ---------------------------------------------------------------------

    private static double[] deduction(double income) {
        // At or under 4000 a flat 800 is deducted, and above that 20% is. For example, 3000
        // becomes 2200 and 10000 becomes 8000. Incomes under 800 clamp to 0 taxable, and the
        // result is continuous at 4000 (3200 on both sides).
        double deduct;
        if (income <= 4000) deduct = income - 800;
        else deduct = income * 0.8;
        return new double[]{Math.max(0, deduct), income};
    }

    /** 劳务报酬（按次）。 */
    public static TaxResult labor(double income) {
        TaxResult r = new TaxResult();
        double taxable = deduction(income)[0];
        double tax;
        String rateText;
        // Example: income 30000 gives taxable 24000, which is above 20000, so the tax is 24000 ×
        // 30% − 2000 = 5200 and the net is 24800. The quick deductions 2000 and 7000 keep the tax
        // continuous at the 20000 and 50000 boundaries, where it is 4000 and 13000.
        if (taxable <= 20000) {
            tax = taxable * 0.20;
            rateText = "20%";
        } else if (taxable <= 50000) {
            tax = taxable * 0.30 - 2000;
            rateText = "30%，速算扣除 2000";
        } else {
            tax = taxable * 0.40 - 7000;
            rateText = "40%，速算扣除 7000";
        }
        r.lineMoney("收入额", income);
        // The label repeats deduction's 4000 test, so the two must change together.
        r.line("费用减除", income <= 4000 ? "800 元" : "20%");
        r.lineMoney("应纳税所得额", taxable);
        r.line("预扣率", rateText);
        r.tax = round2(Math.max(0, tax));
        r.net = round2(income - r.tax);
        r.taxLabel = "应预扣个税";
        r.note = "年度汇算时劳务报酬并入综合所得，此处仅为按次预扣估算。";
        return r;
    }

    /** 稿酬（按次：费用后 × 20% × 70%）。 */
    public static TaxResult royalty(double income) {
        TaxResult r = new TaxResult();
        double taxable = deduction(income)[0];
        // Example: 10000 gives taxable 8000, and 8000 × 0.14 = 1120.
        double tax = taxable * 0.20 * 0.70;
        r.lineMoney("收入额", income);
        r.line("费用减除", income <= 4000 ? "800 元" : "20%");
        r.lineMoney("应纳税所得额", taxable);
        r.line("实际税负", "20% × 70% = 14%");
        r.tax = round2(tax);
        r.net = round2(income - r.tax);
        r.taxLabel = "应预扣个税";
        r.note = "稿酬所得减按 70% 计算，实际税负 14%，年度汇算并入综合所得。";
        return r;
    }

    /** 特许权使用费（按次：费用后 × 20%）。 */
    public static TaxResult license(double income) {
        TaxResult r = new TaxResult();
        double taxable = deduction(income)[0];
        double tax = taxable * 0.20;
        r.lineMoney("收入额", income);
        r.line("费用减除", income <= 4000 ? "800 元" : "20%");
        r.lineMoney("应纳税所得额", taxable);
        r.line("预扣率", "20%");
        r.tax = round2(tax);
        r.net = round2(income - tax);
        r.taxLabel = "应预扣个税";
        r.note = "年度汇算时并入综合所得。";
        return r;
    }

    // ---------------------------------------------------------------------
    // 增值税（小规模）
    // 价税分离：金额为含税 → 不含税 = 含税 / (1+征收率)；免征时税额为 0
    // ---------------------------------------------------------------------

    /**
     * @param amount 金额：{@code taxIncluded=true} 时为含税金额（发票/总金额），否则为不含税收入
     * @param taxRate 征收率（0.01/0.03/0.05）
     * @param taxIncluded  是否为含税价
     * @param exempt  小规模月销售额未超 10 万元时免征
     */
    public static TaxResult vat(double amount, double taxRate, boolean taxIncluded, boolean exempt) {
        TaxResult r = new TaxResult();
        // Separates price and tax when the input includes tax. Example: 10300 at 3% gives base
        // 10000, tax 300 and total 10300.
        double base = taxIncluded ? amount / (1 + taxRate) : amount;
        double tax = exempt ? 0 : base * taxRate;
        // When exempt, no tax is added, so the total is the amount as entered: the original figure
        // if it included tax, otherwise the base.
        double included = exempt ? (taxIncluded ? amount : base) : base + tax;

        r.lineMoney("不含税销售额", base);
        r.line("征收率", round2(taxRate * 100) + "%");
        r.lineMoney(taxIncluded ? "含税金额（原输入）" : "含税金额", included);
        r.line("月销售额免税", exempt ? "是（未超 10 万）" : "否");
        r.tax = round2(tax);
        r.net = round2(included);
        r.taxLabel = "应纳增值税";
        r.netLabel = "价税合计";
        r.note = "小规模纳税人月销售额未超过 10 万元（季度 30 万元）可享受免征，具体以申报期政策为准。";
        return r;
    }

    /**
     * 附加税：城建 + 教育费：按应纳增值税额 × 比率。
     * @param cityRate 城市维护建设税率（市区 7% / 县城镇 5% / 其他 1%）
     * @param halved 是否减半征收（小规模纳税人/小型微利可享）
     */
    public static TaxResult surtax(double vatTax, double cityRate, boolean halved) {
        TaxResult r = new TaxResult();
        // City tax and both education levies (3% and 2%) all use the VAT amount as their base. The
        // halving factor is applied to each part, so the displayed parts sum to the total.
        // Example: 300 VAT at 7% city rate, halved, gives (21 + 9 + 6) × 0.5 = 18 and a net of
        // 318.
        double city = vatTax * cityRate;
        double edu = vatTax * 0.03;
        double eduLocal = vatTax * 0.02;
        double factor = halved ? 0.5 : 1.0;
        double total = (city + edu + eduLocal) * factor;
        r.lineMoney("计税依据（增值税额）", vatTax);
        r.line("城建税税率", round2(cityRate * 100) + "%");
        r.lineMoney("城建税", city * factor);
        r.lineMoney("教育费附加（3%）", edu * factor);
        r.lineMoney("地方教育附加（2%）", eduLocal * factor);
        r.line("六税两费减半", halved ? "已按 50% 减征" : "未减征");
        r.tax = round2(total);
        r.net = round2(vatTax + total);
        r.taxLabel = "附加税合计";
        r.netLabel = "增值税 + 附加税合计";
        r.note = "城建税税率：市区 7%、县城/镇 5%、其他 1%；小规模纳税人、小型微利企业可减半征收。";
        return r;
    }

    // ---------------------------------------------------------------------
    // 印花税 · 按合同/账簿所列金额 × 税率（单位：元）
    // ---------------------------------------------------------------------

    /** 印花税常用税目清单。 */
    public static final String[] STAMP_ITEMS = {
            "购销合同", "加工承揽合同", "建设工程勘察设计合同", "建筑安装工程承包合同",
            "财产租赁合同", "货物运输合同", "仓储保管合同",
            "借款合同", "财产保险合同", "技术合同",
            "产权转移书据", "营业账簿（实收资本）"
    };

    /** 上面清单对应税率 */
    public static final double[] STAMP_RATES = {
            0.0003,  0.0005, 0.0005, 0.0003,
            0.001,   0.0005, 0.001,
            0.00005, 0.001,  0.0003,
            0.0005,  0.00025
    };

    public static TaxResult stamp(double amount, int item, boolean halved) {
        TaxResult r = new TaxResult();
        // An out-of-range item index clamps to the first or last item instead of throwing.
        // STAMP_RATES needs an entry at every STAMP_ITEMS index. Example: a 100000 purchase
        // contract at 0.0003 gives 30, or 15 when halved.
        int idx = Math.max(0, Math.min(STAMP_ITEMS.length - 1, item));
        double rate = STAMP_RATES[idx];
        double tax = amount * rate * (halved ? 0.5 : 1);
        r.lineMoney("计税金额", amount);
        r.line("税目", STAMP_ITEMS[idx]);
        r.line("税率", Format.percent(rate));
        r.line("减半征收", halved ? "已按 50% 减征" : "未减征");
        r.tax = round2(tax);
        // net simply mirrors tax; showNet=false keeps it out of the copy text.
        r.net = round2(tax);
        r.showNet = false;
        r.taxLabel = "应纳印花税";
        r.note = "印花税按合同所列金额（不含增值税）计算，具体税目与计税依据以当地税务机关口径为准。";
        return r;
    }

    // ---------------------------------------------------------------------
    // 全年一次性奖金（按年）· 月度税率表
    // ---------------------------------------------------------------------

    private static final double[][] MONTHLY = {
            {3000, 0.03, 0},
            {12000, 0.10, 210},
            {25000, 0.20, 1410},
            {35000, 0.25, 2660},
            {55000, 0.30, 4410},
            {80000, 0.35, 7160},
            {Double.MAX_VALUE, 0.45, 15160}
    };

    /** 全年一次性奖金。 */
    public static TaxResult bonus(double bonus) {
        TaxResult r = new TaxResult();
        double b = Math.max(0, bonus);
        // The bracket is chosen from bonus ÷ 12 against the monthly table, but the rate applies to
        // the whole bonus. So 36000 (3000 a month) is taxed at 3%, giving 1080, while 36001 falls
        // in the 10% row, giving 3600.1 − 210 = 3390.1. A small rise across a boundary can
        // therefore raise the tax sharply. A negative bonus is taxed as zero.
        double per = b / 12.0;
        double rate = rate(per, MONTHLY);
        double quick = quick(per, MONTHLY);
        double tax = Math.max(0, b * rate - quick);
        r.lineMoney("全年一次性奖金", bonus);
        r.lineMoney("按月换算（奖金 ÷ 12）", per);
        r.line("适用税率", round2(rate * 100) + "%");
        r.lineMoney("速算扣除数", quick);
        r.tax = round2(tax);
        r.net = round2(bonus - tax);
        r.taxLabel = "应纳个税";
        r.note = "先用奖金 ÷ 12 的金额确定税率档位，再用奖金全额乘以税率并减速算扣除数；此处仅估算。";
        return r;
    }

    // ---------------------------------------------------------------------
    // 内部：级距查表
    // ---------------------------------------------------------------------

    private static double round2(double v) {
        // NaN and infinities become 0 instead of making BigDecimal throw. An infinity can arise,
        // for example, from a rate of −1 in vat's division. BigDecimal.valueOf uses the double's
        // shortest decimal form, so 2.675 rounds HALF_UP to 2.68.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0;
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static double rate(double amount, double[][] table) {
        // Rows are scanned in ascending order and the first upper bound ≥ amount wins, so an
        // amount exactly on a boundary takes the lower rate. The final Double.MAX_VALUE row
        // catches every finite amount, so the fallback is reached only by NaN or infinity.
        for (double[] t : table) if (amount <= t[0]) return t[1];
        return table[table.length - 1][1];
    }

    private static double quick(double amount, double[][] table) {
        // Scans the same way as rate, so the rate and the quick deduction come from the same row
        // for the same table.
        for (double[] t : table) if (amount <= t[0]) return t[2];
        return table[table.length - 1][2];
    }

    // ---------------------------------------------------------------------
    // 标签 / 简要说明
    // ---------------------------------------------------------------------

    public static final String[] TITLES = {
            "工资薪金个税", "劳务报酬个税", "稿酬个税", "特许权使用费个税",
            "小规模增值税", "附加税估算", "印花税测算", "年终奖单独计税"
    };
    /**
     * Parallel to TITLES: entry i describes calculator i.
     */
    public static final String[] SHORT_DESC = {
            "累计预扣 · 专项附加扣除",
            "按次预扣 · 20%/30%/40%",
            "按次预扣 · 70% 优惠",
            "按次预扣 · 20%",
            "1% / 3% / 5% 征收率",
            "城建税 + 教育附加",
            "购销、租赁等常用税目",
            "全年一次性奖金"
    };
    /**
     * These are indices into TITLES and SHORT_DESC, so their order must match both arrays.
     */
    public static final int T_SALARY = 0, T_LABOR = 1, T_ROYALTY = 2, T_LICENSE = 3,
            T_VAT = 4, T_SURTAX = 5, T_STAMP = 6, T_BONUS = 7;
}
