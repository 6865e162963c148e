/*
 * Names the warranty states a device can be in, with UNKNOWN as one of them.
 */
package com.garmeza.warrantynote.data.model

enum class WarrantyStatus {
    ACTIVE,
    EXPIRING_SOON,
    EXPIRED,
    UNKNOWN,
}
