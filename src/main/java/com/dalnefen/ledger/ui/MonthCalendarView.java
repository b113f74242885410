/*
 * Draws a month grid whose weeks start on Monday, topped by a header with the year and month,
 * previous/next arrows and a weekday row. setRecords groups records by their date string into
 * per-day income and expense sums, which onDraw turns into each day's net amount or a dot. Touches
 * act on finger lift. Header taps flip the month through shiftMonth, cell taps select a day, and
 * both report through Listener. The shown calendar is kept on day 1. onDraw and onTouchEvent must
 * keep the same offset formula and cell sizes, because each maps days to cells on its own.
 */
package com.dalnefen.ledger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalnefen.ledger.R;
import com.dalnefen.ledger.data.RecordItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 手写月历。
 *
 * 格子下方显示当天的收支差；只有无金额记录的日子画一个小点。
 * 选中的日子用实心圆，今天用空心圈。
 */
public class MonthCalendarView extends View {

    public interface Listener {
        void onDateSelected(String date);
        /** 翻月时通知外面 */
        void onMonthChanged(int year, int month);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The month being displayed, always positioned on its first day.
     */
    private final Calendar shown = Calendar.getInstance();
    /**
     * Reset at every draw so the today ring follows the clock.
     */
    private final Calendar today = Calendar.getInstance();
    private String selectedDate;

    // 每天的收入/支出合计
    private final Map<String, double[]> daySums = new HashMap<>();
    /**
     * Number of records per date string, counting records without an amount too.
     */
    private final Map<String, Integer> dayCounts = new HashMap<>();

    private Listener listener;
    private final float dp;
    /**
     * Pixel heights set from density in the constructor: header, weekday row, and each of the six
     * day rows.
     */
    private final float headerH, weekH, cellH;

    public MonthCalendarView(Context context) { this(context, null); }

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        headerH = 44 * dp;
        weekH = 24 * dp;
        cellH = 46 * dp;

        int primary = ContextCompat.getColor(context, R.color.md_primary);
        int onBg = ContextCompat.getColor(context, R.color.md_on_background);
        int muted = ContextCompat.getColor(context, R.color.md_on_surface_variant);

        textPaint.setColor(onBg);
        textPaint.setTextSize(15 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        smallPaint.setColor(muted);
        smallPaint.setTextSize(9.5f * dp);
        smallPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint.setColor(primary);
        circlePaint.setStyle(Paint.Style.FILL);

        ringPaint.setColor(primary);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.6f * dp);

