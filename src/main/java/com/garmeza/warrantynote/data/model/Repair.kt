/*
 * Defines a repair record whose id and creation time are filled in when it is built, with status
 * held as one of four fixed strings.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * 维修记录实体。
 */
data class Repair(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var repairDate: String = "",
    var cost: Double = 0.0,
    var faultDesc: String = "",
    var result: String = "",
    var serviceProvider: String = "",
    var status: String = STATUS_DONE,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val STATUS_PENDING = "待处理"
        const val STATUS_REPAIRING = "维修中"
        const val STATUS_DONE = "已完成"
        const val STATUS_CANCELLED = "已取消"
        /**
         * Lists all four status values; a new Repair defaults to STATUS_DONE.
         */
        val STATUSES = listOf(STATUS_PENDING, STATUS_REPAIRING, STATUS_DONE, STATUS_CANCELLED)
    }
}
