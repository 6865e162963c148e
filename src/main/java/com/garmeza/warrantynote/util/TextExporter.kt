/*
 * Builds one plain-text report of every device, repair order and warranty-expiry reminder. export
 * reads both repositories once, derives reminders from that same device list through
 * buildReminders, and writes a header of counts followed by three numbered sections. Each empty
 * section prints a single placeholder line. Reminder durations come from humanizedDuration, and
 * timestamps use the shared formatter fields.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 将"设备档案 / 维修工单 / 保修到期提醒"三类数据合并导出为人类可读的纯文本。
 *
 * 空字段统一显示为「（无）」，保修期带「个月」单位，价格与费用格式化为「¥x.xx」。
 */
object TextExporter {

    /** 把"所有数据"格式化为多段纯文本。 */
    fun export(): String {
        val devices = DeviceRepository.getAll()
        val repairs = RepairRepository.getAll()
        // Reminders come from the same devices snapshot, so the reminder count in the header
        // matches the list printed below it.
        val reminders = buildReminders(devices)

        val sb = StringBuilder()
        sb.append("铭心质保期限册 — 数据导出\n")
        // Date() is the current moment, formatted to the minute in the default locale.
        sb.append("导出时间：").append(exportDateFmt.format(Date())).append("\n")
        sb.append("设备总数：").append(devices.size).append("\n")
        sb.append("维修工单：").append(repairs.size).append("\n")
        sb.append("提醒项数：").append(reminders.size).append("\n")
        sb.append("\n")

        // 设备档案
        sb.append("=================== 设备档案（").append(devices.size).append(" 台）===================\n")
        if (devices.isEmpty()) {
            sb.append("（无）\n")
        } else {
            for ((i, d) in devices.withIndex()) {
                sb.append("[").append(i + 1).append("] ").append(d.name.ifBlank { "（未命名）" }).append("\n")
                sb.append("    品牌：").append(d.brand.ifBlank { "（无）" }).append("\n")
                sb.append("    型号：").append(d.model.ifBlank { "（无）" }).append("\n")
                sb.append("    序列号：").append(d.serial.ifBlank { "（无）" }).append("\n")
                sb.append("    购买日期：").append(d.purchaseDate.ifBlank { "（无）" }).append("\n")
                sb.append("    保修期：").append(
                    if (d.warrantyMonths > 0) "${d.warrantyMonths} 个月" else "（无）"
                ).append("\n")
                sb.append("    到期日期：").append(d.warrantyEndDate().ifBlank { "（无）" }).append("\n")
                sb.append("    房间：").append(d.room.ifBlank { "（无）" }).append("\n")
                sb.append("    品类：").append(d.category.ifBlank { "（无）" }).append("\n")
                // Only a negative price is treated as missing; a price of 0 prints as ¥0.00.
                sb.append("    购买价：").append(
                    if (d.price >= 0) String.format(Locale.getDefault(), "¥%.2f", d.price) else "（无）"
                ).append("\n")
                sb.append("    备注：").append(d.note.ifBlank { "（无）" }).append("\n")
                sb.append("\n")
            }
        }

        // 维修工单
        sb.append("=================== 维修工单（").append(repairs.size).append(" 条）===================\n")
        if (repairs.isEmpty()) {
            sb.append("（无）\n")
        } else {
            for ((i, r) in repairs.withIndex()) {
                // Each repair looks up its device again by id. A null result prints the
                // deleted-device placeholder, but a found device with a blank name prints that
                // name unchanged.
                val d = DeviceRepository.findById(r.deviceId)
                val dName = d?.name ?: "（已删除设备）"
                sb.append("[").append(i + 1).append("] 关联设备：").append(dName).append("\n")
                sb.append("    维修日期：").append(r.repairDate.ifBlank { "（无）" }).append("\n")
                sb.append("    状态：").append(r.status.ifBlank { "（无）" }).append("\n")
                // Cost has no placeholder: it is always printed with two decimals, whatever its
                // value.
                sb.append("    费用：").append(String.format(Locale.getDefault(), "¥%.2f", r.cost)).append("\n")
                sb.append("    故障描述：").append(r.faultDesc.ifBlank { "（无）" }).append("\n")
                sb.append("    处理结果：").append(r.result.ifBlank { "（无）" }).append("\n")
                sb.append("    服务商：").append(r.serviceProvider.ifBlank { "（无）" }).append("\n")
                sb.append("\n")
            }
        }

        // 提醒
        sb.append("=================== 提醒列表（按到期排序）===================\n")
        if (reminders.isEmpty()) {
            sb.append("（无）\n")
        } else {
            for ((i, r) in reminders.withIndex()) {
                sb.append("[").append(i + 1).append("] ")
                sb.append(r.expiryDate).append("  ")
                sb.append(r.deviceName).append("  ")
                sb.append("保修到期（").append(r.durationText).append("）\n")
            }
        }

        return sb.toString()
    }

    /** 把距到期的天数转为"已过期 N 天"/"30 天后"/"2 个月后"/"1 年 3 个月后"等中文表达（按每月 30 天计）。 */
    private fun humanizedDuration(days: Long): String = when {
        // Zero counts as expired, so days = 0 gives "已过期 0 天", and days = -5 flips its sign to
        // give "已过期 5 天".
        days <= 0 -> "已过期 ${-days} 天"
        days <= 30 -> "$days 天后"
        // Integer division truncates, so 45 days gives 1 month and 365 days gives 12 months rather
        // than 1 year.
        days <= 365 -> "${(days / 30).toInt()} 个月后"
        else -> "${(days / 30).toInt() / 12} 年 ${(days / 30).toInt() % 12} 个月后"
    }

    /**
     * This formatter is kept on the object and reused by every export call.
     */
    private val exportDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /** 内部临时结构：导出提醒列表用，按 sortKey 排序。 */
    private data class ReminderItem(
        val expiryDate: String,
        val deviceName: String,
        val durationText: String,
        val sortKey: String
    )

    /**
     * Devices with no computable end date or expiry day count are dropped. The remaining reminders
     * are ordered by comparing their end-date strings, so the order is lexical.
     */
    private fun buildReminders(devices: List<Device>): List<ReminderItem> =
        devices.asSequence().mapNotNull { d ->
            val end = d.warrantyEndDate()
            if (end.isBlank()) return@mapNotNull null
            // The end date can be non-blank while daysUntilExpiry is still null; such devices are
            // skipped as well.
            val days = d.daysUntilExpiry() ?: return@mapNotNull null
            ReminderItem(
                expiryDate = end,
                deviceName = d.name.ifBlank { "（未命名）" },
                durationText = humanizedDuration(days),
                sortKey = end
            )
        }.sortedBy { it.sortKey }.toList()
}
