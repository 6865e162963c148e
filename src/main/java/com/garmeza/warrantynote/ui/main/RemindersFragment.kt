/*
 * Shows every device with a non-blank warranty end date as a card, nearest end date first, with a
 * month/day badge, a remaining-time label and three actions. renderReminders rebuilds the whole
 * list from DeviceRepository each time it runs. It runs on onResume and whenever the repository
 * calls dataObserver, which is registered in onViewCreated and removed in onDestroyView. The done
 * and delete actions both remove the device through DeviceRepository.delete after a confirmation
 * dialog, and the edit action hands the device id to MainActivity.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 续保提醒。
 *
 * 按 [Device.warrantyEndDate] 升序显示所有有保修结束日期的设备。
 */
class RemindersFragment : Fragment() {

    /**
     * These are assigned in bindViews, which must run before renderReminders, because reading a
     * lateinit view before assignment throws.
     */
    private lateinit var scrollView: View
    private lateinit var tvRemindersCount: TextView
    private lateinit var llRemindersContainer: LinearLayout
    private lateinit var cardRemindersEmpty: View
    private lateinit var sectionUpcomingHeader: View

    /**
     * All cards share these three formatters: dateFmt parses the stored end date, and monthFmt and
     * dayFmt turn the parsed date into the two-digit month and day of the badge.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val monthFmt = SimpleDateFormat("MM", Locale.getDefault())
    private val dayFmt = SimpleDateFormat("dd", Locale.getDefault())

    /**
     * The observer is kept as one field so that unobserve in onDestroyView receives the same
     * function instance that observe registered in onViewCreated.
     */
    private val dataObserver: () -> Unit = { renderReminders() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reminders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            fragment            = this,
            root                = view,
            backgroundRes       = R.drawable.bg_tab_reminders,
            promoViewId         = R.id.tab_promo_reminders,
            promoImageRes       = R.drawable.img_tab_promo_reminders,
            titleRes            = R.string.tab_promo_reminders_title,
            subtitleRes         = R.string.tab_promo_reminders_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // From here until onDestroyView, every repository notification rebuilds the list.
        DeviceRepository.observe(dataObserver)
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every return to the screen, whether or not the observer has
        // fired.
        renderReminders()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(dataObserver)
    }

    private fun bindViews(view: View) {
        view.applyPageHeader(
            iconRes     = R.drawable.ic_tab_reminders,
            titleRes    = R.string.reminders_title,
            subtitleRes = R.string.reminders_subtitle
        )
        scrollView = view.findViewById(R.id.scroll_view)
        tvRemindersCount = view.findViewById(R.id.tv_reminders_count)
        llRemindersContainer = view.findViewById(R.id.ll_reminders_container)
        cardRemindersEmpty = view.findViewById(R.id.card_reminders_empty)
        sectionUpcomingHeader = view.findViewById(R.id.section_upcoming_header)
    }

    // ────────── 渲染 ──────────

    private fun renderReminders() {
        // 规则：所有有保修结束日期（warrantyEndDate 非空白）的设备都纳入提醒列表
        // - 无保修信息 → 不进入提醒
        // 按到期日升序，最近到期的在最前
        val list = DeviceRepository.getAll()
            .filter { it.warrantyEndDate().isNotBlank() }
            .sortedBy { it.warrantyEndDate() }

        // Views from earlier renders are cleared first so cards never pile up, and the count is
        // set even for an empty list, where it shows 0. The sortedBy above compares the raw
        // strings, which follows date order only when every value has the fixed-width form dateFmt
        // expects.
        llRemindersContainer.removeAllViews()
        tvRemindersCount.text = getString(R.string.reminders_section_count_fmt, list.size)

        // In the empty case the header and container are hidden and the empty card is shown, and
        // the branch below reverses all three.
        if (list.isEmpty()) {
            sectionUpcomingHeader.visibility = View.GONE
            llRemindersContainer.visibility = View.GONE
            cardRemindersEmpty.visibility = View.VISIBLE
            return
        }

        sectionUpcomingHeader.visibility = View.VISIBLE
        llRemindersContainer.visibility = View.VISIBLE
        cardRemindersEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(requireContext())
        for (device in list) {
            // Passing the parent with attachToRoot false applies the card's LinearLayout layout
            // params; the card is added only after it is bound.
            val card = inflater.inflate(R.layout.widget_reminder_card, llRemindersContainer, false)
            bindReminderCard(card, device)
            llRemindersContainer.addView(card)
        }
    }

