/*
 * Checks the plain-text report from TextExporter.export. The report opens with summary counts,
 * then has device, repair and reminder sections. Any section without entries prints （无） under its
 * header.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextExporterTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    @Test
    fun emptyDataPrintsEachSectionWithItsEmptyMarker() {
        val text = TextExporter.export()
        assertTrue(text.contains("设备总数：0\n维修工单：0\n提醒项数：0\n"))
        // Counts section headers, which are lines wrapped in = signs, that are directly followed
        // by the empty marker.
        assertEquals(3, Regex("=+ .*=+\n（无）\n").findAll(text).count())
    }

    @Test
    fun devicesRepairsAndRemindersAreListedWithTheirMarkers() {
        DeviceRepository.add(Device(name = "", price = 0.0))
        DeviceRepository.add(deviceEndingIn(400, "电视").apply { price = 2999.5 })
        DeviceRepository.add(deviceEndingIn(-3, "音箱"))
        RepairRepository.add(Repair(deviceId = "gone", cost = 80.0, repairDate = "2026-01-02"))
        val text = TextExporter.export()
        // Only 电视 and 音箱 have end dates, so there are 2 reminders while the device count is 3.
        assertTrue(text.contains("设备总数：3\n维修工单：1\n提醒项数：2\n"))
        assertTrue(text.contains("[2] 电视\n    品牌：（无）"))
        assertTrue(text.contains("    保修期：12 个月\n"))
        // Prices are printed with ¥ and two decimals, so 2999.5 becomes ¥2999.50.
        assertTrue(text.contains("    购买价：¥2999.50\n"))
        // A device with an empty name prints as （未命名）, and missing fields print as （无）.
        assertTrue(text.contains("[3] （未命名）\n"))
        assertTrue(text.contains("    保修期：（无）\n    到期日期：（无）\n"))
        assertTrue(text.contains("    购买价：¥0.00\n"))
        // A repair whose deviceId matches no device is labelled （已删除设备）, and a Repair with no
        // status given prints 已完成.
        assertTrue(text.contains("[1] 关联设备：（已删除设备）\n    维修日期：2026-01-02\n    状态：已完成\n    费用：¥80.00\n"))
        // Limiting the search to the reminders section keeps these lines from matching elsewhere.
        // The expired 音箱 is listed first, and 400 days is shown as 1 年 1 个月后.
        val reminders = text.substringAfter("提醒列表")
        assertTrue(reminders.contains("[1] ${TestSupport.date(-3)}  音箱  保修到期（已过期 3 天）\n"))
        assertTrue(reminders.contains("[2] ${TestSupport.date(400)}  电视  保修到期（1 年 1 个月后）\n"))
    }
}
