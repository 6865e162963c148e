/*
 * A manual smoke run rather than an assertion test. start() looks up the launcher activity by
 * reflection from the package's launch intent and drains the main looper so dialogs shown from
 * posted work exist. It then walks each shown view tree through printTexts and composites the
 * activity and its dialogs into one bitmap. The roots list ties these together: printing and
 * drawing share it, and drawing treats its first entry as the activity.
 */
package com.garmeza.warrantynote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: boots the App of the manifest and its MAIN/LAUNCHER activity under Robolectric,
 * lets the main looper run, prints what the screen shows and writes target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
        // so the !! fails the run right here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        // Runs everything queued on the main looper, so dialogs shown from posted work are already
        // in ShadowDialog's list below.
        shadowOf(Looper.getMainLooper()).idle()

        println("== ${app.javaClass.name} started ${activityClass.name}")
        // The activity decor comes first and the showing dialogs follow; the drawing loop's
        // drop(1) relies on that order.
        val roots = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        roots.forEach { printTexts(it) }

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        roots.drop(1).forEach { dialog ->
            canvas.drawColor(Color.argb(110, 0, 0, 0))
            canvas.save()
            // Centres the dialog on the activity: a 1080x1920 decor and a 900x600 dialog give a
            // shift of (90, 660).
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            val state = when {
                // CompoundButton extends TextView, so it is tested first inside the TextView
                // branch, and its checked mark takes the place of the disabled marker.
                view is CompoundButton -> if (view.isChecked) " [x]" else " [ ]"
                !view.isEnabled -> " (disabled)"
                else -> ""
            }
            println("  ${view.text}$state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
