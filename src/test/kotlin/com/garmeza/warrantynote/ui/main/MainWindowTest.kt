/*
 * Drives MainActivity under Robolectric and checks its bottom-navigation tabs, the overview
 * dashboard and the expiring-soon list against data seeded through the repositories. Each test
 * starts from TestSupport.restartApp() in setUp. Data the first screen must show is seeded before
 * launch(), and TestSupport.idle() follows clicks and navigation so posted work settles before any
 * assertion. The private helpers read the single visible fragment, so they assume exactly one
 * fragment is visible at a time. Several tests add data after launch and expect views already on
 * screen to update without relaunching.
 */
package com.garmeza.warrantynote.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.TestSupport.row
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.ui.today.TodayContent
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    /**
     * Builds and runs the activity through setup(), then idles so first-frame work is done; the
     * controller is returned so a test can also recreate the activity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { TestSupport.idle() }

    /**
     * Keeps only visible fragments, because hidden tab fragments stay in the manager; the tab test
     * below expects all five to remain there.
     */
    private fun MainActivity.visibleFragments() =
        supportFragmentManager.fragments.filter { it.isVisible }

    /**
     * Setting selectedItemId drives the same path as a user tap; the idle afterwards lets the
     * fragment transaction finish before callers inspect visibleFragments().
     */
    private fun MainActivity.select(tabId: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tabId
        TestSupport.idle()
    }

    /**
     * Reads text from the one visible fragment's view; single() throws if zero or several
     * fragments are visible, which doubles as a check that only one tab shows.
     */
    private fun MainActivity.text(id: Int) =
        visibleFragments().single().requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun eachTabShowsItsFragmentOnceAndTheSelectionSurvivesRecreation() {
        val controller = launch()
        val activity = controller.get()
        // Map order matters: the overview entry comes last, so the loop ends back on the starting
        // tab and the identity check below can compare against the first fragment.
        val tabs = mapOf(
            R.id.tab_devices to DeviceLedgerFragment::class.java,
            R.id.tab_reminders to RemindersFragment::class.java,
            R.id.tab_repairs to RepairsFragment::class.java,
            R.id.tab_settings to ProfileLiteFragment::class.java,
            R.id.tab_overview to OverviewFragment::class.java,
        )
        val first = activity.visibleFragments().single()
        assertTrue(first is OverviewFragment)
        tabs.forEach { (id, type) ->
            activity.select(id)
            assertEquals(type, activity.visibleFragments().single().javaClass)
        }
        // Same instance, not just same class: returning to a tab reuses its fragment, and the
        // total of 5 shows each tab created exactly one.
        assertTrue(activity.visibleFragments().single() === first)
        assertEquals(5, activity.supportFragmentManager.fragments.size)

        activity.select(R.id.tab_repairs)
        // After recreation the selected tab and its fragment must be restored, and the overview
        // tab must still be reachable.
        controller.recreate()
        TestSupport.idle()
        val again = controller.get()
        assertEquals(R.id.tab_repairs, again.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(again.visibleFragments().single() is RepairsFragment)
        again.select(R.id.tab_overview)
        assertTrue(again.visibleFragments().single() is OverviewFragment)
    }

    @Test
    fun overviewCountsDevicesExpiringMaintenanceAndRecentRepairs() {
        // Warranties end in 20, -5 and 300 days, plus one device with no warranty data; of these
        // only the 20-day device is expected in the expiring count of 1.
        DeviceRepository.add(deviceEndingIn(20, "冰箱"))
        DeviceRepository.add(deviceEndingIn(-5, "旧电视"))
        DeviceRepository.add(deviceEndingIn(300, "洗衣机"))
        DeviceRepository.add(Device(name = "台灯"))
        // Only the repair 3 days ago should count as recent; the one 60 days back falls outside,
        // giving 1.
        RepairRepository.add(Repair(repairDate = TestSupport.date(-3)))
        RepairRepository.add(Repair(repairDate = TestSupport.date(-60)))
        val activity = launch().get()
        assertEquals("4", activity.text(R.id.tv_devices_count))
        assertEquals("2", activity.text(R.id.tv_attention_count))
        assertEquals("1", activity.text(R.id.tv_expiring_count))
        // 1 expiring + 1 without warranty data + 1 for no care log this month
        assertEquals("3", activity.text(R.id.tv_maintenance_count))
        assertEquals("1", activity.text(R.id.tv_repairs_count))

        // A care log dated today, added after launch, should drop the maintenance count from 3 to
        // 2 without relaunching, so the overview reacts to repository changes.
        CareLogRepository.add(CareLog(date = TestSupport.date()))
        assertEquals("2", activity.text(R.id.tv_maintenance_count))
    }

    @Test
    fun checkInOncePerDayAndARepeatTapSaysDone() {
        val activity = launch().get()
        // A fresh app has no check-in; the first tap records one and starts the streak at 1.
        assertEquals("今天还没打卡", activity.text(R.id.tv_streak))
        val button = activity.visibleFragments().single().requireView().findViewById<View>(R.id.btn_check_done)
        button.performClick()
        assertEquals("打卡成功 · 连续 1 天", TestSupport.lastToast())
        assertEquals("今日已打卡 · 连续 1 天", activity.text(R.id.tv_streak))
        assertEquals("今日已打卡", activity.text(R.id.btn_check_done))
        // A second tap on the same day only produces the already-checked-in toast, which is all
        // this step checks.
        button.performClick()
        assertEquals("今日已打卡", TestSupport.lastToast())
    }

    @Test
    fun seasonTodosAndTipFollowTheDayAndTheData() {
        DeviceRepository.add(Device(name = "台灯"))
        val activity = launch().get()
        val root = activity.visibleFragments().single().requireView()
        // Calendar.MONTH is zero-based, so adding 1 gives the month 1 to 12 passed to
        // seasonForMonth.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val season = TodayContent.seasonForMonth(month, activity)
        // seasonForMonth can return null; the season card must then be GONE, otherwise VISIBLE
        // with the matching title.
        assertEquals(if (season == null) View.GONE else View.VISIBLE,
            root.findViewById<View>(R.id.card_season).visibility)
        season?.let { assertEquals(it.title, activity.text(R.id.tv_season_title)) }

        // check in, complete the warranty data
        assertEquals("今日待办 2 项", activity.text(R.id.tv_todo_header))
        assertEquals(2, root.findViewById<ViewGroup>(R.id.ll_today_todos).childCount)
        root.findViewById<View>(R.id.btn_check_done).performClick()
        assertEquals("今日待办 1 项", activity.text(R.id.tv_todo_header))

        // The swapped tip only has to come from the pool; the test does not assume it differs from
        // the previous one.
        val tips = activity.resources.getStringArray(R.array.today_tip_pool).toList()
        root.findViewById<View>(R.id.btn_tip_swap).performClick()
        assertEquals("换了一条", TestSupport.lastToast())
        assertTrue(activity.text(R.id.tv_tip_body) in tips)
    }

    @Test
    fun horizonRoomsAndCategoryLedgerAndACategoryRowFiltersTheDevicesTab() {
        val activity0 = launch().get()
        val root0 = activity0.visibleFragments().single().requireView()
        // With no devices, each of the three sections shows its empty card.
        assertEquals(View.VISIBLE, root0.findViewById<View>(R.id.card_horizon_empty).visibility)
        assertEquals(View.VISIBLE, root0.findViewById<View>(R.id.card_rooms_empty).visibility)
        assertEquals(View.VISIBLE, root0.findViewById<View>(R.id.card_category_empty).visibility)

        DeviceRepository.add(deviceEndingIn(10, "冰箱", "厨房", "厨房电器"))
        DeviceRepository.add(deviceEndingIn(200, "烤箱", "厨房", "厨房电器"))
        DeviceRepository.add(deviceEndingIn(400, "电视", "客厅", "大家电"))
        // Reuses the view built before the devices were added, so the assertions below also check
        // that the overview refreshes in place.
        val root = root0
        val chips = root.findViewById<ViewGroup>(R.id.ll_horizon_chips)
        // Devices end in 10, 200 and 400 days; only the 10-day device is expected as a horizon
        // chip.
        assertEquals(1, chips.childCount)
        assertEquals("冰箱", chips.getChildAt(0).findViewById<TextView>(R.id.tv_horizon_name).text.toString())

        val rooms = root.findViewById<ViewGroup>(R.id.ll_rooms_container)
        // Two rooms; the room holding 2 devices is expected at index 0 with its one category as
        // the top category.
        assertEquals(2, rooms.childCount)
        assertEquals("厨房", rooms.getChildAt(0).findViewById<TextView>(R.id.tv_room_name).text.toString())
        assertEquals("2 台", rooms.getChildAt(0).findViewById<TextView>(R.id.tv_room_count).text.toString())
        assertEquals("厨房电器", rooms.getChildAt(0).findViewById<TextView>(R.id.tv_room_top_category).text.toString())

        val ledger = root.findViewById<ViewGroup>(R.id.ll_category_ledger)
        assertEquals(2, ledger.childCount)
        val kitchen = ledger.getChildAt(0)
        assertEquals("厨房电器", kitchen.findViewById<TextView>(R.id.tv_ledger_cat_name).text.toString())
        // The hint counts expiring devices in the category: of the two kitchen devices only the
        // 10-day one qualifies, giving 1.
        assertEquals("即将到期 · 1", kitchen.findViewById<TextView>(R.id.tv_ledger_cat_hint).text.toString())
        // Tapping a ledger row switches to the devices tab with that category filtered: 2 of the 3
        // devices are in it, hence the count 2 / 3.
        kitchen.performClick()
        TestSupport.idle()
        assertEquals(R.id.tab_devices, activity0.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertEquals("2 / 3", activity0.text(R.id.tv_device_count))
    }

    @Test
    fun expiringCardToastsWhenNothingExpiresAndOpensTheListOtherwise() {
        val activity = launch().get()
        val card = activity.visibleFragments().single().requireView().findViewById<View>(R.id.card_expiring)
        // With nothing expiring, the tap only toasts and the overview stays visible.
        card.performClick()
        TestSupport.idle()
        assertEquals("近期没有即将到期的设备", TestSupport.lastToast())
        assertTrue(activity.visibleFragments().single() is OverviewFragment)

        // A device ending in 40 days is added after launch; the same card view, tapped again, now
        // opens the expiring list.
        DeviceRepository.add(deviceEndingIn(40, "空调"))
        card.performClick()
        TestSupport.idle()
        assertTrue(activity.visibleFragments().single() is ExpiringSoonFragment)
    }

    /**
     * Seeds 80, 15, 200 and -3 days and calls navigateToExpiringSoon directly; the list tests
     * expect only the 15- and 80-day devices, as 200 is beyond 90 days and -3 has already expired.
     */
    private fun openExpiringList(): MainActivity {
        DeviceRepository.add(deviceEndingIn(80, "空调"))
        DeviceRepository.add(deviceEndingIn(15, "冰箱"))
        DeviceRepository.add(deviceEndingIn(200, "电视"))
        DeviceRepository.add(deviceEndingIn(-3, "音箱"))
        val activity = launch().get()
        activity.navigateToExpiringSoon()
        TestSupport.idle()
        return activity
    }

    @Test
    fun expiringListShowsDevicesWithin90DaysSoonestFirstAndBackReturns() {
        val activity = openExpiringList()
        val list = activity.visibleFragments().single().requireView().findViewById<RecyclerView>(R.id.rv_expiring)
        // Two rows; the 15-day device sorts ahead of the 80-day one. Row 0 is also expected to
        // show a price placeholder and a 12-month warranty for the device deviceEndingIn builds.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("共 2 台", activity.text(R.id.tv_expiring_count))
        val first = list.row(0)
        assertEquals("冰箱", first.findViewById<TextView>(R.id.tv_device_name).text.toString())
        assertEquals("即将到期", first.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("¥--", first.findViewById<TextView>(R.id.tv_tag_price).text.toString())
        assertEquals("质保 12 个月", first.findViewById<TextView>(R.id.tv_info_warranty).text.toString())

        // The list's back button returns to the overview.
        activity.findViewById<View>(R.id.btn_back).performClick()
        TestSupport.idle()
        assertTrue(activity.visibleFragments().single() is OverviewFragment)
    }

    @Test
    fun expiringListEditsInTheDevicesTabAndDeletesAfterAsking() {
        val activity = openExpiringList()
        val list = activity.visibleFragments().single().requireView().findViewById<RecyclerView>(R.id.rv_expiring)
        // Delete asks first: the count stays at 4 until the positive button is clicked, then drops
        // to 3 and the list shrinks to the 80-day device.
        list.row(0).findViewById<View>(R.id.tv_action_delete).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(4, DeviceRepository.countAll())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(3, DeviceRepository.countAll())
        assertNull(DeviceRepository.getAll().find { it.name == "冰箱" })
        assertEquals(1, list.adapter!!.itemCount)

        // Edit leaves the list for the devices tab and opens the device form as the latest dialog,
        // prefilled with the remaining row's name.
        list.row(0).findViewById<View>(R.id.tv_action_edit).performClick()
        TestSupport.idle()
        assertTrue(activity.visibleFragments().single() is DeviceLedgerFragment)
        val form = ShadowDialog.getLatestDialog()
        assertNotNull(form.findViewById(R.id.et_name))
        assertEquals("空调", form.findViewById<TextView>(R.id.et_name).text.toString())
    }
}
