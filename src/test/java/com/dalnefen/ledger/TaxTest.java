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

    private TaxCalcActivity open(MainActivity main, int gridPosition) {
        RecyclerView grid = main.findViewById(R.id.tax_grid);
        grid.findViewHolderForAdapterPosition(gridPosition).itemView.performClick();
        return Robolectric.buildActivity(TaxCalcActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(TaxCalcActivity calc, int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsOpenCalculatorsThatRecalculateAndCopy() {
        LedgerStore.reset();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tax);
        ShadowLooper.idleMainLooper();

        TaxCalcActivity bonus = open(main, 6);  // the full-width 年终奖 card closes the first section
        assertEquals("年终奖单独计税", ((MaterialToolbar) bonus.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("¥1,080.00", text(bonus, R.id.tax_amount));
        ((TextView) bonus.findViewById(R.id.field_input)).setText("36001");
        assertEquals("¥3,390.10", text(bonus, R.id.tax_amount));

        TaxCalcActivity surtax = open(main, 9);
        assertEquals("附加税估算", ((MaterialToolbar) surtax.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("¥180.00", text(surtax, R.id.tax_amount));  // 3000 × (7% + 3% + 2%) halved
        MaterialAutoCompleteTextView city = surtax.findViewById(R.id.field_choice);
        city.showDropDown();
        ShadowLooper.idleMainLooper();
        city.setListSelection(1);  // 县城 / 镇 5%
        city.performCompletion();
        assertEquals("¥150.00", text(surtax, R.id.tax_amount));
        ((MaterialSwitch) surtax.findViewById(R.id.field_switch)).setChecked(false);
        assertEquals("¥300.00", text(surtax, R.id.tax_amount));

        surtax.findViewById(R.id.btn_copy).performClick();
        String copied = ((ClipboardManager) surtax.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("【附加税估算】\n计税依据（增值税额）：¥3,000.00\n城建税税率：5.0%"));
        assertTrue(copied, copied.contains("附加税合计：¥300.00\n增值税 + 附加税合计：¥3,300.00"));
    }

    private TextView field(TaxCalcActivity calc, int row, int id) {
        return ((LinearLayout) calc.findViewById(R.id.form_container)).getChildAt(row).findViewById(id);
    }

    @Test
    public void recreationKeepsEachAmountAndPickedOption() {
        LedgerStore.reset();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tax);
        ShadowLooper.idleMainLooper();
        RecyclerView grid = main.findViewById(R.id.tax_grid);

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();  // 工资薪金
        ActivityController<TaxCalcActivity> salary =
                Robolectric.buildActivity(TaxCalcActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        field(salary.get(), 0, R.id.field_input).setText("20000");
        String tax = text(salary.get(), R.id.tax_amount);
        salary.recreate();  // rotation
        assertEquals("20000", field(salary.get(), 0, R.id.field_input).getText().toString());
        assertEquals("1000", field(salary.get(), 2, R.id.field_input).getText().toString());
        assertEquals(tax, text(salary.get(), R.id.tax_amount));

        grid.findViewHolderForAdapterPosition(8).itemView.performClick();  // 小规模增值税
        ActivityController<TaxCalcActivity> vat =
                Robolectric.buildActivity(TaxCalcActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        MaterialAutoCompleteTextView rate = (MaterialAutoCompleteTextView) field(vat.get(), 1, R.id.field_choice);
        rate.showDropDown();
        ShadowLooper.idleMainLooper();
        rate.setListSelection(2);  // 5%
        rate.performCompletion();
        assertEquals("¥5,000.00", text(vat.get(), R.id.tax_amount));
        vat.recreate();
        rate = (MaterialAutoCompleteTextView) field(vat.get(), 1, R.id.field_choice);
        assertEquals("5%", rate.getText().toString());
        assertEquals(3, rate.getAdapter().getCount());
        assertEquals("¥5,000.00", text(vat.get(), R.id.tax_amount));
    }
}
