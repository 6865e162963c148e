/*
 * Keeps the device list in memory, loads it once from MMKV as Gson JSON under a single key, and
 * rewrites the whole list after each change. Each mutating call changes the list, then saves it,
 * then notifies the registered callbacks, so a listener that calls getAll sees the saved state.
 * Reads return copies or derived lists, so callers cannot alter the stored list. Until init runs,
 * the list stays empty.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.util.MMKVStore

/** 设备仓库：负责存储、查询与变更通知 */
object DeviceRepository {
    private val gson = Gson()
    private var initialized = false

    /** 初始化：仅加载一次已保存的设备数据 */
    fun init(context: Context) {
        // The flag is set before load, so later calls return at once even if loading emptied the
        // list, and there is no way to reload.
        if (initialized) return
        initialized = true
        load()
    }
    // 存储键：设备集合 JSON
    private val KEY_DEVICES = "devices_json_v1"


    // 全量设备列表（可变，对外只返回副本）
    private val allDevices: MutableList<Device> = mutableListOf()


    // 对外返回全量设备
    fun getAll(): List<Device> = allDevices.toList()

    /** 统计：设备总数 */
    fun countAll(): Int = allDevices.size
    // 统计：总设备数（别名，语义更清晰）
    fun countAllDevices(): Int = allDevices.size

    /** 查找：按ID */
    fun findById(id: String): Device? = allDevices.find { it.id == id }

    /** 列表：去重房间列表 */
    fun getAllRooms(): List<String> = allDevices.map { it.room }.filter { it.isNotBlank() }.distinct()

    /** 列表：去重分类列表 */
    fun getAllCategories(): List<String> = allDevices.map { it.category }.filter { it.isNotBlank() }.distinct()

    /** 增删改：新增设备并持久化 */
    fun add(device: Device) { 
        // New devices go to index 0, so getAll lists the newest first. No id check is made, so a
        // duplicate id is kept, and update then replaces only the first match.
        allDevices.add(0, device)
        save()
        notifyListeners()
    }

    /** 增删改：更新设备并持久化 */
    fun update(device: Device) {
        // If no device has this id, nothing is saved and no listener is called.
        val idx = allDevices.indexOfFirst { it.id == device.id }
        if (idx >= 0) { 
            allDevices[idx] = device
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // Every device with the id is removed; removeAll returns false when none matched, which
        // skips saving and notifying.
        if (allDevices.removeAll { it.id == id }) { 
            save()
            notifyListeners()
        }
    }

    // 清空所有设备
    fun clearAll() {
        allDevices.clear()
        save()
        notifyListeners()
    }

    /** 观察者：设备数据变化监听 */
    fun observe(callback: () -> Unit) {
        // The same callback instance registered twice is stored once, compared with equals.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /** 观察者：设备数据变化回调集合 */
    private val listeners = mutableListOf<() -> Unit>()

    /** 加载：从存储恢复设备集合 */
    private fun load() {
        val json = MMKVStore.getString(KEY_DEVICES, "")
        // A blank stored value leaves the list as it is; unreadable JSON empties it and stays in
        // storage until the next save overwrites it.
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Device>>() {}.type
                val list: List<Device> = gson.fromJson(json, type)
                allDevices.clear()
                allDevices.addAll(list)
            } catch (_: Exception) {
                allDevices.clear()
            }
        }
    }

    /** 保存：将设备集合写入 MMKV */
    private fun save() {
        // Write errors are swallowed, so memory and storage can differ until a later save
        // succeeds.
        try {
            val json = gson.toJson(allDevices)
            MMKVStore.putString(KEY_DEVICES, json)
        } catch (_: Exception) {}
    }

    /** 通知所有监听者数据已变更 */
    private fun notifyListeners() {
        // Looping over a copy lets a callback call observe or unobserve without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it.invoke() }
    }
}
