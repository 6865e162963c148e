/*
 * Models one device record and derives its warranty figures from the purchase date and month
 * count. The warranty end date feeds the days-left count, which feeds the status bucket. The price
 * helpers treat negative prices as unset.
 */
package com.garmeza.warrantynote.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 设备模型，核心运维数据实体
 */
data class Device(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",             // 备注名称
    var brand: String = "",            // 品牌
    var model: String = "",            // 型号
    var serial: String = "",           // SN 序列号
    var purchaseDate: String = "",     // 购买日期 yyyy-MM-dd
    var warrantyMonths: Int = 0,       // 质保时长（月）
    var room: String = "",             // 归属房间
    var category: String = "",         // 设备分类
    var price: Double = -1.0,          // 入手价格（元），-1 表示未填写
    var note: String = "",             // 备注
    val createdAt: Long = System.currentTimeMillis()
) {

    /** 质保到期日 yyyy-MM-dd，格式错误或无质保则返回空串 */
    fun warrantyEndDate(): String {
        // An empty result makes daysUntilExpiry return null and warrantyStatus return UNKNOWN.
        if (purchaseDate.isBlank() || warrantyMonths <= 0) return ""
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val cal = Calendar.getInstance()
            // A purchase date that cannot be parsed throws and lands in the catch, giving an empty
            // string.
            cal.time = fmt.parse(purchaseDate)!!
            // Month addition clamps to the month's last day, so 2023-01-31 plus 1 month gives
            // 2023-02-28.
            cal.add(Calendar.MONTH, warrantyMonths)
            fmt.format(cal.time)
        } catch (_: Exception) {
            ""
        }
    }

    /** 质保到期距今天数，不大于 0 表示已过期；无法计算返回 null */
    fun daysUntilExpiry(): Long? {
        val endStr = warrantyEndDate()
        if (endStr.isBlank()) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val endDate = fmt.parse(endStr)!!
            // Whole calendar days from the start of today: ends today gives 0, tomorrow 1. Rounded,
            // since a day at a clock change has 23 or 25 hours.
            val today = fmt.parse(fmt.format(Date()))!!
            val diff = endDate.time - today.time
            Math.round(diff / (24.0 * 60 * 60 * 1000))
        } catch (_: Exception) {
            null
        }
    }

    /** 质保状态 */
    fun warrantyStatus(): WarrantyStatus {
        // With 90 days left the device is EXPIRING_SOON, with 91 days ACTIVE, and on the end day
        // itself (0) EXPIRED.
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            days <= 0 -> WarrantyStatus.EXPIRED
            days <= 90 -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    /** 入手价格格式化，未填写返回空串 */
    fun priceText(): String {
        // Any negative price counts as unset, not only -1.
        if (price < 0) return ""
        return String.format(Locale.getDefault(), "%.2f", price)
    }

    /** 入手价用于标签展示，未填写显示"¥--" */
    fun priceTagText(): String {
        if (price < 0) return "¥--"
        // %.0f rounds to whole units, so 1299.5 shows as ¥1300.
        return String.format(Locale.getDefault(), "¥%.0f", price)
    }
}
