/*
 * Keeps two editable name lists, rooms and categories, each stored as Gson JSON in MMKV under its
 * own key. On first init, a list with nothing readable stored is filled from its string array
 * resource and saved at once. Entries at indices below the resource array's size count as defaults
 * and cannot be removed by index. Additions are appended after them. Every change saves the
 * affected list and then calls the listeners over a copy.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.util.MMKVStore

/** 标签仓库：管理房间与分类标签（默认值来自资源，用户可增删自定义） */
object TagRepository {
    private val gson = Gson()
    private const val KEY_ROOMS = "tags_rooms_v1"
    private const val KEY_CATS = "tags_categories_v1"

    private val rooms = mutableListOf<String>()
    private val categories = mutableListOf<String>()

    private var roomDefaultsCount = 0
    private var categoryDefaultsCount = 0

    private val listeners = mutableListOf<() -> Unit>()

    private var initialized = false
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        // Only the resources of the application context are read, and only during init.
        val app = context.applicationContext
        loadRooms(app)
        loadCategories(app)
    }

    /** 初始化加载：房间 */
    private fun loadRooms(context: Context) {
        val saved = loadList(KEY_ROOMS)
        // loadList returns null only for a blank or unreadable value; a stored empty array is
        // non-null, so the list stays empty and the defaults are not restored.
        if (saved != null) {
            rooms.clear(); rooms.addAll(saved)
        } else {
            rooms.clear(); rooms.addAll(defaults(context, R.array.default_rooms))
            saveList(KEY_ROOMS, rooms)
        }
        // The count always comes from the resource, not from the saved list. With five default
        // rooms and a saved list of [A, B, Custom], indices 0 to 2 are all below 5, so none of
        // them can be removed.
        roomDefaultsCount = defaults(context, R.array.default_rooms).size
    }

    /** 初始化加载：分类 */
    private fun loadCategories(context: Context) {
        val saved = loadList(KEY_CATS)
        if (saved != null) {
            categories.clear(); categories.addAll(saved)
        } else {
            categories.clear(); categories.addAll(defaults(context, R.array.default_categories))
            saveList(KEY_CATS, categories)
        }
        categoryDefaultsCount = defaults(context, R.array.default_categories).size
    }

    /** 读取默认集合 */
    private fun defaults(context: Context, resId: Int): List<String> {
        return context.resources.getStringArray(resId).toList()
    }

    /** 只读快照：房间 */
    fun getRooms(): List<String> = rooms.toList()
    /** 只读快照：分类 */
    fun getCategories(): List<String> = categories.toList()

    /**
     * Protection is by position, not by name, so a default whose name moved to another index is
     * not recognized.
     */
    fun isDefaultRoom(index: Int): Boolean = index in 0 until roomDefaultsCount
    fun isDefaultCategory(index: Int): Boolean = index in 0 until categoryDefaultsCount

    /** 公共添加逻辑 */
    private fun addTo(target: MutableList<String>, name: String, key: String): Boolean {
        val v = name.trim()
        // The name is trimmed first, so "  Kitchen  " is stored as "Kitchen". It must be 1 to 12
        // characters long, counted as UTF-16 units.
        if (v.isEmpty() || v.length > 12) return false
        // The duplicate check is exact and case-sensitive. Any rejection returns false without
        // saving or notifying.
        if (target.any { it == v }) return false
        target.add(v)
        saveList(key, target)
        notifyListeners()
        return true
    }

    /** 新增房间标签 */
    fun addRoom(name: String): Boolean = addTo(rooms, name, KEY_ROOMS)
    /** 新增分类标签 */
    fun addCategory(name: String): Boolean = addTo(categories, name, KEY_CATS)

    /** 删除房间标签（只允许删除非默认项） */
    fun removeRoom(index: Int): Boolean {
        // Out-of-range indices and default positions return false, leaving storage and listeners
        // untouched.
        if (index < 0 || index >= rooms.size || isDefaultRoom(index)) return false
        rooms.removeAt(index)
        saveList(KEY_ROOMS, rooms)
        notifyListeners()
        return true
    }
    /** 删除分类标签（只允许删除非默认项） */
    fun removeCategory(index: Int): Boolean {
        // Same rules as removeRoom, using the category default count.
        if (index < 0 || index >= categories.size || isDefaultCategory(index)) return false
        categories.removeAt(index)
        saveList(KEY_CATS, categories)
        notifyListeners()
        return true
    }

    /** 重置为默认值 */
    fun resetToDefaults(context: Context) {
        // Both lists are replaced wholesale, dropping every custom entry. The default counts are
        // not recomputed here and keep their values from init.
        rooms.clear(); rooms.addAll(defaults(context, R.array.default_rooms))
        categories.clear(); categories.addAll(defaults(context, R.array.default_categories))
        saveList(KEY_ROOMS, rooms)
        saveList(KEY_CATS, categories)
        // One notification covers both lists.
        notifyListeners()
    }

    /** 注册观察者 */
    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    /** 取消观察者 */
    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /** 读取列表 */
    private fun loadList(key: String): List<String>? {
        val json = MMKVStore.getString(key, "")
        // A blank value makes the callers load and save the resource defaults.
        if (json.isBlank()) return null
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)
        } catch (_: Exception) { null }
    }

    /** 保存列表 */
    private fun saveList(key: String, list: List<String>) {
        // Failures while serializing or writing are swallowed, so the in-memory list can differ
        // from storage.
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(key, json)
        } catch (_: Exception) { }
    }

    /** 通知观察者 */
    private fun notifyListeners() {
        // Notifying over a copy lets a callback call observe or unobserve safely during iteration.
        listeners.toList().forEach { it.invoke() }
    }
}
