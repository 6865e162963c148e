/*
 * Exercises the profile tab of MainActivity and the space screen it opens, checking stats, tab
 * filters, dialogs, started intents, clipboard export and tag editing. openProfile() fills the
 * shared lateinit fields activity and root, so each test must call it, directly or through
 * openSpace(), before any helper that reads root. The helpers take the latest dialog from
 * ShadowDialog, and confirm() presses its positive button and then idles. Hub tiles are addressed
 * by index, so the tests rely on the grid order: theme, nickname, about, then space.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.TestSupport.deviceEndingIn
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.MMKVStore
import com.garmeza.warrantynote.util.PersonalizePrefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileAndSpaceTest {

    /**
     * Set only by openProfile(); reading either before that throws.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: View

    @Before
    fun setUp() = TestSupport.restartApp()

    private fun openProfile() {
        // TestSupport.openTab yields the activity and the tab's root view as a pair, stored for
        // the helpers below.
        TestSupport.openTab(R.id.tab_settings).let { activity = it.first; root = it.second }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Children of the grid are taken by position, so changing the tile order changes which tile
     * each test taps.
     */
    private fun hubTile(index: Int) = root.findViewById<GridLayout>(R.id.grid_quick_hub).getChildAt(index)
    private fun row(listId: Int, index: Int) = root.findViewById<ViewGroup>(listId).getChildAt(index)
    /**
     * Casts to the platform AlertDialog, so a latest dialog of another type makes the cast throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun statsAndRiskTilesCountAndEachTileFiltersTheDevicesTab() {
        // Warranties end in 10, 60, 70 and -1 days. The risk tiles expect 1 within 30 days, 2 for
        // the 60- and 70-day devices and 1 expired, so the 90-day tile does not repeat the 30-day
        // device.
        DeviceRepository.add(deviceEndingIn(10, "冰箱"))
        DeviceRepository.add(deviceEndingIn(60, "电视"))
        DeviceRepository.add(deviceEndingIn(70, "空调"))
        DeviceRepository.add(deviceEndingIn(-1, "音箱"))
        CareLogRepository.add(CareLog())
        RepairRepository.add(Repair())
        openProfile()
        // The fourth stat is compared with the current room count from TagRepository rather than a
        // fixed number.
        assertEquals(listOf("4", "1", "1", TagRepository.getRooms().size.toString()),
            listOf(R.id.stat_devices, R.id.stat_memos, R.id.stat_repairs, R.id.stat_wishes)
                .map { text(root.findViewById(it), R.id.tv_stat_value) })
        assertEquals(listOf("1", "2", "1"), listOf(R.id.tile_risk_30, R.id.tile_risk_90, R.id.tile_risk_expired)
            .map { text(root.findViewById(it), R.id.tv_tile_count) })

        // Tapping the 90-day tile switches to the devices tab with the 90-day warranty chip
        // checked, showing 2 of the 4 devices.
        root.findViewById<View>(R.id.tile_risk_90).performClick()
        TestSupport.idle()
        val devices = activity.supportFragmentManager.findFragmentByTag("tag_devices")!!.requireView()
        assertEquals(R.id.chip_warranty_90, devices.findViewById<ChipGroup>(R.id.chip_group_ledger_warranty).checkedChipId)
        assertEquals("2 / 4", text(devices, R.id.tv_device_count))
    }

    @Test
    fun themePickerStoresAndAppliesTheNightMode() {
        // Earlier tests leave their activities alive: keep AppCompat from recreating those.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        openProfile()
        try {
            // The theme picker opens at position 0; picking item 1 applies MODE_NIGHT_YES at once
            // and stores 1 under profile_theme.
            hubTile(0).performClick()
            assertEquals(0, dialog().listView.checkedItemPosition)
            shadowOf(dialog()).clickOnItem(1)
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            assertEquals(1, MMKVStore.getInt("profile_theme"))
            // a restarted app follows the system until its start applies the stored choice
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // Resetting to follow-system and then restarting checks that the stored choice is
            // applied again on start.
            TestSupport.restartApp()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            // The night mode is global, so it is reset even when an assertion fails, keeping it
            // out of later tests.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            TestSupport.idle()
        }
    }

    @Test
    fun nicknameDialogSavesTheNameAndABlankOneAsTheDefault() {
        openProfile()
        // The default nickname shows before any edit; saving a name updates the header, the tile
        // subtitle and PersonalizePrefs.
        assertEquals("守护者", text(root, R.id.tv_nickname))
        hubTile(1).performClick()
        val input = shadowOf(dialog()).view as EditText
        input.setText("阿福")
        confirm()
        assertEquals("阿福", text(root, R.id.tv_nickname))
        assertEquals("当前：阿福", text(hubTile(1), R.id.tv_hub_sub))
        assertEquals("阿福", PersonalizePrefs.getNickname())

        hubTile(1).performClick()
        (shadowOf(dialog()).view as EditText).setText("  ")
        confirm()
        assertEquals("守护者", text(root, R.id.tv_nickname))
    }

    @Test
    fun aboutAgreementAndContactRowsOpenTheirPages() {
        openProfile()
        hubTile(2).performClick()
        // nextStartedActivity takes the started intents in order, so each row's intent is read
        // right after its click.
        val about = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, about.component!!.className)
        assertEquals("关于我们", about.getStringExtra("extra_title"))

        // Agreement rows: index 0 opens the privacy page with the URL from resources, 1 the user
        // agreement and 2 a mail intent.
        row(R.id.ll_agreement_entries, 0).performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(activity.getString(R.string.privacy_policy_link), privacy.getStringExtra("extra_url"))
        assertEquals("隐私政策", privacy.getStringExtra("extra_title"))
        row(R.id.ll_agreement_entries, 1).performClick()
        assertEquals("用户协议", shadowOf(activity).nextStartedActivity.getStringExtra("extra_title"))

        row(R.id.ll_agreement_entries, 2).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail target is the contact subtitle string prefixed with mailto:.
        assertEquals("mailto:" + activity.getString(R.string.profile_action_contact_sub), mail.dataString)
    }

    @Test
    fun clearDataAsksThenEmptiesDevicesRepairsAndCareLogs() {
        DeviceRepository.add(deviceEndingIn(10, "冰箱"))
        RepairRepository.add(Repair())
        CareLogRepository.add(CareLog())
        TagRepository.addRoom("书房")
        openProfile()
        // The first danger row asks before clearing; the count is still 1 until confirm().
        row(R.id.ll_danger_entries, 0).performClick()
        assertEquals(1, DeviceRepository.countAll())
        confirm()
        assertEquals(listOf(0, 0, 0), listOf(DeviceRepository.countAll(), RepairRepository.getAll().size, CareLogRepository.count()))
        // Custom rooms survive the clear, and the stats show 0 afterwards without reopening the
        // tab.
        assertTrue("书房" in TagRepository.getRooms())
        assertEquals(listOf("0", "0", "0"), listOf(R.id.stat_devices, R.id.stat_memos, R.id.stat_repairs)
            .map { text(root.findViewById(it), R.id.tv_stat_value) })
    }

    @Test
    fun profileCountsRefreshWhenItsTabIsShownAgain() {
        openProfile()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // There is no idle between the switches: the counts must refresh as soon as the profile
        // tab is selected again, picking up the care log added while it was hidden.
        nav.selectedItemId = R.id.tab_repairs
        CareLogRepository.add(CareLog())
        nav.selectedItemId = R.id.tab_settings
        assertEquals("1", text(root.findViewById(R.id.stat_memos), R.id.tv_stat_value))
    }

    private fun openSpace(): View {
        openProfile()
        // Hub tile 3 opens SettingsFragment, and the single-visible check requires it to replace
        // the profile tab on screen.
        hubTile(3).performClick()
        TestSupport.idle()
        val space = activity.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(space is SettingsFragment)
        return space.requireView()
    }

    @Test
    fun spaceOpensOverTheProfileTabAndBackReturns() {
        val space = openSpace()
        // Expected texts for a fresh app, including zero days online and a zero streak.
        assertEquals("我的空间", text(hubTile(3), R.id.tv_hub_title))
        assertEquals("家居质保册", text(space, R.id.tv_about_block_app_name))
        assertEquals("版本 1.0", text(space, R.id.tv_about_block_version))
        assertEquals("温暖小家", text(space, R.id.tv_about_version))
        assertEquals("上线 0 天 · 连续 0 天", text(space, R.id.tv_about_desc))
        // Back leaves the space screen and returns to ProfileLiteFragment.
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.idle()
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is ProfileLiteFragment)
    }

    @Test
    fun spaceEditsTheNicknameAndItsCapsulesToastTheirCounts() {
        DeviceRepository.add(deviceEndingIn(10, "冰箱"))
        DeviceRepository.add(deviceEndingIn(300, "电视"))
        val space = openSpace()
        // Tapping the name on the space screen opens the nickname dialog; after Back, the new name
        // shows on the profile tab and its hub tile.
        space.findViewById<View>(R.id.tv_about_app_name).performClick()
        (shadowOf(dialog()).view as EditText).setText("小满")
        confirm()
        assertEquals("小满", text(space, R.id.tv_about_app_name))
        assertEquals("小满", PersonalizePrefs.getNickname())

        val capsules = space.findViewById<ViewGroup>(R.id.stat_capsules_container)
        // Nine capsules. With devices at 10 and 300 days the first expects a count of 1. A long
        // press toasts a capsule's count: index 2 reports 1 device, and index 6 reports the care
        // log total, 0 here.
        assertEquals(9, capsules.childCount)
        assertEquals("在保", text(capsules.getChildAt(0), R.id.tv_capsule_label))
        assertEquals("1", text(capsules.getChildAt(0), R.id.tv_capsule_count))
        capsules.getChildAt(2).performLongClick()
        assertEquals("1 台设备", TestSupport.lastToast())
        capsules.getChildAt(6).performLongClick()
        assertEquals("共 0 条养护记录", TestSupport.lastToast())
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.idle()
        assertEquals("小满", text(root, R.id.tv_nickname))
        assertEquals("当前：小满", text(hubTile(1), R.id.tv_hub_sub))
    }

    @Test
    fun spaceAddsAndRemovesCustomTagsButNotDefaults() {
        val space = openSpace()
        val rooms = space.findViewById<ViewGroup>(R.id.flex_rooms)
        val defaults = rooms.childCount
        val input = space.findViewById<EditText>(R.id.et_room_input)
        val add = space.findViewById<View>(R.id.btn_room_add)
        // Blank input is rejected with a toast, while padded input is accepted; the later plain
        // entry of the same name is then refused as a duplicate.
        input.setText("   ")
        add.performClick()
        assertEquals("请输入名称", TestSupport.lastToast())
        input.setText(" 书房 ")
        add.performClick()
        assertEquals("已添加房间", TestSupport.lastToast())
        // A successful add clears the field and appends one chip.
        assertEquals("", input.text.toString())
        assertEquals(defaults + 1, rooms.childCount)
        input.setText("书房")
        add.performClick()
        assertEquals("房间已存在或超过 12 个字", TestSupport.lastToast())

        val categoryInput = space.findViewById<EditText>(R.id.et_category_input)
        categoryInput.setText("工具")
        // Categories can also be added through the IME done action, without a button.
        categoryInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        assertTrue("工具" in TagRepository.getCategories())

        // Index 0 is a default room whose close does nothing; the custom room, appended at index
        // defaults, is removed on close, both as a chip and from TagRepository.
        rooms.getChildAt(0).findViewById<View>(R.id.iv_chip_close).performClick()
        assertEquals(defaults + 1, rooms.childCount)
        rooms.getChildAt(defaults).findViewById<View>(R.id.iv_chip_close).performClick()
        assertEquals(defaults, rooms.childCount)
        assertFalse("书房" in TagRepository.getRooms())
    }

    @Test
    fun spaceExportsToTheClipboardAndClearsEverythingBackToDefaultTags() {
        DeviceRepository.add(deviceEndingIn(10, "冰箱"))
        TagRepository.addCategory("工具")
        val space = openSpace()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Export writes the same text to the clipboard and to the preview, listing the device as
        // [1] with its name.
        space.findViewById<View>(R.id.btn_export).performClick()
        assertEquals("已导出到剪贴板", TestSupport.lastToast())
        val exported = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(exported.contains("[1] 冰箱"))
        assertEquals(exported, text(space, R.id.tv_export_preview))
        // The clipboard is overwritten first, so the copy button is shown to put the export back
        // rather than leaving the old clip.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("x", "x"))
        space.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("已复制到剪贴板", TestSupport.lastToast())
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("[1] 冰箱"))

        // Clearing from the space screen asks first, then removes the devices and the custom
        // category and toasts that it is done.
        space.findViewById<View>(R.id.btn_clear).performClick()
        confirm()
        assertEquals(0, DeviceRepository.countAll())
        assertFalse("工具" in TagRepository.getCategories())
        assertEquals("已清空", TestSupport.lastToast())
    }
}
