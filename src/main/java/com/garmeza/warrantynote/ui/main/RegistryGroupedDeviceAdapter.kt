/*
 * Builds the rows of a RecyclerView that shows devices either grouped under collapsible room
 * headers or as one plain list. Callers push data through submitGrouped or submitFlat, which
 * rebuild the private rows list and refresh the whole view. getItemViewType, onCreateViewHolder
 * and onBindViewHolder all read that same list, so the header or device holder always matches its
 * row. Expansion state lives in expandedRooms and knownRooms, which persist across submissions.
 * Device cards are filled by the top-level bindCabinetCompactCard, which sets the countdown,
 * colour, tags and click actions.
 */
package com.garmeza.warrantynote.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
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
     * Each entry is either a room header or a device. getItemViewType maps them to VIEW_HEADER and
     * VIEW_DEVICE.
     */
    private sealed class Row {
        data class Header(val room: String, val count: Int, val expanded: Boolean) : Row()
        data class DeviceRow(val device: Device) : Row()
    }

    private val rows = mutableListOf<Row>()
    private var grouped = true
    /**
     * Holds the rooms currently shown as open. It is read only when submitGrouped rebuilds rows,
     * and it keeps insertion order.
     */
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
        // Devices with a blank room are gathered under unassignedLabel, so they get a header too.
        // toSortedMap then orders the headers by natural string order.
        val byRoom = devices.groupBy { it.room.ifBlank { unassignedLabel } }
        for ((room, list) in byRoom.toSortedMap()) {
            // add returns true only the first time a room is seen. A new room starts expanded, but
            // a room the user collapsed stays collapsed on later submissions.
            if (knownRooms.add(room)) {
                expandedRooms.add(room)
            }
            val expanded = room in expandedRooms
            // The count is the room's full device count even when the room is collapsed. For
            // example, a collapsed room of 3 devices still reports 3.
            rows.add(Row.Header(room, list.size, expanded))
            if (expanded) {
                // A collapsed room adds only its header. An expanded room's devices are listed by
                // name.
                list.sortedBy { it.name }.forEach { rows.add(Row.DeviceRow(it)) }
            }
        }
        notifyDataSetChanged()
    }

    fun submitFlat(devices: List<Device>) {
        grouped = false
        rows.clear()
        // Rows follow the incoming order with no headers. Expansion state is left untouched for
        // the next grouped submission.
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
        // The casts are valid because onCreateViewHolder picked the holder type from
        // getItemViewType for the same row.
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderVH).bind(row, roomTitleFmt, onRoomToggle)
            is Row.DeviceRow -> (holder as DeviceVH).bind(row.device)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Flips the room in or out of expandedRooms and does nothing in flat mode. Rows and header
     * chevrons change only when submitGrouped runs again.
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
            // The listener is set again on each bind because a recycled holder may now show a
            // different room.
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

/**
 * Fills one ledger card from a device and wires the card, edit and delete taps to the given
 * callbacks.
 */
fun bindCabinetCompactCard(
    itemView: View,
    device: Device,
    onClick: (Device) -> Unit,
    onEdit: (Device) -> Unit,
    onDelete: (Device) -> Unit,
) {
    val ctx = itemView.context
    val stripe = itemView.findViewById<View>(R.id.view_warranty_stripe)
    val tvBig = itemView.findViewById<TextView>(R.id.tv_days_big)
    val tvDaysLabel = itemView.findViewById<TextView>(R.id.tv_days_label)
    val tvName = itemView.findViewById<TextView>(R.id.tv_device_name)
    val tvBrandModel = itemView.findViewById<TextView>(R.id.tv_brand_model)
    val tagRoom = itemView.findViewById<TextView>(R.id.tv_tag_room)
    val tagCat = itemView.findViewById<TextView>(R.id.tv_tag_category)

    tvName.text = device.name
    // Joins brand and model with " · " only when both are present. For example, brand "A" with a
    // blank model gives "A".
    val brandModel = buildString {
        if (device.brand.isNotBlank()) append(device.brand)
        if (device.model.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(device.model)
        }
    }
    tvBrandModel.text = brandModel
    // The line is hidden when brand and model are both blank.
    tvBrandModel.visibility = if (tvBrandModel.text.isNotBlank()) View.VISIBLE else View.GONE

    val daysLeft = device.daysUntilExpiry()
    // The first matching branch wins. For example, 45 days is neither ≤0 nor ≤30 but is ≤90, so
    // the card gets the secondary colour, "45" and the days unit. An unknown date shows "--".
    val (color, daysText, labelRes) = when {
        daysLeft == null -> Triple(R.color.primary, "--", R.string.policy_countdown_unknown)
        // Expired devices show "0" rather than a negative count, along with the past-due label.
        daysLeft <= 0L -> Triple(R.color.error, "0", R.string.policy_countdown_past)
        daysLeft <= 30L -> Triple(R.color.error, daysLeft.toString(), R.string.common_days_unit)
        daysLeft <= 90L -> Triple(R.color.secondary, daysLeft.toString(), R.string.common_days_unit)
        else -> Triple(R.color.primary, daysLeft.toString(), R.string.common_days_unit)
    }
    stripe.setBackgroundColor(ContextCompat.getColor(ctx, color))
    tvBig.text = daysText
    tvDaysLabel.text = ctx.getString(labelRes)
    tagRoom.text = device.room
    tagRoom.visibility = if (device.room.isNotBlank()) View.VISIBLE else View.GONE
    tagCat.text = device.category
    tagCat.visibility = if (device.category.isNotBlank()) View.VISIBLE else View.GONE

    itemView.setOnClickListener { onClick(device) }
    itemView.findViewById<TextView>(R.id.tv_action_edit).setOnClickListener { onEdit(device) }
    itemView.findViewById<TextView>(R.id.tv_action_delete).setOnClickListener { onDelete(device) }
}