    private fun bindReminderCard(card: View, device: Device) {
        // 日期徽章：解析 warrantyEndDate
        val endDateStr = device.warrantyEndDate()
        try {
            // Blank strings were already filtered out, so only strings dateFmt cannot parse throw
            // here, and they fall to the "--" badge; a null result also ends there through the !!
            // operator.
            val date = dateFmt.parse(endDateStr)!!
            card.findViewById<TextView>(R.id.tv_reminder_month).text = monthFmt.format(date)
            card.findViewById<TextView>(R.id.tv_reminder_day).text = dayFmt.format(date)
        } catch (e: Exception) {
            card.findViewById<TextView>(R.id.tv_reminder_month).text = "--"
            card.findViewById<TextView>(R.id.tv_reminder_day).text = "--"
        }

        card.findViewById<TextView>(R.id.tv_reminder_title).text =
            "${device.name} ${getString(R.string.reminders_card_status_warranty)}"

        // When daysUntilExpiry returns null, the description receives an empty duration label.
        val days = device.daysUntilExpiry()
        val durationLabel = if (days != null) humanizedDuration(days) else ""
        card.findViewById<TextView>(R.id.tv_reminder_subtitle).text =
            getString(R.string.reminders_card_desc_fmt, device.name, durationLabel)

        // Each listener captures this card's Device, and nothing here refreshes the card
        // afterwards.
        card.findViewById<TextView>(R.id.btn_reminder_done).setOnClickListener {
            confirmDone(device)
        }
        card.findViewById<TextView>(R.id.btn_reminder_edit).setOnClickListener {
            jumpToEdit(device)
        }
        card.findViewById<TextView>(R.id.btn_reminder_delete).setOnClickListener {
            confirmDelete(device)
        }
    }

    private fun confirmDone(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.reminders_card_done_confirm_title))
            .setMessage(getString(R.string.reminders_card_done_confirm_message, device.name))
            .setPositiveButton(R.string.reminders_card_action_done) { _, _ ->
                DeviceRepository.delete(device.id)
                // Marking a reminder done performs the same repository delete as confirmDelete.
                // The card disappears only when renderReminders runs again, through dataObserver
                // or onResume.
                Toast.makeText(requireContext(), R.string.reminders_toast_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    private fun jumpToEdit(device: Device) {
        // 切到设备页并编辑该设备
        (activity as? MainActivity)?.navigateToDevicesAndEdit(device.id)
        // The as? cast yields null when the host isn't MainActivity, so navigation is skipped, but
        // the toast still shows.
        Toast.makeText(requireContext(), R.string.reminders_toast_jump_to_edit, Toast.LENGTH_SHORT).show()
    }

    private fun confirmDelete(device: Device) {
        // This runs the same delete as confirmDone, but uses the device-page dialog and toast
        // strings.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }

    /** 把天数转成 已过期/X天/X月/X年X月 的人类可读文本 */
    private fun humanizedDuration(days: Long): String = when {
        // Zero or negative counts as expired and is shown as positive days overdue, so -5 gives 5
        // and 0 gives 0.
        days <= 0    -> getString(R.string.reminders_card_duration_expired, -days)
        days <= 30   -> getString(R.string.reminders_card_duration_days, days.toInt())
        // Months are whole 30-day blocks, truncated, so 45 gives 1 and 365 gives 12. Above 365,
        // that month count is split into years and leftover months, so 400 gives 13 months, shown
        // as 1 year and 1 month.
        days <= 365  -> getString(R.string.reminders_card_duration_months, (days / 30).toInt())
        else         -> getString(R.string.reminders_card_duration_years, (days / 30).toInt() / 12, (days / 30).toInt() % 12)
    }
}
