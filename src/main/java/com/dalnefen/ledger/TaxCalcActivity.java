/*
 * Builds an input form for one of eight tax types picked by the "type" intent extra, passes the
 * parsed field values to the matching TaxCalculator method, and shows the returned TaxResult as a
 * tax amount, an optional net amount and a list of detail rows. onCreate adds the fields for that
 * type, clears the building flag, then runs one full recalculation. After that, each text edit,
 * dropdown pick, switch toggle or stepper tap calls recalc, which reads the shared key-to-view
 * maps and the month field and then re-renders. Money text and dropdown indices are saved in the
 * instance-state bundle under prefixed keys and read back while the fields are rebuilt. The latest
 * result is kept so the copy button can put its text on the clipboard.
 */
package com.dalnefen.ledger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalnefen.ledger.tax.TaxCalculator;
import com.dalnefen.ledger.tax.TaxResult;
import com.dalnefen.ledger.util.Format;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用税务计算器：一个 Activity 承载 8 种税目，由
 * {@link TaxCalculator} 完成数值推导。输入即时触发重算，结果可一键复制。
 */
public class TaxCalcActivity extends BaseActivity {

    /**
     * Tax type index, clamped to 0..7 in onCreate; it picks both the fields that buildFields adds
     * and the calculator call in recalc.
     */
    private int type;
    private LinearLayout form;
    private LinearLayout linesContainer;
    private TextView taxLabel;
    private TextView taxAmount;
    private TextView netAmount;
    private TextView resultNote;
    private TextView notice;

    /**
     * Views keyed by the same strings that buildFields passes in and recalc reads back, such as
     * "income" or "amount".
     */
    private final Map<String, TextInputEditText> moneyFields = new HashMap<>();
    private final Map<String, MaterialAutoCompleteTextView> choiceFields = new HashMap<>();
    /**
     * Last picked position for each dropdown; recalc reads this rather than the dropdown text, and
     * onSaveInstanceState saves it.
     */
    private final Map<String, Integer> choiceIndex = new HashMap<>();
    private final Map<String, MaterialSwitch> switchFields = new HashMap<>();

