/*
 * Keeps care logs in memory as one list and persists the whole list to MMKVStore as a single Gson
 * JSON string under a fixed key. init must run first so the stored list is loaded. Every change
 * rewrites the stored JSON and then calls each registered listener. Reads return newly sorted or
 * filtered lists, and the monthly count parses each log's date text.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.util.MMKVStore
import java.util.Calendar

/**
 * 护理记录存储（Gson）
 */
object CareLogRepository {
    private const val KEY = "care_logs_json_v1"
    private val gson = Gson()
    private val list: MutableList<CareLog> = mutableListOf()
    private val listeners: MutableList<() -> Unit> = mutableListOf()
    private var initialized = false

    fun init(context: Context) {
        // Later calls are ignored, so the stored list is loaded only once.
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<CareLog> = list.sortedByDescending { it.createdAt }
    fun getByDevice(deviceId: String): List<CareLog> = list.filter { it.deviceId == deviceId }.sortedByDescending { it.createdAt }
    fun count(): Int = list.size
    fun findById(id: String): CareLog? = list.find { it.id == id }

    fun add(log: CareLog) {
        list.add(0, log) // 新记录在前
        save()
        notifyListeners()
    }

    fun update(log: CareLog) {
        // Only an existing id is replaced; an unknown id is ignored, with no save and no
        // notification.
        val idx = list.indexOfFirst { it.id == log.id }
        if (idx >= 0) {
            list[idx] = log
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        val removed = list.removeAll { it.id == id }
        if (removed) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // If nothing is stored, the list is left as it is; a parse failure empties it instead.
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<CareLog>>() {}.type
            val loaded: List<CareLog> = gson.fromJson(json, type)
            list.clear()
            list.addAll(loaded)
        } catch (e: Exception) {
            list.clear()
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (_: Exception) {}
    }

    private fun notifyListeners() {
        // Iterates over a copy so that a callback can observe or unobserve without disturbing the
        // loop.
        listeners.toList().forEach { it() }
    }

    fun getThisMonthCount(): Int {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH)
        return list.count { log ->
            val parts = log.date.split("-")
            // Splits the date on "-" and compares the year and month parts; Calendar.MONTH counts
            // from 0, so a month part of 3 becomes 2 to match March, and text that is not a number
            // never matches.
            parts.size >= 2 && parts[0].toIntOrNull() == year && parts[1].toIntOrNull()?.minus(1) == month
        }
    }
}
