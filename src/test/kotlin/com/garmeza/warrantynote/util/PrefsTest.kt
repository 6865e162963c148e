/*
 * Checks the preference helpers that sit on MMKVStore. Restarting the app between steps shows that
 * their values persist. Tests write raw keys such as checkin_last_date and
 * personalize_first_launch_ts directly to simulate earlier days, before calling the helper that
 * reads them.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    @Test
    fun consentAndGuideFlagsAreStoredAndReset() {
        assertFalse(PrivacyPrefs.isAgreed())
        assertFalse(OnboardingPrefs.isCompleted())
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        // The flags read true after the restart, so they were stored rather than held in memory.
        TestSupport.restartApp()
        assertTrue(PrivacyPrefs.isAgreed())
        assertTrue(OnboardingPrefs.isCompleted())
        PrivacyPrefs.reset()
        OnboardingPrefs.reset()
        assertFalse(PrivacyPrefs.isAgreed())
        assertFalse(OnboardingPrefs.isCompleted())
    }

    @Test
    fun checkInStreakGrowsOnConsecutiveDaysAndRestartsAfterAGap() {
        assertFalse(CheckInPrefs.isCheckedInToday())
        assertEquals(1, CheckInPrefs.markTodayDone())
        assertTrue(CheckInPrefs.isCheckedInToday())
        // A second check-in on the same day leaves the streak at 1.
        assertEquals(1, CheckInPrefs.markTodayDone())

        MMKVStore.putString("checkin_last_date", TestSupport.date(-1))
        MMKVStore.putInt("checkin_streak", 4)
        // A last check-in yesterday with a streak of 4 extends it to 5.
        assertEquals(5, CheckInPrefs.markTodayDone())

        MMKVStore.putString("checkin_last_date", TestSupport.date(-2))
        // A two-day gap restarts the streak at 1, and getStreak agrees with that value.
        assertEquals(1, CheckInPrefs.markTodayDone())
        assertEquals(1, CheckInPrefs.getStreak())
    }

    @Test
    fun tipIndexStaysInThePoolAndMovesWithTheRotation() {
        // A pool of size 0 returns index 0 instead of failing.
        assertEquals(0, CheckInPrefs.tipIndex(0))
        val before = CheckInPrefs.tipIndex(5)
        CheckInPrefs.bumpTipRotation()
        val after = CheckInPrefs.tipIndex(5)
        assertTrue(after in 0 until 5)
        // One bump moves the index forward by one or two places modulo the pool size, and it
        // always stays inside the pool.
        assertTrue(after == (before + 1) % 5 || after == (before + 2) % 5)
    }

    @Test
    fun personalizeKeepsNicknameAndCountsWholeDaysOnline() {
        assertEquals(PersonalizePrefs.DEFAULT_NICKNAME, PersonalizePrefs.getNickname())
        assertEquals(PersonalizePrefs.DEFAULT_HOUSE, PersonalizePrefs.getHouse())
        PersonalizePrefs.setNickname("阿福")
        assertEquals("阿福", PersonalizePrefs.getNickname())

        val first = PersonalizePrefs.getFirstLaunchTs()
        // The first-launch timestamp is fixed on its first read, and later reads return the same
        // value.
        assertEquals(first, PersonalizePrefs.getFirstLaunchTs())
        assertEquals(0L, PersonalizePrefs.getDaysOnline())
        MMKVStore.putLong("personalize_first_launch_ts", System.currentTimeMillis() - 36 * 3_600_000L)
        // 36 hours counts as 1 whole day, not rounded up to 2.
        assertEquals(1L, PersonalizePrefs.getDaysOnline())
        MMKVStore.putLong("personalize_first_launch_ts", System.currentTimeMillis() + 86_400_000L * 3)
        // A first launch in the future gives 0 days, never a negative count.
        assertEquals(0L, PersonalizePrefs.getDaysOnline())
    }
}
