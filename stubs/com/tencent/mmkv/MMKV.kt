// Stand-in for com.tencent:mmkv. The served AAR ships a libmmkv.so built for Android's libc,
// which cannot load under Robolectric (this app's host here). This class keeps only the members
// that the app calls and hands every value on to the host's SharedPreferences, one file per
// MMKV ID, so that values survive a restart of the app.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {

    // Looked up on every call, so an instance keeps working after the app context is replaced.
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize() must be called first" }
            .getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Float): Boolean = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String, value: Double): Boolean =
        prefs.edit().putLong(key, value.toRawBits()).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun decodeFloat(key: String, defaultValue: Float): Float = prefs.getFloat(key, defaultValue)
    fun decodeDouble(key: String, defaultValue: Double): Double =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else defaultValue

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        private var appContext: Context? = null

        /** Returns the folder the values live in, as the real library returns its root dir. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.applicationContext.filesDir.parent + "/shared_prefs"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)
    }
}
