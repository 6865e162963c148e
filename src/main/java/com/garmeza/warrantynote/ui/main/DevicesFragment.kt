package com.garmeza.warrantynote.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader
import com.garmeza.warrantynote.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

/**
 * Device ledger page: covers list + search + filters + inline add/edit form + delete.
 *
 * Devices come from [DeviceRepository]; room and category tags come from [TagRepository].
 */
class DevicesFragment : Fragment() {

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var rvDevices: RecyclerView
    private lateinit var cardEmpty: MaterialCardView
    private lateinit var cardForm: MaterialCardView
    private lateinit var scrollView: NestedScrollView
    private lateinit var tvDeviceCount: TextView

    // Search + filter
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var chipRoomAll: TextView
    private lateinit var chipCatAll: TextView
    private lateinit var roomChips: FlexboxLayout
    private lateinit var catChips: FlexboxLayout

    // Form
    private lateinit var btnAddDevice: TextView
    private lateinit var tvFormTitle: TextView
    private lateinit var btnCollapse: TextView
    private lateinit var etName: EditText
    private lateinit var etBrand: EditText
    private lateinit var etModel: EditText
    private lateinit var etSerial: EditText
    private lateinit var layoutPurchaseDate: LinearLayout
    private lateinit var tvPurchaseDate: TextView
    private lateinit var etWarranty: EditText
    private lateinit var etPrice: EditText
    private lateinit var etNote: EditText
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView
    private lateinit var formRoomChips: FlexboxLayout
    private lateinit var formCatChips: FlexboxLayout

    // ── State ────────────────────────────────────────────────────────────────
    private lateinit var adapter: DeviceAdapter          // Device list adapter
    private var searchText = ""
    private var roomFilter = ""
    private var categoryFilter = ""
    private var formRoom = ""
    private var formCategory = ""
    private var editingDevice: Device? = null            // Currently edited device; null means new

    // Observer callback, invoked when device data changes
    private val dataObserver: () -> Unit = { renderList() }
    // Tag-change callback; re-renders filter chips and form chips
    private val tagObserver: () -> Unit = { renderFilterChips(); renderFormChips() }

    // Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // `attachToRoot` must be false because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Immersive backdrop + promo card for this tab.
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_devices,
            R.id.tab_promo_devices,
            R.drawable.img_tab_promo_devices,
            R.string.tab_promo_devices_title,
            R.string.tab_promo_devices_subtitle,
        )
        super.onViewCreated(view, savedInstanceState)

        // `bindViews` must run first because every `lateinit` view used below is assigned there.
        // `setupRecyclerView` must run before any `renderList`, since `renderList` reads the
        // `lateinit` adapter.
        bindViews(view)
        setupRecyclerView()
        setupSearch()
        renderList()
        renderFilterChips()
        renderFormChips()
        setupAddButton()
        setupFormButtons()
        setupDatePicker()
        renderList()
        renderFilterChips()
        renderFormChips()

        // Listen for device changes and tag changes
        DeviceRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
    }

    override fun onResume() {
        super.onResume()
        // Switch back to this page: refresh list and chips
        renderList()
        renderFilterChips()
        renderFormChips()
    }

    /**
     * Called externally to set the category filter and scroll to top of the list.
     */
    fun applyCategoryFilter(category: String) {
        // A blank category is ignored, so this cannot clear the category filter; the "all" chip is
        // the only way to clear it.
        if (category.isBlank()) return
        categoryFilter = category
        renderFilterChips()
        renderList()
        scrollView.smoothScrollTo(0, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // `unobserve` gets the same lambda instances stored in `dataObserver` and `tagObserver`.
        // Passing a fresh lambda here would not match the one registered, so the callback would
        // outlive the view.
        DeviceRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    // View binding
    private fun bindViews(v: View) {
        v.applyPageHeader(R.drawable.ic_tab_devices, R.string.devices_title, R.string.devices_subtitle)

        scrollView = v.findViewById(R.id.scroll_view)
        etSearch = v.findViewById(R.id.et_search)
        ivClearSearch = v.findViewById(R.id.iv_clear_search)
        chipRoomAll = v.findViewById(R.id.chip_room_all)
        chipCatAll = v.findViewById(R.id.chip_cat_all)
        roomChips = v.findViewById(R.id.room_chips)
        catChips = v.findViewById(R.id.category_chips)
        btnAddDevice = v.findViewById(R.id.btn_add_device)
        cardForm = v.findViewById(R.id.card_form)
        tvFormTitle = v.findViewById(R.id.tv_form_title)
        btnCollapse = v.findViewById(R.id.btn_collapse)
        etName = v.findViewById(R.id.et_name)
        etBrand = v.findViewById(R.id.et_brand)
        etModel = v.findViewById(R.id.et_model)
        etSerial = v.findViewById(R.id.et_serial)
        layoutPurchaseDate = v.findViewById(R.id.layout_purchase_date)
        tvPurchaseDate = v.findViewById(R.id.tv_purchase_date)
        etWarranty = v.findViewById(R.id.et_warranty)
        etPrice = v.findViewById(R.id.et_price)
        etNote = v.findViewById(R.id.et_note)
        btnCancel = v.findViewById(R.id.btn_cancel)
        btnSave = v.findViewById(R.id.btn_save)
        formRoomChips = v.findViewById(R.id.form_room_chips)
        formCatChips = v.findViewById(R.id.form_cat_chips)
        rvDevices = v.findViewById(R.id.rv_devices)
        cardEmpty = v.findViewById(R.id.card_empty)
        tvDeviceCount = v.findViewById(R.id.tv_device_count)
    }

    // ── RecyclerView
    /**
     * Initializes the adapter and layout manager.
     * The adapter receives an edit callback (opens the form) and a delete callback (shows confirm dialog).
     */
    private fun setupRecyclerView() {
        // The first callback opens the form in edit mode; the second asks for delete confirmation.
        adapter = DeviceAdapter(
            { device -> showForm(device) },
            { device -> confirmDelete(device) },
        )
        rvDevices.layoutManager = LinearLayoutManager(requireContext())
        rvDevices.adapter = adapter
    }

    // ── Search
    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null `Editable` is treated as an empty search.
                searchText = s?.toString() ?: ""
                // Toggle the clear button
                ivClearSearch.visibility = if (searchText.isNotEmpty()) View.VISIBLE else View.GONE
                renderList()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        ivClearSearch.setOnClickListener {
            // Setting the text to "" fires `afterTextChanged`, which resets `searchText`, hides
            // this button and re-renders the list.
            etSearch.setText("")
        }
    }

    // ── Filter chips
    /**
     * Dynamically renders filter chip rows.
     *
     * Room and category chip rows are rendered using a generic helper:
     * - First chip is "show all" (backed by the static TextView already in the layout) — clicking selects it and resets the filter.
     * - Remaining chips are inflated from the widget_filter_chip layout, one per item, backed by the dynamic TagRepository.
     */
    private fun renderFilterChips() {
        // ── Room filter chips
        renderDynamicChips(
            container = roomChips,
            preserveFirst = chipRoomAll,
            items = TagRepository.getRooms(),
            currentValue = roomFilter,
            onItemClick = { room ->
                roomFilter = room
                renderFilterChips()
                renderList()
            },
        )
        // First chip = show all
        chipRoomAll.setOnClickListener {
            // An empty `roomFilter` means no room restriction; re-rendering then highlights the
            // "all" chip.
            roomFilter = ""
            renderFilterChips()
            renderList()
        }

        // ── Category filter chips
        renderDynamicChips(
            container = catChips,
            preserveFirst = chipCatAll,
            items = TagRepository.getCategories(),
            currentValue = categoryFilter,
            onItemClick = { cat ->
                categoryFilter = cat
                renderFilterChips()
                renderList()
            },
        )
        chipCatAll.setOnClickListener {
            // An empty `categoryFilter` means no category restriction, which also highlights the
            // "all" chip.
            categoryFilter = ""
            renderFilterChips()
            renderList()
        }
    }

    /**
     * Generic: render a set of "scrollable single-select" chips in the container.
     *
     * Steps:
     * 1. Keep the first static TextView, remove all other dynamic chips
     * 2. Highlight the first chip (show-all) or the selected item
     * 3. Inflate widget_filter_chip for each item and append to container
     */
    private fun renderDynamicChips(
        container: FlexboxLayout,
        preserveFirst: TextView,
        items: List<String>,
        currentValue: String,
        onItemClick: (String) -> Unit,
    ) {
        // Clear previously added dynamic chips (keep first static view)
        while (container.childCount > 1) {
            container.removeViewAt(1)
        }

        // Update first chip (show all) visual
        val allSelected = currentValue.isEmpty()
        // An empty `currentValue` highlights the "all" chip. If `currentValue` is not among
        // `items`, no chip is highlighted.
        preserveFirst.setBackgroundResource(if (allSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
        preserveFirst.setTextColor(resources.getColor(
            if (allSelected) R.color.white else R.color.text_primary, null
        ))

        // Inflate dynamic chips
        val inflater = LayoutInflater.from(requireContext())
        items.forEach { item ->
            val view = inflater.inflate(R.layout.widget_filter_chip, container, false) as TextView
            view.text = item
            val selected = item == currentValue
            view.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            view.setTextColor(resources.getColor(
                if (selected) R.color.white else R.color.text_primary, null
            ))
            view.setOnClickListener { onItemClick(item) }
            container.addView(view)
        }
    }

    // ── Form chips
    /** Render room/category selector chips in the form, toggled with highlight. */
    private fun renderFormChips() {
        renderFormChipGroup(
            container = formRoomChips,
            items = TagRepository.getRooms(),
            currentValue = formRoom,
            onItemClick = { room ->
                formRoom = if (formRoom == room) "" else room
                renderFormChips()
            },
        )
        renderFormChipGroup(
            container = formCatChips,
            items = TagRepository.getCategories(),
            currentValue = formCategory,
            onItemClick = { cat ->
                formCategory = if (formCategory == cat) "" else cat
                renderFormChips()
            },
        )
    }

    /** Generic: render toggle chips for the form fields inside a container. */
    private fun renderFormChipGroup(
        container: FlexboxLayout,
        items: List<String>,
        currentValue: String,
        onItemClick: (String) -> Unit,
    ) {
        // Unlike the filter rows, form containers hold no static chip, so every child is removed
        // and rebuilt.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        items.forEach { item ->
            val view = inflater.inflate(R.layout.widget_filter_chip, container, false) as TextView
            view.text = item
            val selected = item == currentValue
            view.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            view.setTextColor(resources.getColor(
                if (selected) R.color.white else R.color.text_primary, null
            ))
            view.setOnClickListener { onItemClick(item) }
            container.addView(view)
        }
    }

    // Form buttons
    private fun setupAddButton() {
        btnAddDevice.setOnClickListener { showForm(null) }
    }

    private fun setupFormButtons() {
        btnCollapse.setOnClickListener { hideForm() }
        btnCancel.setOnClickListener { hideForm() }
        btnSave.setOnClickListener { submitForm() }
    }

    private fun setupDatePicker() {
        layoutPurchaseDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The dialog always opens on today's date, not on the date already shown in the field.
            DatePickerDialog(requireContext(), { _, year, month, day ->
                tvPurchaseDate.text = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
                // When a date is selected, switch text color from hint to primary
                tvPurchaseDate.setTextColor(resources.getColor(R.color.text_primary, null))
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    // Form show/hide
    /**
     * Show the inline add/edit form.
     * @param device The device to edit; null opens the "add new device" mode.
     */
    private fun showForm(device: Device?) {
        editingDevice = device
        if (device == null) {
            tvFormTitle.text = getString(R.string.device_form_title_new)
            // When adding new, inherit the current filter conditions
            formRoom = roomFilter
            formCategory = categoryFilter
            clearForm()
            // `clearForm()` resets `formRoom` and `formCategory` to empty, so the active filters
            // are copied in again after it. With room filter "Kitchen" and no category filter, a
            // new form starts with "Kitchen" selected and no category.
            formRoom = roomFilter
            formCategory = categoryFilter
            resetFormChips()
        } else {
            tvFormTitle.text = getString(R.string.device_form_title_edit)
            // Clearing first leaves no value from a previous form in a field that `fillForm` does
            // not set.
            clearForm()
            fillForm(device)
            // `fillForm` sets `formRoom` and `formCategory` but does not redraw chips, so they are
            // re-rendered here to show the stored selection.
            resetFormChips()
        }
        cardForm.visibility = View.VISIBLE
        // Wait for layout before smooth-scrolling to the form
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    private fun hideForm() {
        cardForm.visibility = View.GONE
        // Clearing `editingDevice` means the next save without an edit target goes through `add`.
        editingDevice = null
        clearForm()
    }

    /** Open the edit form for a device by ID. */
    fun openEditForm(deviceId: String) {
        // An id not found in the repository leaves the form and scroll position unchanged.
        val device = DeviceRepository.findById(deviceId) ?: return
        showForm(device)
        scrollView.post { scrollView.smoothScrollTo(0, cardForm.top) }
    }

    /**
     * Clear all form fields and selections, including formRoom / formCategory.
     */
    private fun clearForm() {
        etName.setText(""); etBrand.setText(""); etModel.setText("")
        etSerial.setText(""); tvPurchaseDate.setText("")
        // Dates are chooser-only inputs; reset hint color to avoid stale "selected date" look
        tvPurchaseDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etWarranty.setText(""); etPrice.setText(""); etNote.setText("")
        // `resetFormChips()` redraws the form chips so none stay highlighted after the selections
        // are emptied.
        formRoom = ""; formCategory = ""; resetFormChips()
    }

    /** Fill form fields with an existing device record (edit mode). */
    private fun fillForm(device: Device) {
        etName.setText(device.name)
        etBrand.setText(device.brand)
        etModel.setText(device.model)
        etSerial.setText(device.serial)
        tvPurchaseDate.setText(device.purchaseDate)
        // If purchase date exists in device data, show with primary text color
        tvPurchaseDate.setTextColor(
            if (device.purchaseDate.isNotBlank()) resources.getColor(R.color.text_primary, null)
            else resources.getColor(R.color.text_hint, null)
        )
        // Leave blank for invalid integers/floats (not set by user)
        etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
        // Formatted with two decimals in every locale, for example 12.5 shows as "12.50", so saving
        // parses it back with toDoubleOrNull.
        etPrice.setText(if (device.price >= 0) String.format(Locale.US, "%.2f", device.price) else "")
        etNote.setText(device.note)
        formRoom = device.room
        formCategory = device.category
    }

    private fun resetFormChips() {
        renderFormChips()
    }

    // Form submission (create / update)
    /**
     * Perform form validation, assemble a Device object, and call DeviceRepository.add or update.
     *
     * Validation order:
     * 1. Name must not be blank
     * 2. Room must be selected
     * 3. Category must be selected
     *
     * All failures show a Toast; a blank name also focuses the name field.
     */
    private fun submitForm() {
        val name = etName.text.toString().trim()
        // The name is trimmed before this check, so a name made only of spaces is rejected.
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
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

        val brand = etBrand.text.toString().trim()
        val model = etModel.text.toString().trim()
        val serial = etSerial.text.toString().trim()
        // This is either empty, a date written by the picker as yyyy-MM-dd, or the stored
        // `purchaseDate` loaded by `fillForm`.
        val purchaseDate = tvPurchaseDate.text.toString().trim()
        // Empty or non-numeric warranty is stored as 0, which `fillForm` shows as blank. For
        // example, "24" becomes 24 months and "abc" becomes 0.
        val warranty = etWarranty.text.toString().trim().toIntOrNull() ?: 0
        // Empty or non-numeric price is stored as -1.0. `fillForm` shows any negative price as an
        // empty field, so an unset price round-trips as blank. A price of 0 is kept and shown as
        // "0.00".
        val price = etPrice.text.toString().trim().toDoubleOrNull() ?: -1.0
        val note = etNote.text.toString().trim()

        // Edit mode reuses the edited record's id and `createdAt`, so `update` replaces that
        // record rather than creating a second one.
        val device = if (editingDevice != null) {
            // Edit mode: preserve ID + original creation time
            Device(
                id = editingDevice!!.id,
                name = name,
                brand = brand,
                model = model,
                serial = serial,
                purchaseDate = purchaseDate,
                warrantyMonths = warranty,
                room = formRoom,
                category = formCategory,
                price = price,
                note = note,
                createdAt = editingDevice!!.createdAt, // Preserve original creation time
            )
        } else {
            // Add mode: id and creation time use the model's defaults
            Device(
                name = name, brand = brand, model = model, serial = serial,
                purchaseDate = purchaseDate, warrantyMonths = warranty,
                room = formRoom, category = formCategory, price = price, note = note,
            )
        }

        // This branch reads `editingDevice` before `hideForm()` resets it to null. Moving
        // `hideForm()` above it would turn every edit into an add.
        if (editingDevice != null) {
            DeviceRepository.update(device)
        } else {
            DeviceRepository.add(device)
        }

        Toast.makeText(requireContext(), R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
        hideForm()
        renderList()
    }

    // Delete confirmation dialog
    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
                renderList()
            }
            .show()
    }

    // List rendering
    /**
     * Apply current search + room filter + category filter, update the RecyclerView and the empty state card.
     *
     * The empty-state card has two variants:
     * - No data at all
     * - Filters produce no match
     */
    private fun renderList() {
        val allDevices = DeviceRepository.getAll()

        // Search is case-insensitive over name, brand, model and serial only; note, room and
        // category are not searched. Room and category must match exactly. A blank value in any of
        // the three applies no restriction, so a search of "  " shows everything.
        val filtered = allDevices.filter { device ->
            val matchesSearch = searchText.isBlank()
                    || device.name.contains(searchText, ignoreCase = true)
                    || device.brand.contains(searchText, ignoreCase = true)
                    || device.model.contains(searchText, ignoreCase = true)
                    || device.serial.contains(searchText, ignoreCase = true)
            val matchesRoom = roomFilter.isBlank() || device.room == roomFilter
            val matchesCategory = categoryFilter.isBlank() || device.category == categoryFilter
            matchesSearch && matchesRoom && matchesCategory
        }

        adapter.submitList(filtered)

        val hasItems = filtered.isNotEmpty()
        rvDevices.visibility = if (hasItems) View.VISIBLE else View.GONE
        cardEmpty.visibility = if (hasItems) View.GONE else View.VISIBLE
        // Section title: every "0" in the template is replaced by the total device count
        tvDeviceCount.text = getString(R.string.devices_section_count).replace("0", allDevices.size.toString())

        // Empty state text depends on whether filters are active
        if (!hasItems && allDevices.isNotEmpty()) {
            // Currently filtering — no match
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text = getString(R.string.devices_empty_title_filtered)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text = getString(R.string.devices_empty_desc_filtered)
        } else {
            // This branch also runs when the list has items; the card is hidden then, so only its
            // text is refreshed.
            view?.findViewById<TextView>(R.id.tv_empty_title)?.text = getString(R.string.devices_empty_title)
            view?.findViewById<TextView>(R.id.tv_empty_desc)?.text = getString(R.string.devices_empty_desc)
        }
    }
}
