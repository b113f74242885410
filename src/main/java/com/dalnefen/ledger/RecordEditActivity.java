/*
 * Form activity that creates a new ledger record, or edits an existing one that LedgerStore finds
 * by the "record_id" intent extra. onCreate loads that record into the inputs and then wires up
 * the type toggle, the date row and the category and project dropdowns. The fields type,
 * selectedDate and categoryValue carry the user's choices from those widgets to save(). Switching
 * type rebuilds the category list from store.categories(type). save() checks the amount, writes
 * the form into the edited record or a new RecordItem, then calls add or update and finishes;
 * delete asks for confirmation first.
 */
package com.dalnefen.ledger;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.ui.DatePickerSheet;
import com.dalnefen.ledger.util.Format;

import java.util.ArrayList;
import java.util.List;

/** 新建 / 编辑流水记录的表单。 */
public class RecordEditActivity extends BaseActivity {

    /**
     * Set in onCreate before anything reads it.
     */
    private LedgerStore store;
    /**
     * Null while creating a new record; save(), bindProjects and confirmDelete all branch on this.
     */
    private RecordItem editing;

    // 0 = 支出，1 = 收入
    private int type = RecordItem.TYPE_EXPENSE;
    /**
     * Starts as today for a new record, is replaced by the record's date when editing, and changes
     * on each picker callback; it is only written to a record in save().
     */
    private String selectedDate = Format.today();
    private TextView typeExpense;
    private TextView typeIncome;
    private TextView dateValue;
    private TextInputEditText etAmount;
    private TextInputEditText etHandler;
    private TextInputEditText etBill;
    private TextInputEditText etNote;
    private MaterialAutoCompleteTextView etCategory;
    private MaterialAutoCompleteTextView etProject;
    private MaterialSwitch switchReceipt;

