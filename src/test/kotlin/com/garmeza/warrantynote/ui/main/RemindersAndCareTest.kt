/*
 * Drives MainActivity's reminders and care tabs on a freshly restarted app and checks what the
 * cards show. Repository changes made while a tab is open appear on screen without reopening it.
 * Destructive actions open an AlertDialog and change nothing until confirmLatest presses its
 * positive button. Form pickers are driven through their dialogs by pick and pickDate.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemindersAndCareTest {

    /**
     * Both fields are filled by openTab from the activity/view pair that TestSupport returns.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: View

    @Before
    fun setUp() = TestSupport.restartApp()

    private fun openTab(tabId: Int) {
        TestSupport.openTab(tabId).let { activity = it.first; root = it.second }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Each direct child of the container counts as one card.
     */
    private fun cards(id: Int) = root.findViewById<ViewGroup>(id).let { box -> (0 until box.childCount).map { box.getChildAt(it) } }

    /**
     * Idling after the click lets queued work finish before the test asserts on the result.
     */
    private fun confirmLatest() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun remindersListDevicesWithAnEndDateSoonestFirstWithTimeLeft() {
        openTab(R.id.tab_reminders)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.card_reminders_empty).visibility)
        assertEquals("共 0 项", text(root, R.id.tv_reminders_count))

        // Devices are added out of end-date order, and 台灯 has no end date at all. The expected
        // list leaves 台灯 out and puts the already expired 音箱 first.
        DeviceRepository.add(deviceEndingIn(500, "洗衣机"))
        DeviceRepository.add(deviceEndingIn(-4, "音箱"))
        DeviceRepository.add(deviceEndingIn(11, "冰箱"))
        DeviceRepository.add(deviceEndingIn(101, "电视"))
        DeviceRepository.add(Device(name = "台灯"))
        val shown = cards(R.id.ll_reminders_container)
        assertEquals(listOf("音箱 质保到期", "冰箱 质保到期", "电视 质保到期", "洗衣机 质保到期"),
            shown.map { text(it, R.id.tv_reminder_title) })
        // Worked mapping from the expected text: -4 days gives 已过期 4 天, 11 gives 11 天后到期, 101
        // gives 3 个月后到期, and 500 gives 1 年 4 个月后到期.
        assertEquals(listOf("音箱：已过期 4 天", "冰箱：11 天后到期", "电视：3 个月后到期", "洗衣机：1 年 4 个月后到期"),
            shown.map { text(it, R.id.tv_reminder_subtitle) })
        // The date badge must match the month and day fields of the end date string exactly as
        // they appear in it.
        val end = TestSupport.date(days = 11).split("-")
        assertEquals(end[1], text(shown[1], R.id.tv_reminder_month))
        assertEquals(end[2], text(shown[1], R.id.tv_reminder_day))
        assertEquals(View.GONE, root.findViewById<View>(R.id.card_reminders_empty).visibility)
    }

    @Test
    fun reminderDoneAndDeleteAskFirstAndEditOpensTheDevicesTab() {
        DeviceRepository.add(deviceEndingIn(20, "冰箱"))
        DeviceRepository.add(deviceEndingIn(40, "电视"))
        openTab(R.id.tab_reminders)
        // The first card belongs to 冰箱, the sooner end date. The repository count stays at 2 until
        // the dialog is confirmed.
        cards(R.id.ll_reminders_container)[0].findViewById<View>(R.id.btn_reminder_done).performClick()
        assertEquals(2, DeviceRepository.countAll())
        confirmLatest()
        // Confirming "done" removes the device from the repository, not just its reminder.
        assertEquals(listOf("电视"), DeviceRepository.getAll().map { it.name })
        assertEquals("已处理", TestSupport.lastToast())

        // Edit switches the bottom navigation to the devices tab and opens a dialog prefilled with
        // the device name.
        cards(R.id.ll_reminders_container)[0].findViewById<View>(R.id.btn_reminder_edit).performClick()
        TestSupport.idle()
        assertEquals(R.id.tab_devices, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertEquals("电视", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_name).text.toString())
        // The edit dialog is dismissed so that confirmLatest below acts on the delete dialog
        // instead.
        ShadowDialog.getLatestDialog().dismiss()

        cards(R.id.ll_reminders_container)[0].findViewById<View>(R.id.btn_reminder_delete).performClick()
        assertEquals(1, DeviceRepository.countAll())
        confirmLatest()
        assertEquals(0, DeviceRepository.countAll())
        assertEquals(0, cards(R.id.ll_reminders_container).size)
    }

    /**
     * Opens the list dialog behind a picker view and selects the entry at the given index.
     */
    private fun pick(viewId: Int, item: Int) {
        root.findViewById<View>(viewId).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
        TestSupport.idle()
    }

    private fun pickDate(iso: String) {
        root.findViewById<View>(R.id.tv_repair_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val (y, m, d) = iso.split("-").map { it.toInt() }
        // DatePickerDialog months are zero based, so the month from the ISO string is reduced by
        // one.
        picker.updateDate(y, m - 1, d)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun addingACareRecordNeedsADescriptionAndADateAndFillsDefaults() {
        DeviceRepository.add(Device(name = "冰箱"))
        openTab(R.id.tab_repairs)
        val form = root.findViewById<View>(R.id.card_form)
        assertEquals(View.GONE, form.visibility)
        // The form stays hidden until the add button is pressed, and the action picker starts on
        // 清洁.
        root.findViewById<View>(R.id.btn_add_repair).performClick()
        assertEquals(View.VISIBLE, form.visibility)
        assertEquals("清洁", text(root, R.id.tv_status_picker))

        val save = root.findViewById<View>(R.id.btn_save)
        // The padded single character is rejected, so surrounding spaces do not count toward the
        // two characters.
        root.findViewById<EditText>(R.id.et_fault_desc).setText(" 擦 ")
        save.performClick()
        assertEquals("请填写至少两个字的描述", TestSupport.lastToast())
        root.findViewById<EditText>(R.id.et_fault_desc).setText("除霜清洁")
        save.performClick()
        // Each validation failure toasts and saves nothing, and the description check runs before
        // the date check.
        assertEquals("请选择日期", TestSupport.lastToast())
        assertEquals(0, CareLogRepository.count())

        // Index 1 of the device picker selects 冰箱, as the saved deviceId confirms.
        pick(R.id.tv_device_picker, 1)
        // The picker's item order follows CareLog.ACTION_TYPES, so indexOf gives the position of
        // ACTION_REPLACE.
        pick(R.id.tv_status_picker, CareLog.ACTION_TYPES.indexOf(CareLog.ACTION_REPLACE))
        pickDate(TestSupport.date())
        root.findViewById<EditText>(R.id.et_result).setText("换了密封条")
        save.performClick()

        val log = CareLogRepository.getAll().single()
        // The operator, which the form never sets, is saved as 我. ACTION_REPLACE is stored as
        // 更换部件.
        assertEquals(listOf(DeviceRepository.getAll().single().id, "我", "更换部件", TestSupport.date(), "除霜清洁", "换了密封条"),
            listOf(log.deviceId, log.operator, log.actionType, log.date, log.description, log.note))
        assertEquals(View.GONE, form.visibility)
        val card = cards(R.id.ll_repairs_container).single()
        assertEquals("冰箱", text(card, R.id.tv_repair_device))
        assertEquals("更换部件", text(card, R.id.tv_repair_status))
        assertEquals("1", text(root, R.id.tv_total_cost))
        assertEquals("累计 1 次", text(root, R.id.tv_stats_label_total))
    }

    @Test
    fun editingKeepsTheIdDeleteAsksFirstAndCountsFollow() {
        // 新记录 has both the later date and the larger createdAt, so it is listed first. Only it
        // falls in the current month, which gives 本月养护 1 次.
        CareLogRepository.add(CareLog(description = "旧记录", date = TestSupport.date(months = -2), createdAt = 1))
        CareLogRepository.add(CareLog(description = "新记录", date = TestSupport.date(), operator = "小王", createdAt = 2))
        openTab(R.id.tab_repairs)
        assertEquals(listOf("新记录", "旧记录"), cards(R.id.ll_repairs_container).map { text(it, R.id.tv_repair_fault) })
        assertEquals("本月养护 1 次", text(root, R.id.tv_stats_label))
        assertEquals("共 2 条", text(root, R.id.tv_repair_count))

        val old = CareLogRepository.getAll()[1]
        cards(R.id.ll_repairs_container)[1].findViewById<View>(R.id.btn_repair_edit).performClick()
        assertEquals("编辑养护记录", text(root, R.id.tv_form_title))
        assertEquals("旧记录", root.findViewById<EditText>(R.id.et_fault_desc).text.toString())
        pickDate(TestSupport.date())
        root.findViewById<View>(R.id.btn_save).performClick()
        // The record is found under its old id and the count stays at 2, so saving an edit updated
        // the record rather than inserting a new one.
        assertEquals(old.id, CareLogRepository.findById(old.id)!!.id)
        assertEquals(TestSupport.date(), CareLogRepository.findById(old.id)!!.date)
        assertEquals(2, CareLogRepository.count())
        // Moving the old record's date to today raises the monthly count to 2.
        assertEquals("本月养护 2 次", text(root, R.id.tv_stats_label))

        cards(R.id.ll_repairs_container)[0].findViewById<View>(R.id.btn_repair_delete).performClick()
        assertEquals(2, CareLogRepository.count())
        confirmLatest()
        assertEquals(listOf("旧记录"), CareLogRepository.getAll().map { it.description })
        // The total counts records of every month, so one remains after the delete.
        assertEquals("累计 1 次", text(root, R.id.tv_stats_label_total))
        assertTrue(cards(R.id.ll_repairs_container).size == 1)
    }
}
