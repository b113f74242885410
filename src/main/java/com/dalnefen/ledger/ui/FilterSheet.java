/*
 * Edits a LedgerFilter in a bottom sheet and hands it back when the user taps apply. setInitial
 * copies a caller's filter into this sheet's own instance, and onViewCreated fills the widgets
 * from it. Category, project and handler are read-only dropdowns whose real values sit in view
 * tags, and an empty string means no restriction. Date ends are written into the filter as soon as
 * they are picked or cleared, while type, keyword and the dropdown values are read from the
 * widgets only on apply. Reset clears both the filter and the widgets but does not call the
 * callback.
 */
package com.dalnefen.ledger.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.dalnefen.ledger.R;
import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite filter (BottomSheet): type / category / project / handler / date
 * range / keyword. The reset button clears all; the apply button fires the
 * callback with the filter.
 */
public class FilterSheet extends BottomSheetDialogFragment {

    public interface Callback {
        void onFilterApplied(LedgerFilter filter);
    }

    /** Date picker callback — single value. */
    interface DateCallback {
        void onDate(String date);
    }

    private static final String OPTION_ALL = "不限";

    /**
     * Fields are copied in by setInitial, so edits made here never touch the caller's object until
     * apply, which passes this instance itself to the callback.
     */
    private final LedgerFilter filter = new LedgerFilter();
    private Callback callback;
    /**
     * Each list lines up index for index with the dropdown's display list; index 0 is always ""
     * and stands for the no-restriction label.
     */
    private final List<String> categoryValues = new ArrayList<>();
    private final List<String> projectValues = new ArrayList<>();
    private final List<String> handlerValues = new ArrayList<>();

    /**
     * Must be called before the view is created, because onViewCreated reads the filter only once;
     * initial must be non-null since every field is read from it.
     */
    public FilterSheet setInitial(LedgerFilter initial) {
        filter.type = initial.type;
        filter.category = initial.category;
        filter.project = initial.project;
        filter.handler = initial.handler;
        filter.start = initial.start;
        filter.end = initial.end;
        filter.keyword = initial.keyword;
        return this;
    }

    public FilterSheet setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void show(FragmentManager fm) {
        show(fm, "filter_sheet");
    }

