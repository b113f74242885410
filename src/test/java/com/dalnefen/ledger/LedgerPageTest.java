package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.ui.MonthCalendarView;
import com.dalnefen.ledger.util.Format;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDate;
import java.time.YearMonth;

/** 账本页：按日分组的列表、月汇总、日历视图、长按复制与删除。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class LedgerPageTest {

    private final LocalDate day1 = YearMonth.now().atDay(1);
    private final LocalDate day2 = YearMonth.now().atDay(2);
    private final LocalDate lastMonth = YearMonth.now().minusMonths(1).atDay(15);
    private LedgerStore store;
    private MainActivity activity;

    static RecordItem record(LocalDate date, int type, double amount, String category) {
        RecordItem r = new RecordItem();
        r.date = date.toString();
        r.type = type;
        r.hasAmount = amount > 0;
        r.amount = amount;
        r.category = category;
        return r;
    }

    @Before
    public void setUp() {
        LedgerStore.reset();
        store = LedgerStore.get(RuntimeEnvironment.getApplication());
        store.add(record(day1, RecordItem.TYPE_EXPENSE, 100, "采购进货"));
        store.add(record(day1, RecordItem.TYPE_INCOME, 250.5, "销售收款"));
        store.add(record(day2, RecordItem.TYPE_EXPENSE, 30, ""));
        store.add(record(lastMonth, RecordItem.TYPE_INCOME, 1000, "服务收入"));
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listGroupsByDayAndSummarisesTheMonth() {
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(7, list.getAdapter().getItemCount());  // 3 date headers + 4 records
        // Newest day first: day 2 header, its record, then day 1 with both records.
        assertEquals("支 ¥30.00", ((TextView) row(0).findViewById(R.id.totals)).getText().toString());
        assertEquals("收 ¥250.50   支 ¥100.00", ((TextView) row(2).findViewById(R.id.totals)).getText().toString());
        assertEquals(Format.dayLabel(day1.toString()) + "  " + Format.weekdayCn(day1.toString()),
                ((TextView) row(2).findViewById(R.id.date)).getText().toString());
        assertEquals(day1.getMonthValue() + "月结余", text(R.id.summary_period));
        assertEquals("3 笔", text(R.id.summary_count));
        assertEquals("¥120.50", text(R.id.summary_balance));
        assertEquals("收入  ¥250.50", text(R.id.summary_income));
        assertEquals("支出  ¥130.00", text(R.id.summary_expense));

        store.restoreFromJson("{\"records\":[]}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(activity.getString(R.string.empty_records), text(R.id.empty_text));
    }

    private void tap(MonthCalendarView calendar, float x, float y) {
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void calendarShowsTappedDayAndFollowsBrowsedMonth() {
        activity.findViewById(R.id.btn_calendar).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calendar_pane).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());

        MonthCalendarView calendar = activity.findViewById(R.id.calendar);
        float dp = activity.getResources().getDisplayMetrics().density;
        float cellW = calendar.getWidth() / 7f;
        // The grid starts on Monday; day 2 sits one cell after day 1.
        int cell = day1.getDayOfWeek().getValue() - 1 + 1;
        tap(calendar, (cell % 7) * cellW + cellW / 2, (44 + 24) * dp + (cell / 7) * 46 * dp + 23 * dp);
        assertEquals(Format.dayLabel(day2.toString()) + " · " + Format.weekdayCn(day2.toString())
                + " · 1 笔 · 收支差 -¥30.00", text(R.id.day_title));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.day_list)).getAdapter().getItemCount());

        tap(calendar, calendar.getWidth() - 46 * dp, 22 * dp);  // previous month chevron
        assertEquals(lastMonth.getMonthValue() + "月结余", text(R.id.summary_period));
        assertEquals("1 笔", text(R.id.summary_count));
        assertEquals("¥1,000.00", text(R.id.summary_balance));
        assertTrue(text(R.id.day_title).endsWith("没有记录"));
    }

    private PopupMenu longPress(int position) {
        row(position).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("编辑", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("复制一条", menu.getMenu().getItem(1).getTitle().toString());
        assertEquals("删除", menu.getMenu().getItem(2).getTitle().toString());
        return menu;
    }

    @Test
    public void longPressCopiesAndDeletes() {
        PopupMenu menu = longPress(1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(5, store.all().size());
        assertEquals(2, store.all().stream().filter(r -> r.date.equals(day2.toString())).count());
        ShadowLooper.idleMainLooper();

        menu = longPress(1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, store.all().size());
        assertEquals("3 笔", text(R.id.summary_count));
    }
}
