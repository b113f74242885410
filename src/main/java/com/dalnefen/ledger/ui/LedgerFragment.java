/*
 * Shows ledger records in one of two modes: a filtered list, or a month calendar with the selected
 * day's records beneath it, plus a summary bar in both. refresh() is the central path. It reads
 * every record from the store, runs them through the shared filter, and pushes the result to the
 * list adapter, the calendar, the summary and the day list. The store listener, the calendar
 * callbacks, the mode buttons and the filter sheet all lead back into refresh() or one of its
 * parts. Views are bound in onViewCreated, so refresh() and its helpers depend on that having run;
 * onDestroyView clears the store listener again.
 */
package com.dalnefen.ledger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalnefen.ledger.ExportActivity;
import com.dalnefen.ledger.R;
import com.dalnefen.ledger.RecordEditActivity;
import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * “账本”页：支持 列表/日历 两种查看方式。
 *
 * 日历模式下，日历下方显示「选中日期」的记录清单。
 */
public class LedgerFragment extends Fragment implements RecordAdapter.Listener {

    /**
     * One filter instance lasts for the fragment's lifetime; openFilter copies new settings into
     * it field by field, so every reader sees the change without any reassignment.
     */
    private final LedgerFilter filter = new LedgerFilter();

    private LedgerStore store;
    private RecordAdapter adapter;       // 列表模式
    /**
     * Holds only the records whose date equals selectedDate; refreshDayList fills it.
     */
    private RecordAdapter dayAdapter;    // 日历模式选中日的记录
    private RecyclerView listView;
    private RecyclerView dayListView;
    private View emptyView;
    private TextView emptyText;
    private View calendarPane;

    private TextView summaryPeriod;
    private TextView summaryCount;
    private TextView summaryBalance;
    private TextView summaryIncome;
    private TextView summaryExpense;

    private TextView dayTitle;
    private MonthCalendarView calendar;
    private TextView btnList;
    private TextView btnCalendar;

    private boolean calendarMode = false;
    /**
     * Compared for string equality against RecordItem.date; onViewCreated pushes it into the
     * calendar so both start on the same day.
     */
    private String selectedDate = Format.today();

    /**
     * Kept in a field so the same listener instance is registered in onViewCreated and replaced
     * with null in onDestroyView.
     */
    private final LedgerStore.Listener storeListener = this::refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ledger, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        store = LedgerStore.get(requireContext());
        // The store holds a single listener set through setListener; registering this one makes
        // store notifications call refresh().
        store.setListener(storeListener);

        listView = v.findViewById(R.id.list);
        dayListView = v.findViewById(R.id.day_list);
        emptyView = v.findViewById(R.id.empty_view);
        emptyText = v.findViewById(R.id.empty_text);
        calendarPane = v.findViewById(R.id.calendar_pane);

        summaryPeriod = v.findViewById(R.id.summary_period);
        summaryCount = v.findViewById(R.id.summary_count);
        summaryBalance = v.findViewById(R.id.summary_balance);
        summaryIncome = v.findViewById(R.id.summary_income);
        summaryExpense = v.findViewById(R.id.summary_expense);

        dayTitle = v.findViewById(R.id.day_title);
        calendar = v.findViewById(R.id.calendar);

        btnList = v.findViewById(R.id.btn_list);
        btnCalendar = v.findViewById(R.id.btn_calendar);

        adapter = new RecordAdapter(this);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(adapter);

        dayAdapter = new RecordAdapter(this);
        dayListView.setLayoutManager(new LinearLayoutManager(requireContext()));
        dayListView.setAdapter(dayAdapter);

        // Without this the calendar keeps its own default selection, which need not match
        // selectedDate.
        calendar.setSelectedDate(selectedDate);
        calendar.setListener(new MonthCalendarView.Listener() {
            @Override
            public void onDateSelected(String day) {
                selectedDate = day;
                refreshDayList();
            }

            @Override
            public void onMonthChanged(int year, int month) {
                // Only the summary depends on which month is being viewed; in calendar mode
                // summaryMonth reads the calendar's month, so flipping months updates the balance.
                updateSummary(store.all(), filter.apply(store.all()));
            }
        });

