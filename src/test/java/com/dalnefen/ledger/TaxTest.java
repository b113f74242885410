/*
 * Robolectric tests open the tax tab's cards and drive TaxCalcActivity. They check that a typed
 * input, a picked option or a switch change recalculates the tax at once. They also check that
 * copy puts a text summary on the clipboard and that inputs and options survive recreation. The
 * h1200dp qualifier gives a tall screen, so the grid lays out enough cards for the positions the
 * tests click.
 */
package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.data.LedgerStore;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** 税务页：卡片打开对应计算器，输入即重算，结果可复制。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TaxTest {

    /**
     * The store is reset and the tax tab selected with the looper idled, so the grid is bound
     * before a card is clicked.
     */
    private MainActivity taxTab() {
        LedgerStore.reset();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tax);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The controller is returned rather than the activity so callers can recreate it.
     */
    private ActivityController<TaxCalcActivity> open(MainActivity main, int gridPosition) {
        RecyclerView grid = main.findViewById(R.id.tax_grid);
        grid.findViewHolderForAdapterPosition(gridPosition).itemView.performClick();
        return Robolectric.buildActivity(TaxCalcActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * The dropdown is shown and idled before selection so its popup list exists; performCompletion
     * commits the chosen row.
     */
    private void pick(MaterialAutoCompleteTextView choice, int position) {
        choice.showDropDown();
        ShadowLooper.idleMainLooper();
        choice.setListSelection(position);
        choice.performCompletion();
    }

    private String text(TaxCalcActivity calc, int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    /**
     * Form rows reuse the same view ids, so lookup is scoped to the child at that row index of
     * form_container.
     */
    private TextView field(TaxCalcActivity calc, int row, int id) {
        return ((LinearLayout) calc.findViewById(R.id.form_container)).getChildAt(row).findViewById(id);
    }

    @Test
    public void cardsOpenCalculatorsThatRecalculateAndCopy() {
        MainActivity main = taxTab();

        TaxCalcActivity bonus = open(main, 6).get();  // the full-width 年终奖 card closes the first section
        assertEquals("年终奖单独计税", ((MaterialToolbar) bonus.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("¥1,080.00", text(bonus, R.id.tax_amount));
        ((TextView) bonus.findViewById(R.id.field_input)).setText("36001");
        // 36001 spread over 12 months is just above 3000 a month, which moves the bonus to the 10%
        // rate with a quick deduction of 210: 3600.10 − 210 = 3390.10.
        assertEquals("¥3,390.10", text(bonus, R.id.tax_amount));

        TaxCalcActivity surtax = open(main, 9).get();
        assertEquals("附加税估算", ((MaterialToolbar) surtax.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("¥180.00", text(surtax, R.id.tax_amount));  // 3000 × (7% + 3% + 2%) halved
        pick(surtax.findViewById(R.id.field_choice), 1);  // 县城 / 镇 5%
        // The 5% city rate gives 3000 × (5% + 3% + 2%) = 300, halved to 150.
        assertEquals("¥150.00", text(surtax, R.id.tax_amount));
        ((MaterialSwitch) surtax.findViewById(R.id.field_switch)).setChecked(false);
        // Turning the switch off stops the halving, so the full 300 shows.
        assertEquals("¥300.00", text(surtax, R.id.tax_amount));

        surtax.findViewById(R.id.btn_copy).performClick();
        String copied = ((ClipboardManager) surtax.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the calculator's title, the base and the chosen rate, and
        // carries the totals: 3000 + 300 = 3300.
        assertTrue(copied, copied.startsWith("【附加税估算】\n计税依据（增值税额）：¥3,000.00\n城建税税率：5.0%"));
        assertTrue(copied, copied.contains("附加税合计：¥300.00\n增值税 + 附加税合计：¥3,300.00"));
    }

    @Test
    public void recreationKeepsEachAmountAndPickedOption() {
        MainActivity main = taxTab();

        ActivityController<TaxCalcActivity> salary = open(main, 2);  // 工资薪金
        field(salary.get(), 0, R.id.field_input).setText("20000");
        // The result is captured before recreation so it can be compared afterwards.
        String tax = text(salary.get(), R.id.tax_amount);
        salary.recreate();  // rotation
        assertEquals("20000", field(salary.get(), 0, R.id.field_input).getText().toString());
        // The third row's 1000, which the test never typed, must also come back.
        assertEquals("1000", field(salary.get(), 2, R.id.field_input).getText().toString());
        assertEquals(tax, text(salary.get(), R.id.tax_amount));

        ActivityController<TaxCalcActivity> vat = open(main, 8);  // 小规模增值税
        // Row 1 holds the rate choice; position 2 is the 5% option.
        pick((MaterialAutoCompleteTextView) field(vat.get(), 1, R.id.field_choice), 2);  // 5%
        assertEquals("¥5,000.00", text(vat.get(), R.id.tax_amount));
        vat.recreate();
        MaterialAutoCompleteTextView rate = (MaterialAutoCompleteTextView) field(vat.get(), 1, R.id.field_choice);
        assertEquals("5%", rate.getText().toString());
        // After recreation the dropdown still offers all three rates, not only the restored one.
        assertEquals(3, rate.getAdapter().getCount());
        assertEquals("¥5,000.00", text(vat.get(), R.id.tax_amount));
    }
}
