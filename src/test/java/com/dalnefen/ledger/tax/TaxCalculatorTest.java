/*
 * Checks TaxCalculator's results on fixed inputs: tax, net amount and the labelled text lines in
 * TaxResult. The tests cover bracket steps, deduction boundaries, halving flags, item selection
 * and out-of-range inputs; the tolerance of 0 demands exact doubles except for the bonus case.
 */
package com.dalnefen.ledger.tax;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 税额规则：级距、扣除边界、减半与税目。 */
public class TaxCalculatorTest {

    @Test
    public void salaryWithholdsCumulatively() {
        // 30000 − 15000 − 3000 − 3000 = 9000 at 3% is 270, less 180 already paid.
        assertEquals(90, TaxCalculator.salary(10000, 3, 1000, 1000, 180).tax, 0);
        // 60000 − 15000 = 45000 crosses into 10%: 4500 − 2520.
        assertEquals(1980, TaxCalculator.salary(20000, 3, 0, 0, 0).tax, 0);
        // The cumulative tax of 1980 less 5000 already paid would be negative, and the expected
        // result is 0 instead.
        assertEquals(0, TaxCalculator.salary(20000, 3, 0, 0, 5000).tax, 0);
        // A month count of 13 is still reported under the 1-12 label as 20000 × 12, so months are
        // expected to stop at 12.
        assertEquals("¥240,000.00", TaxCalculator.salary(20000, 13, 0, 0, 0).lines.get("累计收入（1-12月）"));
    }

    @Test
    public void laborDeductsAndStepsThroughThreeBrackets() {
        // 4000 is the last amount that takes the fixed 800 deduction: (4000 − 800) × 20% = 640.
        // One cent more switches the deduction to 20%.
        TaxResult edge = TaxCalculator.labor(4000);
        assertEquals(640, edge.tax, 0);
        assertEquals("800 元", edge.lines.get("费用减除"));
        assertEquals("20%", TaxCalculator.labor(4000.01).lines.get("费用减除"));
        // An income below the 800 deduction owes nothing.
        assertEquals(0, TaxCalculator.labor(500).tax, 0);
        assertEquals(3200, TaxCalculator.labor(20000).tax, 0);     // 16000 × 20%
        assertEquals(5200, TaxCalculator.labor(30000).tax, 0);     // 24000 × 30% − 2000
        assertEquals(15400, TaxCalculator.labor(70000).tax, 0);    // 56000 × 40% − 7000
    }

    @Test
    public void royaltyAndLicenceRates() {
        assertEquals(1120, TaxCalculator.royalty(10000).tax, 0);
        assertEquals(800, TaxCalculator.license(5000).tax, 0);
        // The net amount is the 5000 income less the 800 tax.
        assertEquals(4200, TaxCalculator.license(5000).net, 0);
    }

    @Test
    public void vatSplitsGrossAndHonoursExemption() {
        TaxResult net = TaxCalculator.vat(100000, 0.03, false, false);
        assertEquals(3000, net.tax, 0);
        assertEquals(103000, net.net, 0);
        // With the gross flag, 10300 is split into 10000 of sales and 300 of tax; with the
        // exemption flag, tax is 0 and the net keeps the full 10300.
        TaxResult gross = TaxCalculator.vat(10300, 0.03, true, false);
        assertEquals(300, gross.tax, 0);
        assertEquals("¥10,000.00", gross.lines.get("不含税销售额"));
        TaxResult exempt = TaxCalculator.vat(10300, 0.03, true, true);
        assertEquals(0, exempt.tax, 0);
        assertEquals(10300, exempt.net, 0);
    }

    @Test
    public void surtaxHalves() {
        assertEquals(36, TaxCalculator.surtax(300, 0.07, false).tax, 0);
        assertEquals(18, TaxCalculator.surtax(300, 0.07, true).tax, 0);
        // The net here is the 300 base plus the halved 18.
        assertEquals(318, TaxCalculator.surtax(300, 0.07, true).net, 0);
    }

    @Test
    public void stampPicksItemRate() {
        assertEquals(30, TaxCalculator.stamp(100000, 0, false).tax, 0);
        assertEquals(15, TaxCalculator.stamp(100000, 0, true).tax, 0);
        assertEquals("0.005%", TaxCalculator.stamp(100000, 7, false).lines.get("税率"));
        // Item indexes 99 and -1 fall outside the table and are expected to give these labels, not
        // to throw.
        assertEquals("营业账簿（实收资本）", TaxCalculator.stamp(100000, 99, false).lines.get("税目"));
        assertEquals("购销合同", TaxCalculator.stamp(100000, -1, false).lines.get("税目"));
    }

    @Test
    public void bonusBracketComesFromMonthlyShare() {
        assertEquals(1080, TaxCalculator.bonus(36000).tax, 0);
        // 36001 passes the 36000 limit and moves to a higher bracket. The tolerance absorbs double
        // rounding at 3390.10, and a negative bonus yields 0.
        assertEquals(3390.10, TaxCalculator.bonus(36001).tax, 0.001);
        assertEquals(0, TaxCalculator.bonus(-5).tax, 0);
    }
}
