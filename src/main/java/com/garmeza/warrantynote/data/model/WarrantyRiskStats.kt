/*
 * Counts devices per risk group by calling WarrantyRiskBucket.matches, so the three counts never
 * overlap and devices with no day count are left out of all of them.
 */
package com.garmeza.warrantynote.data.model

/** 质保风险统计（与 WarrantyRiskBucket 判定一致） */
object WarrantyRiskStats {
    fun countWithin30(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.WITHIN_30.matches(it) }

    fun countWithin90(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.WITHIN_90.matches(it) }

    fun countExpired(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.EXPIRED.matches(it) }
}