    @Override
    public int getTheme() {
        return R.style.Theme_JianLedger_Sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LedgerStore store = LedgerStore.get(requireContext());

        // Type toggle.
        MaterialButtonToggleGroup typeGroup = view.findViewById(R.id.type_group);
        // Any type other than expense or income, including the default -1, selects the all button.
        if (filter.type == RecordItem.TYPE_EXPENSE) {
            typeGroup.check(R.id.type_expense);
        } else if (filter.type == RecordItem.TYPE_INCOME) {
            typeGroup.check(R.id.type_income);
        } else {
            typeGroup.check(R.id.type_all);
        }

        // Keyword.
        TextInputEditText etKeyword = view.findViewById(R.id.et_keyword);
        etKeyword.setText(filter.keyword);

        // Dropdown fields (category/project/handler) are not typed into; their values live in tags.

        // Category field (dropdown selection).
        MaterialAutoCompleteTextView actFCategory = view.findViewById(R.id.et_f_category);
        // TYPE_NULL blocks typing, so the text and tag change only through bindChoice's item
        // listener or reset.
        actFCategory.setInputType(InputType.TYPE_NULL);
        categoryValues.clear();
        categoryValues.add(""); // Value stored when "不限" is selected.
        categoryValues.addAll(store.allCategories());
        bindChoice(actFCategory, categoryValues, filter.category, OPTION_ALL);

        // Project field (dropdown selection).
        MaterialAutoCompleteTextView actFProject = view.findViewById(R.id.et_f_project);
        actFProject.setInputType(InputType.TYPE_NULL);
        projectValues.clear();
        projectValues.add("");
        projectValues.addAll(store.projects());
        bindChoice(actFProject, projectValues, filter.project, OPTION_ALL);

        // Handler field (dropdown selection).
        MaterialAutoCompleteTextView actFHandler = view.findViewById(R.id.et_f_handler);
        actFHandler.setInputType(InputType.TYPE_NULL);
        handlerValues.clear();
        handlerValues.add("");
        handlerValues.addAll(store.handlers());
        bindChoice(actFHandler, handlerValues, filter.handler, OPTION_ALL);

        // Date range: each end is picked with its own single-date picker.
        TextView tvStart = view.findViewById(R.id.date_start);
        TextView tvEnd = view.findViewById(R.id.date_end);
        setDateText(tvStart, filter.start, "开始日期");
        setDateText(tvEnd, filter.end, "结束日期");
        // The current start is passed as the preset; when it is empty, DatePickerSheet opens on
        // today. The filter field is updated on pick, before apply.
        tvStart.setOnClickListener(v -> pickDate(filter.start, d -> {
            filter.start = d;
            setDateText(tvStart, d, "开始日期");
        }));
        tvEnd.setOnClickListener(v -> pickDate(filter.end, d -> {
            filter.end = d;
            setDateText(tvEnd, d, "结束日期");
        }));
        // Long press clears the bound field.
        tvStart.setOnLongClickListener(v -> {
            filter.start = "";
            setDateText(tvStart, "", "开始日期");
            return true;
        });
        tvEnd.setOnLongClickListener(v -> {
            filter.end = "";
            setDateText(tvEnd, "", "结束日期");
            return true;
        });

        MaterialButton btnReset = view.findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(v -> {
            // Dropdown tags are reset to "" along with the text, because apply reads the tags, not
            // the displayed labels.
            filter.reset();
            typeGroup.check(R.id.type_all);
            etKeyword.setText("");
            actFCategory.setText(OPTION_ALL, false);
            actFProject.setText(OPTION_ALL, false);
            actFHandler.setText(OPTION_ALL, false);
            actFCategory.setTag("");
            actFProject.setTag("");
            actFHandler.setTag("");
            setDateText(tvStart, "", "开始日期");
            setDateText(tvEnd, "", "结束日期");
        });

        MaterialButton btnApply = view.findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(v -> {
            // Read the type selection.
            int checked = typeGroup.getCheckedButtonId();
            filter.type = checked == R.id.type_expense ? RecordItem.TYPE_EXPENSE
                    : checked == R.id.type_income ? RecordItem.TYPE_INCOME : -1;
            // Trimmed, so a keyword made only of spaces becomes "" and no longer counts as active.
            filter.keyword = etKeyword.getText() == null ? "" : etKeyword.getText().toString().trim();
            filter.category = tagOf(actFCategory);
            filter.project = tagOf(actFProject);
            filter.handler = tagOf(actFHandler);
            if (callback != null) {
                callback.onFilterApplied(filter);
            }
            dismiss();
        });
    }

    /**
     * A missing tag reads as "", which means no restriction.
     */
    private String tagOf(MaterialAutoCompleteTextView actv) {
        Object tag = actv.getTag();
        return tag == null ? "" : tag.toString();
    }

    /**
     * Bind a dropdown to a list of values, storing the actual value in the
     * field tag (empty string when unlimited) while displaying a readable one.
     */
    private void bindChoice(MaterialAutoCompleteTextView actv,
                            List<String> values, String current, String emptyLabel) {
        // The display list keeps the same order as values, so a click position indexes both lists
        // the same way.
        List<String> display = new ArrayList<>();
        for (String v : values) {
            display.add(v.isEmpty() ? emptyLabel : v);
        }
        actv.setAdapter(new ArrayAdapter<>(requireContext(),
                R.layout.item_dropdown, display));
        // A current value that is not in the list is still shown and tagged, so an existing
        // restriction survives even if the store no longer offers it.
        actv.setText(current == null || current.isEmpty() ? emptyLabel : current, false);
        actv.setTag(current == null ? "" : current);
        actv.setOnItemClickListener((parent, view, position, id) -> {
            String val = values.get(position);
            actv.setTag(val);
            actv.setText(display.get(position), false);
        });
    }

    /**
     * Empty or null shows the placeholder in the muted variant color; a set date uses the normal
     * surface text color.
     */
    private void setDateText(TextView tv, String value, String placeholder) {
        if (value == null || value.isEmpty()) {
            tv.setText(placeholder);
            tv.setTextColor(requireContext().getColor(R.color.md_on_surface_variant));
        } else {
            tv.setText(value);
            tv.setTextColor(requireContext().getColor(R.color.md_on_surface));
        }
    }

    /** Open DatePickerSheet for a single date, delivering the result via callback. */
    private void pickDate(String preset, final DateCallback callback) {
        // Uses the child fragment manager so the date picker belongs to this sheet rather than to
        // the screen behind it.
        DatePickerSheet sheet = DatePickerSheet.newInstance(preset, "选择日期");
        sheet.setCallback(picked -> callback.onDate(picked));
        sheet.show(getChildFragmentManager());
    }
}
