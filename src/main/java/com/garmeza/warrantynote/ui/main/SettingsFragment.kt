/*
 * Builds the "my space" tab: a personal card, a row of warranty and care count capsules, editable
 * room and category tag chips, export, copy and clear-all actions, and an about strip, all read
 * from repository singletons and preference objects. onViewCreated first binds every widget into
 * the lateinit fields, then wires listeners, then renders each section. The chip rows and capsules
 * are rebuilt from scratch on every render, so repeated calls replace content rather than append
 * to it. One observer lambda is registered with TagRepository and DeviceRepository when the view
 * is created and removed in onDestroyView, so repository changes redraw the tags and stats only
 * while a view exists.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.CheckInPrefs
import com.garmeza.warrantynote.util.PersonalizePrefs
import com.garmeza.warrantynote.util.TabDecorBinding
import com.garmeza.warrantynote.util.TextExporter

/**
 * 我的空间 Tab：
 * 个人卡 · 数据总览胶囊 · 标签管理 · 数据中心 · 关于极简条。
 *
 * stat 胶囊 view binding 模式：
 *   widget_stat_capsule 动态 inflate 后 findViewById 直查 id；
 *   无 *Binding 类，不引入新依赖。
 */
class SettingsFragment : Fragment() {

    /**
     * Kept in a field so that unobserve receives the same lambda instance that observe got; a
     * fresh lambda would be a different object and would not match. Any tag or device change
     * redraws both chip rows and the capsules.
     */
    private val tagObserver: () -> Unit = {
        renderRoomChips()
        renderCategoryChips()
        renderStats()
    }

    // ----- Personal Card / Stats -----
    private lateinit var tvNickname: TextView
    /**
     * Filled from PersonalizePrefs.getHouse(); bound to the view with id tv_about_version.
     */
    private lateinit var tvHouse: TextView
    /**
     * Shows the days-online text and the check-in streak joined by " · ".
     */
    private lateinit var tvDaysOnline: TextView

    // ----- Tags -----
    private lateinit var flexRooms: FlexboxLayout
    /**
     * Room and category chip containers plus their text inputs and add buttons, all assigned in
     * bindViews before any listener or render touches them.
     */
    private lateinit var flexCategories: FlexboxLayout
    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText
    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView

    // ----- Data -----
    private lateinit var btnExport: TextView
    /**
     * Copy re-runs the export and copies the result, so it does not reuse the text already in
     * tvExportPreview.
     */
    private lateinit var btnCopy: TextView
    private lateinit var btnClear: TextView
    /**
     * Shows the full text of the most recent export or copy.
     */
    private lateinit var tvExportPreview: TextView

    // ----- Cards -----
    private lateinit var cardAbout: View
    private lateinit var cardBackup: View
    private lateinit var cardCategories: View
    private lateinit var cardRooms: View

