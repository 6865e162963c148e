/*
 * Checks how the manifest launches the app: the application object is App, the launcher activity
 * is SplashActivity, and a first launch shows the consent dialog. Its agree button is disabled
 * until the checkbox is ticked. The splash is built from a copy of the launch intent, as a tap on
 * the app icon would deliver it, and idled so the dialog shown from posted work exists before it
 * is read.
 */
package com.garmeza.warrantynote.ui

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import com.garmeza.warrantynote.App
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    @Test
    fun firstLaunchRunsAppAndSplashAndShowsPrivacyGuideWithAgreeDisabled() {
        val app = TestSupport.app
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        Robolectric.buildActivity(SplashActivity::class.java, Intent(launch)).setup()
        TestSupport.idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)
    }
}