    // 「不填写」对应空串，放在第一项。
    private final List<String> categoryValues = new ArrayList<>();
    /**
     * The stored category string, not the dropdown label; "" means no category and is index 0 of
     * categoryValues.
     */
    private String categoryValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_edit);
        store = LedgerStore.get(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        typeExpense = findViewById(R.id.type_expense);
        typeIncome = findViewById(R.id.type_income);
        dateValue = findViewById(R.id.date_value);
        etAmount = findViewById(R.id.et_amount);
        etHandler = findViewById(R.id.et_handler);
        etBill = findViewById(R.id.et_bill);
        etNote = findViewById(R.id.et_note);
        etCategory = findViewById(R.id.et_category);
        etProject = findViewById(R.id.et_project);
        switchReceipt = findViewById(R.id.switch_receipt);

        // 带 id 进来即为编辑；记录已不存在则提示并返回。
        String id = getIntent().getStringExtra("record_id");
        if (id != null) {
            editing = store.find(id);
            if (editing == null) {
                Toast.makeText(this, "这条记录已经不在了", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // The record's values are copied into the fields before the bind calls below, so bindDate
        // shows the record's date and bindCategories can select its category.
        if (editing != null) {
            toolbar.setTitle("编辑记录");
            type = editing.type;
            selectedDate = editing.date;
            categoryValue = editing.category;

            // A record saved without an amount shows an empty box, which save() reads back as
            // hasAmount false.
            etAmount.setText(editing.hasAmount ? Format.moneyShort(editing.amount) : "");
            etHandler.setText(editing.handler);
            etBill.setText(editing.billNo);
            etNote.setText(editing.note);
            switchReceipt.setChecked(editing.hasReceipt);
            // Only shown in edit mode; confirmDelete also returns early when editing is null.
            findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        }

        bindType();
        bindDate();
        bindCategories();
        bindProjects();
        // renderType calls bindCategories again; the selection survives because categoryValue is
        // unchanged between the two calls.
        renderType();

        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete());
    }

    // ---- 收支类型 ----

    /** 收支类型的单选胶囊：选中项用 primary 填充，另一项背景透明；切换后重建分类列表。 */
    private void renderType() {
        int primary = ContextCompat.getColor(this, R.color.md_primary);
        int onSurface = ContextCompat.getColor(this, R.color.md_on_surface);
        int onPrimary = ContextCompat.getColor(this, R.color.md_on_primary);
        styleSegment(typeExpense, type == RecordItem.TYPE_EXPENSE, primary, onSurface, onPrimary);
        styleSegment(typeIncome, type == RecordItem.TYPE_INCOME, primary, onSurface, onPrimary);
        bindCategories();
    }

    private void styleSegment(TextView segment, boolean selected, int primary,
                              int onSurface, int onPrimary) {
        GradientDrawable bg = new GradientDrawable();
        // Converted through screen density, so on a density 2.0 screen the radius is 36 px.
        bg.setCornerRadius(dp(18));
        bg.setColor(selected ? primary : android.graphics.Color.TRANSPARENT);
        segment.setBackground(bg);
        segment.setTextColor(selected ? onPrimary : onSurface);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void bindType() {
        typeExpense.setOnClickListener(v -> {
            type = RecordItem.TYPE_EXPENSE;
            // Cleared even when the same name exists in both type lists, so each switch opens on
            // "不填写".
            categoryValue = "";
            renderType();
        });
        typeIncome.setOnClickListener(v -> {
            type = RecordItem.TYPE_INCOME;
            categoryValue = "";
            renderType();
        });
    }

    // ---- 日期 ----

    private void bindDate() {
        dateValue.setText(prettyDate(selectedDate));
        findViewById(R.id.date_row).setOnClickListener(v -> pickDate());
    }

    private String prettyDate(String date) {
        return Format.dayLabel(date) + " " + Format.weekdayCn(date);
    }

    private void pickDate() {
        DatePickerSheet sheet = DatePickerSheet.newInstance(selectedDate, "记录日期");
        // Both the state and the visible label are updated; the picker itself does not touch any
        // record.
        sheet.setCallback(date -> {
            selectedDate = date;
            dateValue.setText(prettyDate(date));
        });
        sheet.show(getSupportFragmentManager());
    }

    // ---- 分类 / 项目 ----

    private void bindCategories() {
        List<String> labels = new ArrayList<>();
        categoryValues.clear();
        labels.add("不填写");
        categoryValues.add("");
        // labels and categoryValues are filled in the same order, so a dropdown position indexes
        // straight into categoryValues.
        for (String c : store.categories(type)) {
            labels.add(c);
            categoryValues.add(c);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown, labels);
        etCategory.setAdapter(adapter);
        // TYPE_NULL blocks typing, so the value can only come from picking an item in the list.
        etCategory.setInputType(android.text.InputType.TYPE_NULL);
        // A category no longer returned by the store gives -1. For example, a record with category
        // X that has since been removed from the list shows "不填写", and saving would store "".
        int idx = categoryValues.indexOf(categoryValue);
        if (idx < 0) {
            categoryValue = "";
            idx = 0;
        }
        etCategory.setText(labels.get(idx), false);
        // Updates only the state field; the text shown is set by the dropdown itself.
        etCategory.setOnItemClickListener((parent, view, position, id) ->
                categoryValue = categoryValues.get(position));
    }

    private void bindProjects() {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        labels.add("不填写");
        values.add("");
        for (String p : store.projects()) {
            labels.add(p);
            values.add(p);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown, labels);
        etProject.setAdapter(adapter);
        etProject.setInputType(android.text.InputType.TYPE_NULL);
        // The project choice lives in the view's tag, not in a field. The tag starts as the
        // record's project, or "" when that project is no longer listed, and each pick replaces
        // it.
        String current = editing == null ? "" : editing.project;
        int idx = values.indexOf(current);
        if (idx < 0) {
            idx = 0;
            current = "";
        }
        etProject.setText(labels.get(idx), false);
        etProject.setOnItemClickListener((parent, view, position, id) ->
                etProject.setTag(values.get(position)));
        etProject.setTag(current);
    }

    // ---- 保存 / 删除 ----

    private void save() {
        // Trimmed text, so input made only of spaces counts as no amount.
        String amountText = text(etAmount);
        boolean hasAmount = !amountText.isEmpty();
        double amount = 0;
        if (hasAmount) {
            amount = Format.parseDouble(amountText);
            // Rejects zero, negative, NaN and infinite results, for example "0" or "-5"; the toast
            // shows and nothing is saved.
            if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
                Toast.makeText(this, "金额需大于 0，或直接留空", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // When editing, the instance returned by store.find is changed in place and then passed to
        // update.
        RecordItem item = editing == null ? new RecordItem() : editing;
        item.date = selectedDate;
        item.type = type;
        item.category = categoryValue;
        item.project = etProject.getTag() == null ? "" : etProject.getTag().toString();
        item.handler = text(etHandler);
        item.billNo = text(etBill);
        item.note = text(etNote);
        item.hasReceipt = switchReceipt.isChecked();
        item.hasAmount = hasAmount;
        // Forced to 0 when the amount is left blank, so an old amount does not linger in an edited
        // record.
        item.amount = hasAmount ? amount : 0;
        item.updatedAt = System.currentTimeMillis();

        if (editing == null) {
            store.add(item);
        } else {
            store.update(item);
        }
        hideKeyboard();
        // editing is still null for a new record here, which picks the message for a new record
        // versus an edit.
        Toast.makeText(this, editing == null ? "已记下" : "已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    private String text(TextInputEditText edit) {
        // getText can be null, so that case maps to "".
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    /** 收起软键盘。 */
    private void hideKeyboard() {
        View current = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard for.
        if (current == null) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    private void confirmDelete() {
        if (editing == null) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle("删除这条记录？")
                .setMessage("删除后无法恢复，建议先在设置里备份。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    // Deletes by the id of the record loaded in onCreate, then closes without a
                    // toast.
                    store.delete(editing.id);
                    finish();
                })
                .show();
    }
}
