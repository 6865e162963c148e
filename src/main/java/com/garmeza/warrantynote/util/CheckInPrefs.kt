/*
 * Tracks a daily check-in streak and a rotation offset for tips, stored through MMKVStore. Days
 * are compared as yyyy-MM-dd strings in the device's default time zone. Marking a day is
 * idempotent within that day.
 */
package com.garmeza.warrantynote.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 每日打卡（连续天数 + 温馨提示轮换） */
object CheckInPrefs {
    private const val KEY_LAST_DATE = "checkin_last_date"
    private const val KEY_STREAK = "checkin_streak"
    private const val KEY_TIP_ROTATION = "checkin_tip_rot"

    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun todayIso(): String = dayFmt.format(Calendar.getInstance().time)

    fun isCheckedInToday(): Boolean =
        MMKVStore.getString(KEY_LAST_DATE, "") == todayIso()

    fun getStreak(): Int = MMKVStore.getInt(KEY_STREAK, 0)

    fun markTodayDone(): Int {
        val today = todayIso()
        val last = MMKVStore.getString(KEY_LAST_DATE, "")
        // A repeat call on the same day returns the stored streak unchanged.
        if (last == today) return getStreak()

        val yesterday = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
        }
        val yestIso = dayFmt.format(yesterday.time)
        // For example, if the last check-in was yesterday with a streak of 4, the result is 5. An
        // empty last date or any older date restarts the streak at 1.
        val newStreak = when {
            last.isBlank() -> 1
            last == yestIso -> getStreak() + 1
            else -> 1
        }
        MMKVStore.putString(KEY_LAST_DATE, today)
        MMKVStore.putInt(KEY_STREAK, newStreak)
        return newStreak
    }

    /** 轮换温馨提示 */
    fun bumpTipRotation() {
        MMKVStore.putInt(KEY_TIP_ROTATION, MMKVStore.getInt(KEY_TIP_ROTATION, 0) + 1)
    }

    fun tipIndex(poolSize: Int): Int {
        // An empty or invalid pool falls back to index 0.
        if (poolSize <= 0) return 0
        // The slot counts minutes since the epoch, so the tip changes every minute;
        // bumpTipRotation adds a further offset. For example, with slot 12, rot 3 and poolSize 5,
        // (12 + 3) mod 5 = 0. mod keeps the result non-negative even if toInt wraps to a negative
        // value.
        val slot = (System.currentTimeMillis() / 60_000L).toInt()
        val rot = MMKVStore.getInt(KEY_TIP_ROTATION, 0)
        return (slot + rot).mod(poolSize)
    }
}
