/*
 * Keeps one boolean privacy-consent flag. An absent key reads as not agreed, and reset removes the
 * key.
 */
package com.garmeza.warrantynote.util

/** 隐私协议是否已同意 */
object PrivacyPrefs {
    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /** 清除同意状态 */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
