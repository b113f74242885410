package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.ui.DatePickerSheet;
import com.dalnefen.ledger.ui.FilterSheet;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

/** 筛选：面板里的条件收窄列表，汇总显示「筛选合计」，重置后恢复全部。 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private FilterSheet openFilter(MainActivity main) {
        MaterialToolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        ShadowLooper.idleMainLooper();
        return (FilterSheet) main.getSupportFragmentManager().findFragmentByTag("ledger")
                .getChildFragmentManager().findFragmentByTag("filter_sheet");
    }

    @Test
    public void sheetNarrowsListAndResetRestoresAll() {
        LedgerStore.reset();
        LedgerStore store = LedgerStore.get(RuntimeEnvironment.getApplication());
        LocalDate today = LocalDate.now();
        store.add(LedgerPageTest.record(today, RecordItem.TYPE_EXPENSE, 40, "税费"));
        store.add(LedgerPageTest.record(today, RecordItem.TYPE_EXPENSE, 60, "房租水电"));
        store.add(LedgerPageTest.record(today.minusYears(1), RecordItem.TYPE_EXPENSE, 5, "税费"));
        store.add(LedgerPageTest.record(today, RecordItem.TYPE_INCOME, 500, "销售收款"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.list);

        FilterSheet filter = openFilter(main);
        View sheet = filter.requireView();
        ((MaterialButtonToggleGroup) sheet.findViewById(R.id.type_group)).check(R.id.type_expense);
        MaterialAutoCompleteTextView category = sheet.findViewById(R.id.et_f_category);
        category.showDropDown();
        ShadowLooper.idleMainLooper();
        category.setListSelection(6);  // 不限 first, then the expense categories: 税费 is the sixth
        category.performCompletion();
        sheet.findViewById(R.id.date_start).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerSheet picker = (DatePickerSheet) filter.getChildFragmentManager()
                .findFragmentByTag("date_picker");
        picker.requireView().findViewById(R.id.btn_ok).performClick();  // opens on today
        ShadowLooper.idleMainLooper();
        sheet.findViewById(R.id.btn_apply).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, list.getAdapter().getItemCount());  // today's header + the 税费 record
        assertEquals("筛选合计", ((TextView) main.findViewById(R.id.summary_period)).getText().toString());
        assertEquals("支出 · 税费 · " + today + " ~ 今天",
                ((TextView) main.findViewById(R.id.summary_count)).getText().toString());
        assertEquals("-¥40.00", ((TextView) main.findViewById(R.id.summary_balance)).getText().toString());

        sheet = openFilter(main).requireView();
        sheet.findViewById(R.id.btn_reset).performClick();
        ShadowLooper.idleMainLooper();
        category = sheet.findViewById(R.id.et_f_category);
        category.showDropDown();
        ShadowLooper.idleMainLooper();
        assertEquals(1 + store.allCategories().size(), category.getAdapter().getCount());  // 不限 + all
        sheet.findViewById(R.id.btn_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(today.getMonthValue() + "月结余",
                ((TextView) main.findViewById(R.id.summary_period)).getText().toString());
    }
}
