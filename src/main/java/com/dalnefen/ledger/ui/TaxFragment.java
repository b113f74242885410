/*
 * Shows the tax catalogue as a two-column grid in which the intro, the section headers and the
 * footer are also grid items. onViewCreated first fills the shared rows list through buildRows,
 * then installs a span lookup and an adapter that both read rows by position. Row order therefore
 * decides both layout and content. Each tax card binds a tax index to an avatar character, a
 * palette color and a TaxCalculator title and description. Tapping a card starts TaxCalcActivity
 * with that index under the extra "type".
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.R;
import com.dalnefen.ledger.TaxCalcActivity;
import com.dalnefen.ledger.tax.TaxCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 税种目录。点进某一项即进入该税的计算页（{@link TaxCalcActivity}）。
 *
 * <p>网格里区块标题 / 引导语 / 页脚也都是网格项，靠 {@link GridLayoutManager.SpanSizeLookup}
 * 跨满两列。
 */
public class TaxFragment extends Fragment {

    /**
     * These values also serve as RecyclerView view types, because getItemViewType returns a row's
     * type unchanged.
     */
    private static final int ROW_INTRO = 0;
    private static final int ROW_SECTION = 1;
    private static final int ROW_TAX = 2;
    private static final int ROW_FOOTER = 3;

    /** 税种卡片上的汉字头像，每个索引一个。 */
    private static final String[] CHARS = {"薪", "劳", "稿", "许", "增", "附", "印", "奖"};

    /**
     * Filled by buildRows; it must be complete before the span lookup or the adapter query any
     * position.
     */
    private final List<Row> rows = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tax, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows are built before the layout manager and adapter are attached, since both read rows
        // as soon as layout begins.
        buildRows();
        RecyclerView grid = view.findViewById(R.id.tax_grid);
        // Two spans per line: a full row takes both and fills the line, while any other row takes
        // one, so two cards sit side by side.
        GridLayoutManager lm = new GridLayoutManager(requireContext(), 2);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // full 的行跨满两列（整行），其余占一半。
                return rows.get(position).full ? 2 : 1;
            }
        });
        grid.setLayoutManager(lm);
        grid.setAdapter(new Adapter());
        // The grid's size may follow its content, so item changes can resize the RecyclerView
        // itself.
        grid.setHasFixedSize(false);
    }

    private void buildRows() {
        rows.clear();
        rows.add(Row.intro());

        // The count label is a fixed string; it is not computed from the cards added after it.
        rows.add(Row.section("个人所得税", "5 项"));
        rows.add(Row.tax(TaxCalculator.T_SALARY, false));
        rows.add(Row.tax(TaxCalculator.T_LABOR, false));
        rows.add(Row.tax(TaxCalculator.T_ROYALTY, false));
        rows.add(Row.tax(TaxCalculator.T_LICENSE, false));
        // T_BONUS sits here out of numeric order and is full width because it is the fifth card,
        // which would otherwise leave half a row empty.
        rows.add(Row.tax(TaxCalculator.T_BONUS, true));

        rows.add(Row.section("增值税与附加", "2 项"));
        rows.add(Row.tax(TaxCalculator.T_VAT, false));
        rows.add(Row.tax(TaxCalculator.T_SURTAX, false));

        rows.add(Row.section("财产行为税", "1 项"));
        // As the only card in its section it is made full width, so it fills a whole line instead
        // of half.
        rows.add(Row.tax(TaxCalculator.T_STAMP, true));

        rows.add(Row.footer());
    }

    /** 网格里一项的数据类。 */
    private static class Row {
        /**
         * Holds one of the ROW_ constants and selects the holder class and layout.
         */
        int type;
        String title = "";
        String count = "";
        /**
         * Used only for ROW_TAX rows. It indexes CHARS, TaxCalculator.TITLES and
         * TaxCalculator.SHORT_DESC, so it must be a valid index in all three.
         */
        int tax;
        /**
         * Read by the span lookup: true spans both columns, false takes one.
         */
        boolean full = false;

        static Row intro() {
            Row r = new Row();
            r.type = ROW_INTRO;
            r.full = true;
            return r;
        }

        static Row section(String title, String count) {
            Row r = new Row();
            r.type = ROW_SECTION;
            r.title = title;
            r.count = count;
            r.full = true;
            return r;
        }

        static Row tax(int idx, boolean full) {
            Row r = new Row();
            r.type = ROW_TAX;
            r.tax = idx;
            r.full = full;
            return r;
        }

        static Row footer() {
            Row r = new Row();
            r.type = ROW_FOOTER;
            r.full = true;
            return r;
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            // Any type other than intro, section or footer falls through to the tax card layout.
            if (type == ROW_INTRO) {
                return new BlockHolder(inf.inflate(R.layout.item_tax_intro, parent, false));
            } else if (type == ROW_SECTION) {
                return new SectionHolder(inf.inflate(R.layout.item_tax_section, parent, false));
            } else if (type == ROW_FOOTER) {
                return new BlockHolder(inf.inflate(R.layout.item_tax_footer, parent, false));
            } else {
                return new TaxHolder(inf.inflate(R.layout.item_tax_card, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row r = rows.get(position);
            // Intro and footer BlockHolders bind nothing; their content comes entirely from their
            // layouts.
            if (holder instanceof SectionHolder) {
                ((SectionHolder) holder).bind(r.title, r.count);
            } else if (holder instanceof TaxHolder) {
                ((TaxHolder) holder).bind(r.tax);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private static class BlockHolder extends RecyclerView.ViewHolder {
        BlockHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView count;

        SectionHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.section_title);
            count = itemView.findViewById(R.id.section_count);
        }

        void bind(String t, String c) {
            title.setText(t);
            count.setText(c);
        }
    }

    /**
     * An inner, non-static class, because bind calls the fragment's colorFor, requireContext and
     * startActivity.
     */
    private class TaxHolder extends RecyclerView.ViewHolder {
        TextView character;
        TextView title;
        TextView desc;

        TaxHolder(@NonNull View itemView) {
            super(itemView);
            character = itemView.findViewById(R.id.tax_char);
            title = itemView.findViewById(R.id.tax_title);
            desc = itemView.findViewById(R.id.tax_desc);
        }

        void bind(int idx) {
            character.setText(CHARS[idx]);
            character.setBackground(colorFor(idx));
            title.setText(TaxCalculator.TITLES[idx]);
            desc.setText(TaxCalculator.SHORT_DESC[idx]);

            // The listener is replaced on every bind, so a recycled card opens the tax it
            // currently shows.
            itemView.setOnClickListener(v -> {
                Intent it = new Intent(requireContext(), TaxCalcActivity.class);
                it.putExtra("type", idx);
                startActivity(it);
            });
        }
    }

    /** 给某一项一个圆形柔和底色，按索引在调色板中循环，区分浅 / 深模式。 */
    private GradientDrawable colorFor(int idx) {
        // The night-mode flag is read from the fragment's resources, so each card's color follows
        // the current theme.
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        String[] light = {"#CDE9E1", "#FADCC5", "#D6E3F7", "#F3D9D6",
                "#E6E1F0", "#E8E4C6", "#D2E7DC", "#F0E2CE"};
        String[] dk    = {"#1E3D35", "#3E2C1D", "#243441", "#3D2624",
                "#2E2B3D", "#33321F", "#1F3A2E", "#3A3222"};
        String[] pal = dark ? dk : light;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // The palette is cycled by index: with eight colors, index 9 would use the second color.
        d.setColor(Color.parseColor(pal[idx % pal.length]));
        return d;
    }
}
