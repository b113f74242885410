package com.dalnefen.ledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.dalnefen.ledger.data.LedgerStore;
import com.dalnefen.ledger.data.RecordItem;
import com.dalnefen.ledger.export.ExcelExporterTest;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

/** 导出：顶栏「导出」进入，选范围与模板，系统保存框拿到 .xlsx。 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportsChosenTemplateToThePickedFile() throws Exception {
        LedgerStore.reset();
        LedgerStore.get(RuntimeEnvironment.getApplication())
                .add(LedgerPageTest.record(LocalDate.now().minusYears(1), RecordItem.TYPE_EXPENSE, 66, "税费"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((MaterialToolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_export, 0);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity screen = shadowOf(export);
        screen.clearNextStartedActivities();  // the export screen's own start

        export.findViewById(R.id.btn_export).performClick();  // 本月 holds nothing
        assertEquals("当前范围没有记录，换个时间范围试试", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getNextStartedActivityForResult());

        export.findViewById(R.id.range_all).performClick();
        ((ViewGroup) export.findViewById(R.id.template_container)).getChildAt(3).performClick();
        export.findViewById(R.id.btn_export).performClick();
        ShadowActivity.IntentForResult launched = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, launched.intent.getAction());
        assertEquals("简账_经手人汇总_" + LocalDate.now().toString().replace("-", "") + ".xlsx",
                launched.intent.getStringExtra(Intent.EXTRA_TITLE));

        File file = File.createTempFile("export", ".xlsx");
        screen.receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(export.isFinishing());
        assertEquals("已导出：" + launched.intent.getStringExtra(Intent.EXTRA_TITLE), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"COUNTIF(明细!$B$5:$B$5,A5)", "1"},
                ExcelExporterTest.read(Files.readAllBytes(file.toPath())).get("经手人汇总").get("B5"));
    }
}
