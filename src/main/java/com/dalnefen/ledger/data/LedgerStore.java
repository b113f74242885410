/*
 * Keeps the ledger's records, expense and income category lists and project names in memory as one
 * shared instance, and mirrors them to a JSON file in the app's files directory. The constructor
 * seeds the default categories before calling load, so the file replaces the defaults only where
 * it carries them. Each mutating method changes the lists, re-sorts where needed, rewrites the
 * whole file through save and then calls the registered listener. Reads return copies of the
 * lists, except find, which hands out the stored record itself. restoreFromJson runs imported text
 * through the same parser that load uses.
 */
package com.dalnefen.ledger.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LedgerStore {
    /**
     * Created lazily by get and cleared by reset; the next get after reset builds a fresh store
     * that re-reads the file, while callers holding the old instance keep its separate state.
     */
    private static LedgerStore instance;

    private final Context appContext;
    private final File dataFile;
    private final File tempFile;
    private final ArrayList<RecordItem> records = new ArrayList<>();
    private final ArrayList<String> expenseCategories = new ArrayList<>();
    private final ArrayList<String> incomeCategories = new ArrayList<>();
    private final ArrayList<String> projects = new ArrayList<>();

    /**
     * Only one listener is kept; setting another replaces the previous one, and null turns
     * notifications off.
     */
    private Listener listener;

    public interface Listener {
        void onDataChanged();
    }

    private LedgerStore(Context context) {
        // Holding the application context rather than the caller's keeps this long-lived singleton
        // from pinning a shorter-lived context.
        appContext = context.getApplicationContext();
        dataFile = new File(appContext.getFilesDir(), "ledger_data.json");
        tempFile = new File(appContext.getFilesDir(), "ledger_data.json.tmp");
        seedDefaults();
        load();
    }

    public static synchronized LedgerStore get(Context context) {
        if (instance == null) instance = new LedgerStore(context);
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public void setListener(Listener value) {
        listener = value;
    }

    private void notifyChanged() {
        // Reading the field once means the null check and the call use the same listener even if
        // setListener runs in between.
        Listener current = listener;
        if (current != null) current.onDataChanged();
    }

    private void seedDefaults() {
        for (String value : DEFAULT_EXPENSE) expenseCategories.add(value);
        for (String value : DEFAULT_INCOME) incomeCategories.add(value);
    }

    /**
     * A missing file clears only records, keeping categories and projects. Any read or parse
     * failure leaves the previous state, which is still sorted, and moves the unreadable file to
     * ledger_data.json.bad, so the next save cannot overwrite the stored records.
     */
    public synchronized void load() {
        if (!dataFile.exists()) {
            records.clear();
            return;
        }
        try (InputStream in = new FileInputStream(dataFile)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size;
            while ((size = in.read(buffer)) > 0) output.write(buffer, 0, size);
            // Blank content yields empty parsed data with both category flags false, so records
            // and projects are cleared while the current categories stay.
            ParsedData data = parseAll(new String(output.toByteArray(), StandardCharsets.UTF_8));
            records.clear();
            records.addAll(data.records);
            // Categories are only replaced when the file actually contains them
            if (data.hasExpense) {
                expenseCategories.clear();
                expenseCategories.addAll(data.expense);
            }
            if (data.hasIncome) {
                incomeCategories.clear();
                incomeCategories.addAll(data.income);
            }
            projects.clear();
            projects.addAll(data.projects);
        } catch (Exception ignored) {
            dataFile.renameTo(new File(appContext.getFilesDir(), "ledger_data.json.bad"));
        }
        sortRecords();
    }

    private ParsedData parseAll(String content) throws Exception {
        ParsedData data = new ParsedData();
        if (content == null || content.trim().isEmpty()) return data;
        JSONObject json = new JSONObject(content);
        // Without this check any JSON object would parse as an empty ledger; throwing makes load
        // move the file aside and restoreFromJson return false.
        if (!json.has("records")) throw new IllegalArgumentException("缺少 records 字段");

        JSONArray recordArray = json.optJSONArray("records");
        if (recordArray != null) {
            for (int i = 0; i < recordArray.length(); i++) {
                JSONObject object = recordArray.optJSONObject(i);
                if (object != null) data.records.add(RecordItem.fromJson(object));
            }
        }

        JSONObject categories = json.optJSONObject("categories");
        if (categories != null) {
            // has records the key's presence, so an empty array clears the list while a missing
            // key keeps current or default categories; a non-array value still sets the flag and
            // leaves the list empty.
            if (categories.has("expense")) {
                data.hasExpense = true;
                fillList(categories.optJSONArray("expense"), data.expense);
            }
            if (categories.has("income")) {
                data.hasIncome = true;
                fillList(categories.optJSONArray("income"), data.income);
            }
        }
        fillList(json.optJSONArray("projects"), data.projects);
        return data;
    }

    private void fillList(JSONArray array, List<String> output) {
        // A null array leaves output untouched rather than clearing it. Entries are trimmed, blank
        // ones dropped and non-strings turned to text, so [" Rent ", "", 3] gives Rent and 3.
        if (array == null) return;
        output.clear();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) output.add(value);
        }
    }

    public JSONObject buildDataJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", 1);
            json.put("exportedAt", System.currentTimeMillis());
            JSONArray recordArray = new JSONArray();
            for (RecordItem item : records) recordArray.put(item.toJson());
            json.put("records", recordArray);
            JSONObject categories = new JSONObject();
            categories.put("expense", new JSONArray(expenseCategories));
            categories.put("income", new JSONArray(incomeCategories));
            json.put("categories", categories);
            json.put("projects", new JSONArray(projects));
        } catch (Exception ignored) {
        }
        return json;
    }

    public synchronized void save() {
        try {
            String text = buildDataJson().toString(2);
            // Write to a temporary file first, then move it over the data file
            try (OutputStream out = new FileOutputStream(tempFile)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // The old file is deleted first because File.renameTo can fail onto an existing
            // target; if the rename still fails, the text is written straight into dataFile. Every
            // exception is swallowed, so a failed save gives the caller no signal.
            if (dataFile.exists()) dataFile.delete();
            if (!tempFile.renameTo(dataFile)) {
                try (OutputStream out = new FileOutputStream(dataFile)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                tempFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    // Newest date first, then newest creation time first
    private void sortRecords() {
        Collections.sort(records, (a, b) -> {
            // Plain string comparison works because dates are zero-padded year-month-day text,
            // where text order matches calendar order; comparing b to a reverses it.
            int byDate = b.date.compareTo(a.date);
            if (byDate != 0) return byDate;
            return Long.compare(b.createdAt, a.createdAt);
        });
    }

    public synchronized List<RecordItem> all() {
        // The list is a copy, so callers can change it freely, but the RecordItem objects inside
        // are the stored ones.
        return new ArrayList<>(records);
    }

    public synchronized void add(RecordItem item) {
        records.add(item);
        sortRecords();
        save();
        notifyChanged();
    }

    public synchronized void update(RecordItem item) {
        // Only the first record with a matching id is replaced; if none matches, the store is
        // still sorted, saved and the listener notified.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id.equals(item.id)) {
                records.set(i, item);
                break;
            }
        }
        sortRecords();
        save();
        notifyChanged();
    }

    public synchronized void delete(String id) {
        // Removal keeps the remaining order, so no re-sort is needed.
        records.removeIf(item -> item.id.equals(id));
        save();
        notifyChanged();
    }

    public synchronized RecordItem find(String id) {
        // Returns the stored object, so edits to it change the ledger in memory without saving or
        // notifying.
        for (RecordItem item : records) if (item.id.equals(id)) return item;
        return null;
    }

    public List<String> categories(int type) {
        // Any type other than TYPE_INCOME selects the expense list.
        return new ArrayList<>(type == RecordItem.TYPE_INCOME ? incomeCategories : expenseCategories);
    }

    public List<String> allCategories() {
        // Expense names come first, then income names not already present, each name once.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.addAll(expenseCategories);
        values.addAll(incomeCategories);
        return new ArrayList<>(values);
    }

    public List<String> projects() {
        return new ArrayList<>(projects);
    }

    public synchronized void setProjects(List<String> values) {
        projects.clear();
        // Values are stored as given, without the trimming and blank removal that fillList applies
        // on load.
        projects.addAll(values);
        save();
        notifyChanged();
    }

    public synchronized void setCategories(int type, List<String> values) {
        List<String> target = type == RecordItem.TYPE_INCOME ? incomeCategories : expenseCategories;
        target.clear();
        target.addAll(values);
        save();
        notifyChanged();
    }

    public List<String> handlers() {
        // Distinct trimmed, non-blank handler names in record order, which after sorting is newest
        // first.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (RecordItem item : records) {
            if (!item.handler.trim().isEmpty()) values.add(item.handler.trim());
        }
        return new ArrayList<>(values);
    }

    public synchronized boolean restoreFromJson(String content) {
        try {
            // parseAll throws before any list is touched, so a malformed import returns false with
            // current data intact.
            ParsedData data = parseAll(content);
            records.clear();
            records.addAll(data.records);
            expenseCategories.clear();
            // Unlike load, a missing category key resets that list to the defaults, so an import
            // fully replaces the previous state.
            if (data.hasExpense) expenseCategories.addAll(data.expense);
            else for (String value : DEFAULT_EXPENSE) expenseCategories.add(value);
            incomeCategories.clear();
            if (data.hasIncome) incomeCategories.addAll(data.income);
            else for (String value : DEFAULT_INCOME) incomeCategories.add(value);
            projects.clear();
            projects.addAll(data.projects);
            sortRecords();
            save();
            notifyChanged();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static class ParsedData {
        final List<RecordItem> records = new ArrayList<>();
        final List<String> expense = new ArrayList<>();
        final List<String> income = new ArrayList<>();
        final List<String> projects = new ArrayList<>();
        /**
         * The flags tell a missing category key apart from an empty array, since both leave the
         * list empty.
         */
        boolean hasExpense;
        boolean hasIncome;
    }

    private static final String[] DEFAULT_EXPENSE = new String[] {
            "采购进货", "房租水电", "交通差旅", "餐饮招待", "人工工资", "税费",
            "办公耗材", "物流快递", "其他支出"
    };
    private static final String[] DEFAULT_INCOME = new String[] {
            "销售收款", "服务收入", "平台结算", "借款", "其他收入"
    };
}
