/*
 * Shows the user's devices as a room-grouped list narrowed by a text search, a room, a category
 * and a warranty-risk bucket, and hosts bottom sheets for changing filters and for adding or
 * editing a device. The filter state lives in fields, and renderList rebuilds the list from
 * DeviceRepository.getAll() each time any of it changes. The two repository observers are
 * registered in onViewCreated and removed in onDestroyView. The form sheet shares formRoom,
 * formCategory, formPurchaseDate and editingDevice among bindFormSheet, renderFormChips, pickDate
 * and saveDevice, and these are reset each time the form is opened.
 */
package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.util.TabDecorBinding

import java.util.Calendar
import java.util.Locale

class DeviceLedgerFragment : Fragment() {

    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var btnOpenFilter: TextView
    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: View
    private lateinit var tvDeviceCount: TextView
    private lateinit var chipGroupWarranty: ChipGroup
    private lateinit var fabAdd: ExtendedFloatingActionButton
    private lateinit var adapter: RegistryGroupedDeviceAdapter

    /**
     * An empty string in searchText, roomFilter or categoryFilter means no restriction on that
     * field; renderList tests each one with isBlank.
     */
    private var searchText = ""
    private var roomFilter = ""
    private var categoryFilter = ""
    private var warrantyFilter = WarrantyRiskBucket.ALL

    /**
     * Holds the filter sheet only while it is showing; the dismiss listener sets it back to null,
     * which is what tagObserver checks.
     */
    private var filterDialog: BottomSheetDialog? = null
    private var formDialog: BottomSheetDialog? = null
    /**
     * Spinner labels in display order, with the all-rooms label at index 0, so a selected position
     * maps straight back to a room name.
     */
    private var roomSpinnerLabels: List<String> = emptyList()
    /**
     * Non-null while the form edits an existing device. saveDevice uses it to choose between
     * update and add, and the form's dismiss listener clears it.
     */
    private var editingDevice: Device? = null

