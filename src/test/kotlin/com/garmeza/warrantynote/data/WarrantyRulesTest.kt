/*
 * Plain JUnit with no Robolectric runner, so these Device and risk-bucket rules run as pure
 * calculations. Most devices come from deviceEndingIn, which sets the purchase date twelve months
 * plus the given days away from today with a 12-month warranty, so the end date falls that many
 * days from today.
 */
package com.garmeza.warrantynote.data

import com.garmeza.warrantynote.TestSupport.date
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.model.WarrantyRiskStats
import com.garmeza.warrantynote.data.model.WarrantyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WarrantyRulesTest {

    @Test
    fun endDateAddsTheMonthsAndClampsToTheMonthsLastDay() {
        assertEquals("2025-06-15", Device(purchaseDate = "2024-06-15", warrantyMonths = 12).warrantyEndDate())
        // January 31 plus one month has no 31st to land on, so the date clamps to February 29 in
        // the leap year 2024.
        assertEquals("2024-02-29", Device(purchaseDate = "2024-01-31", warrantyMonths = 1).warrantyEndDate())
        // Zero months, a blank purchase date or an unparsable one each give an empty end date
        // instead of throwing.
        assertEquals("", Device(purchaseDate = "2024-01-31", warrantyMonths = 0).warrantyEndDate())
        assertEquals("", Device(purchaseDate = "", warrantyMonths = 12).warrantyEndDate())
        assertEquals("", Device(purchaseDate = "someday", warrantyMonths = 12).warrantyEndDate())
    }

    @Test
    fun daysLeftAndStatusFollowTheEndDate() {
        // A default Device has no purchase date, so there is no day count and the status is
        // UNKNOWN.
        assertNull(Device().daysUntilExpiry())
        assertEquals(WarrantyStatus.UNKNOWN, Device().warrantyStatus())
        // the end day itself, at any time of day, is already past
        val endsToday = Device(purchaseDate = date(0, -12), warrantyMonths = 12)
        // Ending today gives 0 days yet EXPIRED, so a warranty counts as expired at 0 days or
        // fewer.
        assertEquals(0L, endsToday.daysUntilExpiry())
        assertEquals(WarrantyStatus.EXPIRED, endsToday.warrantyStatus())
        assertEquals(-1L, deviceEndingIn(-1, "a").daysUntilExpiry())
        assertEquals(WarrantyStatus.EXPIRED, deviceEndingIn(-30, "a").warrantyStatus())
        // whole calendar days, whatever the time of day: tomorrow is 1 day left
        val endsTomorrow = deviceEndingIn(1, "a")
        assertEquals(1L, endsTomorrow.daysUntilExpiry())
        assertEquals(WarrantyStatus.EXPIRING_SOON, endsTomorrow.warrantyStatus())
        assertEquals(10L, deviceEndingIn(10, "a").daysUntilExpiry())
        // 90 days left is still EXPIRING_SOON and 91 is ACTIVE: the soon band runs from 1 to 90
        // days.
        assertEquals(WarrantyStatus.EXPIRING_SOON, deviceEndingIn(90, "a").warrantyStatus())
        assertEquals(WarrantyStatus.ACTIVE, deviceEndingIn(91, "a").warrantyStatus())
    }

    @Test
    fun pricesShowTwoDecimalsOrNothingWhenUnset() {
        assertEquals("", Device().priceText())
        assertEquals("¥--", Device().priceTagText())
        assertEquals("12.50", Device(price = 12.5).priceText())
        // A price of 0.0 shows as "¥0" while a default Device shows "¥--", so an unset price is
        // kept apart from zero.
        assertEquals("¥0", Device(price = 0.0).priceTagText())
    }

    @Test
    fun riskBucketsSplitByDaysLeftAndSkipDevicesWithoutADate() {
        val devices = listOf(
            deviceEndingIn(1, "a"), deviceEndingIn(30, "b"), deviceEndingIn(31, "c"),
            deviceEndingIn(90, "d"), deviceEndingIn(91, "e"), deviceEndingIn(0, "f"),
            deviceEndingIn(-9, "g"), Device(name = "h"),
        )
        // The buckets do not overlap: within 30 takes a (1) and b (30); within 90 takes only c
        // (31) and d (90); expired takes f (0) and g (-9). e (91) and the dateless h fall in none.
        assertEquals(2, WarrantyRiskStats.countWithin30(devices))
        assertEquals(2, WarrantyRiskStats.countWithin90(devices))
        assertEquals(2, WarrantyRiskStats.countExpired(devices))
        assertTrue(WarrantyRiskBucket.ALL.matches(devices[4]))
        // ALL matches every device that has an end date, so the dateless h is left out while e (91
        // days) is matched.
        assertFalse(WarrantyRiskBucket.ALL.matches(devices[7]))
        assertFalse(WarrantyRiskBucket.WITHIN_90.matches(devices[4]))
    }
}
