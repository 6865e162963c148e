/*
 * Wraps one named MMKV instance with typed synchronous get and put calls plus remove, clear and
 * contains. All the prefs objects in this package keep their keys here. Every getter returns the
 * caller's default when a key is absent.
 */
package com.garmeza.warrantynote.util

import com.tencent.mmkv.MMKV

/**
 * MMKV 封装
 * 提供同步读写能力，API 简洁易用
 */
object MMKVStore {
    private const val MMAP_ID = "app_store"
    
    /**
     * The instance opens lazily on first use, so MMKV's global initialization must already have
     * run before any read or write.
     */
    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(MMAP_ID) }

    // ========== 同步方法 ==========

    fun putString(key: String, value: String?) {
        mmkv.encode(key, value)
    }

    fun getString(key: String, default: String = ""): String {
        // The elvis fallback keeps the return type non-null even when decodeString yields null.
        return mmkv.decodeString(key, default) ?: default
    }

    fun putInt(key: String, value: Int) {
        mmkv.encode(key, value)
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return mmkv.decodeInt(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        mmkv.encode(key, value)
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return mmkv.decodeLong(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return mmkv.decodeBool(key, defaultValue)
    }

    fun putFloat(key: String, value: Float) {
        mmkv.encode(key, value)
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return mmkv.decodeFloat(key, defaultValue)
    }

    fun putDouble(key: String, value: Double) {
        mmkv.encode(key, value)
    }

    fun getDouble(key: String, defaultValue: Double = 0.0): Double {
        return mmkv.decodeDouble(key, defaultValue)
    }

    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    fun clear() {
        // Wipes every key in this store, including the onboarding, privacy, check-in and
        // personalization values.
        mmkv.clearAll()
    }

    fun contains(key: String): Boolean {
        // Use this to tell an absent key apart from a stored value that equals the default.
        return mmkv.containsKey(key)
    }
}
