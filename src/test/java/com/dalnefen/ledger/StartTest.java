/*
 * Robolectric tests check MainActivity's start state and its bottom navigation. The ledger tab
 * comes first, with the ledger subtitle, the filter and export actions, and the fab. Switching to
 * the tax tab swaps the subtitle, hides both actions and the fab, and shows the tax grid.
 * Switching back restores the ledger state, and recreating the activity keeps the tax tab
 * selected.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** 启动：账本 Tab 在前，底栏切到税务再切回。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Subtitle, filter and export follow the tab: only the ledger tab shows the two actions. */
    private static void assertChrome(MaterialToolbar toolbar, boolean ledger) {
        // The subtitle text and the two menu items are checked together, so the toolbar can never
        // show one tab's subtitle with the other tab's actions.
        assertEquals(ledger ? "随手记账 · 数据留在本机" : "离线估算 · 结果可复制", toolbar.getSubtitle().toString());
        assertEquals(ledger, toolbar.getMenu().findItem(R.id.action_filter).isVisible());
        assertEquals(ledger, toolbar.getMenu().findItem(R.id.action_export).isVisible());
    }

    @Test
    public void startsOnLedgerAndSwitchesToTax() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertChrome(toolbar, true);
        // isShown needs the view and all of its ancestors visible, so it also proves the ledger
        // tab's container is up.
        assertTrue(activity.findViewById(R.id.fab_add).isShown());

        nav.setSelectedItemId(R.id.nav_tax);
        // Idle so the work the tab switch posts has run before the toolbar is checked.
        ShadowLooper.idleMainLooper();
        assertChrome(toolbar, false);
        assertTrue(activity.findViewById(R.id.tax_grid).isShown());
        assertFalse(activity.findViewById(R.id.fab_add).isShown());

        nav.setSelectedItemId(R.id.nav_ledger);
        ShadowLooper.idleMainLooper();
        assertChrome(toolbar, true);
    }

    @Test
    public void recreationKeepsTaxTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tax);
        ShadowLooper.idleMainLooper();

        // recreate destroys the activity and builds a new instance from saved state, so the new
        // instance must be taken from get.
        MainActivity activity = controller.recreate().get();  // as after a theme change or rotation
        ShadowLooper.idleMainLooper();
        assertChrome(activity.findViewById(R.id.toolbar), false);
        assertTrue(activity.findViewById(R.id.tax_grid).isShown());
        // The ledger list must stay hidden after recreation, not just the grid be shown.
        assertFalse(activity.findViewById(R.id.list).isShown());
    }
}
