/*
 * Shows a list of Device records as cards in a RecyclerView, inflating widget_device_card once per
 * holder and filling it in ViewHolder.bind. submitList replaces the adapter's own copy of the list
 * and rebinds everything. Each bind sets the text and visibility of every field, so a recycled
 * card never keeps values from the device it showed before. Taps on the edit and delete labels
 * call onEdit or onDelete with the device bound at that moment.
 */
package com.garmeza.warrantynote.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus

/**
 * 设备列表适配器（RecyclerView Adapter）。
 *   - 每项复用 `widget_device_card.xml`，根据 [WarrantyStatus] 设置状态徽标；
 *   - 品牌 · 型号第二行；
 *   - 价格 Tag；
 *   - 「编辑」/「删除」两个独立可点击区域（分别回调）。
 */
class DeviceAdapter(
    private val onEdit: (Device) -> Unit,
    private val onDelete: (Device) -> Unit,
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    /**
     * This is the adapter's own list, so later changes to a list passed to submitList are not
     * shown until it is submitted again.
     */
    private val list = mutableListOf<Device>()

    fun submitList(newList: List<Device>) {
        list.clear()
        list.addAll(newList)
        // There is no item diffing, so every visible row is rebound and no per-item change
        // animations run.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_device_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    /**
     * Declared inner so the click listeners set in bind can reach the adapter's onEdit and
     * onDelete.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and then reused for every device
         * bound to it.
         */
        private val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        private val tvBrandModel: TextView = itemView.findViewById(R.id.tv_brand_model)
        private val tvTagRoom: TextView = itemView.findViewById(R.id.tv_tag_room)
        private val tvTagCategory: TextView = itemView.findViewById(R.id.tv_tag_category)
        private val tvTagPrice: TextView = itemView.findViewById(R.id.tv_tag_price)
        private val tvWarrantyEnd: TextView = itemView.findViewById(R.id.tv_warranty_end)
        private val tvInfoPurchase: TextView = itemView.findViewById(R.id.tv_info_purchase)
        private val tvInfoWarranty: TextView = itemView.findViewById(R.id.tv_info_warranty)
        private val tvInfoSerial: TextView = itemView.findViewById(R.id.tv_info_serial)
        private val tvActionEdit: TextView = itemView.findViewById(R.id.tv_action_edit)
        private val tvActionDelete: TextView = itemView.findViewById(R.id.tv_action_delete)
        private val ctx = itemView.context

        fun bind(device: Device) {
            // 设备名
            tvName.text = device.name

            // 品牌 · 型号
            val bm = StringBuilder()
            // Builds "brand · model" and leaves out blank parts. Brand "Acme" with model "X1"
            // gives "Acme · X1", a blank brand gives "X1" alone, and both blank give an empty
            // string, which hides the row below.
            if (device.brand.isNotBlank()) bm.append(device.brand)
            if (device.model.isNotBlank()) {
                if (bm.isNotEmpty()) bm.append(" · ")
                bm.append(device.model)
            }
            tvBrandModel.text = bm.toString()
            tvBrandModel.visibility =
                if (tvBrandModel.text.isNullOrBlank()) View.GONE else View.VISIBLE

            // 状态徽标
            val status = device.warrantyStatus()
            // The when is used as an expression over the enum, so it must cover every
            // WarrantyStatus value. UNKNOWN reuses the expired look, but the badge is then hidden
            // a few lines down.
            val (statusBg, statusColorRes, statusTextRes) = when (status) {
                WarrantyStatus.ACTIVE -> Triple(
                    R.drawable.bg_device_status, R.color.brand_dark,
                    R.string.device_card_status_active,
                )
                WarrantyStatus.EXPIRING_SOON -> Triple(
                    R.drawable.bg_device_status_warn, R.color.error,
                    R.string.device_card_status_expiring,
                )
                WarrantyStatus.EXPIRED -> Triple(
                    R.drawable.bg_device_status_expired, R.color.text_hint,
                    R.string.device_card_status_expired,
                )
                WarrantyStatus.UNKNOWN -> Triple(
                    R.drawable.bg_device_status_expired, R.color.text_hint,
                    R.string.device_card_status_expired,
                )
            }
            tvStatus.setBackgroundResource(statusBg)
            tvStatus.setTextColor(ctx.getColor(statusColorRes))
            tvStatus.text = ctx.getString(statusTextRes)
            tvStatus.visibility =
                if (status == WarrantyStatus.UNKNOWN) View.GONE else View.VISIBLE

            // 房间 Tag
            tvTagRoom.text = device.room
            tvTagRoom.visibility = if (device.room.isBlank()) View.GONE else View.VISIBLE
            // 类别 Tag
            tvTagCategory.text = device.category
            tvTagCategory.visibility =
                if (device.category.isBlank()) View.GONE else View.VISIBLE
            // 价格 Tag
            val priceLabel = device.priceTagText()
            tvTagPrice.text = priceLabel
            tvTagPrice.visibility = if (priceLabel.isBlank()) View.GONE else View.VISIBLE

            // 保修到期文字行
            val endLabel = device.warrantyEndDate()
            // The end date is passed into the device_warranty_end_fmt format string, and a blank
            // value hides the line instead of showing an empty label.
            tvWarrantyEnd.text = if (endLabel.isBlank()) "" else
                ctx.getString(R.string.device_warranty_end_fmt, endLabel)
            tvWarrantyEnd.visibility = if (endLabel.isBlank()) View.GONE else View.VISIBLE

            // 购买日期 / 保修月数 / 序列号
            tvInfoPurchase.text = if (device.purchaseDate.isBlank()) ""
            else ctx.getString(R.string.device_card_purchase_fmt, device.purchaseDate)
            tvInfoPurchase.visibility =
                if (device.purchaseDate.isBlank()) View.GONE else View.VISIBLE
            // A month count of zero or less counts as absent, so the warranty line is hidden
            // rather than formatted.
            tvInfoWarranty.text = if (device.warrantyMonths <= 0) ""
            else ctx.getString(R.string.device_card_warranty_fmt, device.warrantyMonths)
            tvInfoWarranty.visibility =
                if (device.warrantyMonths <= 0) View.GONE else View.VISIBLE
            tvInfoSerial.text = if (device.serial.isBlank()) ""
            else ctx.getString(R.string.device_card_serial_fmt, device.serial)
            tvInfoSerial.visibility =
                if (device.serial.isBlank()) View.GONE else View.VISIBLE

            // 编辑 / 删除 两个独立可点击区域
            tvActionEdit.text = ctx.getString(R.string.device_card_action_edit)
            // The listener is replaced on every bind, so it captures the device now shown rather
            // than the one the holder was first bound to. The delete listener below works the same
            // way.
            tvActionEdit.setOnClickListener { onEdit(device) }

            tvActionDelete.text = ctx.getString(R.string.device_card_action_delete)
            tvActionDelete.setOnClickListener { onDelete(device) }
        }
    }
}
