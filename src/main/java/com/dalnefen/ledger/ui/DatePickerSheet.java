/*
 * Shows a bottom sheet with three scrolling year, month and day wheels and returns the chosen date
 * as a "yyyy-MM-dd" string. newInstance stores the starting date and title in the fragment
 * arguments, and onViewCreated reads them, falling back to today, before setting up the wheels. A
 * shared listener rebuilds the day column whenever the year or month changes, so the day can never
 * go past the end of the month. The OK button formats the three values and hands them to the
 * callback, which lives only in a field and not in the arguments, so setCallback must be called on
 * the same instance that is shown.
 */
package com.dalnefen.ledger.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalnefen.ledger.R;
import com.dalnefen.ledger.util.Format;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;

/**
 * Single date picker (BottomSheet) with three scrolling NumberPickers —
 * year / month / day.
 */
public class DatePickerSheet extends BottomSheetDialogFragment {

    private static final String ARG_DATE = "date";
    private static final String ARG_TITLE = "title";

    public interface Callback {
        void onPick(String date);
    }

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private TextView preview;
    private Callback callback;

    /**
     * Both values go into the argument Bundle; a null or badly shaped date is accepted here and
     * only checked in onViewCreated.
     */
    public static DatePickerSheet newInstance(String date, String title) {
        DatePickerSheet sheet = new DatePickerSheet();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putString(ARG_TITLE, title);
        sheet.setArguments(args);
        return sheet;
    }

    public DatePickerSheet setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Shows under a fixed tag, so this sheet is always added with the same tag.
     */
    public void show(FragmentManager fm) {
        show(fm, "date_picker");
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
        return inflater.inflate(R.layout.dialog_date_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        yearPicker = view.findViewById(R.id.pick_year);
        monthPicker = view.findViewById(R.id.pick_month);
        dayPicker = view.findViewById(R.id.pick_day);
        preview = view.findViewById(R.id.picker_preview);

        Bundle args = getArguments();
        String title = args == null ? null : args.getString(ARG_TITLE);
        // The layout's own title text stays unless a non-empty title was passed.
        if (title != null && !title.isEmpty()) {
            TextView titleView = view.findViewById(R.id.picker_title);
            titleView.setText(title);
        }

        // Resolve initial date (fallback: today).
        LocalDate initial = LocalDate.now();
        String initialArg = args == null ? null : args.getString(ARG_DATE);
        // The pattern only checks the shape, so a string like "2023-02-30" still passes and makes
        // LocalDate.parse throw; the empty catch then keeps today as the initial date.
        if (initialArg != null && initialArg.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                initial = LocalDate.parse(initialArg);
            } catch (Exception ignored) {
            }
        }

        yearPicker.setMinValue(1970);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(initial.getYear());

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(initial.getMonthValue());
        // Pads single digits for display, so month 3 shows as "03" while the stored value stays 3.
        monthPicker.setFormatter(v -> String.format(Locale.CHINA, "%02d", v));

        dayPicker.setFormatter(v -> String.format(Locale.CHINA, "%02d", v));
        // The day column is built only after the year and month are set, because its length
        // depends on both.
        setDayRange(initial.getYear(), initial.getMonthValue(), initial.getDayOfMonth());

        // Used for both the year and month wheels: it reads both current values, rebuilds the day
        // range and clamps the day. For example, 2024-02-29 with the year moved to 2023 becomes
        // 2023-02-28, and the 31st with the month moved to April becomes the 30th.
        NumberPicker.OnValueChangeListener changed = (picker, oldVal, newVal) -> {
            int year = yearPicker.getValue();
            int month = monthPicker.getValue();
            YearMonth ym = YearMonth.of(year, month);
            setDayRange(year, month, Math.min(dayPicker.getValue(), ym.lengthOfMonth()));
            updatePreview();
        };
        yearPicker.setOnValueChangedListener(changed);
        monthPicker.setOnValueChangedListener(changed);
        // A day change cannot alter the month length, so only the preview is refreshed.
        dayPicker.setOnValueChangedListener((p, o, n) -> updatePreview());
        updatePreview();

        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            String result = currentDate();
            if (callback != null) {
                callback.onPick(result);
            }
            dismiss();
        });
    }

    /** Rebuild the day column for the given month, clamping the preferred day into range. */
    private void setDayRange(int year, int month, int preferredDay) {
        int len = YearMonth.of(year, month).lengthOfMonth();
        // Clears any displayed-value array before the max changes, so the old labels cannot
        // mismatch the new 28–31 range.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(len);
        // Clamps on both sides, so a preferred day below 1 becomes 1 and one past the month end
        // becomes the last day.
        int day = Math.max(1, Math.min(preferredDay, len));
        dayPicker.setValue(day);
    }

    private String currentDate() {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        int day = dayPicker.getValue();
        // Zero-padded, so 2024, 3, 5 gives "2024-03-05", which matches the pattern checked in
        // onViewCreated and can be passed back as an initial date.
        return String.format(Locale.CHINA, "%04d-%02d-%02d", year, month, day);
    }

    private void updatePreview() {
        String date = currentDate();
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        int day = dayPicker.getValue();
        // The weekday is worked out from the same formatted string that OK would return, so the
        // preview and the result always agree.
        String weekday = Format.weekdayCn(date);
        preview.setText(String.format(Locale.CHINA, "%d年%02d月%02d日 %s", year, month, day, weekday));
    }
}
