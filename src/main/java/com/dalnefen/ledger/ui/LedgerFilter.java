/*
 * Holds seven ledger-list criteria as public mutable fields, where -1 or an empty string means no
 * restriction. matches joins every active criterion with AND, apply uses it to build a new list,
 * and label turns the active ones into a short summary. Dates are compared as plain strings, so
 * they must be zero-padded "yyyy-MM-dd" values like those DatePickerSheet returns.
 */
package com.dalnefen.ledger.ui;

import com.dalnefen.ledger.data.RecordItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Composite filter for the ledger list: type / category / project / handler / date range / keyword. */
public class LedgerFilter {

    public int type = -1;          // -1 = all, 0 = expense, 1 = income
    public String category = "";
    public String project = "";
    public String handler = "";
    public String start = "";      // inclusive lower bound
    public String end = "";        // inclusive upper bound
    public String keyword = "";

    /**
     * True as soon as any field differs from the value that reset sets; all string fields must be
     * non-null, or isEmpty throws.
     */
    public boolean isActive() {
        return type >= 0 || !category.isEmpty() || !project.isEmpty() || !handler.isEmpty()
                || !start.isEmpty() || !end.isEmpty() || !keyword.isEmpty();
    }

    public void reset() {
        type = -1;
        category = "";
        project = "";
        handler = "";
        start = "";
        end = "";
        keyword = "";
    }

    public boolean matches(RecordItem item) {
        if (type >= 0 && item.type != type) return false;
        if (!category.isEmpty() && !category.equals(item.category)) return false;
        if (!project.isEmpty() && !project.equals(item.project)) return false;
        if (!handler.isEmpty() && !handler.equals(item.handler)) return false;
        // Plain string comparison orders zero-padded dates correctly, for example "2024-03-05" <
        // "2024-10-01". Both ends are inclusive, and a start later than the end matches nothing.
        if (!start.isEmpty() && item.date.compareTo(start) < 0) return false;
        if (!end.isEmpty() && item.date.compareTo(end) > 0) return false;
        if (!keyword.isEmpty()) {
            // Case-insensitive substring search over the joined fields, so keyword "12" matches an
            // amount of 120 or a bill number that contains 12.
            String key = keyword.toLowerCase(Locale.CHINA);
            String hay = (item.category + " " + item.project + " " + item.handler
                    + " " + item.note + " " + item.billNo + " " + item.amount)
                    .toLowerCase(Locale.CHINA);
            if (!hay.contains(key)) return false;
        }
        return true;
    }

    public List<RecordItem> apply(List<RecordItem> all) {
        // Even with no criteria it returns a new list, so callers can change the result without
        // touching the input.
        if (!isActive()) return new ArrayList<>(all);
        List<RecordItem> result = new ArrayList<>();
        for (RecordItem r : all) {
            if (matches(r)) result.add(r);
        }
        return result;
    }

    /** Human-readable summary of the active conditions for the filter-bar label. */
    public String label() {
        List<String> parts = new ArrayList<>();
        if (type == RecordItem.TYPE_EXPENSE) parts.add("支出");
        else if (type == RecordItem.TYPE_INCOME) parts.add("收入");
        if (!category.isEmpty()) parts.add(category);
        if (!project.isEmpty()) parts.add(project);
        if (!handler.isEmpty()) parts.add(handler);
        // An open end of the range gets a fixed placeholder word instead of a date.
        if (!start.isEmpty() || !end.isEmpty()) {
            String s = start.isEmpty() ? "最早" : start;
            String e = end.isEmpty() ? "今天" : end;
            parts.add(s + " ~ " + e);
        }
        if (!keyword.isEmpty()) parts.add("“" + keyword + "”");
        // Parts are joined with " · "; with no active criteria a fixed all-records label is
        // returned.
        return parts.isEmpty() ? "全部记录" : String.join(" · ", parts);
    }
}