        headerPaint.setColor(onBg);
        headerPaint.setTextSize(17 * dp);
        headerPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // Pins the displayed month to its first day, so year/month reads and month shifts start
        // from day 1.
        shown.set(Calendar.DAY_OF_MONTH, 1);
        // The default selection is today in yyyy-MM-dd, the same form used for record dates and
        // for cell keys.
        selectedDate = String.format(Locale.CHINA, "%04d-%02d-%02d",
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    public void setListener(Listener l) { this.listener = l; }

    public void setSelectedDate(String date) {
        selectedDate = date;
        invalidate();
    }

    /** 跳到某年某月（月份从 1 起） */
    public void setMonth(int year, int month) {
        // Calendar months count from 0, so the 1-based month is reduced by one.
        shown.set(year, month - 1, 1);
        invalidate();
    }

    public int[] currentMonth() {
        return new int[]{shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1};
    }

    /** 传入记录，按日期汇总收支与笔数 */
    public void setRecords(List<RecordItem> records) {
        daySums.clear();
        dayCounts.clear();
        for (RecordItem r : records) {
            // Every record creates an entry for its date, even one without an amount. Index 0
            // holds income and index 1 expense; any type other than TYPE_INCOME counts as expense.
            double[] sums = daySums.computeIfAbsent(r.date, k -> new double[2]);
            if (!r.hasAmount) {
                // 没填金额的记录不计入收支
            } else if (r.type == RecordItem.TYPE_INCOME) {
                sums[0] += r.amount;
            } else {
                sums[1] += r.amount;
            }
            // merge starts a new date at 1 or adds 1 to its existing count.
            dayCounts.merge(r.date, 1, Integer::sum);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Reserves six rows, enough for the longest layout: a 31-day month starting on Sunday has
        // offset 6, so its last day falls in cell 36, row 5.
        int h = resolveSize((int) (headerH + weekH + cellH * 6), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        today.setTimeInMillis(System.currentTimeMillis());

        float w = getWidth();
        float cellW = w / 7f;

        // 月份标题
        String title = shown.get(Calendar.YEAR) + "年" + (shown.get(Calendar.MONTH) + 1) + "月";
        headerPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, 8 * dp, headerH / 2 + 5 * dp, headerPaint);

        // 箭头
        drawChevron(canvas, w - 46 * dp, headerH / 2, false);
        drawChevron(canvas, w - 18 * dp, headerH / 2, true);

        // 星期
        String[] weeks = {"一", "二", "三", "四", "五", "六", "日"};
        smallPaint.setTextSize(10.5f * dp);
        smallPaint.setColor(ContextCompat.getColor(getContext(), R.color.md_on_surface_variant));
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weeks[i], cellW * i + cellW / 2, headerH + weekH / 2 + 3.5f * dp, smallPaint);
        }

        // 日期
        int y = shown.get(Calendar.YEAR);
        int m = shown.get(Calendar.MONTH);
        Calendar first = Calendar.getInstance();
        first.set(y, m, 1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; adding 5 and taking mod 7 maps Monday (2)
        // to column 0 and Sunday (1) to column 6.
        int firstOffset = ((first.get(Calendar.DAY_OF_WEEK) + 5) % 7); // 周一起
        int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);

        int todayY = today.get(Calendar.YEAR);
        int todayM = today.get(Calendar.MONTH);
        int todayD = today.get(Calendar.DAY_OF_MONTH);

        int onPrimary = ContextCompat.getColor(getContext(), R.color.md_on_primary);
        int onBg = ContextCompat.getColor(getContext(), R.color.md_on_background);

        for (int day = 1; day <= daysInMonth; day++) {
            // Index into a grid 7 cells wide: offset 2 and day 10 give cell 11, which is row 1,
            // column 4.
            int cell = firstOffset + day - 1;
            int row = cell / 7;
            int col = cell % 7;
            float cx = col * cellW + cellW / 2;
            float cy = headerH + weekH + row * cellH + cellH / 2;

            String dateStr = String.format(Locale.CHINA, "%04d-%02d-%02d", shown.get(Calendar.YEAR),
                    shown.get(Calendar.MONTH) + 1, day);
            boolean selected = dateStr.equals(selectedDate);
            boolean isToday = y == todayY && m == todayM && day == todayD;

            // The day number and its circle sit above the cell centre, leaving room below for the
            // net amount or dot.
            float numY = cy - 6 * dp;

            // 圆底
            if (selected) {
                // Selection wins over today: a selected today gets the filled circle, not the
                // ring.
                canvas.drawCircle(cx, numY, Math.min(cellW, cellH) * 0.36f, circlePaint);
            } else if (isToday) {
                canvas.drawCircle(cx, numY, Math.min(cellW, cellH) * 0.36f, ringPaint);
            }

            textPaint.setColor(selected ? onPrimary : onBg);
            textPaint.setTextSize(15 * dp);
            canvas.drawText(String.valueOf(day), cx, cy - 1 * dp, textPaint);

            // 收支差
            double[] sums = daySums.get(dateStr);
            if (sums != null) {
                double net = sums[0] - sums[1];
                int color;
                if (selected) color = onPrimary;
                else if (net > 0) color = ContextCompat.getColor(getContext(), R.color.money_income);
                else if (net < 0) color = ContextCompat.getColor(getContext(), R.color.money_expense);
                else color = ContextCompat.getColor(getContext(), R.color.md_on_surface_variant);

                // 没有有效金额（全是缺值记录），用一个小点代表
                if (net == 0 && sums[0] == 0 && sums[1] == 0) {
                    // Reached when the date has records but both sums are zero, for example when
                    // every record that day lacks an amount.
                    smallPaint.setColor(selected ? onPrimary : ContextCompat.getColor(getContext(), R.color.md_secondary));
                    canvas.drawCircle(cx, cy + 11 * dp, 2.6f * dp, smallPaint);
                } else {
                    smallPaint.setColor(color);
                    smallPaint.setTextSize(9f * dp);
                    // Positive nets get a plus sign. shortMoney drops the sign, so negative nets
                    // show no minus and are marked only by colour.
                    canvas.drawText((net > 0 ? "+" : "") + shortMoney(net),
                            cx, cy + 13 * dp, smallPaint);
                }
            }
        }
    }