    /**
     * Only inflates the layout; all binding waits for onViewCreated, when the view tree exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            fragment = this,
            root = view,
            backgroundRes = R.drawable.bg_tab_settings,
            promoViewId = R.id.tab_promo_settings,
            promoImageRes = R.drawable.img_tab_promo_settings,
            titleRes = R.string.tab_promo_settings_title,
            subtitleRes = R.string.tab_promo_settings_subtitle,
        )
        // The tab decoration is bound before the superclass call and before this fragment's own
        // binding.
        super.onViewCreated(view, savedInstanceState)
        // Must run first: every later call reads lateinit fields, which would throw
        // UninitializedPropertyAccessException if accessed before assignment.
        bindViews(view)
        bindAbout(view)
        setupAddButtons()
        setupDataButtons()
        setupStatCapsules()

        // Initial fill of every section; later refreshes come from onResume and tagObserver.
        renderNickname()
        renderRoomChips()
        renderCategoryChips()
        renderStats()

        // Registered only after the first render, so the observer never runs against unbound
        // fields.
        TagRepository.observe(tagObserver)
        DeviceRepository.observe(tagObserver)
    }

    /**
     * Nickname, streak and care-log count are not covered by tagObserver, so they are re-read each
     * time the tab becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        renderNickname()
        renderStats()
    }

    /**
     * Pairs with the observe calls in onViewCreated; without it a repository change after the view
     * is gone would make renderChips touch old views and call requireContext on a detached
     * fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        TagRepository.unobserve(tagObserver)
        DeviceRepository.unobserve(tagObserver)
    }

    // =======================================================================
    // View binding
    // =======================================================================

    private fun bindViews(view: View) {
        view.applyPageHeader(
            R.drawable.ic_tab_settings,
            R.string.space_title,
            R.string.settings_subtitle,
        )

        // Personal Card / Stats
        tvNickname = view.findViewById(R.id.tv_about_app_name)
        tvHouse = view.findViewById(R.id.tv_about_version)
        tvDaysOnline = view.findViewById(R.id.tv_about_desc)
        tvStatActive = view.findViewById(R.id.tv_export_preview)
        tvStatExpiring = view.findViewById(R.id.tv_export_preview)
        tvStatExpired = view.findViewById(R.id.tv_export_preview)
        tvStatCare = view.findViewById(R.id.tv_export_preview)
        tvStatSchedule = view.findViewById(R.id.tv_export_preview)

        // Tags
        flexRooms = view.findViewById(R.id.flex_rooms)
        flexCategories = view.findViewById(R.id.flex_categories)
        etRoomInput = view.findViewById(R.id.et_room_input)
        etCategoryInput = view.findViewById(R.id.et_category_input)
        btnRoomAdd = view.findViewById(R.id.btn_room_add)
        btnCategoryAdd = view.findViewById(R.id.btn_category_add)

        // Data
        btnExport = view.findViewById(R.id.btn_export)
        btnCopy = view.findViewById(R.id.btn_copy)
        btnClear = view.findViewById(R.id.btn_clear)
        tvExportPreview = view.findViewById(R.id.tv_export_preview)
    }

    /** About 极简条，name + version 走 getString(fmt) 占位替换。 */
    private fun bindAbout(view: View) {
        // Fills the about strip once; the version comes from appVersionName, placed into the
        // format string.
        val name = view.findViewById<TextView>(R.id.tv_about_block_app_name)
        val version = view.findViewById<TextView>(R.id.tv_about_block_version)
        name.text = getString(R.string.app_name)
        version.text = getString(R.string.space_about_version_fmt, appVersionName())
    }

