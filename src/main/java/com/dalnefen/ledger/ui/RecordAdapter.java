/*
 * Turns a list of ledger records into RecyclerView rows. It can show one row per record, or insert
 * a date header row before each run of records that share a date. setData rebuilds the private
 * rows list and refreshes the whole view. getItemViewType, onCreateViewHolder and onBindViewHolder
 * then read that list by position: header rows get a HeaderHolder showing the day's totals, and
 * record rows get a RecordHolder. Clicks and long-press menu choices go, with the bound
 * RecordItem, to the Listener passed to the constructor.
 */
package com.dalnefen.ledger.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.R;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.util.Format;

import java.util.ArrayList;
import java.util.List;

/** 账目流。可在按日期分组与平铺之间切换（{@link #setData}）。 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the row's
     * header flag alone decides which one applies.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RECORD = 1;

    /** 列表操作回调。 */
    public interface Listener {
        /**
         * Called both for a plain click on a record row and for the 编辑 entry of the long-press
         * menu.
         */
        void onRecordClick(RecordItem item);
        void onCopy(RecordItem item);
        void onDelete(RecordItem item);
    }

    /** 一行数据：要么是日期分组头，要么是一条记录。 */
    static class Row {
        /**
         * When true, only date, income and expense are read; when false, only item is read.
         */
        boolean header;
        // header
        String date;
        /**
         * Running sums filled by setData in grouped mode; a record of any type other than income
         * is added to expense.
         */
        double income, expense;
        // record
        RecordItem item;
    }

    private final Listener listener;
    /**
     * Rebuilt on every setData call; an index here is the adapter position used by all other
     * methods.
     */
    private final List<Row> rows = new ArrayList<>();

    public RecordAdapter(Listener listener) {
        this.listener = listener;
    }

    /** grouped=true 按日期分组并显示每天收支；false 平铺。 */
    public void setData(List<RecordItem> records, boolean grouped) {
        // Old rows are dropped first, so each call replaces the list rather than appending to it.
        rows.clear();
        if (!grouped) {
            for (RecordItem item : records) {
                Row row = new Row();
                row.item = item;
                rows.add(row);
            }
            // A full refresh, because the row count and the mix of row types can change
            // arbitrarily between calls.
            notifyDataSetChanged();
            return;
        }

        // A new header starts whenever a record's date differs from the previous record's. Records
        // of one day must therefore be adjacent: input dates A, B, A produce three headers.
        String currentDate = null;
        Row header = null;
        for (RecordItem item : records) {
            if (!item.date.equals(currentDate)) {
                header = new Row();
                header.header = true;
                header.date = item.date;
                rows.add(header);
                currentDate = item.date;
            }
            Row row = new Row();
            row.item = item;
            rows.add(row);
            // Only records with an amount count toward the totals. For example, an income of 200
            // and an expense of 35 on one day give header.income 200 and header.expense 35.
            if (header != null && item.hasAmount) {
                if (item.type == RecordItem.TYPE_INCOME) header.income += item.amount;
                else header.expense += item.amount;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).header ? TYPE_HEADER : TYPE_RECORD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_date_header, parent, false));
        }
        return new RecordHolder(inflater.inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        Context ctx = holder.itemView.getContext();

        if (row.header) {
            HeaderHolder h = (HeaderHolder) holder;
            h.date.setText(Format.dayLabel(row.date) + "  " + Format.weekdayCn(row.date));
            StringBuilder totals = new StringBuilder();
            // A zero sum is left out; when both are zero the string stays empty and the totals
            // view is hidden below.
            if (row.income > 0) totals.append("收 ").append(Format.money(row.income));
            if (row.expense > 0) {
                if (totals.length() > 0) totals.append("   ");
                totals.append("支 ").append(Format.money(row.expense));
            }
            h.totals.setText(totals.toString());
            h.totals.setVisibility(totals.length() == 0 ? View.GONE : View.VISIBLE);
            return;
        }

        RecordHolder h = (RecordHolder) holder;
        RecordItem item = row.item;

        // 标题：有品目用品目；否则用备注；再否则用「收入/支出」，都没有则为「随手记」。
        String title;
        String subtitle;
        // The subtitle depends on which field became the title: the note appears in the subtitle
        // only under a category title, and the bill number only when the note is the title.
        if (!item.category.isEmpty()) {
            title = item.category;
            subtitle = joinNonEmpty(item.project, item.handler, item.note);
        } else if (!item.note.isEmpty()) {
            // The note is shortened through Format.clip with a limit of 16 before it is used as
            // the title.
            title = Format.clip(item.note, 16);
            subtitle = joinNonEmpty(item.project, item.handler,
                    item.billNo.isEmpty() ? "" : "票号 " + item.billNo);
        } else if (item.hasAmount) {
            title = item.type == RecordItem.TYPE_INCOME ? "收入" : "支出";
            subtitle = joinNonEmpty(item.project, item.handler);
        } else {
            title = "随手记";
            subtitle = joinNonEmpty(item.project, item.handler);
        }
        h.title.setText(title);
        h.subtitle.setText(subtitle);
        h.subtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        // Records without an amount show a dash in a neutral color and the type label 仅记录 instead
        // of a signed sum.
        if (item.hasAmount) {
            String sign = item.type == RecordItem.TYPE_INCOME ? "+" : "-";
            h.amount.setText(sign + Format.money(item.amount));
            int color = item.type == RecordItem.TYPE_INCOME ? R.color.money_income
                    : R.color.money_expense;
            // The color is set on every bind because holders are reused; skipping it would leave a
            // recycled view in the previous record's color.
            h.amount.setTextColor(ctx.getColor(color));
            h.typeLabel.setText(item.type == RecordItem.TYPE_INCOME ? "收入" : "支出");
        } else {
            h.amount.setText("—");
            h.amount.setTextColor(ctx.getColor(R.color.md_on_surface_variant));
            h.typeLabel.setText("仅记录");
        }

        // 头像：取品目首字，底色按品目哈希从调色板中取。
        String letter = item.category.isEmpty() ? "记"
                : item.category.substring(0, item.category.offsetByCodePoints(0, 1));
        // The letter is cut at the first code point, so a character outside the Basic Multilingual
        // Plane is not split into half a surrogate pair.
        h.avatar.setText(letter);
        // The same category string always gives the same hash, so every record of one category
        // gets the same avatar color.
        h.avatar.setBackground(avatarBackground(ctx, Math.abs(item.category.hashCode())));
        h.receiptTag.setVisibility(item.hasReceipt ? View.VISIBLE : View.GONE);

        // Listeners are reattached on each bind because each lambda captures this position's item;
        // a recycled holder would otherwise report its old record.
        h.itemView.setOnClickListener(v -> listener.onRecordClick(item));
        h.itemView.setOnLongClickListener(v -> {
            PopupMenu menu = new PopupMenu(ctx, v);
            menu.getMenu().add("编辑");
            menu.getMenu().add("复制一条");
            menu.getMenu().add("删除");
            menu.setOnMenuItemClickListener(mi -> {
                // The chosen entry is identified by its title text, so these strings must match
                // the ones added above; any title other than the first two leads to onDelete.
                String t = mi.getTitle().toString();
                if (t.equals("编辑")) listener.onRecordClick(item);
                else if (t.equals("复制一条")) listener.onCopy(item);
                else listener.onDelete(item);
                return true;
            });
            menu.show();
            // Returning true consumes the long press, so no ordinary click is delivered
            // afterwards.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Skips null or blank parts, trims the others and joins them with " · ". For example, ("A", "
     * ", " B ") gives "A · B", and all-blank input gives "".
     */
    private String joinNonEmpty(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p.trim());
        }
        return sb.toString();
    }

    /** 头像的圆形底色，深色模式下改用深色调色板。 */
    private GradientDrawable avatarBackground(Context ctx, int hash) {
        // Night mode is read from the binding view's configuration, so the palette follows the
        // theme active when the row is bound.
        boolean dark = (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        String[] light = {"#CDE9E1", "#FADCC5", "#D6E3F7", "#F3D9D6",
                "#E6E1F0", "#E8E4C6", "#D2E7DC", "#F0E2CE"};
        String[] dk    = {"#1E3D35", "#3E2C1D", "#243441", "#3D2624",
                "#2E2B3D", "#33321F", "#1F3A2E", "#3A3222"};
        String[] pal = dark ? dk : light;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // The hash is reduced modulo the palette size of 8, so categories are spread over the
        // eight colors of the chosen palette.
        d.setColor(Color.parseColor(pal[Math.abs(hash) % pal.length]));
        return d;
    }

    /**
     * Looks up its views once per inflated layout, so a bind only sets text and visibility.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView totals;

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            totals = itemView.findViewById(R.id.totals);
        }
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        TextView avatar;
        TextView title;
        TextView subtitle;
        TextView amount;
        TextView typeLabel;
        TextView receiptTag;

        RecordHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            amount = itemView.findViewById(R.id.amount);
            typeLabel = itemView.findViewById(R.id.type_label);
            receiptTag = itemView.findViewById(R.id.receipt_tag);
        }
    }
}
