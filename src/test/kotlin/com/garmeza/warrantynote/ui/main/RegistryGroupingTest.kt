/*
 * Checks that RegistryGroupedDeviceAdapter shows each room as a header row followed by that room's
 * devices, and that a collapsed room stays collapsed after a resubmit. It also checks that flat
 * mode ignores collapsing. Each row is read back from its room title, or from its device name when
 * it has no title.
 */
package com.garmeza.warrantynote.ui.main

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.row
import com.garmeza.warrantynote.data.model.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistryGroupingTest {

    /**
     * Headers render as room/count, so the kitchen header reads 厨房/2. 未分配 is the header text
     * expected for a device with an empty room.
     */
    private val adapter = RegistryGroupedDeviceAdapter("未分配", { room, n -> "$room/$n" }, {}, {}, {}, {})
    private val list = RecyclerView(TestSupport.app).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@RegistryGroupingTest.adapter
    }

    private fun rows() = (0 until adapter.itemCount).map { i ->
        val view = list.row(i)
        (view.findViewById<TextView>(R.id.tv_room_title) ?: view.findViewById(R.id.tv_device_name)).text.toString()
    }

    @Test
    fun groupsByRoomInNameOrderAndKeepsCollapsedRoomsCollapsed() {
        val devices = listOf(
            Device(name = "烤箱", room = "厨房"), Device(name = "冰箱", room = "厨房"),
            Device(name = "台灯", room = ""), Device(name = "电视", room = "客厅"),
        )
        adapter.submitGrouped(devices)
        // 冰箱 comes before 烤箱 although it was submitted after it, so devices within a room are
        // sorted by name.
        val kitchen = listOf("厨房/2", "冰箱", "烤箱")
        assertEquals(kitchen + listOf("客厅/1", "电视", "未分配/1", "台灯"), rows())

        adapter.toggleRoom("厨房")
        // The collapsed 厨房 header still shows its count of 2 but no device rows, and the new 书房
        // group sorts ahead of it.
        adapter.submitGrouped(devices + Device(name = "吊灯", room = "书房"))
        assertEquals(listOf("书房/1", "吊灯", "厨房/2", "客厅/1", "电视", "未分配/1", "台灯"), rows())

        // Flat mode lists devices in submission order with no headers, and toggling a room has no
        // effect there.
        adapter.submitFlat(devices)
        adapter.toggleRoom("客厅")
        assertEquals(devices.map { it.name }, rows())
    }
}