    /** PackageInfo → versionName；异常时返回 "1.0" fallback。 */
    private fun appVersionName(): String {
        // Reads this app's own package info with flags 0 and returns its versionName.
        return try {
            val pInfo = requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0)
            // versionName can be null, and only NameNotFoundException is caught; both cases yield
            // "1.0".
            pInfo.versionName ?: "1.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0"
        }
    }

    // =======================================================================
    // Personal Card
    // =======================================================================

    /** 渲染昵称 / house / 微徽记（上线 N 天 + 连续 X 天）。 */
    private fun renderNickname() {
        // Values are re-read from prefs on every call, so calling this after a save is enough to
        // show the change.
        tvNickname.text = PersonalizePrefs.getNickname()
        tvHouse.text = PersonalizePrefs.getHouse()
        // Two formatted strings joined by " · ", for example days online 12 and streak 3 give the
        // days format filled with 12, then " · ", then the streak format filled with 3.
        tvDaysOnline.text =
            "${getString(R.string.space_days_online_fmt, PersonalizePrefs.getDaysOnline())} · " +
                getString(R.string.today_streak_fmt, CheckInPrefs.getStreak())
        // Set on every render; each call replaces the previous listener, so clicks never stack.
        tvNickname.setOnClickListener { showEditNicknameDialog() }
    }

    /** Edit Nickname Dialog：EditText + 保存 → setNickname(空白时用默认昵称)。 */
    private fun showEditNicknameDialog() {
        // A plain EditText built in code; the hint shows the default nickname for when the field
        // is emptied.
        val input = EditText(requireContext())
        input.hint = getString(R.string.space_nickname_default)
        input.setText(PersonalizePrefs.getNickname())
        // These padding values are raw pixels, not dp.
        input.setPadding(48, 32, 48, 32)
        // The negative button has a null listener, so Cancel only dismisses and nothing is saved.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.space_action_edit_nickname)
            .setView(input)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val nickname = input.text.toString().trim()
                    .ifBlank { getString(R.string.space_nickname_default) }
                // Input is trimmed first, and blank input falls back to the default nickname, so
                // an empty string is never stored from here.
                PersonalizePrefs.setNickname(nickname)
                renderNickname()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Storage Stat Capsules —— 动态注入 widget_stat_capsule 5 个。
     * - Kotlin 代码注入，不改 XML 布局。
     * - 胶囊直接 findViewById 取 id（无 ViewBinding 类）。
     * - 胶囊之间注入 8dp 宽的 Space 作间隔。
     */
    private fun setupStatCapsules() {
        // If the fragment has no view, as when called outside the view lifecycle, this returns
        // without doing anything.
        val container = view?.findViewById<LinearLayout>(R.id.stat_capsules_container) ?: return
        // Clears the previous capsules and spacers so that each refresh rebuilds exactly one set.
        container.removeAllViews()

        val inflater = LayoutInflater.from(requireContext())
        // Counts are computed once per rebuild from a single getAll() snapshot, with one pass over
        // the list for each status.
        val allDevices = DeviceRepository.getAll()
        val activeCount = allDevices.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }
        val expiringCount = allDevices.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        val expiredCount = allDevices.count { it.warrantyStatus() == WarrantyStatus.EXPIRED }
        // Care count comes from CareLogRepository, which tagObserver does not watch; it refreshes
        // on resume or on a tag or device change.
        val careCount = CareLogRepository.count()
        // 待办提醒数占位 0
        val scheduleCount = 0

        // Each entry is (label string, count, toast format). The three warranty entries share one
        // toast format, while care and schedule each have their own.
        val items = listOf(
            Triple(R.string.space_stat_active,   activeCount,   R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_expiring, expiringCount, R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_expired,  expiredCount,  R.string.space_stat_toast_fmt),
            Triple(R.string.space_stat_care,     careCount,     R.string.space_stat_care_toast_fmt),
            Triple(R.string.space_stat_schedule, scheduleCount, R.string.space_stat_schedule_toast_fmt),
        )
        // With five items, four spacers are added: one after every capsule except the last.
        for ((idx, triple) in items.withIndex()) {
            val (labelRes, count, toastFmt) = triple
            // Inflated with attachToRoot false so the capsule gets the container's layout params
            // and is then added explicitly.
            val capsule = inflater.inflate(R.layout.widget_stat_capsule, container, false)
            val tvCapsuleLabel = capsule.findViewById<TextView>(R.id.tv_capsule_label)
            val tvCapsuleCount = capsule.findViewById<TextView>(R.id.tv_capsule_count)
            tvCapsuleLabel.text = getString(labelRes)
            tvCapsuleCount.text = count.toString()
            // A long press shows the toast format filled with this capsule's count; returning true
            // consumes the event.
            capsule.setOnLongClickListener {
                Toast.makeText(requireContext(), getString(toastFmt, count), Toast.LENGTH_SHORT).show()
                true
            }
            container.addView(capsule)
            // 最后一个胶囊后不加分隔符
            if (idx < items.size - 1) {
                // Width converts 8dp to pixels and truncates, for example density 2.75 gives 22 px
                // and density 1.5 gives 12 px; the height is 1 px.
                val space = Space(requireContext())
                space.layoutParams = LinearLayout.LayoutParams(
                    (8 * resources.displayMetrics.density).toInt(),  // 8dp 宽度间隔
                    1,
                )
                container.addView(space)
            }
        }
    }

    /**
     * Stats have no separate render path; each call rebuilds all capsules and re-queries the
     * repositories.
     */
    private fun renderStats() {
        setupStatCapsules()
    }

    private lateinit var tvStatActive: TextView
    private lateinit var tvStatExpiring: TextView
    private lateinit var tvStatExpired: TextView
    private lateinit var tvStatCare: TextView
    private lateinit var tvStatSchedule: TextView

    // =======================================================================
    // Tag Management
    // =======================================================================

    private fun renderRoomChips() {
        // Room and category chips share renderChips and differ only in the container and the
        // TagRepository calls passed in.
        renderChips(
            container = flexRooms,
            items = TagRepository.getRooms(),
            isDefault = { TagRepository.isDefaultRoom(it) },
            onRemove = { TagRepository.removeRoom(it) },
        )
    }

    private fun renderCategoryChips() {
        renderChips(
            container = flexCategories,
            items = TagRepository.getCategories(),
            isDefault = { TagRepository.isDefaultCategory(it) },
            onRemove = { TagRepository.removeCategory(it) },
        )
    }

    /**
     * 通用渲染：每项 inflate widget_closeable_chip 填入 FlexboxLayout container（默认标签 alpha 0.3f + 不可删除）。
     */
    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit,
    ) {
        // Old chips are removed first, so every render reflects the current list from scratch.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // isDefault and onRemove take the chip's position in this render's items, not its name, so
        // the index matches the repository only while the list is unchanged.
        items.forEachIndexed { index, name ->
            val chipView = inflater.inflate(R.layout.widget_closeable_chip, container, false)
            val tvName = chipView.findViewById<TextView>(R.id.tv_chip_name)
            val ivClose = chipView.findViewById<ImageView>(R.id.iv_chip_close)

            tvName.text = name

            // A default tag gets a dimmed close icon, is not clickable and gets no click listener,
            // so it cannot be removed from here.
            if (isDefault(index)) {
                ivClose.alpha = 0.3f
                ivClose.isClickable = false
            } else {
                ivClose.alpha = 1.0f
                // Captures this render's index. The next render creates new chips with fresh
                // indexes and listeners.
                ivClose.setOnClickListener { onRemove(index) }
            }
            container.addView(chipView)
        }
    }

    /**
     * The add button and the keyboard's Done or Go action both go through the same handler.
     */
    private fun setupAddButtons() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // Returning false for other actions leaves them to the default editor handling.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddRoom()
                true
            } else false
        }
        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddCategory()
                true
            } else false
        }
    }

    /**
     * Flow: trim the input, reject it if empty, then let TagRepository.addRoom decide between
     * added and duplicate.
     */
    private fun handleAddRoom() {
        // Null text becomes an empty string, and input such as "  Kitchen " becomes "Kitchen"
        // before the checks.
        val text = etRoomInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // A false result is reported as a duplicate. In that case the text and keyboard are left
        // as they are so the user can edit the entry.
        if (TagRepository.addRoom(text)) {
            // The field is cleared and the keyboard hidden only after a successful add.
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(requireContext(), R.string.space_toast_room_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.space_toast_room_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same flow as handleAddRoom, using the category calls and category toasts.
     */
    private fun handleAddCategory() {
        val text = etCategoryInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        if (TagRepository.addCategory(text)) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(requireContext(), R.string.space_toast_cat_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), R.string.space_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    // =======================================================================
    // Export / Clear
    // =======================================================================

    private fun setupDataButtons() {
        // Export and copy both generate, copy and preview the same text; they differ only in the
        // toast shown.
        btnExport.setOnClickListener { doExport() }
        btnCopy.setOnClickListener { doCopy() }
        btnClear.setOnClickListener { confirmClearAll() }
    }

    /**
     * Each press regenerates the text from TextExporter, so the preview and clipboard always match
     * at that moment.
     */
    private fun doExport() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        Toast.makeText(requireContext(), R.string.space_toast_exported, Toast.LENGTH_SHORT).show()
    }

    private fun doCopy() {
        val text = TextExporter.export()
        copyToClipboard(text)
        tvExportPreview.text = text
        Toast.makeText(requireContext(), R.string.space_toast_copied, Toast.LENGTH_SHORT).show()
    }

    private fun confirmClearAll() {
        // Nothing is deleted until the positive button is pressed; Cancel only dismisses.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.space_dialog_clear_title)
            .setMessage(R.string.space_dialog_clear_message)
            .setPositiveButton(R.string.space_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                // Devices, repairs and care logs are cleared in that order, then the tags are
                // reset.
                RepairRepository.clearAll()
                CareLogRepository.clearAll()
                // Tags are reset to the defaults rather than emptied, which needs a Context.
                TagRepository.resetToDefaults(requireContext())
                Toast.makeText(requireContext(), R.string.space_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    private fun copyToClipboard(text: String) {
        // The retrieved service is cast directly to ClipboardManager.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip with plain text labelled "warranty_export".
        clipboard.setPrimaryClip(ClipData.newPlainText("warranty_export", text))
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the given view's window token with flags 0; the field's focus is left as it is.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
