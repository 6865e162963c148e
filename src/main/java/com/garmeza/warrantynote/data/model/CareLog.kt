package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * 保养记录，记录设备的日常维护操作
 */
data class CareLog(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String? = null,      // 关联的设备 ID，可为 null
    var operator: String = "我",        // 执行人 / 操作者
    var actionType: String = ACTION_CLEAN, // 操作类型
    var date: String = "",             // 日期
    var description: String = "",      // 具体操作描述
    var note: String = "",             // 备注
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val ACTION_CLEAN = "清洁"
        const val ACTION_INSPECT = "检查"
        const val ACTION_REPLACE = "更换部件"
        const val ACTION_STOW = "断电封存"
        const val ACTION_OTHER = "其他"
        /** Lists every action constant; actionType defaults to ACTION_CLEAN. */
        val ACTION_TYPES = listOf(ACTION_CLEAN, ACTION_INSPECT, ACTION_REPLACE, ACTION_STOW, ACTION_OTHER)
    }
}
