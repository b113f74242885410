/*
 * Holds one ledger entry as public mutable fields and converts it to and from the per-record JSON
 * object that LedgerStore writes. fromJson normalizes what it reads, so loaded or imported records
 * always have an id, a date of the expected shape, a known type and a consistent amount pair. copy
 * makes a duplicate that counts as a new entry.
 */
package com.dalnefen.ledger.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordItem {
    public static final int TYPE_EXPENSE = 0;
    public static final int TYPE_INCOME = 1;

    /**
     * Each new instance gets a random id and the current time for both timestamps; fromJson and
     * copy overwrite these.
     */
    public String id = UUID.randomUUID().toString();
    public String date = "";
    public int type = TYPE_EXPENSE;
    /**
     * amount is only meaningful when hasAmount is true; fromJson stores 0 whenever the flag ends
     * up false.
     */
    public boolean hasAmount = false;
    public double amount = 0d;
    public String category = "";
    public String project = "";
    public String handler = "";
    public String billNo = "";
    public String note = "";
    public boolean hasReceipt = false;
    public long createdAt = System.currentTimeMillis();
    public long updatedAt = System.currentTimeMillis();

    public RecordItem copy() {
        RecordItem item = new RecordItem();
        // A fresh id and timestamps let the duplicate be added as a separate record instead of
        // replacing this one through update.
        item.id = UUID.randomUUID().toString();
        item.date = date;
        item.type = type;
        item.hasAmount = hasAmount;
        item.amount = amount;
        item.category = category;
        item.project = project;
        item.handler = handler;
        item.billNo = billNo;
        item.note = note;
        item.hasReceipt = hasReceipt;
        item.createdAt = System.currentTimeMillis();
        item.updatedAt = item.createdAt;
        return item;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("date", date);
        object.put("type", type);
        object.put("hasAmount", hasAmount);
        object.put("amount", amount);
        object.put("category", category);
        object.put("project", project);
        object.put("handler", handler);
        object.put("billNo", billNo);
        object.put("note", note);
        object.put("hasReceipt", hasReceipt);
        object.put("createdAt", createdAt);
        object.put("updatedAt", updatedAt);
        return object;
    }

    public static RecordItem fromJson(JSONObject object) {
        RecordItem item = new RecordItem();
        String parsedId = object.optString("id", "");
        // A blank or missing id gets a new random one; otherwise the id is trimmed.
        item.id = parsedId.trim().isEmpty() ? UUID.randomUUID().toString() : parsedId.trim();
        String parsedDate = object.optString("date", "");
        // The pattern checks shape only, not calendar validity; anything else, including a missing
        // date, becomes today's date in the same format.
        item.date = parsedDate == null || !parsedDate.matches("\\d{4}-\\d{2}-\\d{2}")
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()) : parsedDate;
        int parsedType = object.optInt("type", TYPE_EXPENSE);
        // Any value other than TYPE_INCOME, including unknown numbers, becomes TYPE_EXPENSE.
        item.type = parsedType == TYPE_INCOME ? TYPE_INCOME : TYPE_EXPENSE;
        double parsedAmount = object.optDouble("amount", 0d);
        // An amount only counts when flagged and a finite positive number
        boolean parsedHasAmount = object.optBoolean("hasAmount", false)
                && parsedAmount > 0d
                && !Double.isNaN(parsedAmount)
                && !Double.isInfinite(parsedAmount);
        // Example: hasAmount true with amount -5 gives hasAmount false and amount 0; hasAmount
        // false with amount 12.5 also stores 0.
        item.hasAmount = parsedHasAmount;
        item.amount = parsedHasAmount ? parsedAmount : 0d;
        item.category = object.optString("category", "");
        item.project = object.optString("project", "");
        item.handler = object.optString("handler", "");
        item.billNo = object.optString("billNo", "");
        item.note = object.optString("note", "");
        item.hasReceipt = object.optBoolean("hasReceipt", false);
        item.createdAt = object.optLong("createdAt", System.currentTimeMillis());
        // A missing updatedAt falls back to createdAt, which itself defaults to the load time.
        item.updatedAt = object.optLong("updatedAt", item.createdAt);
        return item;
    }

    public boolean hasAnyDetail() {
        // Id, date, type and timestamps are not considered, since every record has them.
        return hasAmount || !category.isEmpty() || !project.isEmpty() || !handler.isEmpty()
                || !billNo.isEmpty() || !note.isEmpty() || hasReceipt;
    }
}
