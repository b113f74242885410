package com.dalnefen.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** 启动：账本 Tab 在前，底栏切到税务再切回。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnLedgerAndSwitchesToTax() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertEquals("随手记账 · 数据留在本机", toolbar.getSubtitle().toString());
        assertTrue(activity.findViewById(R.id.fab_add).isShown());

        nav.setSelectedItemId(R.id.nav_tax);
        ShadowLooper.idleMainLooper();
        assertEquals("离线估算 · 结果可复制", toolbar.getSubtitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_filter).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_export).isVisible());
        assertTrue(activity.findViewById(R.id.tax_grid).isShown());
        assertFalse(activity.findViewById(R.id.fab_add).isShown());

        nav.setSelectedItemId(R.id.nav_ledger);
        ShadowLooper.idleMainLooper();
        assertEquals("随手记账 · 数据留在本机", toolbar.getSubtitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_filter).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_export).isVisible());
    }
}
