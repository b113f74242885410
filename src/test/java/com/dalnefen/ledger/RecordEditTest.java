/*
 * Robolectric tests drive the record editor the way the ledger page does: they open it from the
 * fab or from a listed row, fill its fields, then save or delete. Each test then checks both the
 * shared LedgerStore and the list on MainActivity. setUp resets the store so each test starts from
 * a freshly built instance. A restart is simulated by reset followed by get, which has to read
 * ledger_data.json again. The helpers choose and save idle the main looper so that popups, toasts
 * and finish calls have run before the assertions.
 */
package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.ui.DatePickerSheet;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 记一笔、编辑、删除，以及重启后数据仍在。 */
@RunWith(RobolectricTestRunner.class)
public class RecordEditTest {

    /**
     * Handle to the same singleton the activities write to, so the tests read their results from
     * it after each click.
     */
    private LedgerStore store;

    @Before
    public void setUp() {
        // Resetting before get means no instance left over from an earlier test carries into this
        // one.
        LedgerStore.reset();
        store = LedgerStore.get(RuntimeEnvironment.getApplication());
    }

    /** Opens the editor the way the ledger page does: the fab, or a tap on a listed record. */
    private RecordEditActivity openEditor(MainActivity main, int listPosition) {
        // A negative position means a new record through the fab. The list holds one item before
        // the records (after one save its count is 2), so the first record sits at position 1.
        if (listPosition < 0) {
            main.findViewById(R.id.fab_add).performClick();
        } else {
            RecyclerView list = main.findViewById(R.id.list);
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
            // position must be on screen.
            list.findViewHolderForAdapterPosition(listPosition).itemView.performClick();
        }
        // The click only records the intent under Robolectric, so the editor is built by hand from
        // that intent; setup takes it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RecordEditActivity.class, intent).setup().get();
    }

    private void type(RecordEditActivity editor, int id, String text) {
        ((TextView) editor.findViewById(id)).setText(text);
    }

    /**
     * The dropdown is shown and the looper idled first so the popup list exists before a row is
     * selected; performCompletion then commits that row into the field.
     */
    private void choose(RecordEditActivity editor, int id, int position) {
        MaterialAutoCompleteTextView field = editor.findViewById(id);
        field.showDropDown();
        ShadowLooper.idleMainLooper();
        field.setListSelection(position);
        field.performCompletion();
    }

    /**
     * Idling after the click lets work posted by the save handler, such as the toast and finish,
     * run before the caller asserts.
     */
    private void save(RecordEditActivity editor) {
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newRecordIsSavedListedAndSurvivesRestart() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecordEditActivity editor = openEditor(main, -1);
        editor.findViewById(R.id.type_income).performClick();
        type(editor, R.id.et_amount, "88.5");
        choose(editor, R.id.et_category, 1);  // 0 is 不填写
        type(editor, R.id.et_note, "三月货款");
        ((MaterialSwitch) editor.findViewById(R.id.switch_receipt)).setChecked(true);

        // Idle so the date sheet's fragment transaction commits before it is looked up by its tag.
        editor.findViewById(R.id.date_row).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerSheet sheet = (DatePickerSheet) editor.getSupportFragmentManager().findFragmentByTag("date_picker");
        View picker = sheet.requireView();
        ((NumberPicker) picker.findViewById(R.id.pick_year)).setValue(2025);
        ((NumberPicker) picker.findViewById(R.id.pick_month)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.pick_day)).setValue(5);
        picker.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The label shows year, month and day without zero padding, then the weekday; 5 March 2025
        // is a Wednesday.
        assertEquals("2025年3月5日 周三", ((TextView) editor.findViewById(R.id.date_value)).getText().toString());

        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("已记下", ShadowToast.getTextOfLatestToast());
        // Index 0 is the only record, because the store starts empty.
        RecordItem saved = store.all().get(0);
        // The stored date is ISO and zero-padded, unlike the label on screen.
        assertEquals("2025-03-05", saved.date);
        assertEquals(RecordItem.TYPE_INCOME, saved.type);
        assertEquals(88.5, saved.amount, 0);
        // Dropdown position 1 maps to index 0 of the income categories, because position 0 is the
        // blank choice.
        assertEquals(store.categories(RecordItem.TYPE_INCOME).get(0), saved.category);
        assertEquals("三月货款", saved.note);
        assertTrue(saved.hasReceipt);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount());

        // A restart builds the store again from ledger_data.json.
        LedgerStore.reset();
        // After reset, get has to rebuild the store from the saved file instead of returning the
        // cached instance.
        List<RecordItem> reread = LedgerStore.get(RuntimeEnvironment.getApplication()).all();
        assertEquals(1, reread.size());
        assertEquals(saved.id, reread.get(0).id);
        assertEquals("三月货款", reread.get(0).note);
    }

    @Test
    public void amountRulesRefuseZeroAndKeepTextOnlyRecords() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecordEditActivity editor = openEditor(main, -1);
        // A zero amount must be refused with a toast, with the editor kept open and nothing
        // stored.
        type(editor, R.id.et_amount, "0");
        save(editor);
        assertEquals("金额需大于 0，或直接留空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(store.all().isEmpty());

        // An empty amount is allowed when there is text: the record is kept with hasAmount false.
        type(editor, R.id.et_amount, "");
        type(editor, R.id.et_note, "今天盘点");
        save(editor);
        assertTrue(editor.isFinishing());
        assertFalse(store.all().get(0).hasAmount);
        assertEquals("今天盘点", store.all().get(0).note);
    }

    @Test
    public void editKeepsIdAndDeleteAsksFirst() {
        RecordItem item = LedgerPageTest.record(java.time.LocalDate.now(), RecordItem.TYPE_EXPENSE, 12.5, "税费");
        store.add(item);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        // Position 1 is the seeded record, the first one after the list's leading item.
        RecordEditActivity editor = openEditor(main, 1);
        assertEquals("12.5", ((TextView) editor.findViewById(R.id.et_amount)).getText().toString());
        assertEquals("税费", ((TextView) editor.findViewById(R.id.et_category)).getText().toString());
        type(editor, R.id.et_amount, "20");
        save(editor);
        // Saving an edit replaces the record: the count stays 1 and the id is kept.
        assertEquals(1, store.all().size());
        assertEquals(item.id, store.all().get(0).id);
        assertEquals(20, store.all().get(0).amount, 0);
        // The row shows an expense with a leading minus sign and two decimals.
        assertEquals("-¥20.00", ((TextView) ((RecyclerView) main.findViewById(R.id.list))
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.amount)).getText().toString());

        editor = openEditor(main, 1);
        // The delete button is offered only when an existing record is opened.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_delete).getVisibility());
        editor.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is removed until the confirm dialog's positive button is pressed.
        assertEquals(1, store.all().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(store.all().isEmpty());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void vanishedRecordToastsAndCloses() {
        // An id that is in no record, so the editor should toast and finish during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordEditActivity.class)
                .putExtra("record_id", "gone");
        RecordEditActivity editor = Robolectric.buildActivity(RecordEditActivity.class, intent).setup().get();
        assertEquals("这条记录已经不在了", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        assertNull(store.find("gone"));
    }
}
