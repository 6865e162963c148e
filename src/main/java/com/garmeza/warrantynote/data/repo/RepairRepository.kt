/*
 * Holds repair records in memory, loads them once from MMKV as Gson JSON under their own key, and
 * writes the full list back after every change. Changes follow the order list change, save, notify
 * listeners, and reads return copies. It also counts repairs whose yyyy-MM-dd date falls on or
 * after a moment 30 days back.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.util.MMKVStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 维修仓库：负责存储与统计 */
object RepairRepository {
    private val gson = Gson()
    private var initialized = false

    /** 初始化：仅加载一次 */
    fun init(context: Context) {
        // Later calls do nothing, even when load failed and cleared the list.
        if (initialized) return
        initialized = true
        load()
    }
    private val KEY_REPAIRS = "repairs_json_v1"

    private val allRepairs: MutableList<Repair> = mutableListOf()

    fun getAll(): List<Repair> = allRepairs.toList()

    fun findById(id: String): Repair? = allRepairs.find { it.id == id }

    fun add(repair: Repair) {
        // Newest first; duplicate ids are not rejected, and update or findById then reach only the
        // first match.
        allRepairs.add(0, repair)
        save()
        notifyListeners()
    }

    fun update(repair: Repair) {
        // An unknown id leaves the list unchanged and skips save and notify.
        val idx = allRepairs.indexOfFirst { it.id == repair.id }
        if (idx >= 0) {
            allRepairs[idx] = repair
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // All records with the id are removed; a false result skips save and notify.
        if (allRepairs.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        allRepairs.clear()
        save()
        notifyListeners()
    }

    /** 最近30天维修数量（按 repairDate 字段，格式 yyyy-MM-dd） */
    fun countRecent30Days(): Int {
        // The start keeps the current time of day. Run at 15:00 on the 31st, start is 15:00 on the
        // 1st: a repair dated the 1st parses to midnight before that and is not counted, while one
        // dated the 2nd is. There is no upper bound, so future dates count too.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -30)
        val start = cal.timeInMillis
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        var cnt = 0
        for (r in allRepairs) {
            val ds = r.repairDate
            // Blank dates are skipped, and a date that fails to parse is skipped by the empty
            // catch.
            if (ds.isBlank()) continue
            try {
                val d = sdf.parse(ds)
                if (d != null && d.time >= start) cnt++
            } catch (_: Exception) {}
        }
        return cnt
    }

    /** 观察者：维修数据变化监听与通知 */
    private val listeners = mutableListOf<() -> Unit>()

    /** 注册观察者 */
    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    /** 取消观察者 */
    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /** 加载：从存储恢复维修记录列表 */
    private fun load() {
        // A blank value keeps the list unchanged; a parse failure empties it.
        val json = MMKVStore.getString(KEY_REPAIRS, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Repair>>() {}.type
                val list: List<Repair> = gson.fromJson(json, type)
                allRepairs.clear()
                allRepairs.addAll(list)
            } catch (_: Exception) {
                allRepairs.clear()
            }
        }
    }

    private fun save() {
        try {
            val json = gson.toJson(allRepairs)
            // Any failure while serializing or writing is ignored silently.
            MMKVStore.putString(KEY_REPAIRS, json)
        } catch (_: Exception) {}
    }

    private fun notifyListeners() {
        // A copy is iterated so callbacks can unregister during notification.
        listeners.toList().forEach { it.invoke() }
    }
}
