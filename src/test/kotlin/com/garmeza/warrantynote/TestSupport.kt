package com.garmeza.warrantynote

import android.os.Looper
import android.view.View
import com.garmeza.warrantynote.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * Robolectric keeps one class loader for many tests, so the repository objects outlive each
 * test's App while its storage does not. These helpers give every test a fresh start and let a
 * test restart the app over the storage it left.
 */
object TestSupport {
    private val repositories = listOf(DeviceRepository, RepairRepository, CareLogRepository, TagRepository)

    val app get() = RuntimeEnvironment.getApplication()

    /** Forgets what the repositories hold in memory, then runs App.onCreate again over storage. */
    fun restartApp() {
        repositories.forEach { repo ->
            repo.javaClass.declaredFields.forEach { field ->
                field.isAccessible = true
                when (val value = field.get(repo)) {
                    is MutableList<*> -> value.clear()
                    is Boolean -> if (field.name == "initialized") field.setBoolean(repo, false)
                }
            }
        }
        app.onCreate()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Starts the main window and taps a tab of the bottom bar; gives the tab's view. */
    fun openTab(tabId: Int): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tabId
        idle()
        return activity to activity.supportFragmentManager.fragments.single { it.isVisible }.requireView()
    }

    /** The view of one list row, bound by the list's own adapter. */
    fun RecyclerView.row(position: Int): View {
        val adapter = adapter!!
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /** yyyy-MM-dd of today moved by the given days and months. */
    fun date(days: Int = 0, months: Int = 0): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); add(Calendar.MONTH, months) }.time)

    /** A device whose 12-month warranty ends the given number of days from today. */
    fun deviceEndingIn(days: Int, name: String, room: String = "客厅", category: String = "大家电") =
        Device(name = name, purchaseDate = date(days, -12), warrantyMonths = 12, room = room, category = category)
}
