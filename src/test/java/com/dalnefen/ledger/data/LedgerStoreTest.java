/*
 * Robolectric tests pin LedgerStore's storage rules and RecordItem.fromJson's checks on input.
 * Records sort by date, newest first, and categories and projects survive a reset. An unreadable
 * data file is kept aside as a .bad copy before the next save. Restore resets missing categories
 * to the defaults and leaves data untouched on bad input, and fromJson drops amounts and dates
 * that do not pass its checks.
 */
package com.dalnefen.ledger.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** 存储规则：排序、恢复时的默认分类与失败不动数据、记录读入时的金额与日期校验。 */
@RunWith(RobolectricTestRunner.class)
public class LedgerStoreTest {

    private LedgerStore store;

    @Before
    public void setUp() {
        // Reset first so each test gets a store built anew rather than one changed by another
        // test.
        LedgerStore.reset();
        store = LedgerStore.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordsSortNewestDateFirstAndCategoriesSurviveRestart() {
        RecordItem older = new RecordItem();
        older.date = "2024-03-05";
        RecordItem newer = new RecordItem();
        newer.date = "2024-03-10";
        // The older record is added first, so newest-first order cannot come from insertion order.
        store.add(older);
        store.add(newer);
        store.setCategories(RecordItem.TYPE_INCOME, Arrays.asList("零售", "批发"));
        store.setProjects(Collections.singletonList("一号店"));
        assertEquals(newer.id, store.all().get(0).id);

        // After reset the order and both lists must come back from the file, not from memory.
        LedgerStore.reset();
        LedgerStore again = LedgerStore.get(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(newer.id, older.id), Arrays.asList(again.all().get(0).id, again.all().get(1).id));
        assertEquals(Arrays.asList("零售", "批发"), again.categories(RecordItem.TYPE_INCOME));
        assertEquals(Collections.singletonList("一号店"), again.projects());
    }

    @Test
    public void unreadableFileIsKeptWhenTheNextRecordIsSaved() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Truncated JSON that cannot be parsed.
        byte[] damaged = "{\"records\":[{\"id\":\"a\"".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "ledger_data.json").toPath(), damaged);
        LedgerStore.reset();
        // Saving after a failed read must first copy the unreadable bytes unchanged to
        // ledger_data.json.bad, so they are not lost when the file is rewritten.
        LedgerStore.get(RuntimeEnvironment.getApplication()).add(new RecordItem());
        assertArrayEquals(damaged, Files.readAllBytes(new File(dir, "ledger_data.json.bad").toPath()));
    }

    @Test
    public void restoreResetsMissingCategoriesAndRefusesBrokenContent() {
        store.setCategories(RecordItem.TYPE_EXPENSE, Collections.singletonList("只有一项"));
        // The entry 5 is not an object and is skipped, leaving one record. The backup has no
        // categories, so the expense list is reset to the defaults, which begin with 采购进货.
        assertTrue(store.restoreFromJson("{\"records\":[{\"date\":\"2024-01-02\"}, 5]}"));
        assertEquals(1, store.all().size());
        assertEquals("采购进货", store.categories(RecordItem.TYPE_EXPENSE).get(0));

        // A missing records key and truncated JSON both return false and leave the current record
        // in place.
        assertFalse(store.restoreFromJson("{\"items\":[]}"));
        assertFalse(store.restoreFromJson("{\"records\":["));
        assertEquals(1, store.all().size());
        assertTrue(store.restoreFromJson(""));
        assertTrue(store.all().isEmpty());
    }

    @Test
    public void fromJsonKeepsOnlyValidAmountsAndDates() throws Exception {
        // A negative amount is dropped, giving hasAmount false and amount 0. Type 2 ends up as
        // TYPE_EXPENSE, and the non-ISO date 3/5 is replaced by today.
        RecordItem negative = RecordItem.fromJson(new JSONObject("{\"hasAmount\":true,\"amount\":-3,\"type\":2,\"date\":\"3/5\"}"));
        assertFalse(negative.hasAmount);
        assertEquals(0, negative.amount, 0);
        assertEquals(RecordItem.TYPE_EXPENSE, negative.type);
        assertEquals(java.time.LocalDate.now().toString(), negative.date);
        // An amount without the hasAmount flag is not counted as an amount.
        RecordItem unflagged = RecordItem.fromJson(new JSONObject("{\"amount\":8}"));
        assertFalse(unflagged.hasAmount);
        // Surrounding spaces are trimmed from the id.
        assertEquals("a", RecordItem.fromJson(new JSONObject("{\"id\":\" a \"}")).id);
    }
}