    private void drawChevron(Canvas c, float cx, float cy, boolean right) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ContextCompat.getColor(getContext(), R.color.md_on_surface_variant));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.8f * dp);
        Path path = new Path();
        float a = 5 * dp;
        if (right) {
            path.moveTo(cx - a, cy - a);
            path.lineTo(cx, cy);
            path.lineTo(cx - a, cy + a);
        } else {
            path.moveTo(cx + a, cy - a);
            path.lineTo(cx, cy);
            path.lineTo(cx + a, cy + a);
        }
        c.drawPath(path, p);
    }

    private String shortMoney(double v) {
        double a = Math.abs(v);
        // 12345 becomes "1.2万", 250.0 becomes "250" and 12.34 becomes "12.3".
        if (a >= 10000) return String.format(Locale.CHINA, "%.1f万", a / 10000);
        if (a == Math.floor(a)) return String.valueOf((long) a);
        return String.format(Locale.CHINA, "%.1f", a);
    }

    private final RectF tmpRect = new RectF();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the view keeps receiving the gesture up to ACTION_UP;
        // only the finger lift acts.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float x = event.getX(), y = event.getY();
        float w = getWidth();

        if (y < headerH) {
            // The hit zones match the arrows drawn at w-18dp and w-46dp: the rightmost 32dp steps
            // forward, the next 28dp steps back, and the rest of the header is ignored.
            if (x > w - 32 * dp) shiftMonth(1);
            else if (x > w - 60 * dp) shiftMonth(-1);
            return true;
        }
        if (y < headerH + weekH) return true;

        float cellW = w / 7f;
        int col = (int) (x / cellW);
        int row = (int) ((y - headerH - weekH) / cellH);
        // Rejects taps outside the 7 by 6 grid, such as taps below the last row.
        if (col < 0 || col > 6 || row < 0 || row > 5) return true;

        Calendar first = Calendar.getInstance();
        first.set(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), 1);
        int firstOffset = ((first.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        int daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);

        int cell = row * 7 + col;
        // Inverts the drawing layout: offset 2, row 1, column 4 give cell 11 and day 10. Cells
        // before day 1 or after the month's last day are ignored.
        int day = cell - firstOffset + 1;
        if (day < 1 || day > daysInMonth) return true;

        selectedDate = String.format(Locale.CHINA, "%04d-%02d-%02d", shown.get(Calendar.YEAR),
                shown.get(Calendar.MONTH) + 1, day);
        invalidate();
        if (listener != null) listener.onDateSelected(selectedDate);
        return true;
    }

    private void shiftMonth(int delta) {
        // Calendar.add carries across years, so stepping back from January lands on December of
        // the previous year.
        shown.add(Calendar.MONTH, delta);
        // 翻月时选中日切到新月第一天
        selectedDate = String.format(Locale.CHINA, "%04d-%02d-%02d", shown.get(Calendar.YEAR),
                shown.get(Calendar.MONTH) + 1, 1);
        invalidate();
        if (listener != null) {
            // The date selection is reported before the month change, so the fragment updates its
            // day list first and its summary second.
            listener.onDateSelected(selectedDate);
            listener.onMonthChanged(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1);
        }
    }
}
