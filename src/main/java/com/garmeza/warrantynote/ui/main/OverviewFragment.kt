/*
 * Builds a dashboard screen from the device, care-log and repair repositories plus check-in
 * preferences. The sections are stats, a check-in hero, a season card, today's to-dos, a tip, a
 * 30-day warranty horizon, rooms and a category ledger. onViewCreated binds every lateinit view,
 * attaches listeners, registers one shared callback with three repositories and renders once.
 * refreshAll re-renders every section from a single device snapshot on each repository change and
 * on resume. Each list section clears its container and re-inflates its rows. onDestroyView
 * unregisters the callback, so the observer pairing must stay symmetric.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.ui.today.TodayContent
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.CheckInPrefs
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OverviewFragment : Fragment() {

    /**
     * isoFmt parses the stored end date as yyyy-MM-dd and displayFmt re-renders it for the horizon
     * chips; renderHorizon falls back to the raw string when parsing fails.
     */
    private val displayFmt = SimpleDateFormat("yyyy年M月d日", Locale.getDefault())
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private lateinit var tvAttentionCount: TextView
    private lateinit var tvDevicesCount: TextView
    private lateinit var tvExpiringCount: TextView
    private lateinit var tvMaintenanceCount: TextView
    private lateinit var tvRepairsCount: TextView

    private lateinit var cardExpiring: View
    private lateinit var llRoomsContainer: LinearLayout
    private lateinit var cardRoomsEmpty: View

    private lateinit var tvHeroPhrase: TextView
    private lateinit var tvHeroSubtitle: TextView
    private lateinit var tvStreak: TextView
    private lateinit var btnCheckDone: TextView
    private lateinit var cardSeason: View
    private lateinit var tvSeasonTitle: TextView
    private lateinit var tvSeasonDesc: TextView
    private lateinit var llTodayTodos: LinearLayout
    private lateinit var tvTodoHeader: TextView
    private lateinit var tvTipBody: TextView
    private lateinit var btnTipSwap: TextView
    private lateinit var hsvHorizon: HorizontalScrollView
    private lateinit var llHorizonChips: LinearLayout
    private lateinit var cardHorizonEmpty: View
    private lateinit var llCategoryLedger: LinearLayout
    private lateinit var cardCategoryEmpty: View

    /**
     * Held in one field so the very object registered in onViewCreated is the one handed to
     * unobserve in onDestroyView, and all three repositories share it.
     */
    private val observerCallback = { refreshAll() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_overview,
            R.id.tab_promo_overview,
            R.drawable.img_tab_promo_overview,
            R.string.tab_promo_overview_title,
            R.string.tab_promo_overview_subtitle,
        )
        super.onViewCreated(view, savedInstanceState)
        // Must run before setupListeners and refreshAll, because both read lateinit views and
        // would throw UninitializedPropertyAccessException if they were still unset.
        bindViews(view)
        setupListeners()
        // Any change in devices, care logs or repairs triggers a full refreshAll rather than a
        // per-section update.
        DeviceRepository.observe(observerCallback)
        CareLogRepository.observe(observerCallback)
        RepairRepository.observe(observerCallback)
        // Together with onResume, this means the first display renders every section twice, since
        // onViewCreated precedes onResume.
        refreshAll()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observerCallback)
        CareLogRepository.unobserve(observerCallback)
        RepairRepository.unobserve(observerCallback)
    }

    override fun onResume() {
        super.onResume()
        // Check-in state and the current date are not observed through the repositories, so coming
        // back to the screen is what picks up a new day or an outside check-in.
        refreshAll()
    }

    private fun bindViews(root: View) {
        root.applyPageHeader(
            R.drawable.ic_tab_overview,
            R.string.overview_title,
            R.string.overview_subtitle,
        )
        // The header is still filled by applyPageHeader but kept hidden on this screen.
        root.findViewById<View>(R.id.widget_page_header).visibility = View.GONE
        tvAttentionCount = root.findViewById(R.id.tv_attention_count)
        tvDevicesCount = root.findViewById(R.id.tv_devices_count)
        tvExpiringCount = root.findViewById(R.id.tv_expiring_count)
        tvMaintenanceCount = root.findViewById(R.id.tv_maintenance_count)
        tvRepairsCount = root.findViewById(R.id.tv_repairs_count)
        cardExpiring = root.findViewById(R.id.card_expiring)
        llRoomsContainer = root.findViewById(R.id.ll_rooms_container)
        cardRoomsEmpty = root.findViewById(R.id.card_rooms_empty)
        tvHeroPhrase = root.findViewById(R.id.tv_hero_phrase)
        tvHeroSubtitle = root.findViewById(R.id.tv_hero_subtitle)
        tvStreak = root.findViewById(R.id.tv_streak)
        btnCheckDone = root.findViewById(R.id.btn_check_done)
        cardSeason = root.findViewById(R.id.card_season)
        tvSeasonTitle = root.findViewById(R.id.tv_season_title)
        tvSeasonDesc = root.findViewById(R.id.tv_season_desc)
        llTodayTodos = root.findViewById(R.id.ll_today_todos)
        tvTodoHeader = root.findViewById(R.id.tv_todo_header)
        tvTipBody = root.findViewById(R.id.tv_tip_body)
        btnTipSwap = root.findViewById(R.id.btn_tip_swap)
        hsvHorizon = root.findViewById(R.id.hsv_horizon)
        llHorizonChips = root.findViewById(R.id.ll_horizon_chips)
        cardHorizonEmpty = root.findViewById(R.id.card_horizon_empty)
        llCategoryLedger = root.findViewById(R.id.ll_category_ledger)
        cardCategoryEmpty = root.findViewById(R.id.card_category_empty)
    }

    private fun setupListeners() {
        cardExpiring.setOnClickListener {
            // Recomputed from the repository at click time instead of reading the rendered count,
            // so the toast reflects current data; navigation silently does nothing if the host is
            // not a MainActivity.
            val expiring = DeviceRepository.getAll().filter { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
            if (expiring.isEmpty()) {
                Toast.makeText(requireContext(), R.string.overview_toast_no_expiring, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            (activity as? MainActivity)?.navigateToExpiringSoon()
        }
        btnCheckDone.setOnClickListener { onCheckInClicked() }
        btnTipSwap.setOnClickListener {
            // Only the tip text changes here; no other section is re-rendered.
            CheckInPrefs.bumpTipRotation()
            tvTipBody.text = TodayContent.randomTip(requireContext())
            Toast.makeText(requireContext(), R.string.today_toast_swap, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCheckInClicked() {
        // Guards against a second check-in on the same day, so markTodayDone is never called twice
        // in one day from this screen and the streak is not advanced again.
        if (CheckInPrefs.isCheckedInToday()) {
            Toast.makeText(requireContext(), R.string.today_checked_state, Toast.LENGTH_SHORT).show()
            return
        }
        // The value returned by markTodayDone is what the toast reports as the streak.
        val streak = CheckInPrefs.markTodayDone()
        Toast.makeText(requireContext(), "${getString(R.string.today_toast_done)} · ${getString(R.string.today_streak_fmt, streak)}", Toast.LENGTH_SHORT).show()
        // Only the hero and to-dos depend on check-in state, so stats, horizon, rooms and ledger
        // are left as they are.
        renderCheckInHero()
        // 完成签到后，顺手把「今日待办」也刷新一下（清掉签到那条）
        renderTodayTodos(DeviceRepository.getAll())
    }

    private fun refreshAll() {
        // One snapshot is shared by every device-based section so their counts agree within a
        // refresh.
        val devices = DeviceRepository.getAll()
        renderStats(devices)
        renderCheckInHero()
        renderSeasonCard()
        renderTodayTodos(devices)
        renderTip()
        renderHorizon(devices)
        renderRooms(devices)
        renderLedgerCategories(devices)
    }

    private fun renderCheckInHero() {
        val ctx = requireContext()
        // The phrase is drawn at random on every render, so it changes on each refresh and resume.
        tvHeroPhrase.text = TodayContent.randomSeasonPhrase(ctx)
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3; a null seasonSubtitle falls back
        // to the generic kicker string.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val seasonText = TodayContent.seasonSubtitle(month) ?: getString(R.string.today_hero_kicker)
        tvHeroSubtitle.text = getString(R.string.today_hero_subtitle_fmt, month, seasonText)
        val streak = CheckInPrefs.getStreak()
        // Checked today shows the checked label plus the streak; not checked with streak 3 shows
        // only the streak; not checked with streak 0 shows the hint.
        tvStreak.text = when {
            CheckInPrefs.isCheckedInToday() -> "${getString(R.string.today_checked_state)} · ${getString(R.string.today_streak_fmt, streak)}"
            streak > 0 -> getString(R.string.today_streak_fmt, streak)
            else -> getString(R.string.today_streak_hint)
        }
        val checked = CheckInPrefs.isCheckedInToday()
        btnCheckDone.text = if (checked) getString(R.string.today_checked_state) else getString(R.string.today_action_check_done)
        // Dimmed to 0.65 when checked but still clickable; a tap then hits the already-checked
        // guard and only toasts.
        btnCheckDone.alpha = if (checked) 0.65f else 1f
    }

    private fun renderSeasonCard() {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        val tip = TodayContent.seasonForMonth(month, requireContext())
        // A null tip means the month has no season content, so the whole card is hidden rather
        // than left blank.
        if (tip == null) {
            cardSeason.visibility = View.GONE
            return
        }
        cardSeason.visibility = View.VISIBLE
        tvSeasonTitle.text = tip.title
        tvSeasonDesc.text = tip.desc
    }

    private fun renderTip() {
        tvTipBody.text = TodayContent.randomTip(requireContext())
    }

    /**
     * Produces at most four rows: check-in, an expiring-device or add-device prompt, and either a
     * missing-warranty row or a no-care-log row, with the last two mutually exclusive.
     */
    private fun renderTodayTodos(devices: List<Device>) {
        val inflater = LayoutInflater.from(requireContext())
        llTodayTodos.removeAllViews()
        var count = 0

        // The local function captures inflater and count; every call bumps count, which later
        // drives the header text.
        fun addRow(titleId: Int, mainText: String, subText: String, onClick: () -> Unit) {
            count++
            val row = inflater.inflate(R.layout.widget_overview_today_row, llTodayTodos, false)
            row.findViewById<TextView>(R.id.tv_today_row_title).text = getString(titleId)
            row.findViewById<TextView>(R.id.tv_today_row_main).text = mainText
            row.findViewById<TextView>(R.id.tv_today_row_sub).text = subText
            row.setOnClickListener { onClick() }
            llTodayTodos.addView(row)
        }

        // 1) 签到一键（如果还没签到）
        if (!CheckInPrefs.isCheckedInToday()) {
            addRow(
                R.string.overview_today_checkin_title,
                getString(R.string.today_action_check_done),
                getString(R.string.overview_today_checkin_desc),
            ) { onCheckInClicked() }
        }

        // 2) 保修到期日最早、剩余不超过 30 天的设备
        val expiringSoon = devices
            .filter { it.warrantyEndDate().isNotBlank() }
            .filter { (it.daysUntilExpiry() ?: 999L) <= 30L }
            .minByOrNull { it.warrantyEndDate() }
        // Devices with a null day count are treated as 999 and dropped, while already-expired ones
        // (negative days) pass. The earliest end-date string wins, which for yyyy-MM-dd strings
        // matches date order, e.g. "2024-03-05" before "2024-11-01".
        if (expiringSoon != null) {
            // An expired device shows 0 days rather than a negative number, and a null count also
            // becomes 0.
            val days = expiringSoon.daysUntilExpiry()?.coerceAtLeast(0L) ?: 0L
            addRow(
                R.string.overview_today_expiring_title,
                expiringSoon.name,
                getString(R.string.overview_today_expiring_fmt, expiringSoon.name, days),
            ) { (activity as? MainActivity)?.navigateToDevicesAndEdit(expiringSoon.id) }
        } else if (devices.isEmpty()) {
            // Reached only when nothing is expiring and there are no devices at all; with devices
            // present but none expiring, no row is added.
            addRow(
                R.string.overview_today_expiring_title,
                getString(R.string.overview_empty_rooms_title),
                getString(R.string.devices_action_add),
            ) { (activity as? MainActivity)?.navigateToDevicesTab() }
        }

        // 3) 数据完整性：保修字段空
        val warrantyMissing = devices.count { it.purchaseDate.isBlank() || it.warrantyMonths <= 0 }
        // A device counts as missing warranty data if its purchase date is blank or its
        // warrantyMonths is zero or negative. The care-log reminder appears only when no device is
        // missing data, at least one device exists, and this month's care-log count is zero.
        if (warrantyMissing > 0) {
            addRow(
                R.string.overview_today_warranty_title,
                getString(R.string.overview_today_warranty_fmt, warrantyMissing),
                getString(R.string.overview_horizon_tag_short),
            ) { (activity as? MainActivity)?.navigateToDevicesTab() }
        } else if (CareLogRepository.getThisMonthCount() == 0 && devices.isNotEmpty()) {
            // 4) 本月还没有养护记录
            addRow(
                R.string.overview_today_repair_title,
                getString(R.string.overview_today_repair_title),
                getString(R.string.overview_today_repair_desc),
            ) { (activity as? MainActivity)?.navigateToRepairsAndAdd() }
        }

        // With zero rows the header shows the all-done text; otherwise the row count, e.g. 3, is
        // formatted into the title.
        tvTodoHeader.text = if (count == 0) {
            getString(R.string.today_todo_done_zero)
        } else {
            getString(R.string.today_todo_title_fmt, count)
        }
    }

    private fun renderHorizon(devices: List<Device>) {
        // Sorting by the end-date string happens before the filter, so chip order follows the end
        // date. Only days 0 through 30 are kept: -3 and 31 are excluded, while 0 and 30 stay. This
        // differs from the to-do row, which also accepts expired devices. take(12) then caps the
        // chips.
        val withEnd = devices.filter { it.warrantyEndDate().isNotBlank() }
            .sortedBy { it.warrantyEndDate() }
            .filter {
                val d = it.daysUntilExpiry()
                d != null && d in 0L..30L
            }
            .take(12)

        if (withEnd.isEmpty()) {
            hsvHorizon.visibility = View.GONE
            cardHorizonEmpty.visibility = View.VISIBLE
            return
        }
        hsvHorizon.visibility = View.VISIBLE
        cardHorizonEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(requireContext())
        llHorizonChips.removeAllViews()
        for (d in withEnd) {
            val row = inflater.inflate(R.layout.widget_horizon_warranty_chip, llHorizonChips, false)
            val days = d.daysUntilExpiry()?.coerceAtLeast(0L) ?: 0L
            row.findViewById<TextView>(R.id.tv_horizon_days).text =
                getString(R.string.overview_horizon_days_fmt, days)
            row.findViewById<TextView>(R.id.tv_horizon_name).text = d.name
            // Any parse exception falls back to showing the stored string unchanged.
            val endPretty = try {
                displayFmt.format(isoFmt.parse(d.warrantyEndDate()))
            } catch (_: Exception) {
                d.warrantyEndDate()
            }
            row.findViewById<TextView>(R.id.tv_horizon_date).text = endPretty
            row.setOnClickListener {
                (activity as? MainActivity)?.navigateToDevicesAndEdit(d.id)
            }
            llHorizonChips.addView(row)
        }
    }

    private fun renderStats(devices: List<Device>) {
        val total = devices.size
        tvDevicesCount.text = "$total"

        // Expiring and expired are distinct statuses, so attention counts each device at most
        // once.
        val expiring = devices.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        val expired = devices.count { it.warrantyStatus() == WarrantyStatus.EXPIRED }
        val attention = expiring + expired
        tvAttentionCount.text = "$attention"
        tvExpiringCount.text = "$expiring"

        // 待保养 = 即将到期 + 缺保修字段的设备数 + 本月无养护记录时再加 1
        val incomplete = devices.count { it.purchaseDate.isBlank() || it.warrantyMonths <= 0 }
        // For example, 5 devices with 2 expiring, 1 incomplete and no care logs this month gives 2
        // + 1 + 1 = 4. With no devices, the extra 1 is never added.
        val maintenance = expiring + incomplete + if (devices.isNotEmpty() && CareLogRepository.getThisMonthCount() == 0) 1 else 0
        tvMaintenanceCount.text = "$maintenance"

        tvRepairsCount.text = RepairRepository.countRecent30Days().toString()
    }

    /**
     * mostCommonCategory ignores blank categories, picks the highest count and breaks ties
     * alphabetically. Lamp, Lamp, Fan gives Lamp, while Fan, Lamp gives Fan. An empty string means
     * the group has no usable category.
     */
    private data class RoomGroup(val room: String, val devices: List<Device>) {
        fun mostCommonCategory(): String = devices
            .map { it.category }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()
            ?.key
            .orEmpty()
    }

    private fun renderLedgerCategories(devices: List<Device>) {
        // Blank categories are merged under the localized uncategorized label, then sorted by
        // count descending and name ascending. For an empty device list the result is simply
        // empty.
        val grouped = devices.groupBy { it.category.ifBlank { getString(R.string.overview_ledger_cat_uncategorized) } }
            .mapValues { entry -> entry.value.size }
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })

        // With no devices, the ledger is hidden and its empty card is shown instead of an empty
        // list.
        if (devices.isEmpty()) {
            llCategoryLedger.visibility = View.GONE
            cardCategoryEmpty.visibility = View.VISIBLE
            return
        }

        val uncategorized = getString(R.string.overview_ledger_cat_uncategorized)
        val inflater = LayoutInflater.from(requireContext())
        llCategoryLedger.removeAllViews()
        for ((cat, n) in grouped) {
            val row = inflater.inflate(R.layout.widget_category_ledger_row, llCategoryLedger, false)
            row.findViewById<TextView>(R.id.tv_ledger_cat_name).text = cat
            // Blank categories are re-mapped the same way as in grouping, so uncategorized devices
            // are counted against the uncategorized row. This rescans every device for each
            // category row.
            val inCat = devices.count { d ->
                val c = d.category.ifBlank { uncategorized }
                c == cat && d.warrantyStatus() == WarrantyStatus.EXPIRING_SOON
            }
            row.findViewById<TextView>(R.id.tv_ledger_cat_hint).text = when {
                inCat > 0 -> "${getString(R.string.overview_stat_expiring)} · $inCat"
                else -> getString(R.string.overview_section_categories_tag)
            }
            row.findViewById<TextView>(R.id.tv_ledger_cat_count).text =
                getString(R.string.overview_ledger_cat_count_fmt, n)
            // The uncategorized row has no category to filter by, so it opens the plain devices
            // tab. A device whose real category text equals that label is treated the same way.
            if (cat != uncategorized) {
                row.setOnClickListener {
                    (activity as? MainActivity)?.navigateToDevicesWithCategory(cat)
                }
            } else {
                row.setOnClickListener {
                    (activity as? MainActivity)?.navigateToDevicesTab()
                }
            }
            llCategoryLedger.addView(row)
        }
        llCategoryLedger.visibility = View.VISIBLE
        cardCategoryEmpty.visibility = View.GONE
    }

    private fun renderRooms(devices: List<Device>) {
        // Devices with a blank room are left out entirely; if none has a room, the empty card
        // replaces the list.
        val withRoom = devices.filter { it.room.isNotBlank() }
        if (withRoom.isEmpty()) {
            llRoomsContainer.visibility = View.GONE
            cardRoomsEmpty.visibility = View.VISIBLE
            return
        }

        // Rooms are ordered by device count descending, with ties broken by room name.
        val groups = withRoom.groupBy { it.room }
            .map { RoomGroup(room = it.key, devices = it.value) }
            .sortedWith(compareByDescending<RoomGroup> { it.devices.size }.thenBy { it.room })

        val inflater = LayoutInflater.from(requireContext())
        llRoomsContainer.removeAllViews()
        for (group in groups) {
            val row = inflater.inflate(R.layout.widget_room_summary, llRoomsContainer, false)
            row.findViewById<TextView>(R.id.tv_room_name).text = group.room
            row.findViewById<TextView>(R.id.tv_room_count).text = "${group.devices.size} 台"
            val cat = group.mostCommonCategory()
            val topCatView = row.findViewById<TextView>(R.id.tv_room_top_category)
            // The label is hidden when no device in the room has a non-blank category.
            if (cat.isNotBlank()) {
                topCatView.text = cat
                topCatView.visibility = View.VISIBLE
            } else {
                topCatView.visibility = View.GONE
            }
            llRoomsContainer.addView(row)
        }

        llRoomsContainer.visibility = View.VISIBLE
        cardRoomsEmpty.visibility = View.GONE
    }
}