    /**
     * Kept in fields so the same lambda instance is passed to both observe and unobserve.
     */
    private val dataObserver = { renderList() }
    /**
     * A tag change rebuilds only an open filter sheet; chips in an open device form are not
     * rebuilt.
     */
    private val tagObserver = {
        if (filterDialog?.isShowing == true) refreshFilterSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_device_ledger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_devices,
            R.id.tab_promo_devices,
            R.drawable.img_tab_promo_devices,
            R.string.tab_promo_devices_title,
            R.string.tab_promo_devices_subtitle
        )
        // The views must be bound before the setup calls, because they all use the lateinit
        // fields.
        bindViews(view)
        setupSearch()
        setupRecyclerView()
        setupWarrantyChips()
        fabAdd.setOnClickListener { showForm(null) }
        btnOpenFilter.setOnClickListener { showFilterSheet() }
        // The observers are registered only after setupRecyclerView has created the adapter that
        // renderList writes to.
        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing the sheets fires their dismiss listeners, which clear filterDialog,
        // formDialog and editingDevice.
        formDialog?.dismiss()
        filterDialog?.dismiss()
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list each time the fragment resumes, using the current repository contents
        // and filters.
        renderList()
    }

    private fun bindViews(view: View) {
        etSearch = view.findViewById(R.id.et_search)
        ivClearSearch = view.findViewById(R.id.iv_clear_search)
        btnOpenFilter = view.findViewById(R.id.btn_open_filter)
        rvDevices = view.findViewById(R.id.rv_devices)
        cardEmpty = view.findViewById(R.id.card_empty)
        tvDeviceCount = view.findViewById(R.id.tv_device_count)
        chipGroupWarranty = view.findViewById(R.id.chip_group_ledger_warranty)
        fabAdd = view.findViewById(R.id.fab_add_device)
    }

    private fun setupSearch() {
        ivClearSearch.visibility = View.GONE
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchText = s?.toString().orEmpty()
                // The clear icon appears only for non-blank text, and a search of only spaces
                // counts as blank and matches every device.
                ivClearSearch.visibility = if (searchText.isNotBlank()) View.VISIBLE else View.GONE
                renderList()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Setting empty text fires afterTextChanged, which resets searchText, hides the icon and
        // re-renders.
        ivClearSearch.setOnClickListener { etSearch.setText("") }
    }

    private fun setupRecyclerView() {
        val unassigned = getString(R.string.registry_room_unassigned)
        // The room-header callback refers to adapter, which is safe only because it runs after
        // this assignment has finished. It toggles that room and then re-submits the list so the
        // change shows.
        adapter = RegistryGroupedDeviceAdapter(
            unassigned,
            { room, count -> getString(R.string.registry_room_fmt, room, count) },
            { room ->
                adapter.toggleRoom(room)
                renderList()
            },
            { openDetail(it.id) },
            { openEditForm(it.id) },
            { confirmDelete(it) }
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
    }

    private fun setupWarrantyChips() {
        syncWarrantyChips()
        chipGroupWarranty.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            warrantyFilter = chipIdToBucket(checkedIds.first())
            renderList()
        }
    }

    /**
     * Any id not listed here, including the all chip, maps to ALL.
     */
    private fun chipIdToBucket(chipId: Int): WarrantyRiskBucket = when (chipId) {
        R.id.chip_warranty_30 -> WarrantyRiskBucket.WITHIN_30
        R.id.chip_warranty_90 -> WarrantyRiskBucket.WITHIN_90
        R.id.chip_warranty_expired -> WarrantyRiskBucket.EXPIRED
        else -> WarrantyRiskBucket.ALL
    }

    /**
     * Must stay the inverse of chipIdToBucket, or syncing a bucket would check a chip that maps
     * back to a different bucket.
     */
    private fun bucketToChipId(bucket: WarrantyRiskBucket): Int = when (bucket) {
        WarrantyRiskBucket.WITHIN_30 -> R.id.chip_warranty_30
        WarrantyRiskBucket.WITHIN_90 -> R.id.chip_warranty_90
        WarrantyRiskBucket.EXPIRED -> R.id.chip_warranty_expired
        else -> R.id.chip_warranty_all
    }

    private fun syncWarrantyChips() {
        // In setupWarrantyChips this runs before the change listener is attached, so the initial
        // check does not trigger a render.
        chipGroupWarranty.check(bucketToChipId(warrantyFilter))
    }

    /**
     * Public entry point that sets the bucket from outside this screen, moves the chip selection
     * to match, re-renders and scrolls back to the top.
     */
    fun applyWarrantyFilter(bucket: WarrantyRiskBucket) {
        warrantyFilter = bucket
        syncWarrantyChips()
        renderList()
        rvDevices.scrollToPosition(0)
    }

    /**
     * A new sheet is inflated on each call. Spinner and chip taps write roomFilter and
     * categoryFilter at once, but the list is re-rendered only by Done. A sheet dismissed any
     * other way keeps the new values unrendered until the next renderList.
     */
    private fun showFilterSheet() {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.layout_sheet_cabinet_filters, null)
        dialog.setContentView(sheet)
        val spinnerRoom = sheet.findViewById<Spinner>(R.id.spinner_room)
        val catChips = sheet.findViewById<FlexboxLayout>(R.id.category_chips)
        val chipCatAll = sheet.findViewById<TextView>(R.id.chip_cat_all)
        spinnerRoom.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (suppressRoomSpinner) return
                // Position 0 is the all-rooms label, so it clears the filter. Position 2 picks the
                // second room that getRooms returned.
                roomFilter = if (pos <= 0) "" else roomSpinnerLabels.getOrNull(pos).orEmpty()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        chipCatAll.setOnClickListener {
            categoryFilter = ""
            refreshCategoryChips(catChips, chipCatAll)
        }
        refreshRoomSpinner(spinnerRoom)
        refreshCategoryChips(catChips, chipCatAll)
        sheet.findViewById<TextView>(R.id.btn_filter_done).setOnClickListener {
            renderList()
            dialog.dismiss()
        }
        filterDialog = dialog
        dialog.setOnDismissListener { filterDialog = null }
        dialog.show()
    }

    /**
     * Looks up the views inside the open dialog and returns early if the dialog or the chip views
     * are absent.
     */
    private fun refreshFilterSheet() {
        filterDialog?.findViewById<Spinner>(R.id.spinner_room)?.let { refreshRoomSpinner(it) }
        val catChips = filterDialog?.findViewById<FlexboxLayout>(R.id.category_chips) ?: return
        val chipCatAll = filterDialog?.findViewById<TextView>(R.id.chip_cat_all) ?: return
        refreshCategoryChips(catChips, chipCatAll)
    }

    // Set while the spinner is rebuilt so programmatic selection does not change the room filter
    private var suppressRoomSpinner = false

    /**
     * Rebuilds the spinner from the current room tags and restores the selection. If roomFilter
     * names a room that is no longer listed, indexOf gives -1, which is coerced to 0, so the
     * spinner shows all rooms while roomFilter keeps its value.
     */
    private fun refreshRoomSpinner(spinnerRoom: Spinner) {
        val allRooms = getString(R.string.registry_filter_all_room)
        roomSpinnerLabels = listOf(allRooms) + TagRepository.getRooms()
        // The flag stays set only across the adapter swap and setSelection, so any selection
        // callback fired during them is ignored.
        suppressRoomSpinner = true
        spinnerRoom.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, roomSpinnerLabels)
        spinnerRoom.setSelection(
            if (roomFilter.isBlank()) 0
            else roomSpinnerLabels.indexOf(roomFilter).coerceAtLeast(0)
        )
        suppressRoomSpinner = false
    }

    private fun refreshCategoryChips(catChips: FlexboxLayout, chipCatAll: TextView) {
        // Keeps the all chip and every view before it, and removes only the dynamic chips after
        // it. With the all chip at index 0, startIndex is 1, and views are removed at index 1
        // until just one child remains.
        val startIndex = catChips.indexOfChild(chipCatAll) + 1
        while (catChips.childCount > startIndex) catChips.removeViewAt(startIndex)
        TagRepository.getCategories().forEach { cat ->
            catChips.addView(makeChip(cat, cat == categoryFilter) { c ->
                categoryFilter = if (categoryFilter == c) "" else c
                refreshCategoryChips(catChips, chipCatAll)
            })
        }
        updateChipStyle(chipCatAll, categoryFilter.isBlank())
    }

    /**
     * Builds a styled chip view. Inside apply, the bare text in the click handler resolves to the
     * String parameter, so onClick receives the chip's label.
     */
    private fun makeChip(text: String, selected: Boolean, onClick: (String) -> Unit): TextView =
        TextView(requireContext()).apply {
            this.text = text
            layoutParams = FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.chip_height)
            ).apply {
                setMargins(0, 0, resources.getDimensionPixelSize(R.dimen.chip_gap), resources.getDimensionPixelSize(R.dimen.chip_gap))
            }
            setPadding(resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0, resources.getDimensionPixelSize(R.dimen.chip_padding_h), 0)
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = resources.getDrawable(
                if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected, null
            )
            setTextColor(resources.getColor(if (selected) R.color.white else R.color.text_primary, null))
            textSize = 13f
            setOnClickListener { onClick(text) }
        }

    /**
     * Restyles an existing chip with the same drawables and colours that makeChip uses, so the
     * static all chip matches the generated ones.
     */
    private fun updateChipStyle(chip: TextView, selected: Boolean) {
        chip.background = resources.getDrawable(
            if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected, null
        )
        chip.setTextColor(resources.getColor(if (selected) R.color.white else R.color.text_primary, null))
    }

    /**
     * Form selections held outside the views. bindFormSheet resets them, chip taps and the date
     * picker update them, and saveDevice reads them.
     */
    private var formRoom = ""
    private var formCategory = ""
    private var formPurchaseDate = ""

    /**
     * The device is stored in editingDevice before the sheet is bound, so saveDevice can tell an
     * edit from a new device.
     */
    private fun showForm(device: Device?) {
        editingDevice = device
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.layout_sheet_cabinet_device_form, null)
        dialog.setContentView(sheet)
        bindFormSheet(sheet, device)
        formDialog = dialog
        dialog.setOnDismissListener {
            formDialog = null
            editingDevice = null
        }
        dialog.show()
    }

    private fun bindFormSheet(root: View, device: Device?) {
        val tvTitle = root.findViewById<TextView>(R.id.tv_form_title)
        val btnCollapse = root.findViewById<TextView>(R.id.btn_collapse)
        val etName = root.findViewById<EditText>(R.id.et_name)
        val etBrand = root.findViewById<EditText>(R.id.et_brand)
        val etModel = root.findViewById<EditText>(R.id.et_model)
        val etSerial = root.findViewById<EditText>(R.id.et_serial)
        val layoutPurchaseDate = root.findViewById<LinearLayout>(R.id.layout_purchase_date)
        val tvPurchaseDate = root.findViewById<TextView>(R.id.tv_purchase_date)
        val etWarranty = root.findViewById<EditText>(R.id.et_warranty)
        val etPrice = root.findViewById<EditText>(R.id.et_price)
        val etNote = root.findViewById<EditText>(R.id.et_note)
        val btnCancel = root.findViewById<TextView>(R.id.btn_cancel)
        val btnSave = root.findViewById<TextView>(R.id.btn_save)
        val formRoomChips = root.findViewById<FlexboxLayout>(R.id.form_room_chips)
        val formCatChips = root.findViewById<FlexboxLayout>(R.id.form_cat_chips)
        val isEdit = device != null
        if (isEdit) {
            tvTitle.text = getString(R.string.device_form_title_edit)
            etName.setText(device.name)
            etBrand.setText(device.brand)
            etModel.setText(device.model)
            etSerial.setText(device.serial)
            // With no stored date, the label shows the expected format as a placeholder, while
            // formPurchaseDate stays blank.
            tvPurchaseDate.text = device.purchaseDate.ifBlank { "yyyy-MM-dd" }
            formPurchaseDate = device.purchaseDate
            // A warranty of zero or less leaves the field empty, and saving an empty field stores
            // 0 again.
            etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
            // A negative price means none was entered, so the field is left empty. A price of 12.5
            // shows as "12.50" in every locale, since saving parses it with toDoubleOrNull.
            etPrice.setText(if (device.price >= 0) String.format(Locale.US, "%.2f", device.price) else "")
            etNote.setText(device.note)
            formRoom = device.room
            formCategory = device.category
        } else {
            tvTitle.text = getString(R.string.registry_sheet_form_title_new)
            etName.setText("")
            etBrand.setText("")
            etModel.setText("")
            etSerial.setText("")
            tvPurchaseDate.text = "yyyy-MM-dd"
            formPurchaseDate = ""
            etWarranty.setText("")
            etPrice.setText("")
            etNote.setText("")
            formRoom = ""
            formCategory = ""
        }
        renderFormChips(formRoomChips, formCatChips)
        // Dismissing through formDialog runs the dismiss listener, which clears formDialog and
        // editingDevice.
        val dismissForm = { formDialog?.dismiss() }
        btnCollapse.setOnClickListener { dismissForm() }
        btnCancel.setOnClickListener { dismissForm() }
        layoutPurchaseDate.setOnClickListener { pickDate(tvPurchaseDate) }
        btnSave.setOnClickListener {
            // saveDevice calls the dismiss callback only after every check passes and the device
            // is stored.
            saveDevice(etName, etBrand, etModel, etSerial, etWarranty, etPrice, etNote) { dismissForm() }
        }
    }

    /**
     * Both chip groups are rebuilt on any tap so the selection highlight stays current. Tapping
     * the selected chip again clears it, which leaves a required value blank until another is
     * chosen.
     */
    private fun renderFormChips(formRoomChips: FlexboxLayout, formCatChips: FlexboxLayout) {
        formRoomChips.removeAllViews()
        TagRepository.getRooms().forEach { room ->
            formRoomChips.addView(makeFormChip(room, room == formRoom) { r ->
                formRoom = if (formRoom == r) "" else r
                renderFormChips(formRoomChips, formCatChips)
            })
        }
        formCatChips.removeAllViews()
        TagRepository.getCategories().forEach { cat ->
            formCatChips.addView(makeFormChip(cat, cat == formCategory) { c ->
                formCategory = if (formCategory == c) "" else c
                renderFormChips(formRoomChips, formCatChips)
            })
        }
    }

    /**
     * Gives the form chip the same gap margins as makeChip, applied to the FlexboxLayout params
     * that makeChip created.
     */
    private fun makeFormChip(text: String, selected: Boolean, onClick: (String) -> Unit): TextView =
        makeChip(text, selected, onClick).apply {
            layoutParams = (layoutParams as FlexboxLayout.LayoutParams).apply {
                setMargins(0, 0, resources.getDimensionPixelSize(R.dimen.chip_gap), resources.getDimensionPixelSize(R.dimen.chip_gap))
            }
        }

    /**
     * The picker opens on today's date unless formPurchaseDate parses as year-month-day. If
     * parsing fails partway, the exception is swallowed and any fields already set stay changed.
     */
    private fun pickDate(tvPurchaseDate: TextView) {
        val cal = Calendar.getInstance()
        if (formPurchaseDate.isNotBlank()) {
            try {
                val parts = formPurchaseDate.split("-")
                cal.set(Calendar.YEAR, parts[0].toInt())
                // Calendar months are zero-based, so a stored month of 1 becomes 0.
                cal.set(Calendar.MONTH, parts[1].toInt() - 1)
                cal.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
            } catch (_: Exception) {}
        }
        DatePickerDialog(
            requireContext(),
            { _, year, month, day ->
                formPurchaseDate = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
                tvPurchaseDate.text = formPurchaseDate
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * The checks run in order (name, then room, then category), and the first failure shows a
     * toast and returns with the form still open.
     */
    private fun saveDevice(
        etName: EditText, etBrand: EditText, etModel: EditText, etSerial: EditText,
        etWarranty: EditText, etPrice: EditText, etNote: EditText,
        onSuccess: () -> Unit
    ) {
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (formRoom.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_room_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (formCategory.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_category_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Edits go onto a copy of the edited device rather than the instance that findById
        // returned.
        val device = editingDevice?.copy() ?: Device()
        device.name = name
        device.brand = etBrand.text.toString().trim()
        device.model = etModel.text.toString().trim()
        device.serial = etSerial.text.toString().trim()
        device.purchaseDate = formPurchaseDate
        // Text that does not parse is not rejected: a warranty of "abc" is saved as 0, and a price
        // of "12,5" or an empty field is saved as -1.0, which bindFormSheet reads as no price.
        device.warrantyMonths = etWarranty.text.toString().toIntOrNull() ?: 0
        device.price = etPrice.text.toString().toDoubleOrNull() ?: -1.0
        device.note = etNote.text.toString().trim()
        device.room = formRoom
        device.category = formCategory
        // This must run before onSuccess, because dismissing the form clears editingDevice.
        if (editingDevice != null) DeviceRepository.update(device) else DeviceRepository.add(device)
        onSuccess()
        Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * The device is deleted only when the user confirms; the negative button just closes the
     * dialog.
     */
    private fun confirmDelete(device: Device) {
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

    /**
     * Does nothing if no device has that id.
     */
    fun openEditForm(deviceId: String) {
        val device = DeviceRepository.findById(deviceId) ?: return
        showForm(device)
    }

    fun applyPendingRoomFilter() = Unit

    /**
     * Sets the category filter from outside this screen and re-renders. The value is not checked
     * against the existing category tags.
     */
    fun applyCategoryFilter(category: String) {
        categoryFilter = category
        renderList()
    }

    /**
     * Selecting a device opens the same edit form that the edit action uses.
     */
    private fun openDetail(deviceId: String) {
        openEditForm(deviceId)
    }

    /**
     * A device is kept only if it passes all four filters. Search is a case-insensitive substring
     * match on name, brand, model or serial.
     */
    private fun renderList() {
        val all = DeviceRepository.getAll()
        val filtered = all.filter { d ->
            val matchesSearch = searchText.isBlank() ||
                d.name.contains(searchText, ignoreCase = true) || d.brand.contains(searchText, ignoreCase = true) ||
                d.model.contains(searchText, ignoreCase = true) || d.serial.contains(searchText, ignoreCase = true)
            val matchesRoom = roomFilter.isBlank() || d.room == roomFilter
            val matchesCategory = categoryFilter.isBlank() || d.category == categoryFilter
            val matchesWarranty = warrantyFilter == WarrantyRiskBucket.ALL || warrantyFilter.matches(d)
            matchesSearch && matchesRoom && matchesCategory && matchesWarranty
        }.sortedWith(compareBy({ it.daysUntilExpiry() ?: Long.MAX_VALUE }, { it.name }))
        adapter.submitGrouped(filtered)
        rvDevices.visibility = if (filtered.isNotEmpty()) View.VISIBLE else View.GONE
        cardEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // Shows the shown count against the total, so 3 of 10 devices reads "3 / 10".
        tvDeviceCount.text = "${filtered.size} / ${all.size}"
    }
}
