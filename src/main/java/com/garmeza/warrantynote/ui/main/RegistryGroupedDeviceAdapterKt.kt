@file:JvmName("RegistryGroupedDeviceAdapterKt")

package com.garmeza.warrantynote.ui.main

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device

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
    val brandModel = buildString {
        if (device.brand.isNotBlank()) append(device.brand)
        if (device.model.isNotBlank()) {
            // The separator appears only when both are present, e.g. "Acme · X1". Only one of them
            // shows without a separator.
            if (isNotEmpty()) append(" · ")
            append(device.model)
        }
    }
    tvBrandModel.text = brandModel
    // Hidden when brand and model are both blank.
    tvBrandModel.visibility = if (tvBrandModel.text.isNotBlank()) View.VISIBLE else View.GONE

    val daysLeft = device.daysUntilExpiry()
    // Thresholds: null shows "--"; zero or negative shows "0" as past; 1–30 uses error; 31–90 uses
    // secondary; over 90 uses primary. For example, 45 days gives a secondary stripe showing "45".
    val (color, bigStr, thrKey) = when {
        daysLeft == null -> Triple(R.color.primary, "--", R.string.policy_countdown_unknown)
        daysLeft <= 0L -> Triple(R.color.error, "0", R.string.policy_countdown_past)
        daysLeft <= 30L -> Triple(R.color.error, daysLeft.toString(), R.string.common_days_unit)
        daysLeft <= 90L -> Triple(R.color.secondary, daysLeft.toString(), R.string.common_days_unit)
        else -> Triple(R.color.primary, daysLeft.toString(), R.string.common_days_unit)
    }
    stripe.setBackgroundColor(ContextCompat.getColor(ctx, color))
    tvBig.text = bigStr
    tvDaysLabel.text = ctx.getString(thrKey)
    tagRoom.text = device.room
    // Shows the raw room, so a blank room hides the tag instead of showing the unassigned label.
    tagRoom.visibility = if (device.room.isNotBlank()) View.VISIBLE else View.GONE
    tagCat.text = device.category
    tagCat.visibility = if (device.category.isNotBlank()) View.VISIBLE else View.GONE

    // Listeners are set again on every bind, so a recycled view acts on the device it currently
    // shows.
    itemView.setOnClickListener { onClick(device) }
    itemView.findViewById<TextView>(R.id.tv_action_edit).setOnClickListener { onEdit(device) }
    itemView.findViewById<TextView>(R.id.tv_action_delete).setOnClickListener { onDelete(device) }
}
