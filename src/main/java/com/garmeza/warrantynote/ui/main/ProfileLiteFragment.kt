/*
 * Builds a profile tab that shows item counts from the device, care-log, repair and tag
 * repositories, three warranty-risk tiles, a header with the nickname and days since first launch,
 * and cards of actions. The counts, tiles and header are redrawn together from three places: the
 * device observer, onResume, and onHiddenChanged when the tab is shown again. The quick hub,
 * agreement and danger cards are built from code by inflating rows and tiles into emptied
 * containers, so each can be rebuilt without duplicates. Nickname, theme index and first-launch
 * time are read from and written to shared stores, and the companion lets app startup reapply the
 * stored theme.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyRiskBucket
import com.garmeza.warrantynote.data.model.WarrantyRiskStats
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.MMKVStore
import com.garmeza.warrantynote.util.PersonalizePrefs
import com.garmeza.warrantynote.util.TabDecorBinding

class ProfileLiteFragment : Fragment() {

    private lateinit var tvNickname: TextView
    private lateinit var tvDaysBadge: TextView

    /**
     * The lambda is kept in a field so the same instance passed to observe can later be passed to
     * unobserve; the null check on view skips the redraw when no view exists.
     */
    private val deviceObserver: () -> Unit = {
        refreshHeader()
        view?.let {
            renderStatGrid(it)
            renderRiskTiles(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile_lite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabDecorBinding.bindTabImmersive(
            this, view,
            R.drawable.bg_tab_settings, R.id.tab_promo_settings,
            R.drawable.img_tab_promo_settings,
            R.string.tab_promo_settings_title,
            R.string.tab_promo_settings_subtitle
        )

        // Both header views must be assigned before refreshHeader runs, since reading an unset
        // lateinit property throws.
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvDaysBadge = view.findViewById(R.id.tv_days_badge)

        renderStatGrid(view)
        renderRiskTiles(view)
        renderQuickEntries(view)
        renderAgreementEntries(view)
        renderDangerEntries(view)
        // Registered after the first render, so the observer only handles later device changes;
        // refreshHeader then fills the header for the first time.
        DeviceRepository.observe(deviceObserver)
        refreshHeader()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistered together with the view, so device changes stop redrawing a layout that no
        // longer exists.
        DeviceRepository.unobserve(deviceObserver)
    }

    override fun onResume() {
        super.onResume()
        // Only device changes are observed, so counts from the other repositories and the day
        // badge are refreshed when the screen resumes.
        refreshHeader()
        view?.let {
            renderStatGrid(it)
            renderRiskTiles(it)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // MainActivity hides and shows its tabs and the screens pushed over them, so a return to
        // this tab arrives here rather than in onResume. The hub shows the nickname too.
        if (!hidden) {
            deviceObserver()
            view?.let { renderQuickEntries(it) }
        }
    }

    // ────────────────────────── STATS GRID ──────────────────────────

    private fun renderStatGrid(root: View) {
        // Each cell shows the size of a full list from its repository, so the count is the number
        // of stored entries; the fourth cell counts the rooms from TagRepository.
        bindStatCell(root.findViewById(R.id.stat_devices), DeviceRepository.getAll().size.toString(),
            getString(R.string.profile_stat_devices))
        bindStatCell(root.findViewById(R.id.stat_memos), CareLogRepository.getAll().size.toString(),
            getString(R.string.profile_stat_memos))
        bindStatCell(root.findViewById(R.id.stat_repairs), RepairRepository.getAll().size.toString(),
            getString(R.string.profile_stat_repairs))
        bindStatCell(root.findViewById(R.id.stat_wishes), TagRepository.getRooms().size.toString(),
            getString(R.string.profile_stat_wishes))
    }

    private fun bindStatCell(cell: View, value: String, label: String) {
        cell.findViewById<TextView>(R.id.tv_stat_value).text = value
        cell.findViewById<TextView>(R.id.tv_stat_label).text = label
    }

    // ────────────────────────── 3 RISK TILES ──────────────────────────

    private fun renderRiskTiles(root: View) {
        val devices = DeviceRepository.getAll()
        // All three counts come from the same device list, so the tiles agree with each other
        // within one render.
        bindRiskTile(root.findViewById(R.id.tile_risk_30),
            WarrantyRiskStats.countWithin30(devices),
            getString(R.string.archive_risk_within_30_title),
            WarrantyRiskBucket.WITHIN_30)
        bindRiskTile(root.findViewById(R.id.tile_risk_90),
            WarrantyRiskStats.countWithin90(devices),
            getString(R.string.archive_risk_within_90_title),
            WarrantyRiskBucket.WITHIN_90)
        bindRiskTile(root.findViewById(R.id.tile_risk_expired),
            WarrantyRiskStats.countExpired(devices),
            getString(R.string.archive_risk_expired_title),
            WarrantyRiskBucket.EXPIRED)
    }

    private fun bindRiskTile(
        tileRoot: View, count: Int, label: String, bucket: WarrantyRiskBucket
    ) {
        tileRoot.findViewById<TextView>(R.id.tv_tile_count).text = count.toString()
        tileRoot.findViewById<TextView>(R.id.tv_tile_label).text = label
        // The listener is replaced on every render with the tile's own bucket; if the host is not
        // MainActivity, the tap does nothing.
        tileRoot.setOnClickListener {
            (activity as? MainActivity)?.navigateToCabinetWithWarrantyFilter(bucket)
        }
    }

    // ────────────────────────── HEADER ──────────────────────────

    private fun refreshHeader() {
        val nick = PersonalizePrefs.getNickname()
        tvNickname.text = nick

        // A stored value of 0 means no first launch has been recorded yet, so the first header
        // refresh records the current time and shows day 1.
        val firstTs = MMKVStore.getLong(KEY_FIRST_LAUNCH, 0L)
        val days = if (firstTs == 0L) {
            MMKVStore.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
            1
        } else {
            val diff = System.currentTimeMillis() - firstTs
            // Whole days are counted by integer division and then one is added, so the launch day
            // is day 1; for example, 36 hours later the difference is 129,600,000 ms, which
            // divides to 1, giving day 2.
            1 + (diff / 86_400_000L).toInt()
        }
        tvDaysBadge.text = getString(R.string.profile_header_days_fmt, days)
    }

    // ────────────────────────── QUICK HUB ──────────────────────────

    private var hubTileIndex = 0

    private fun renderQuickEntries(root: View) {
        val grid = root.findViewById<GridLayout>(R.id.grid_quick_hub)
        // Clearing the grid and resetting the index together lets a rebuild place tiles from the
        // first cell again instead of after the old ones.
        grid.removeAllViews()
        hubTileIndex = 0

        addHubTile(grid, R.drawable.ic_settings_gear,
            getString(R.string.profile_action_theme),
            getString(R.string.profile_action_theme_sub)) { showThemePicker() }

        // The subtitle includes the current nickname, which is why the hub is rebuilt after the
        // nickname is saved and when the tab is shown again.
        addHubTile(grid, R.drawable.ic_edit,
            getString(R.string.profile_action_nickname),
            getString(R.string.profile_action_nickname_sub,
                PersonalizePrefs.getNickname())) {
            showNicknameDialog()
        }

        addHubTile(grid, R.drawable.ic_tab_settings,
            getString(R.string.profile_action_about),
            getString(R.string.profile_action_about_sub)) {
            WebViewActivity.start(requireContext(),
                getString(R.string.user_agreement_link),
                getString(R.string.profile_action_about))
        }

        addHubTile(grid, R.drawable.ic_tab_settings,
            getString(R.string.space_title),
            getString(R.string.settings_subtitle)) {
            (activity as? MainActivity)?.navigateToSpace()
        }
    }

    private fun addHubTile(
        grid: GridLayout, @DrawableRes iconRes: Int,
        title: String, sub: String, onClick: () -> Unit
    ) {
        val tile = layoutInflater.inflate(R.layout.item_profile_hub_tile, grid, false)
        tile.findViewById<ImageView>(R.id.iv_hub_icon)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), iconRes))
        tile.findViewById<TextView>(R.id.tv_hub_title).text = title
        tile.findViewById<TextView>(R.id.tv_hub_sub).text = sub
        tile.setOnClickListener { onClick() }

        // Half the gutter goes on each side of every tile, so two neighbouring tiles are one full
        // gutter apart.
        val gutter = resources.getDimensionPixelSize(R.dimen.profile_grid_gutter) / 2
        // Tiles fill two columns row by row: index 0 goes to row 0, column 0; index 1 to row 0,
        // column 1; index 2 to row 1, column 0; index 3 to row 1, column 1.
        val row = hubTileIndex / 2
        val col = hubTileIndex % 2
        hubTileIndex++
        val lp = GridLayout.LayoutParams().apply {
            // Zero width with a column weight of 1 lets the two columns share the grid's width
            // equally rather than sizing to their content.
            width = 0
            height = GridLayout.LayoutParams.WRAP_CONTENT
            columnSpec = GridLayout.spec(col, 1f)
            rowSpec = GridLayout.spec(row)
            setGravity(Gravity.FILL)
            setMargins(gutter, gutter, gutter, gutter)
        }
        tile.layoutParams = lp
        grid.addView(tile)
    }

    // ────────────────────────── AGREEMENT CARD ──────────────────────────

    private fun renderAgreementEntries(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.ll_agreement_entries)
        container.removeAllViews()
        addRow(container,
            getString(R.string.privacy_policy_title),
            getString(R.string.webview_default_title), isLast = false) {
            WebViewActivity.start(requireContext(),
                getString(R.string.privacy_policy_link),
                getString(R.string.privacy_policy_title))
        }
        addRow(container,
            getString(R.string.user_agreement_title),
            getString(R.string.webview_default_title), isLast = false) {
            WebViewActivity.start(requireContext(),
                getString(R.string.user_agreement_link),
                getString(R.string.user_agreement_title))
        }
        addRow(container,
            getString(R.string.profile_action_contact),
            getString(R.string.profile_action_contact_sub), isLast = true) {
            try {
                // The contact subtitle string doubles as the mail address in the mailto URI.
                val intent = Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:${getString(R.string.profile_action_contact_sub)}"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(requireContext(),
                    R.string.profile_action_contact_sub, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ────────────────────────── DANGER CARD ──────────────────────────

    private fun renderDangerEntries(root: View) {
        val container = root.findViewById<LinearLayout>(R.id.ll_danger_entries)
        // Emptied first, like the other cards, so calling this again does not add a second row.
        container.removeAllViews()
        addRow(container,
            getString(R.string.profile_action_clear),
            getString(R.string.profile_action_clear_sub), isLast = true) {
            showClearDialog()
        }
    }

    private fun addRow(
        container: LinearLayout,
        title: String,
        sub: String,
        isLast: Boolean,
        onClick: () -> Unit
    ) {
        val inflater = LayoutInflater.from(requireContext())
        val row = inflater.inflate(R.layout.item_profile_row, container, false)
        row.findViewById<TextView>(R.id.tv_row_title).text = title
        row.findViewById<TextView>(R.id.tv_row_sub).text = sub
        // Only the row marked last hides its divider, so the card does not end with a line under
        // its final row.
        row.findViewById<View>(R.id.row_divider).visibility = if (isLast) View.GONE else View.VISIBLE
        row.setOnClickListener { onClick() }
        container.addView(row)
    }

    // ────────────────────────── DIALOGS ──────────────────────────

    private fun showThemePicker() {
        // The array order sets the stored index: 0 is light, 1 is dark and 2 is system, matching
        // the branches in applyTheme.
        val items = arrayOf<CharSequence>(getString(R.string.theme_light),
            getString(R.string.theme_dark), getString(R.string.theme_system))
        // The stored index marks the checked item; with nothing stored, the first item is checked.
        val current = MMKVStore.getInt(KEY_THEME, 0)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_action_theme)
            .setSingleChoiceItems(items, current) { dialog, which ->
                MMKVStore.putInt(KEY_THEME, which)
                // The choice is saved before it is applied, so applyStoredTheme picks up the same
                // index on the next start.
                applyTheme(which)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showNicknameDialog() {
        val ctx = requireContext()
        // Sixteen density-independent pixels converted to pixels; for example, at density 2.0 the
        // padding is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val edit = EditText(ctx).apply {
            hint = ctx.getString(R.string.space_nickname_default)
            inputType = InputType.TYPE_CLASS_TEXT
            setText(PersonalizePrefs.getNickname())
            // Moves the cursor to the end of the prefilled nickname.
            setSelection(text.length)
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.profile_action_nickname)
            .setView(edit)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val v = edit.text.toString().trim()
                // Input is trimmed, and a blank result stores the default header name string
                // instead, so the stored nickname is never empty.
                PersonalizePrefs.setNickname(v.ifBlank { ctx.getString(R.string.profile_header_name) })
                Toast.makeText(ctx, R.string.common_save,
                    Toast.LENGTH_SHORT).show()
                // Both the header and the hub tile show the nickname, so both are redrawn after
                // saving.
                refreshHeader()
                renderQuickEntries(requireView())
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showClearDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_dialog_clear_title)
            .setMessage(R.string.settings_dialog_clear_message)
            .setPositiveButton(R.string.settings_action_clear) { _, _ ->
                RepairRepository.clearAll()
                CareLogRepository.clearAll()
                // Cleared last: its observer redraws the grid, which must find the others empty.
                DeviceRepository.clearAll()
                Toast.makeText(requireContext(),
                    R.string.settings_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    companion object {
        private const val KEY_NICKNAME = "profile_nickname"
        private const val KEY_THEME = "profile_theme"
        private const val KEY_FIRST_LAUNCH = "profile_first_launch_ts"

        /** Applies the picker's stored choice when the app starts; with none, nothing changes. */
        fun applyStoredTheme() {
            // A check for the key comes first, so an install where the picker was never used keeps
            // whatever night mode was already set.
            if (MMKVStore.contains(KEY_THEME)) applyTheme(MMKVStore.getInt(KEY_THEME, 0))
        }

        /**
         * Shared by the picker and applyStoredTheme; any index other than 0 or 1 falls back to
         * following the system setting.
         */
        private fun applyTheme(which: Int) {
            // AppCompat applies the default night mode across the whole app, not only to this
            // screen.
            AppCompatDelegate.setDefaultNightMode(when (which) {
                0 -> AppCompatDelegate.MODE_NIGHT_NO
                1 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })
        }
    }
}