        btnList.setOnClickListener(b -> setCalendarMode(false));
        btnCalendar.setOnClickListener(b -> setCalendarMode(true));
        // Paints the initial segment state, because setCalendarMode returns early when the mode is
        // unchanged and would not paint it.
        renderSegments();

        v.findViewById(R.id.fab_add).setOnClickListener(b -> openEditor(null));
        v.findViewById(R.id.btn_filter).setOnClickListener(b -> openFilter());

        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (store != null) store.setListener(null);
    }

    private void setCalendarMode(boolean on) {
        // Repeated taps on the already active segment do nothing.
        if (calendarMode == on) return;
        calendarMode = on;
        renderSegments();
        calendarPane.setVisibility(on ? View.VISIBLE : View.GONE);
        listView.setVisibility(on ? View.GONE : View.VISIBLE);
        // Calendar mode always hides the empty view; list mode shows it only when the list adapter
        // has no items.
        emptyView.setVisibility(on || adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        refresh();
    }

    private void renderSegments() {
        // Guard, because the segment views are bound only in onViewCreated.
        if (btnList == null || btnCalendar == null) return;
        int accent = ContextCompat.getColor(requireContext(), R.color.md_primary);
        int accentOn = ContextCompat.getColor(requireContext(), R.color.md_on_primary);
        int muted = ContextCompat.getColor(requireContext(), R.color.md_on_surface);
        styleSegment(btnList, !calendarMode, accent, accentOn, muted);
        styleSegment(btnCalendar, calendarMode, accent, accentOn, muted);
    }

    private void styleSegment(TextView tv, boolean active, int accent, int accentOn, int muted) {
        GradientDrawable bg = new GradientDrawable();
        // The 17dp radius is converted to pixels by dp(); at density 2.0 it becomes 34px.
        bg.setCornerRadius(dp(17));
        bg.setColor(active ? accent : Color.TRANSPARENT);
        tv.setBackground(bg);
        tv.setTextColor(active ? accentOn : muted);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** 汇总条“月结余”按谁算：列表=本月，日历=正在翻看的月份。 */
    private int[] summaryMonth() {
        Calendar now = Calendar.getInstance();
        if (calendarMode) return calendar.currentMonth(); // 日历里翻到哪个月就看哪个月
        // Calendar.MONTH counts from 0, so adding 1 gives the 1-based month, the same form
        // calendar.currentMonth() returns.
        return new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1};
    }

    /** 由 LedgerStore 回调，也可外部手动调用 */
    public void refresh() {
        // Guard: store callbacks may arrive while the fragment is detached, and store stays null
        // until onViewCreated.
        if (!isAdded() || store == null) return;

        List<RecordItem> all = store.all();
        // Every view below uses the filtered list, except the unfiltered month summary, which also
        // receives all.
        List<RecordItem> shown = filter.apply(all);

        adapter.setData(shown, true);
        calendar.setRecords(shown);

        updateSummary(all, shown);
        refreshDayList(shown);

        emptyText.setText(filter.isActive()
                ? "没有符合条件的记录\n换个条件，或点「筛选」重置" : getString(R.string.empty_records));

        if (!calendarMode) {
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateSummary(List<RecordItem> all, List<RecordItem> shown) {
        // With an active filter, every shown record is summed whatever its date. Otherwise only
        // records in the summary month are counted and summed, taken from all and ignoring the
        // filter result.
        boolean filtering = filter.isActive();
        double income = 0, expense = 0;
        int count;
        if (filtering) {
            for (RecordItem r : shown) {
                if (!r.hasAmount) continue;
                // Any type other than TYPE_INCOME is treated as expense.
                if (r.type == RecordItem.TYPE_INCOME) income += r.amount;
                else expense += r.amount;
            }
            summaryPeriod.setText("筛选合计");
            summaryCount.setText(filter.label());
        } else {
            int[] ym = summaryMonth();
            // Month 3 gives a prefix ending in "-03", which matches record dates in yyyy-MM-dd
            // form for that month.
            String prefix = String.format(Locale.CHINA, "%04d-%02d", ym[0], ym[1]);
            count = 0;
            for (RecordItem r : all) {
                if (!r.date.startsWith(prefix)) continue;
                // Records without an amount still add to the count but add nothing to income or
                // expense.
                count++;
                if (!r.hasAmount) continue;
                if (r.type == RecordItem.TYPE_INCOME) income += r.amount;
                else expense += r.amount;
            }
            summaryPeriod.setText(ym[1] + "月结余");
            summaryCount.setText(count + " 笔");
        }
        // Income 300 and expense 120 show a balance of 180.
        summaryBalance.setText(Format.money(income - expense));
        summaryIncome.setText("收入  " + Format.money(income));
        summaryExpense.setText("支出  " + Format.money(expense));
    }

    /**
     * Used when only the selected date changed; it re-applies the filter to the store contents
     * instead of reusing the last result.
     */
    private void refreshDayList() {
        if (store == null) return;
        refreshDayList(filter.apply(store.all()));
    }

    private void refreshDayList(List<RecordItem> shown) {
        List<RecordItem> day = new ArrayList<>();
        double income = 0, expense = 0;
        for (RecordItem r : shown) {
            // Exact string match, so a record is listed only when its date has exactly the same
            // yyyy-MM-dd text as selectedDate.
            if (!selectedDate.equals(r.date)) continue;
            day.add(r);
            if (!r.hasAmount) continue;
            if (r.type == RecordItem.TYPE_INCOME) income += r.amount;
            else expense += r.amount;
        }

        dayAdapter.setData(day, false);

        if (day.isEmpty()) {
            dayTitle.setText(Format.dayLabel(selectedDate) + " · " + Format.weekdayCn(selectedDate)
                    + " · 没有记录");
        } else {
            // Two records with income 50 and expense 80 give "2 笔" and a net of -30.
            dayTitle.setText(Format.dayLabel(selectedDate) + " · " + Format.weekdayCn(selectedDate)
                    + " · " + day.size() + " 笔 · 收支差 " + Format.money(income - expense));
        }
    }

    // ===== 筛选 =====

    public void openFilter() {
        new FilterSheet()
                .setInitial(filter)
                .setCallback(f -> {
                    // Each field is copied into the existing filter instead of replacing it, so
                    // the final field stays shared with everything that reads it.
                    filter.type = f.type;
                    filter.category = f.category;
                    filter.project = f.project;
                    filter.handler = f.handler;
                    filter.start = f.start;
                    filter.end = f.end;
                    filter.keyword = f.keyword;
                    refresh();
                })
                .show(getChildFragmentManager());
    }

    // ===== 导出 =====

    public void openExport() {
        startActivity(new Intent(requireContext(), ExportActivity.class));
    }

    // ===== 记录编辑 =====

    private void openEditor(RecordItem item) {
        Intent i = new Intent(requireContext(), RecordEditActivity.class);
        // A null item opens the editor for a new record; otherwise the editor receives the
        // record's id under "record_id".
        if (item != null) i.putExtra("record_id", item.id);
        startActivity(i);
    }

    @Override
    public void onRecordClick(RecordItem item) {
        openEditor(item);
    }

    @Override
    public void onCopy(RecordItem item) {
        // Stores a copy of the item; the fragment does not call refresh itself here.
        store.add(item.copy());
        Toast.makeText(requireContext(), "已复制一条记录", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDelete(RecordItem item) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("删除这条记录？")
                .setMessage(item.date + "  " + (item.note.isEmpty() ? "无备注" : item.note))
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    // Deletion happens only on the positive button; cancel leaves the store
                    // untouched.
                    store.delete(item.id);
                    Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
