/*
 * Hosts five bottom-navigation tabs as fragments in one container. Each tab is added once under a
 * fixed tag and afterwards only hidden or shown, so a tab keeps its state while another tab is
 * selected. currentTabId records the shown tab and is saved with the instance state; on recreation
 * it is read back while the fragment manager restores the fragments. Other screens call the public
 * navigate methods: four of them switch tab and then post a call into that tab's fragment, and two
 * push a screen over the current tab on the back stack, which the next tab switch pops.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    private var pendingDevicesCategoryFilter: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Edge-to-edge is on, so the bottom system-bar inset becomes the nav bar's bottom
            // padding while its other padding is kept.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navBar.bottom)
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            // Returning true lets the item show as selected.
            true
        }

        // On first creation the tab is built directly. The selectedItemId assignment then fires
        // the listener for the same tab, and switchTab finds the overview visible with
        // currentTabId already matching, so no second transaction runs.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_overview)
            bottomNav.selectedItemId = R.id.tab_overview
        } else {
            // Only the id is read back here, because the fragment manager restores the added
            // fragments itself; a missing key falls back to the overview tab.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_overview)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        val targetTag = tagFor(tabId) ?: return
        // A screen pushed over a tab closes when a tab is chosen, so only that tab shows.
        supportFragmentManager.popBackStackImmediate()
        val existing = supportFragmentManager.findFragmentByTag(targetTag)
        // Skips the transaction when the target is already added, visible and recorded as current;
        // a hidden fragment counts as not visible.
        if (existing == null || !existing.isVisible || currentTabId != tabId) {
            val ft = supportFragmentManager.beginTransaction()
            // Hides every other tab fragment, compared by identity; pushed screens are not in
            // ALL_TAGS, so only the pop above removes them.
            ALL_TAGS.forEach { tag ->
                val fragment = supportFragmentManager.findFragmentByTag(tag)
                if (fragment != null && fragment !== existing) {
                    ft.hide(fragment)
                }
            }
            if (existing == null) {
                // createFragment is reached only for ids that tagFor knows, so its error branch
                // does not fire from here.
                ft.add(R.id.fragment_container, createFragment(tabId), targetTag)
            } else {
                ft.show(existing)
            }
            // Committed at once: setting bottomNav.selectedItemId calls this again for the same
            // tab, and that call must find this fragment rather than add a second one.
            ft.commitNow()
            currentTabId = tabId
        }
    }

    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_overview -> OverviewFragment()
        R.id.tab_devices -> DeviceLedgerFragment()
        R.id.tab_reminders -> RemindersFragment()
        R.id.tab_repairs -> RepairsFragment()
        R.id.tab_settings -> ProfileLiteFragment()
        else -> error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_overview -> TAG_OVERVIEW
        R.id.tab_devices -> TAG_DEVICES
        R.id.tab_reminders -> TAG_REMINDERS
        R.id.tab_repairs -> TAG_REPAIRS
        R.id.tab_settings -> TAG_SETTINGS
        else -> null
    }

    fun navigateToDevicesAndEdit(deviceId: String) {
        switchTab(R.id.tab_devices)
        // This assignment calls switchTab again through the listener, which finds the devices
        // fragment current and runs no further transaction.
        bottomNav.selectedItemId = R.id.tab_devices
        // Posted so the lookup runs after the tab switch has settled and the devices fragment's
        // view exists.
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES)
            (fragment as? DeviceLedgerFragment)?.openEditForm(deviceId)
        }
    }

    fun navigateToCabinetWithWarrantyFilter(bucket: WarrantyRiskBucket) {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES)
            (fragment as? DeviceLedgerFragment)?.applyWarrantyFilter(bucket)
        }
    }

    fun navigateToExpiringSoon() = pushOverCurrentTab(ExpiringSoonFragment(), TAG_EXPIRING)

    fun navigateToSpace() = pushOverCurrentTab(SettingsFragment(), TAG_SPACE)

    private fun pushOverCurrentTab(screen: Fragment, screenTag: String) {
        // Returns without pushing when the current tab's fragment cannot be found.
        val currentTag = tagFor(currentTabId) ?: return
        val currentFragment = supportFragmentManager.findFragmentByTag(currentTag) ?: return

        // Don't push if that screen is already showing
        if (supportFragmentManager.findFragmentByTag(screenTag) != null) return

        // Popping this entry reverses these steps: the pushed screen is removed and the hidden tab
        // fragment is shown again.
        supportFragmentManager.beginTransaction()
            .hide(currentFragment)
            .add(R.id.fragment_container, screen, screenTag)
            .addToBackStack(screenTag)
            .commit()
    }

    fun navigateToRepairsAndAdd() {
        switchTab(R.id.tab_repairs)
        bottomNav.selectedItemId = R.id.tab_repairs
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_REPAIRS)
            (fragment as? RepairsFragment)?.openCreateForm()
        }
    }

    fun navigateToDevicesTab() {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
    }

    fun navigateToDevicesWithCategory(category: String) {
        pendingDevicesCategoryFilter = category
        navigateToDevicesTab()
        // Applied after the tab switch settles, as in navigateToDevicesAndEdit.
        window.decorView.post {
            val fragment = supportFragmentManager.findFragmentByTag(TAG_DEVICES)
            (fragment as? DeviceLedgerFragment)?.applyCategoryFilter(category)
            pendingDevicesCategoryFilter = null
        }
    }

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val TAG_OVERVIEW = "tag_overview"
        private const val TAG_DEVICES = "tag_devices"
        private const val TAG_REMINDERS = "tag_reminders"
        private const val TAG_REPAIRS = "tag_repairs"
        private const val TAG_SETTINGS = "tag_settings"
        private const val TAG_EXPIRING = "tag_expiring_soon"
        private const val TAG_SPACE = "tag_space"

        /**
         * Only the five tab tags; switchTab hides these and nothing else.
         */
        private val ALL_TAGS = listOf(TAG_OVERVIEW, TAG_DEVICES, TAG_REMINDERS, TAG_REPAIRS, TAG_SETTINGS)
    }

    /**
     * Starts at the overview tab and changes only on restore or after a committed tab transaction.
     */
    private var currentTabId: Int = R.id.tab_overview
}
