/*
 * Exercises the repository singletons directly, with no UI. Each test begins from
 * TestSupport.restartApp, which empties their in-memory lists, clears their initialized flags and
 * reruns App.onCreate, so data held by the shared class loader cannot leak between tests. The
 * reload test also writes raw JSON through MMKVStore under the repositories' storage keys, then
 * restarts, to check what a load makes of it.
 */
package com.garmeza.warrantynote.data

import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.util.MMKVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    @Test
    fun devicesAddNewestFirstUpdateAndDeleteByIdAndTellObserversOfRealChanges() {
        var told = 0
        val observer = { told++; Unit }
        DeviceRepository.observe(observer)
        // The same lambda is registered twice, yet two adds leave told at 2, so a duplicate
        // registration is not called twice.
        DeviceRepository.observe(observer)
        DeviceRepository.add(Device(name = "旧"))
        DeviceRepository.add(Device(name = "新"))
        // The later add comes first, so add puts new devices at the head of the list.
        assertEquals(listOf("新", "旧"), DeviceRepository.getAll().map { it.name })
        assertEquals(2, told)

        val old = DeviceRepository.getAll()[1]
        DeviceRepository.update(old.copy(name = "改"))
        assertEquals("改", DeviceRepository.findById(old.id)!!.name)
        // An update whose id matches nothing and a delete of a missing id change nothing and
        // notify no one: told rises only by the one real update, to 3.
        DeviceRepository.update(Device(name = "无此设备"))
        DeviceRepository.delete("no-such-id")
        assertEquals(3, told)
        assertEquals(2, DeviceRepository.countAll())

        DeviceRepository.delete(old.id)
        assertNull(DeviceRepository.findById(old.id))
        // The delete above made told 4; after unobserve, clearAll does not reach the observer, so
        // it stays 4.
        DeviceRepository.unobserve(observer)
        DeviceRepository.clearAll()
        assertEquals(4, told)
        assertEquals(0, DeviceRepository.countAllDevices())
    }

    @Test
    fun roomsAndCategoriesInUseAreDistinctAndSkipBlanks() {
        DeviceRepository.add(Device(room = "厨房", category = "家电"))
        // Duplicates are merged and blank values dropped: two kitchen devices yield one room, and
        // the empty room and empty category are left out.
        DeviceRepository.add(Device(room = "厨房", category = ""))
        DeviceRepository.add(Device(room = "", category = "数码"))
        assertEquals(listOf("厨房"), DeviceRepository.getAllRooms())
        // Compared as sets because the order of categories is not under test.
        assertEquals(setOf("家电", "数码"), DeviceRepository.getAllCategories().toSet())
    }

    @Test
    fun eachRepositoryReloadsItsStoredJsonAndDropsJsonThatDoesNotParse() {
        DeviceRepository.add(Device(name = "冰箱", price = 12.5))
        RepairRepository.add(Repair(faultDesc = "不制冷"))
        CareLogRepository.add(CareLog(description = "除霜"))
        // A restart has to rebuild each list from the JSON the adds stored, including a
        // non-integer price.
        TestSupport.restartApp()
        assertEquals(12.5, DeviceRepository.getAll().single().price, 0.0)
        assertEquals("不制冷", RepairRepository.getAll().single().faultDesc)
        assertEquals("除霜", CareLogRepository.getAll().single().description)

        // Unparsable JSON under each storage key must load as an empty list after the restart
        // rather than throw.
        MMKVStore.putString("devices_json_v1", "{broken")
        MMKVStore.putString("repairs_json_v1", "[1,")
        MMKVStore.putString("care_logs_json_v1", "nope{")
        TestSupport.restartApp()
        assertEquals(0, DeviceRepository.countAll())
        assertEquals(0, RepairRepository.getAll().size)
        assertEquals(0, CareLogRepository.count())
    }

    @Test
    fun careLogsListNewestFirstAndCountThisCalendarMonthOnly() {
        CareLogRepository.add(CareLog(date = TestSupport.date(), createdAt = 1))
        CareLogRepository.add(CareLog(date = TestSupport.date(months = -1), createdAt = 3))
        CareLogRepository.add(CareLog(date = TestSupport.date(months = -12), createdAt = 2))
        CareLogRepository.add(CareLog(date = "", createdAt = 4))
        // createdAt alone decides the order (4, 3, 2, 1), whatever the insertion order or date,
        // and an entry with a blank date is still listed.
        assertEquals(listOf(4L, 3L, 2L, 1L), CareLogRepository.getAll().map { it.createdAt })
        // Only today's entry counts: one from twelve months ago shares the month number but not
        // the year, so both year and month must match.
        assertEquals(1, CareLogRepository.getThisMonthCount())
    }

    @Test
    fun repairsCountTheLast30DaysByDateSkippingBlankAndBadDates() {
        listOf(TestSupport.date(-2), TestSupport.date(-29), TestSupport.date(-31), TestSupport.date(5), "", "bad")
            .forEach { RepairRepository.add(Repair(repairDate = it)) }
        // The 3 are the dates 2 and 29 days back and 5 days ahead; 31 days back, the blank date
        // and the unparsable one are not counted.
        assertEquals(3, RepairRepository.countRecent30Days())
    }

    @Test
    fun tagsAddTrimmedUniqueShortNamesAndRemoveOnlyCustomOnes() {
        // The default rooms come from the default_rooms string array, and a fresh start must list
        // exactly those, in order.
        val defaults = TestSupport.app.resources.getStringArray(com.garmeza.warrantynote.R.array.default_rooms).toList()
        assertEquals(defaults, TagRepository.getRooms())
        // Surrounding spaces are trimmed before storing, and the new room goes to the end.
        assertTrue(TagRepository.addRoom("  书房 "))
        assertEquals("书房", TagRepository.getRooms().last())
        assertFalse(TagRepository.addRoom("书房"))
        assertFalse(TagRepository.addRoom("   "))
        // Thirteen characters are refused and twelve accepted, so a name may be at most twelve
        // characters long.
        assertFalse(TagRepository.addRoom("一二三四五六七八九十一二三"))
        assertTrue(TagRepository.addRoom("一二三四五六七八九十一二"))

        // Index 0 is a default room and 99 is out of range; both are refused, and index
        // defaults.size, the first custom room, is removed.
        assertFalse(TagRepository.removeRoom(0))
        assertFalse(TagRepository.removeRoom(99))
        assertTrue(TagRepository.removeRoom(defaults.size))
        assertEquals(defaults + "一二三四五六七八九十一二", TagRepository.getRooms())

        assertTrue(TagRepository.addCategory("工具"))
        assertTrue(TagRepository.isDefaultCategory(0))
        assertFalse(TagRepository.isDefaultCategory(TagRepository.getCategories().lastIndex))
        // resetToDefaults removes custom rooms and categories, restoring the resource lists.
        TagRepository.resetToDefaults(TestSupport.app)
        assertEquals(defaults, TagRepository.getRooms())
        assertFalse("工具" in TagRepository.getCategories())
    }
}
