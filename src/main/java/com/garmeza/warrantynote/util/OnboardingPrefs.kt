/*
 * Keeps one boolean onboarding flag. An absent key reads as not completed, and reset removes the
 * key.
 */
package com.garmeza.warrantynote.util

/** 引导页是否已完成 */
object OnboardingPrefs {
    private const val KEY_COMPLETED = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_COMPLETED, true)
    }

    /** 清除引导完成标记 */
    fun reset() {
        MMKVStore.remove(KEY_COMPLETED)
    }
}
