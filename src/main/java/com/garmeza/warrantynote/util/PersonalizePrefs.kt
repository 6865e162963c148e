/*
 * Stores the nickname and home name with fallback defaults. It also keeps a first-launch
 * timestamp, which is recorded lazily, and derives a day count from it.
 */
package com.garmeza.warrantynote.util

/** 个性化信息（昵称、家居，持久化） */
object PersonalizePrefs {
    private const val KEY_NICKNAME = "personalize_nickname"
    private const val KEY_HOUSE = "personalize_house"
    private const val KEY_FIRST_LAUNCH = "personalize_first_launch_ts"

    const val DEFAULT_NICKNAME = "守护者"
    const val DEFAULT_HOUSE = "温暖小家"

    fun getNickname(): String = MMKVStore.getString(KEY_NICKNAME, DEFAULT_NICKNAME)

    fun setNickname(value: String) {
        MMKVStore.putString(KEY_NICKNAME, value)
    }

    fun getHouse(): String = MMKVStore.getString(KEY_HOUSE, DEFAULT_HOUSE)

    fun setHouse(value: String) {
        MMKVStore.putString(KEY_HOUSE, value)
    }

    fun getFirstLaunchTs(): Long {
        // A stored 0 or a missing key is treated as unset. The first call therefore writes the
        // current time, and every later call returns that saved time.
        val saved = MMKVStore.getLong(KEY_FIRST_LAUNCH, 0L)
        if (saved > 0L) return saved
        val now = System.currentTimeMillis()
        MMKVStore.putLong(KEY_FIRST_LAUNCH, now)
        return now
    }

    /** 陪伴天数：自首次记录时间起算 */
    fun getDaysOnline(): Long {
        val first = getFirstLaunchTs()
        val diff = System.currentTimeMillis() - first
        // Whole days are counted by truncation; 90,000,000 ms gives 1. The clamp keeps the result
        // at 0 if the clock is set earlier than the saved timestamp.
        return (diff / 86_400_000L).coerceAtLeast(0L)
    }
}
