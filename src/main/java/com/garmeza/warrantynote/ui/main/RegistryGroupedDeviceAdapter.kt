package com.garmeza.warrantynote.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device

/**
 * 櫃位總覽：依空間分組（可收合）或單一扁平列表。
 */
class RegistryGroupedDeviceAdapter(
    private val unassignedLabel: String,
    private val roomTitleFmt: (room: String, count: Int) -> String,
    private val onRoomToggle: (String) -> Unit,
    private val onClick: (Device) -> Unit,
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * rows is the flattened list: each Header is followed by its DeviceRows only when it is
     * expanded.
     */
    private sealed class Row {
        data class Header(val room: String, val count: Int, val expanded: Boolean) : Row()
        data class DeviceRow(val device: Device) : Row()
    }

    private val rows = mutableListOf<Row>()
    private var grouped = true
    private val expandedRooms = linkedSetOf<String>()

    // 已出現過的空間；僅首次出現時預設展開
    private val knownRooms = mutableSetOf<String>()

    companion object {
        private const val VIEW_HEADER = 0
        private const val VIEW_DEVICE = 1
    }

    fun submitGrouped(devices: List<Device>) {
        grouped = true
        rows.clear()
        // Devices with a blank room go under unassignedLabel, and merge with any room literally
        // named the same.
        val byRoom = devices.groupBy { it.room.ifBlank { unassignedLabel } }
        // Rooms are ordered by natural String order, so unassignedLabel sorts among the real room
        // names.
        for ((room, list) in byRoom.toSortedMap()) {
            // knownRooms.add is true only the first time a room appears, so new rooms start
            // expanded while rooms the user collapsed stay collapsed on later submits.
            if (knownRooms.add(room)) {
                expandedRooms.add(room)
            }
            val expanded = room in expandedRooms
            // The count is the room's full device count, even when the room is collapsed and its
            // devices are left out.
            rows.add(Row.Header(room, list.size, expanded))
            if (expanded) {
                // Devices are sorted by name only inside a group. Flat mode keeps the caller's
                // order.
                list.sortedBy { it.name }.forEach { rows.add(Row.DeviceRow(it)) }
            }
        }
        notifyDataSetChanged()
    }

    fun submitFlat(devices: List<Device>) {
        grouped = false
        rows.clear()
        devices.forEach { rows.add(Row.DeviceRow(it)) }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int =
        when (rows[position]) {
            is Row.Header -> VIEW_HEADER
            is Row.DeviceRow -> VIEW_DEVICE
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_HEADER) {
            HeaderVH(inflater.inflate(R.layout.item_cabinet_room_header, parent, false))
        } else {
            DeviceVH(inflater.inflate(R.layout.item_ledger_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderVH).bind(row, roomTitleFmt, onRoomToggle)
            is Row.DeviceRow -> (holder as DeviceVH).bind(row.device)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Only changes expandedRooms; rows and chevrons show the new state after the next
     * submitGrouped call. Does nothing in flat mode.
     */
    fun toggleRoom(room: String) {
        if (!grouped) return
        if (room in expandedRooms) expandedRooms.remove(room) else expandedRooms.add(room)
        // 此處僅更新展開狀態，不重建清單
    }

    private class HeaderVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_room_title)
        private val tvChevron: TextView = itemView.findViewById(R.id.tv_room_chevron)

        fun bind(
            row: Row.Header,
            titleFmt: (String, Int) -> String,
            toggle: (String) -> Unit,
        ) {
            tvTitle.text = titleFmt(row.room, row.count)
            tvChevron.text = if (row.expanded) "▼" else "▶"
            // The callback receives row.room, which is unassignedLabel for blank rooms, not the
            // empty string.
            itemView.setOnClickListener { toggle(row.room) }
        }
    }

    internal inner class DeviceVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(device: Device) {
            bindCabinetCompactCard(
                itemView,
                device,
                onClick = { onClick(device) },
                onEdit = { onEdit(device) },
                onDelete = { onDelete(device) },
            )
        }
    }
}
