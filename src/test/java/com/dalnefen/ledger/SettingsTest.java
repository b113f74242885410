/*
 * Robolectric tests for SettingsActivity cover the theme choice, the category and project manager,
 * backup and restore through the document picker, and the about rows. setUp resets the store,
 * seeds one expense record of 9.9 and opens settings from the MainActivity toolbar. The static
 * helpers openSettings, row and text are reused by UpdateCheckTest. tearDown sets the night mode
 * back because AppCompatDelegate keeps it in process-wide static state, which would otherwise
 * carry into later tests.
 */
package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.util.Prefs;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

/** 设置：主题、分类与项目管理、备份与恢复、关于。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private LedgerStore store;
    private SettingsActivity settings;

    /** Opens settings the way the app does, through the toolbar's 设置. */
    static SettingsActivity openSettings() {
        // Settings is reached through the real menu action, so the intent MainActivity builds is
        // the one under test.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((MaterialToolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Empties the queue of activities started during setup, so later lookups on the settings
        // shadow see only what the test's own clicks launch.
        shadowOf(settings).clearNextStartedActivities();
        return settings;
    }

    /** Rows and dividers alternate in each section. */
    static View row(Activity activity, int section, int index) {
        // Children alternate row, divider, row, so row index 2 is child 4.
        return ((ViewGroup) activity.findViewById(section)).getChildAt(index * 2);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        LedgerStore.reset();
        store = LedgerStore.get(RuntimeEnvironment.getApplication());
        store.add(LedgerPageTest.record(LocalDate.now(), RecordItem.TYPE_EXPENSE, 9.9, "税费"));
        settings = openSettings();
    }

    @After
    public void tearDown() {
        // The default night mode is static, so without this a dark theme set by one test would
        // leak into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void darkThemeIsAppliedStoredAndUsedAtNextStart() {
        // The dark button must change the night mode at once and store 2 as the theme mode in
        // Prefs.
        settings.findViewById(R.id.btn_theme_dark).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, new Prefs(settings).themeMode());

        // Clearing the mode and running the application's onCreate again mimics a cold start,
        // which must read the stored choice back as MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();  // LedgerApp at the next start
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Adds through the manage dialog and returns the dialog. */
    private Dialog manage(int index, String... names) {
        // In data_container, row 0 opens the category manager and row 2 the project manager. Each
        // name is typed, then added in turn.
        row(settings, R.id.data_container, index).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String name : names) {
            ((TextView) dialog.findViewById(R.id.et_new_item)).setText(name);
            dialog.findViewById(R.id.btn_add_item).performClick();
        }
        return dialog;
    }

    /**
     * Item rows are ViewGroups with the name at child 0 and the delete control at child 1; other
     * children are skipped, and an AssertionError naming the item is thrown if no row matches.
     */
    private void deleteItem(Dialog dialog, String name) {
        ViewGroup items = dialog.findViewById(R.id.items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(name)) {
                ((ViewGroup) row).getChildAt(1).performClick();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private boolean editorOffers(int field, String name) {
        // A new editor built without extras is a new record, so its dropdown reflects the store as
        // it is now.
        RecordEditActivity editor = Robolectric.setupActivity(RecordEditActivity.class);
        MaterialAutoCompleteTextView dropdown = editor.findViewById(field);
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            if (name.equals(dropdown.getAdapter().getItem(i))) return true;
        }
        return false;
    }

    @Test
    public void categoriesAndProjectsAreManaged() {
        // The added category is checked under TYPE_EXPENSE, the list the manager edits here.
        Dialog dialog = manage(0, "包装材料");
        assertTrue(editorOffers(R.id.et_category, "包装材料"));
        ((TextView) dialog.findViewById(R.id.et_new_item)).setText("  ");
        dialog.findViewById(R.id.btn_add_item).performClick();
        assertEquals("先输入名称", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.et_new_item)).setText("包装材料");
        dialog.findViewById(R.id.btn_add_item).performClick();
        assertEquals("已经有这一项了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.categories(RecordItem.TYPE_EXPENSE).stream().filter("包装材料"::equals).count());
        deleteItem(dialog, "包装材料");
        assertFalse(editorOffers(R.id.et_category, "包装材料"));

        // Row 2 manages projects, and both names are added in order.
        dialog = manage(2, "门店装修", "线上店");
        assertEquals("项目", text(dialog, R.id.manage_title));
        assertTrue(editorOffers(R.id.et_project, "门店装修"));
        deleteItem(dialog, "门店装修");
        // Deleting one project leaves exactly the other in the store.
        assertEquals(java.util.Collections.singletonList("线上店"), store.projects());
    }

    private ShadowActivity.IntentForResult pick(int index, File file) {
        // The row click launches a picker for a result; the test answers with RESULT_OK and a file
        // Uri, then idles so the activity can handle it.
        row(settings, R.id.data_container, index).performClick();
        ShadowActivity.IntentForResult launched = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        return launched;
    }

    @Test
    public void backupAndRestore() throws Exception {
        File backup = File.createTempFile("backup", ".json");
        // Row 4 creates a document for the backup, which is written as JSON whose records array
        // holds the one seeded record.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(4, backup).intent.getAction());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, json.getJSONArray("records").length());
        assertEquals("备份已保存", ShadowToast.getTextOfLatestToast());

        // Emptying the store first makes the restore's effect visible.
        store.delete(store.all().get(0).id);
        // Row 5 opens a document, and the restore waits for confirmation: the store is still empty
        // while the dialog is up.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(5, backup).intent.getAction());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(store.all().isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, store.all().size());
        // The restored amount 9.9 shows that the record's content came back from the file, not
        // just its count.
        assertEquals(9.9, store.all().get(0).amount, 0);

        File other = File.createTempFile("other", ".json");
        // JSON without a records key is refused with a toast.
        Files.write(other.toPath(), "{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        pick(5, other);
        assertEquals("这不是简账的备份文件", ShadowToast.getTextOfLatestToast());
        // Truncated JSON reaches the confirm step but fails on restore, and the single record
        // stays.
        Files.write(other.toPath(), "{\"records\":[".getBytes(StandardCharsets.UTF_8));
        pick(5, other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("恢复失败，文件可能损坏", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.all().size());
    }

    @Test
    public void aboutRowsOpenTheirDialogs() {
        // The version row shows the app name with its version name as the subtitle and the
        // versionCode as the value.
        View version = row(settings, R.id.about_container, 0);
        assertEquals("简账 1.0.1", ((TextView) version.findViewById(R.id.row_subtitle)).getText().toString());
        assertEquals("versionCode 2", ((TextView) version.findViewById(R.id.row_value)).getText().toString());
        row(settings, R.id.about_container, 1).performClick();
        assertEquals("隐私说明", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
        row(settings, R.id.about_container, 2).performClick();
        assertEquals("使用说明", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }
}
