/*
 * Lists the devices whose warranty status is EXPIRING_SOON, nearest expiry first, with a count
 * line, and shows an empty-state card in place of the list when none match. onViewCreated sets up
 * the views and the adapter before it registers the repository callback, and onDestroyView removes
 * that callback, so renderList runs only while the views exist. The list is rebuilt on every
 * repository notification and on every resume. Editing is passed to MainActivity, which switches
 * to the devices tab, while deletion goes to the repository after a confirmation dialog.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.widget.applyPageHeader

class ExpiringSoonFragment : Fragment() {

    private lateinit var adapter: DeviceAdapter
    private lateinit var rvExpiring: RecyclerView
    private lateinit var cardExpiringEmpty: View
    private lateinit var tvExpiringCount: TextView
    private lateinit var btnBack: TextView

    /**
     * Kept in a field so the one instance passed to observe is the same instance later passed to
     * unobserve.
     */
    private val observerCallback: () -> Unit = { renderList() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_expiring_lanes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupRecyclerView()
        setupListeners()
        // Registered last: renderList reads the lateinit adapter and views, which throw if a
        // notification arrives before they are assigned.
        DeviceRepository.observe(observerCallback)
    }

    override fun onResume() {
        super.onResume()
        // Renders on each resume, the first display included, not only when the repository
        // notifies.
        renderList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observerCallback)
    }

    private fun bindViews(view: View) {
        view.applyPageHeader(
            R.drawable.ic_overview_shield,
            R.string.expiring_title,
            R.string.expiring_subtitle,
        )
        rvExpiring = view.findViewById(R.id.rv_expiring)
        cardExpiringEmpty = view.findViewById(R.id.card_expiring_empty)
        tvExpiringCount = view.findViewById(R.id.tv_expiring_count)
        btnBack = view.findViewById(R.id.btn_back)
    }

    private fun setupRecyclerView() {
        adapter = DeviceAdapter(
            onEdit = { navigateToEdit(it) },
            onDelete = { confirmDelete(it) },
        )
        rvExpiring.layoutManager = LinearLayoutManager(requireContext())
        rvExpiring.adapter = adapter
        rvExpiring.isNestedScrollingEnabled = false
    }

    private fun setupListeners() {
        // Goes through the back dispatcher, which pops the back-stack entry MainActivity adds when
        // it pushes this screen, and so shows the hidden tab again.
        btnBack.setOnClickListener {
            (activity as? MainActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun renderList() {
        // Devices with no day count sort last: day counts 10, null and 3 come out as 3, 10, null.
        val expiringSoon = DeviceRepository.getAll()
            .filter { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
            .sortedBy { it.daysUntilExpiry() ?: Long.MAX_VALUE }

        adapter.submitList(expiringSoon)
        tvExpiringCount.text = getString(R.string.expiring_section_count_fmt, expiringSoon.size)
        val isEmpty = expiringSoon.isEmpty()
        // Exactly one of the list and the empty card is shown at a time.
        rvExpiring.visibility = if (isEmpty) View.GONE else View.VISIBLE
        cardExpiringEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private fun navigateToEdit(device: Device) {
        (activity as? MainActivity)?.navigateToDevicesAndEdit(device.id)
    }

    private fun confirmDelete(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.device_dialog_delete_title)
            .setMessage(getString(R.string.device_dialog_delete_message, device.name))
            .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                DeviceRepository.delete(device.id)
            }
            .setNegativeButton(R.string.device_dialog_delete_cancel, null)
            .show()
    }
}
