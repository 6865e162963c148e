/*
 * Follows the first-run path through the UI. SplashActivity shows a consent dialog until
 * PrivacyPrefs records agreement, then hands over to OnboardingActivity until OnboardingPrefs is
 * completed. Only then does it count down to MainActivity, while WebViewActivity shows the policy
 * pages. Every test starts from TestSupport.restartApp and reads navigation through Robolectric
 * shadows. nextStartedActivity removes the intent it returns, so a later null means no second
 * activity was started.
 */
package com.garmeza.warrantynote.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.onboarding.OnboardingActivity
import com.garmeza.warrantynote.ui.splash.SplashActivity
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.OnboardingPrefs
import com.garmeza.warrantynote.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    /**
     * Idling lets the splash show its dialog from posted work; the latest shown dialog is taken as
     * the consent dialog.
     */
    private fun splashWithDialog(): Pair<SplashActivity, android.app.Dialog> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idle()
        return splash to ShadowDialog.getLatestDialog()
    }

    @Test
    fun agreeingStoresConsentAndOpensTheGuide() {
        val (splash, dialog) = splashWithDialog()
        // While consent is pending, the splash keeps its skip countdown hidden.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.tv_skip).visibility)
        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        // Ticking the box alone stores nothing; only the agree button records consent.
        assertFalse(PrivacyPrefs.isAgreed())
        agree.performClick()

        assertTrue(PrivacyPrefs.isAgreed())
        assertFalse(dialog.isShowing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
        // Agreeing closes the dialog, opens the guide and finishes the splash, so back cannot
        // return to it.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun disagreeingClosesTheAppAndStoresNothing() {
        val (splash, dialog) = splashWithDialog()
        dialog.findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed())
        // Disagreeing finishes the splash, starts no activity and leaves consent unset.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun privacyLinksOpenTheirPagesWithTitles() {
        val (splash, dialog) = splashWithDialog()
        // Each link opens WebViewActivity with extra_url and extra_title, and the dialog stays up
        // so consent is still pending on return.
        dialog.findViewById<View>(R.id.tv_privacy_policy).performClick()
        val privacy = shadowOf(splash).nextStartedActivity
        dialog.findViewById<View>(R.id.tv_user_agreement).performClick()
        val agreement = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, privacy.component!!.className)
        assertTrue(privacy.getStringExtra("extra_url")!!.endsWith("/privacy"))
        assertEquals("隐私政策", privacy.getStringExtra("extra_title"))
        assertTrue(agreement.getStringExtra("extra_url")!!.endsWith("/user"))
        assertEquals("用户协议", agreement.getStringExtra("extra_title"))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun guideStepsThroughFourPagesAndFinishesBackToSplash() {
        // Consent is stored first so the guide is tested on its own.
        PrivacyPrefs.markAgreed()
        val guide = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager2>(R.id.onboard_pager)
        val next = guide.findViewById<TextView>(R.id.btn_onboard_next)
        val skip = guide.findViewById<TextView>(R.id.btn_onboard_skip)
        val dots = guide.findViewById<LinearLayout>(R.id.onboard_dots)
        assertEquals(4, dots.childCount)
        // Reads which drawable resource each dot's background was made from, telling active from
        // inactive.
        fun dot(i: Int) = shadowOf(dots.getChildAt(i).background).createdFromResId
        assertEquals(R.drawable.bg_onboard_dot_active, dot(0))
        // Each next tap moves one page; idling lets the pager's page callback run, which moves the
        // active dot and clears the previous one.
        for (page in 1..3) {
            next.performClick()
            TestSupport.idle()
            assertEquals(page, pager.currentItem)
            assertEquals(R.drawable.bg_onboard_dot_active, dot(page))
            assertEquals(R.drawable.bg_onboard_dot_inactive, dot(page - 1))
        }
        // The last page changes the next label and hides skip, but completion is stored only by
        // the final tap.
        assertEquals("开始使用", next.text.toString())
        assertEquals(View.GONE, skip.visibility)
        assertFalse(OnboardingPrefs.isCompleted())

        next.performClick()
        assertTrue(OnboardingPrefs.isCompleted())
        assertTrue(guide.isFinishing)
        val back = shadowOf(guide).nextStartedActivity
        // Finishing returns to the splash instead of MainActivity, so the splash decides where to
        // go next.
        assertEquals(SplashActivity::class.java.name, back.component!!.className)
    }

    @Test
    fun skipAndBackBothFinishTheGuide() {
        val skipped = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals("下一步", skipped.findViewById<TextView>(R.id.btn_onboard_next).text.toString())
        skipped.findViewById<View>(R.id.btn_onboard_skip).performClick()
        assertTrue(skipped.isFinishing)
        // Skip marks the guide completed just as the final tap does.
        assertTrue(OnboardingPrefs.isCompleted())

        // Cleared so the completed flag checked after back is set by back itself, not left from
        // skip.
        OnboardingPrefs.reset()
        val backed = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        backed.onBackPressed()
        assertTrue(backed.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())
        assertEquals(SplashActivity::class.java.name,
            shadowOf(backed).nextStartedActivity.component!!.className)
    }

    @Test
    fun returningUserSeesCountdownThenMainOpensOnce() {
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val skip = splash.findViewById<TextView>(R.id.tv_skip)
        assertEquals(View.VISIBLE, skip.visibility)
        // The label starts at 3 and drops by one each second of looper time.
        assertEquals("跳过 3", skip.text.toString())
        TestSupport.advance(1)
        assertEquals("跳过 2", skip.text.toString())
        TestSupport.advance(1)
        assertEquals("跳过 1", skip.text.toString())
        // After 4 seconds in all the countdown has run out: MainActivity is started and the splash
        // is finishing.
        TestSupport.advance(2)
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name,
            shadowOf(splash).nextStartedActivity.component!!.className)
        skip.performClick()
        // A skip tap after the countdown starts nothing more, so main is opened only once.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun skipOpensMainOnceAndStopsTheTimer() {
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.tv_skip).performClick()
        // Advancing past the full countdown after a skip yields just one start, so skip stops the
        // timer.
        TestSupport.advance(4)
        assertEquals(MainActivity::class.java.name,
            shadowOf(splash).nextStartedActivity.component!!.className)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun agreedUserWhoSkippedNothingGoesToTheGuide() {
        PrivacyPrefs.markAgreed()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With consent stored but the guide never completed, setup starts the guide at once, and
        // no countdown fires later.
        assertEquals(OnboardingActivity::class.java.name,
            shadowOf(splash).nextStartedActivity.component!!.className)
        TestSupport.advance(4)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /**
     * Builds WebViewActivity with the same extras the consent links send.
     */
    private fun web(url: String, title: String) = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(TestSupport.app, WebViewActivity::class.java)
            .putExtra("extra_url", url).putExtra("extra_title", title),
    ).setup().get()

    @Test
    fun webPageShowsTitleLoadsUrlAndBackStepsHistoryFirst() {
        val page = web("https://example.test/a", "用户协议")
        assertEquals("用户协议", page.findViewById<TextView>(R.id.tv_title).text.toString())
        val webView = page.findViewById<WebView>(R.id.web_view)
        assertEquals("https://example.test/a", shadowOf(webView).lastLoadedUrl)

        // With history available, the back key steps the page back once and leaves the activity
        // open.
        shadowOf(webView).setCanGoBack(true)
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.isFinishing)

        val untitled = web("https://example.test/b", "")
        // An empty title is replaced by a default title.
        assertEquals("网页", untitled.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun blankUrlClosesTheWebPageAtOnce() {
        // A URL that is only spaces counts as blank, so the page finishes during setup.
        assertTrue(web("  ", "x").isFinishing)
    }
}
