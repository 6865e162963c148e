/*
 * Shows the care log timeline with month and total counts, and an inline card form for adding or
 * editing a log. onViewCreated binds the views, wires the form controls, hides the form and
 * registers one render callback with both repositories; render then rebuilds the counts and one
 * card per log from CareLogRepository. Each card's edit button fills the form from its log, and
 * its delete button asks for confirmation first. The form keeps its state in editingLog,
 * formDeviceId and formType beside the picker texts, and editingLog decides whether saving updates
 * an existing log or adds a new one.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RepairsFragment : Fragment() {

    private lateinit var scrollView: View
    private lateinit var tvStatMonth: TextView
    private lateinit var tvStatMonthLabel: TextView
    private lateinit var tvStatTotal: TextView
    private lateinit var tvStatTotalLabel: TextView
    private lateinit var cardForm: View
    private lateinit var tvFormTitle: TextView
    private lateinit var tvDevicePicker: TextView
    private lateinit var tvCareTypePicker: TextView
    private lateinit var tvCareDate: TextView
    private lateinit var etOperator: EditText
    private lateinit var etDescription: EditText
    private lateinit var etNote: EditText
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView
    private lateinit var llLogsContainer: LinearLayout
    private lateinit var cardLogsEmpty: View
    private lateinit var tvLogsCount: TextView

    /**
     * Non-null while the form edits an existing log: submitForm then copies it and calls update
     * instead of add. Both collapseForm and resetFormToCreate set it back to null.
     */
    private var editingLog: CareLog? = null
    /**
     * Null means no device is attached. It is set by the device picker or taken from the log being
     * edited.
     */
    private var formDeviceId: String? = null
    /**
     * Starts as ACTION_CLEAN and goes back to it on every clearForm, so a new log always has a
     * type even if the type picker is never opened.
     */
    private var formType: String = CareLog.ACTION_CLEAN
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Kept in one field so the same function reference is passed to observe and to unobserve; a
     * new lambda at each call would be a different object.
     */
    private val renderObserver: () -> Unit = { render() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_repairs_timeline, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_repairs,
            R.id.tab_promo_repairs,
            R.drawable.img_tab_promo_repairs,
            R.string.tab_promo_repairs_title,
            R.string.tab_promo_repairs_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        // Must run before setupFormListeners, which reads the lateinit fields; reading one before
        // it is assigned throws UninitializedPropertyAccessException.
        bindViews(view)
        setupFormListeners()
        // The form shows only after resetFormToCreate or openEditForm is called.
        cardForm.isVisible = false

        // No render happens here; the first render comes from onResume, which runs after this, or
        // from a repository callback.
        CareLogRepository.observe(renderObserver)
        DeviceRepository.observe(renderObserver)
    }

    override fun onResume() {
        super.onResume()
        // 每次回到本页面都重新 render 一次
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the registration in onViewCreated, so later repository changes no longer call
        // render on views of a destroyed layout.
        CareLogRepository.unobserve(renderObserver)
        DeviceRepository.unobserve(renderObserver)
    }

    // ===== 初始化 =====

    private fun bindViews(root: View) {
        root.applyPageHeader(R.drawable.ic_tab_repairs, R.string.care_title, R.string.care_subtitle)

        scrollView = root.findViewById(R.id.scroll_view)

        // These ids are reused from a repair layout: tv_total_cost shows this month's care count
        // and tv_repairs_count shows the total count.
        tvStatMonth = root.findViewById(R.id.tv_total_cost)
        tvStatMonthLabel = root.findViewById(R.id.tv_stats_label)
        tvStatTotal = root.findViewById(R.id.tv_repairs_count)
        tvStatTotalLabel = root.findViewById(R.id.tv_stats_label_total)

        root.findViewById<TextView>(R.id.btn_add_repair).apply {
            text = getString(R.string.repairs_action_add)
            setOnClickListener { resetFormToCreate() }
        }

        cardForm = root.findViewById(R.id.card_form)
        tvFormTitle = root.findViewById(R.id.tv_form_title)
        tvDevicePicker = root.findViewById(R.id.tv_device_picker)
        tvCareTypePicker = root.findViewById(R.id.tv_status_picker)
        tvCareDate = root.findViewById(R.id.tv_repair_date)
        etOperator = root.findViewById(R.id.et_service_provider)
        etDescription = root.findViewById(R.id.et_fault_desc)
        etNote = root.findViewById(R.id.et_result)
        btnCancel = root.findViewById(R.id.btn_cancel)
        btnSave = root.findViewById(R.id.btn_save)

        // 隐藏费用相关字段
        root.findViewById<View>(R.id.et_cost).isVisible = false
        root.findViewById<View>(R.id.tv_cost_label).isVisible = false

        llLogsContainer = root.findViewById(R.id.ll_repairs_container)
        cardLogsEmpty = root.findViewById(R.id.card_repairs_empty)
        tvLogsCount = root.findViewById(R.id.tv_repair_count)
    }

    private fun setupFormListeners() {
        // The safe calls mean that if the view or this button is missing, no listener is set and
        // nothing throws.
        view?.findViewById<TextView>(R.id.btn_collapse)?.setOnClickListener { collapseForm() }
        btnCancel.setOnClickListener { collapseForm() }
        btnSave.setOnClickListener { submitForm() }
        tvDevicePicker.setOnClickListener { showDevicePicker() }
        tvCareTypePicker.setOnClickListener { showTypePicker() }
        tvCareDate.setOnClickListener { showDatePicker() }
    }

    private fun collapseForm() {
        // Only hides the form; its fields keep their text until the next resetFormToCreate or
        // openEditForm overwrites them.
        cardForm.isVisible = false
        editingLog = null
    }

    /** 打开「新建维护日志」表单。 */
    fun openCreateForm() {
        // Touches lateinit views through resetFormToCreate, so it may only be called after
        // onViewCreated has run.
        resetFormToCreate()
    }

    private fun resetFormToCreate() {
        editingLog = null
        tvFormTitle.text = getString(R.string.care_form_title_new)
        clearForm()
        cardForm.isVisible = true
        // Posted so the scroll runs after the next layout pass; until then cardForm.top may not
        // reflect the card that has just become visible.
        scrollView.post { scrollView.scrollTo(0, cardForm.top) }
    }

    private fun clearForm() {
        formDeviceId = null
        formType = CareLog.ACTION_CLEAN
        tvDevicePicker.text = ""
        // Empty device and date fields use the hint colour, while the type picker gets the primary
        // colour because it already holds the default value.
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_hint, null))
        tvCareTypePicker.text = formType
        tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))
        tvCareDate.text = ""
        tvCareDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etOperator.setText("")
        etDescription.setText("")
        etNote.setText("")
    }

    private fun showDevicePicker() {
        // The list is read when the dialog opens, and the click callback indexes into that same
        // list.
        val devices = DeviceRepository.getAll()
        val options = listOf(getString(R.string.care_form_field_device_optional)) + devices.map { it.name }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_form_field_device)
            .setItems(options.toTypedArray()) { _, which ->
                if (which == 0) {
                    formDeviceId = null
                    tvDevicePicker.text = getString(R.string.care_form_field_device_optional)
                } else {
                    // Option 0 is the "no device" entry, so device entries are shifted by one:
                    // choosing which = 3 selects devices[2].
                    val selected = devices[which - 1]
                    formDeviceId = selected.id
                    tvDevicePicker.text = selected.name
                }
                tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    private fun showTypePicker() {
        val types = CareLog.ACTION_TYPES
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_type_chip_title)
            .setItems(types.toTypedArray()) { _, which ->
                formType = types[which]
                // which indexes ACTION_TYPES directly because the dialog items are built from that
                // same list in the same order.
                tvCareTypePicker.text = formType
                tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    private fun showDatePicker() {
        // The dialog always opens on today's date, even when the field already holds a different
        // date.
        val cal = Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                val iso = String.format(
                    Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day
                )
                // DatePickerDialog gives a zero-based month, hence month + 1: month 0 and day 5
                // give the text "-01-05" after the year.
                tvCareDate.text = iso
                tvCareDate.setTextColor(resources.getColor(R.color.text_primary, null))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun submitForm() {
        val desc = etDescription.text.toString().trim()
        // The description is trimmed first, so "a " trims to "a", has length 1 and is rejected.
        // Each failed check shows a toast and returns with the form left open.
        if (desc.length < 2) {
            Toast.makeText(requireContext(), R.string.care_form_toast_desc_required, Toast.LENGTH_SHORT).show()
            return
        }
        val date = tvCareDate.text.toString().trim()
        // Only non-blankness is checked here. The text can only come from the date picker or from
        // an edited log's date.
        if (date.isBlank()) {
            Toast.makeText(requireContext(), R.string.repair_form_toast_date_pick, Toast.LENGTH_SHORT).show()
            return
        }

        // A blank operator is replaced by a fixed default string, so every log saved here has a
        // non-blank operator.
        val operator = etOperator.text.toString().trim().ifBlank { "我" }
        val note = etNote.text.toString().trim()

        // copy keeps the edited log's other properties, including the id that delete later uses; a
        // new CareLog gets every parameter not passed here from its constructor defaults.
        val log = editingLog?.copy(
            deviceId = formDeviceId,
            operator = operator,
            actionType = formType,
            date = date,
            description = desc,
            note = note
        ) ?: CareLog(
            deviceId = formDeviceId,
            operator = operator,
            actionType = formType,
            date = date,
            description = desc,
            note = note,
        )

        if (editingLog != null) CareLogRepository.update(log) else CareLogRepository.add(log)
        Toast.makeText(requireContext(), R.string.care_form_toast_saved, Toast.LENGTH_SHORT).show()
        // Hides the form and clears editingLog. The list is not rebuilt here; that is left to the
        // repository callbacks and onResume.
        collapseForm()
    }

    // ===== 渲染 =====

    private fun render() {
        // Every call reads the whole list and rebuilds all cards from scratch, so no card outlives
        // a change.
        val logs = CareLogRepository.getAll()

        // 统计（维护次数）
        val month = CareLogRepository.getThisMonthCount()
        // The total is the size of the list read above, while the month count comes from a
        // separate repository call.
        val total = logs.size
        tvStatMonth.text = month.toString()
        tvStatMonthLabel.text = getString(R.string.care_stat_this_month_fmt, month)
        tvStatTotal.text = total.toString()
        tvStatTotalLabel.text = getString(R.string.care_stat_total_fmt, total)
        tvLogsCount.text = getString(R.string.repairs_section_count_fmt, total)

        // 渲染维护记录列表
        llLogsContainer.removeAllViews()
        // Exactly one of the list and the empty card is visible at a time.
        if (logs.isEmpty()) {
            llLogsContainer.isVisible = false
            cardLogsEmpty.isVisible = true
        } else {
            cardLogsEmpty.isVisible = false
            llLogsContainer.isVisible = true
            val inflater = LayoutInflater.from(requireContext())
            for (log in logs) {
                // Inflated with attachToRoot false so that the container's layout params are
                // applied, then added explicitly by addView.
                val card = inflater.inflate(R.layout.widget_repair_card, llLogsContainer, false)
                bindLogCard(card, log)
                llLogsContainer.addView(card)
            }
        }
    }

    private fun bindLogCard(card: View, log: CareLog) {
        // A log whose device can no longer be found, or that has no device, shows the "no device"
        // label instead.
        val device = log.deviceId?.let { DeviceRepository.findById(it) }
        val deviceName = device?.name ?: getString(R.string.care_card_no_device)

        card.findViewById<TextView>(R.id.tv_repair_device).text = deviceName
        card.findViewById<TextView>(R.id.tv_repair_date).text = log.date
        card.findViewById<TextView>(R.id.tv_repair_cost).isVisible = false
        card.findViewById<TextView>(R.id.tv_repair_fault).text = log.description
        val resultTv = card.findViewById<TextView>(R.id.tv_repair_result)
        resultTv.text = log.note
        // Note and operator lines are hidden when they are null or blank, so an empty line takes
        // no space on the card.
        resultTv.isVisible = !log.note.isNullOrBlank()
        val providerTv = card.findViewById<TextView>(R.id.tv_repair_provider)
        providerTv.text = log.operator
        providerTv.isVisible = !log.operator.isNullOrBlank()

        val statusTv = card.findViewById<TextView>(R.id.tv_repair_status)
        statusTv.text = log.actionType
        // Each known action type gets its own tag background; any other value falls back to the
        // same background as ACTION_INSPECT.
        when (log.actionType) {
            CareLog.ACTION_INSPECT -> statusTv.setBackgroundResource(R.drawable.bg_tag_status_pending)
            CareLog.ACTION_CLEAN -> statusTv.setBackgroundResource(R.drawable.bg_tag_status_done)
            CareLog.ACTION_STOW -> statusTv.setBackgroundResource(R.drawable.bg_device_status_expired)
            CareLog.ACTION_REPLACE -> statusTv.setBackgroundResource(R.drawable.bg_tag_status_repairing)
            else -> statusTv.setBackgroundResource(R.drawable.bg_tag_status_pending)
        }

        // Both listeners capture the log object bound to this card during the render that created
        // it.
        card.findViewById<TextView>(R.id.btn_repair_edit).setOnClickListener { openEditForm(log) }
        card.findViewById<TextView>(R.id.btn_repair_delete).setOnClickListener { confirmDelete(log) }
    }

    /**
     * If the log's device cannot be found, the picker shows the "optional" label, but formDeviceId
     * keeps the old id, so saving without picking again keeps that id.
     */
    private fun openEditForm(log: CareLog) {
        editingLog = log
        tvFormTitle.text = getString(R.string.care_form_title_edit)
        formDeviceId = log.deviceId
        formType = log.actionType

        val device = log.deviceId?.let { DeviceRepository.findById(it) }
        val deviceName = device?.name ?: getString(R.string.care_form_field_device_optional)
        tvDevicePicker.text = deviceName
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))

        tvCareTypePicker.text = log.actionType
        tvCareTypePicker.setTextColor(resources.getColor(R.color.text_primary, null))

        tvCareDate.text = log.date
        tvCareDate.setTextColor(resources.getColor(R.color.text_primary, null))

        etOperator.setText(log.operator)
        etDescription.setText(log.description)
        etNote.setText(log.note)

        cardForm.isVisible = true
        scrollView.post { scrollView.scrollTo(0, cardForm.top) }
    }

    private fun confirmDelete(log: CareLog) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.repair_dialog_delete_title)
            .setMessage(R.string.repair_dialog_delete_message)
            .setPositiveButton(R.string.repair_dialog_delete_confirm) { _, _ ->
                CareLogRepository.delete(log.id)
                // The list is not refreshed here; the removed card goes away only when render runs
                // again.
                Toast.makeText(requireContext(), R.string.care_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.repair_dialog_delete_cancel, null)
            .show()
    }
}
