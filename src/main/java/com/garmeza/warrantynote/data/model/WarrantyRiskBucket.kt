/*
 * Sorts a device into a warranty-risk group by the days left until its expiry.
 */
package com.garmeza.warrantynote.data.model

/** 质保风险分组 */
enum class WarrantyRiskBucket {
    WITHIN_30,
    WITHIN_90,
    EXPIRED,
    ALL,
    ;

    fun matches(device: Device): Boolean {
        // A device with no day count matches no bucket, not even ALL; for example, 30 days is
        // WITHIN_30, 31 is WITHIN_90, and 0 is EXPIRED.
        val d = device.daysUntilExpiry() ?: return false
        return when (this) {
            WITHIN_30 -> d in 1..30
            WITHIN_90 -> d in 31..90
            EXPIRED -> d <= 0
            ALL -> true
        }
    }
}