    /**
     * Read only by the salary calculation; addStepper and its buttons keep it equal to the shown
     * month.
     */
    private int month = 1;
    /**
     * render replaces it on every recalc, and the first recalc in onCreate fills it before the
     * copy button gets its listener.
     */
    private TaxResult currentResult = new TaxResult();
    /**
     * True while buildFields sets up the fields, so listeners fired during setup skip recalc;
     * otherwise recalc could run with later fields still missing and read them as 0, index 0 or
     * unchecked.
     */
    private boolean building = true;
    /** Amounts and picks saved before a recreation, read back while the fields are built. */
    private Bundle saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_calc);

        // An out-of-range extra is clamped, so 9 becomes 7 and -1 becomes 0, keeping the index in
        // 0..7.
        type = Math.max(0, Math.min(7,
                getIntent().getIntExtra("type", 0)));

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(TaxCalculator.TITLES[type]);
        toolbar.setNavigationOnClickListener(v -> finish());

        form = findViewById(R.id.form_container);
        linesContainer = findViewById(R.id.lines_container);
        taxLabel = findViewById(R.id.tax_label);
        taxAmount = findViewById(R.id.tax_amount);
        netAmount = findViewById(R.id.net_amount);
        resultNote = findViewById(R.id.result_note);
        notice = findViewById(R.id.notice);

        // Must be set before buildFields, which reads it for each field's starting value.
        saved = savedInstanceState;
        buildFields();
        building = false;
        // Runs once after all fields exist, so the first result is shown without any user input.
        recalc();

        findViewById(R.id.btn_copy).setOnClickListener(v -> copyResult());
    }

    /** 按税目装配输入项。 */
    private void buildFields() {
        // Each case adds fields under the keys its case in recalc reads; a key renamed in only one
        // place reads as 0, index 0 or unchecked.
        switch (type) {
            case TaxCalculator.T_SALARY: // 工资薪金（个税）
                notice.setText("累计预扣法：本月税额 = 截至本月累计应纳税额 − 已预缴税额。"
                        + "仅估算，以个税 APP 为准。");
                addMoney("income", "月收入（税前）", "8000");
                // Calendar.MONTH counts from zero, so adding 1 gives 1..12, for example 0 for
                // January becomes 1.
                addStepper("当前月份", 1, 12, month = Calendar.getInstance().get(Calendar.MONTH) + 1);
                addMoney("social", "五险一金（每月）", "1000");
                addMoney("special", "专项附加扣除（每月合计）", "0");
                addMoney("paid", "今年已预缴个税", "0");
                break;
            case TaxCalculator.T_LABOR: // 劳务报酬
                notice.setText("劳务报酬按次预扣，收入不超过 4000 元减 800，超过按 20% 减除费用。");
                addMoney("income", "劳务收入额（税前）", "5000");
                break;
            case TaxCalculator.T_ROYALTY: // 稿酬
                notice.setText("稿酬所得减按 70% 计算，实际税负 14%，年度汇算时并入综合所得。");
                addMoney("income", "稿酬收入额（税前）", "5000");
                break;
            case TaxCalculator.T_LICENSE: // 特许权使用费
                notice.setText("特许权使用费按次预扣 20%，年度汇算时并入综合所得。");
                addMoney("income", "特许权使用费（税前）", "5000");
                break;
            case TaxCalculator.T_VAT: // 增值税
                notice.setText("小规模纳税人简易计税：应纳税额 = 不含税销售额 × 征收率。");
                addMoney("amount", "金额", "100000");
                // The order of these options must match the rates array in recalc, so the default
                // index 1 means 0.03.
                addChoice("rate", "征收率",
                        new String[]{"1%", "3%", "5%"}, 1);
                addChoice("mode", "金额口径",
                        new String[]{"不含税金额", "含税金额"}, 0);
                addSwitch("exempt", "月销售额未超过 10 万元（季度 30 万），享受免征", false);
                break;
            case TaxCalculator.T_SURTAX: // 附加税费
                notice.setText("附加税以实际缴纳的增值税为计税依据："
                        + "城建税 + 教育费附加 3% + 地方教育附加 2%。");
                addMoney("vat", "增值税额", "3000");
                // The order must match cityRates in recalc, so index 0 means 0.07.
                addChoice("city", "城建税税率",
                        new String[]{"市区 7%", "县城 / 镇 5%", "其他 1%"}, 0);
                addSwitch("half", "小规模纳税人「六税两费」减半征收", true);
                break;
            case TaxCalculator.T_STAMP: // 印花税
                notice.setText("印花税按合同金额（不含增值税）与对应税目税率计算，此处只列常用税目。");
                addMoney("amount", "合同金额", "100000");
                addChoice("item", "税目", TaxCalculator.STAMP_ITEMS, 0);
                addSwitch("half", "小规模纳税人减半征收", true);
                break;
            default: // 年终奖
                notice.setText("全年一次性奖金单独计税：奖金 × 适用税率 − 速算扣除数，不与工资合并。");
                addMoney("bonus", "全年一次性奖金", "36000");
                break;
        }
    }

    /* ---------- 表单项构建 ---------- */

    private void addStepper(String title, int min, int max, int def) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_field_stepper, form, false);
        TextView label = view.findViewById(R.id.step_label);
        TextView value = view.findViewById(R.id.step_value);
        TextView minus = view.findViewById(R.id.step_minus);
        TextView plus = view.findViewById(R.id.step_plus);
        label.setText(title);
        // A one-element array lets both click lambdas change the captured count; the default is
        // clamped to min..max, so 13 with a range of 1..12 becomes 12.
        int[] current = {Math.max(min, Math.min(max, def))};
        month = current[0];
        value.setText(current[0] + " 月");
        minus.setOnClickListener(v -> {
            // A tap at a bound changes nothing and skips recalc, so month stays within min..max.
            if (current[0] > min) {
                current[0]--;
                month = current[0];
                value.setText(current[0] + " 月");
                recalc();
            }
        });
        plus.setOnClickListener(v -> {
            if (current[0] < max) {
                current[0]++;
                month = current[0];
                value.setText(current[0] + " 月");
                recalc();
            }
        });
        form.addView(view);
    }

    private void addMoney(String key, String title, String value) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_field_text, form, false);
        TextInputLayout layout = (TextInputLayout) view;
        layout.setHint(title);
        TextInputEditText input = view.findViewById(R.id.field_input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The fields share one view id, so their own saved text would collide; each value comes
        // back under its key instead.
        input.setSaveEnabled(false);
        // With no saved state, or no entry for this key, the default text is used.
        input.setText(saved == null ? value : saved.getString("money_" + key, value));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // An edit in any money field recalculates the whole result, not only the part this
                // field feeds.
                if (!building) recalc();
            }
        });
        moneyFields.put(key, input);
        form.addView(view);
    }

    private void addChoice(String key, String title, String[] options, int def) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_field_choice, form, false);
        TextInputLayout layout = (TextInputLayout) view;
        layout.setHint(title);
        MaterialAutoCompleteTextView choice = view.findViewById(R.id.field_choice);
        // With no input type the keyboard does not open, so the value can only come from the list.
        choice.setInputType(InputType.TYPE_NULL);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.item_dropdown, options);
        choice.setAdapter(adapter);
        // As with the money fields, the pick comes back as its index, keeping text and index agreed.
        choice.setSaveEnabled(false);
        // A saved index replaces the default and then sets both the shown text and the choiceIndex
        // entry below, keeping the two in step.
        if (saved != null) def = saved.getInt("choice_" + key, def);
        // Passing false skips filtering, so setting the text does not open or narrow the dropdown
        // list.
        choice.setText(options[def], false);
        choice.setOnItemClickListener((parent, v, position, id) -> {
            choiceIndex.put(key, position);
            if (!building) recalc();
        });
        choiceIndex.put(key, def);
        choiceFields.put(key, choice);
        form.addView(view);
    }

    private void addSwitch(String key, String title, boolean def) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_field_switch, form, false);
        TextView label = view.findViewById(R.id.switch_label);
        label.setText(title);
        MaterialSwitch switchView = view.findViewById(R.id.field_switch);
        // The default is set before the listener is attached, so it does not call recalc.
        switchView.setChecked(def);
        switchView.setOnCheckedChangeListener((b, checked) -> {
            if (!building) recalc();
        });
        switchFields.put(key, switchView);
        form.addView(view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under "money_" plus the key, the same name addMoney reads back.
        for (Map.Entry<String, TextInputEditText> e : moneyFields.entrySet())
            outState.putString("money_" + e.getKey(), String.valueOf(e.getValue().getText()));
        // Written under "choice_" plus the key, matching addChoice.
        for (Map.Entry<String, Integer> e : choiceIndex.entrySet())
            outState.putInt("choice_" + e.getKey(), e.getValue());
    }

    /* ---------- 数值读取 ---------- */

    private double num(String key) {
        TextInputEditText input = moneyFields.get(key);
        // A missing key or missing text counts as 0; other text is parsed by Format.parseDouble.
        if (input == null || input.getText() == null) return 0;
        return Format.parseDouble(input.getText().toString());
    }

    private int choice(String key) {
        Integer index = choiceIndex.get(key);
        // A key with no entry gives index 0, the first option.
        return index == null ? 0 : index;
    }

    private boolean checked(String key) {
        MaterialSwitch sw = switchFields.get(key);
        // A key with no switch counts as unchecked.
        return sw != null && sw.isChecked();
    }

    /* ---------- 计算与渲染 ---------- */

    private void recalc() {
        TaxResult result;
        switch (type) {
            case TaxCalculator.T_SALARY:
                result = TaxCalculator.salary(num("income"), month, num("social"),
                        num("special"), num("paid"));
                break;
            case TaxCalculator.T_LABOR:
                result = TaxCalculator.labor(num("income"));
                break;
            case TaxCalculator.T_ROYALTY:
                result = TaxCalculator.royalty(num("income"));
                break;
            case TaxCalculator.T_LICENSE:
                result = TaxCalculator.license(num("income"));
                break;
            case TaxCalculator.T_VAT:
                // Indexed by the "rate" dropdown position; for "mode", the second option (含税金额,
                // index 1) passes true.
                double[] rates = {0.01, 0.03, 0.05};
                result = TaxCalculator.vat(num("amount"), rates[choice("rate")],
                        choice("mode") == 1, checked("exempt"));
                break;
            case TaxCalculator.T_SURTAX:
                double[] cityRates = {0.07, 0.05, 0.01};
                result = TaxCalculator.surtax(num("vat"), cityRates[choice("city")],
                        checked("half"));
                break;
            case TaxCalculator.T_STAMP:
                result = TaxCalculator.stamp(num("amount"), choice("item"), checked("half"));
                break;
            default:
                result = TaxCalculator.bonus(num("bonus"));
                break;
        }
        render(result);
    }

    private void render(TaxResult result) {
        currentResult = result;
        taxLabel.setText(result.taxLabel);
        taxAmount.setText(Format.money(result.tax));
        // GONE hides the net line and removes its space when the result has no net amount.
        if (result.showNet) {
            netAmount.setVisibility(View.VISIBLE);
            netAmount.setText(result.netLabel + "  " + Format.money(result.net));
        } else {
            netAmount.setVisibility(View.GONE);
        }

        // Old rows are cleared first, otherwise each recalc would append another full set; the new
        // rows follow the map's iteration order.
        linesContainer.removeAllViews();
        for (Map.Entry<String, String> entry : result.lines.entrySet()) {
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.view_result_line, linesContainer, false);
            TextView key = row.findViewById(R.id.line_label);
            TextView value = row.findViewById(R.id.line_value);
            key.setText(entry.getKey());
            value.setText(entry.getValue());
            linesContainer.addView(row);
        }
        resultNote.setText(result.note);
    }

    private void copyResult() {
        // Built from the last rendered result, with this type's title as the heading.
        String text = currentResult.toCopyText(TaxCalculator.TITLES[type]);
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // With no clipboard service, nothing is copied and no toast is shown.
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("简账税务测算", text));
            Toast.makeText(this, "已复制，可直接粘贴到记录备注里",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
