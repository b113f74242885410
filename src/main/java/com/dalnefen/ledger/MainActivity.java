/*
 * Main screen that keeps a ledger fragment and a tax fragment both added to one container and
 * switches between them with show/hide, driven by the bottom navigation. showFragment commits the
 * swap, and updateChrome sets the toolbar subtitle and the visibility of the filter and export
 * items and records the tab in ledgerActive. Toolbar actions forward filter and export to the
 * ledger fragment or open settings. onResume refreshes the ledger only while its tab is active.
 */
package com.dalnefen.ledger;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalnefen.ledger.ui.LedgerFragment;
import com.dalnefen.ledger.ui.TaxFragment;

/**
 * 单 Activity 容器，承载底部导航与两个 Fragment（记账 + 个税简算）。
 */
public class MainActivity extends BaseActivity {

    private static final String TAG_LEDGER = "ledger";
    private static final String TAG_TAX = "tax";

    private MaterialToolbar toolbar;
    private BottomNavigationView bottomNav;

    private LedgerFragment ledgerFragment;
    private TaxFragment taxFragment;

    /** 当前是否位于记账 Tab（控制 App Bar 动作按钮显隐） */
    private boolean ledgerActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        bottomNav = findViewById(R.id.bottom_nav);

        toolbar.setOnMenuItemClickListener(this::onMenuClick);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored both fragments, so they are
        // looked up by tag instead of being added a second time.
        ledgerFragment = (LedgerFragment) fm.findFragmentByTag(TAG_LEDGER);
        taxFragment = (TaxFragment) fm.findFragmentByTag(TAG_TAX);
        // If either fragment is missing, both are created again; tax is added hidden and ledger
        // visible, and the synchronous commit means both are attached before onPostCreate calls
        // showFragment.
        if (ledgerFragment == null || taxFragment == null) {
            ledgerFragment = new LedgerFragment();
            taxFragment = new TaxFragment();
            // 两个常驻 Fragment，同步提交，之后切换只做 show/hide
            fm.beginTransaction()
                    .add(R.id.container, taxFragment, TAG_TAX).hide(taxFragment)
                    .add(R.id.container, ledgerFragment, TAG_LEDGER)
                    .commitNow();
        }

        // Returning true lets the navigation view mark the item as selected; returning false for
        // other ids leaves the selection unchanged.
        bottomNav.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_ledger) {
                showFragment(true);
                return true;
            } else if (item.getItemId() == R.id.nav_tax) {
                showFragment(false);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 默认记账 Tab；重建时以底栏恢复的选中项为准（在 onRestoreInstanceState 之后）
        showFragment(bottomNav.getSelectedItemId() != R.id.nav_tax);
    }

    /** 切换主 Tab：show/hide，不做滑动动画 */
    private void showFragment(boolean toLedger) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;  // 状态已保存时 commit 会抛 IllegalStateException，直接放弃本次切换
        fm.beginTransaction()
                .show(toLedger ? ledgerFragment : taxFragment)
                .hide(toLedger ? taxFragment : ledgerFragment)
                .commit();
        // The chrome is updated only when the transaction was actually committed, so the toolbar
        // always matches the visible tab.
        updateChrome(toLedger);
    }

    /** 刷新顶栏副标题与动作按钮：仅记账 Tab 显示筛选/导出 */
    private void updateChrome(boolean ledger) {
        ledgerActive = ledger;
        toolbar.setSubtitle(ledger ? "随手记账 · 数据留在本机" : "离线估算 · 结果可复制");
        // findItem returns null when the menu lacks an item, and the checks below tolerate that.
        MenuItem filter = toolbar.getMenu().findItem(R.id.action_filter);
        MenuItem export = toolbar.getMenu().findItem(R.id.action_export);
        if (filter != null) filter.setVisible(ledger);
        if (export != null) export.setVisible(ledger);
    }

    private boolean onMenuClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_filter) {
            // The isAdded check avoids calling into the fragment when it is not attached to this
            // activity.
            if (ledgerFragment != null && ledgerFragment.isAdded()) ledgerFragment.openFilter();
            return true;
        } else if (id == R.id.action_export) {
            if (ledgerFragment != null && ledgerFragment.isAdded()) ledgerFragment.openExport();
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回前台时刷新流水与统计
        if (ledgerActive && ledgerFragment != null && ledgerFragment.isAdded()) {
            ledgerFragment.refresh();
        }
    }
}
