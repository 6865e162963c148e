/*
 * Drives the devices tab of MainActivity. Tests seed DeviceRepository and TagRepository directly,
 * then openTab builds the activity, selects the tab and keeps the visible fragment's view. Helpers
 * read the "shown / total" counter, bind rows through the list's own adapter, tap chips by their
 * text and type into form fields. Each result is checked twice: in the repository and on screen.
 */
package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.TestSupport.row
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceLedgerTest {

    /**
     * Set only by openTab, so any test that reads them must call openTab first.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: View

    @Before
    fun setUp() = TestSupport.restartApp()

    private fun openTab() {
        TestSupport.openTab(R.id.tab_devices).let { activity = it.first; root = it.second }
    }

    /**
     * A getter, so every read looks the list up again in the current root.
     */
    private val list get() = root.findViewById<RecyclerView>(R.id.rv_devices)
    private fun count() = root.findViewById<TextView>(R.id.tv_device_count).text.toString()
    /**
     * Device rows have no room title view, so mapNotNull keeps only the room header texts.
     */
    private fun roomTitles() = (0 until list.adapter!!.itemCount)
        .mapNotNull { list.row(it).findViewById<TextView>(R.id.tv_room_title)?.text?.toString() }

    private fun Dialog.chip(containerId: Int, text: String) {
        // Every child is cast to TextView, and first throws if no chip has the text, which fails
        // the test at the missing chip.
        val box = findViewById<ViewGroup>(containerId)
        (0 until box.childCount).map { box.getChildAt(it) as TextView }.first { it.text == text }.performClick()
    }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun addingNeedsNameRoomAndCategoryThenListsTheDeviceUnderItsRoom() {
        openTab()
        root.findViewById<View>(R.id.fab_add_device).performClick()
        val form = ShadowDialog.getLatestDialog()
        assertEquals("添加设备", form.findViewById<TextView>(R.id.tv_form_title).text.toString())
        val save = form.findViewById<View>(R.id.btn_save)
        // Save checks fields in order, name, then room, then category, toasting for the first one
        // missing and storing nothing.
        save.performClick()
        assertEquals("请填写设备名称", TestSupport.lastToast())
        form.type(R.id.et_name, "冰箱")
        save.performClick()
        assertEquals("请选择房间", TestSupport.lastToast())
        form.chip(R.id.form_room_chips, "厨房")
        save.performClick()
        assertEquals("请选择分类", TestSupport.lastToast())
        assertEquals(0, DeviceRepository.countAll())

        form.chip(R.id.form_cat_chips, "大家电")
        form.type(R.id.et_brand, "海尔")
        form.type(R.id.et_warranty, "12")
        form.type(R.id.et_price, "3999")
        form.findViewById<View>(R.id.layout_purchase_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // A purchase date 12 months and 20 days back gives 20 days left on a 12-month warranty;
        // the picker counts months from 0, hence the minus one.
        val end = TestSupport.date(days = 20, months = -12).split("-").map { it.toInt() }
        picker.updateDate(end[0], end[1] - 1, end[2])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the picker's result reach the form's date label before it is read.
        TestSupport.idle()
        assertEquals(TestSupport.date(days = 20, months = -12), form.findViewById<TextView>(R.id.tv_purchase_date).text.toString())
        save.performClick()
        TestSupport.idle()

        assertFalse(form.isShowing)
        val saved = DeviceRepository.getAll().single()
        assertEquals(listOf("冰箱", "海尔", "厨房", "大家电", 12, 3999.0),
            listOf(saved.name, saved.brand, saved.room, saved.category, saved.warrantyMonths, saved.price))
        assertEquals("1 / 1", count())
        // Row 0 is the room header and row 1 the device under it.
        assertEquals("厨房 · 1 台", list.row(0).findViewById<TextView>(R.id.tv_room_title).text.toString())
        val row = list.row(1)
        assertEquals("冰箱", row.findViewById<TextView>(R.id.tv_device_name).text.toString())
        assertEquals("20", row.findViewById<TextView>(R.id.tv_days_big).text.toString())
        val stripe = row.findViewById<View>(R.id.view_warranty_stripe).background
        // With 20 days left the warranty stripe takes the error colour.
        assertEquals(ContextCompat.getColor(activity, R.color.error), (stripe as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun roomsCollapseAndExpandFromTheirHeader() {
        DeviceRepository.add(deviceEndingIn(100, "冰箱", "厨房"))
        DeviceRepository.add(deviceEndingIn(100, "烤箱", "厨房"))
        DeviceRepository.add(deviceEndingIn(100, "电视", "客厅"))
        openTab()
        // Three devices in two rooms make two headers and three device rows, 5 items in all.
        assertEquals(5, list.adapter!!.itemCount)
        list.row(0).performClick()
        // Collapsing the first room hides its two devices, leaving 3 items, and its chevron shows
        // the collapsed arrow.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("▶", list.row(0).findViewById<TextView>(R.id.tv_room_chevron).text.toString())
        list.row(0).performClick()
        assertEquals(5, list.adapter!!.itemCount)
    }

    @Test
    fun editingFromARowOrAnotherScreenKeepsTheIdAndDeleteAsksFirst() {
        DeviceRepository.add(deviceEndingIn(100, "冰箱", "厨房").apply { price = 12.5 })
        val id = DeviceRepository.getAll().single().id
        openTab()
        // A locale that writes a decimal comma must not lose the price on an unchanged save.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        list.row(1).findViewById<View>(R.id.tv_action_edit).performClick()
        val form = ShadowDialog.getLatestDialog()
        // Restored right after the form opens, so only the filling of the price field runs under
        // the comma locale.
        Locale.setDefault(locale)
        assertEquals("编辑设备", form.findViewById<TextView>(R.id.tv_form_title).text.toString())
        assertEquals("冰箱", form.findViewById<EditText>(R.id.et_name).text.toString())
        form.type(R.id.et_name, "双门冰箱")
        form.findViewById<View>(R.id.btn_save).performClick()
        val edited = DeviceRepository.getAll().single()
        // Editing must update the same record in place: the id is unchanged and there is still a
        // single device.
        assertEquals(id, edited.id)
        assertEquals("双门冰箱", edited.name)
        assertEquals(12.5, edited.price, 0.0)

        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_overview
        TestSupport.idle()
        // Called while another tab shows; the edit form must open again, filled with the values
        // just saved.
        activity.navigateToDevicesAndEdit(id)
        TestSupport.idle()
        val again = ShadowDialog.getLatestDialog()
        assertEquals("双门冰箱", again.findViewById<EditText>(R.id.et_name).text.toString())
        again.dismiss()

        list.row(1).findViewById<View>(R.id.tv_action_delete).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Nothing is removed until the confirmation's positive button is pressed.
        assertEquals(1, DeviceRepository.countAll())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(0, DeviceRepository.countAll())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.card_empty).visibility)
        // With the last device gone, the empty card shows and the counter reads "0 / 0".
        assertEquals("0 / 0", count())
    }

    @Test
    fun searchWarrantyChipsFilterSheetAndCategoryNarrowTheList() {
        DeviceRepository.add(deviceEndingIn(10, "冰箱", "厨房", "厨房电器").apply { serial = "SN-77" })
        DeviceRepository.add(deviceEndingIn(60, "电视", "客厅", "大家电").apply { brand = "索尼" })
        DeviceRepository.add(deviceEndingIn(-5, "音箱", "客厅", "数码"))
        DeviceRepository.add(deviceEndingIn(300, "烤箱", "厨房", "厨房电器"))
        openTab()
        assertEquals("4 / 4", count())

        val search = root.findViewById<EditText>(R.id.et_search)
        // Search matches the serial without regard to case, and the brand too.
        search.setText("sn-77")
        assertEquals("1 / 4", count())
        search.setText("索尼")
        assertEquals("1 / 4", count())
        search.setText("没有这个")
        assertEquals("0 / 4", count())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.card_empty).visibility)
        root.findViewById<View>(R.id.iv_clear_search).performClick()
        assertEquals("4 / 4", count())

        val chips = root.findViewById<ChipGroup>(R.id.chip_group_ledger_warranty)
        // Each chip keeps one device: 30 days keeps the 10-day one, 90 keeps only the 60-day one,
        // and expired keeps the -5-day one.
        chips.check(R.id.chip_warranty_30); assertEquals("1 / 4", count())
        chips.check(R.id.chip_warranty_90); assertEquals("1 / 4", count())
        chips.check(R.id.chip_warranty_expired); assertEquals("1 / 4", count())
        chips.check(R.id.chip_warranty_all); assertEquals("4 / 4", count())

        root.findViewById<View>(R.id.btn_open_filter).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val spinner = sheet.findViewById<Spinner>(R.id.spinner_room)
        // The room spinner lists an all-rooms entry first, then the rooms from TagRepository in
        // order.
        assertEquals(listOf("全部房间") + TagRepository.getRooms(),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(3)
        // The listener is called directly so the choice is delivered at once; 2 / 4 below needs
        // entry 3 to be the room of both kitchen-appliance devices.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 3, 3)
        sheet.chip(R.id.category_chips, "厨房电器")
        sheet.findViewById<View>(R.id.btn_filter_done).performClick()
        assertEquals("2 / 4", count())

        val fragment = activity.supportFragmentManager.findFragmentByTag("tag_devices") as DeviceLedgerFragment
        // Setting the bucket from code also checks the matching chip, and it stacks with the room
        // and category chosen in the sheet.
        fragment.applyWarrantyFilter(WarrantyRiskBucket.WITHIN_30)
        assertEquals(R.id.chip_warranty_30, chips.checkedChipId)
        assertEquals("1 / 4", count())
        fragment.applyCategoryFilter("大家电")
        // The category replaces the sheet's choice while the 30-day filter stays, and no device
        // meets both, so the list is empty.
        assertEquals("0 / 4", count())
    }

    @Test
    fun devicesRoomsAndCategoriesSurviveARestart() {
        DeviceRepository.add(deviceEndingIn(100, "冰箱", "储物间", "家电"))
        TagRepository.addRoom("储物间")
        TagRepository.addCategory("工具")
        TestSupport.restartApp()
        assertEquals("冰箱", DeviceRepository.getAll().single().name)
        assertTrue("储物间" in TagRepository.getRooms())
        assertTrue("工具" in TagRepository.getCategories())
        openTab()
        assertEquals("1 / 1", count())
        // The custom room survives the restart and becomes a list header, as the only room in use.
        assertEquals(listOf("储物间 · 1 台"), roomTitles())
    }
}
