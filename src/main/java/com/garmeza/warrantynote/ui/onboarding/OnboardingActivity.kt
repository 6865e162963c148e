/*
 * Shows a ViewPager2 walkthrough built from `pages`, with one dot per page and Next/Skip buttons
 * kept in step with the selected page through `updateFooter`. `setupDots` must run before
 * `updateFooter`, because `updateFooter` only recolors dots already in `dotViews` and creates
 * none. Skip, Next on the last page and Back all end in `finishOnboarding`.
 */
package com.garmeza.warrantynote.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.splash.SplashActivity
import com.garmeza.warrantynote.util.OnboardingPrefs

/**
 * 首次启动引导页（4 页），完成后写入 [OnboardingPrefs] 并进入开屏页。
 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var dotsContainer: LinearLayout
    private lateinit var btnNext: TextView
    private lateinit var btnSkip: TextView
    /**
     * Holds one dot per page, in page order, so a pager position is also an index into this list.
     */
    private val dotViews = mutableListOf<View>()

    private val pages = listOf(
        OnboardingPage(R.drawable.img_onboard_01, R.string.onboard_01_title, R.string.onboard_01_subtitle),
        OnboardingPage(R.drawable.img_onboard_02, R.string.onboard_02_title, R.string.onboard_02_subtitle),
        OnboardingPage(R.drawable.img_onboard_03, R.string.onboard_03_title, R.string.onboard_03_subtitle),
        OnboardingPage(R.drawable.img_onboard_04, R.string.onboard_04_title, R.string.onboard_04_subtitle),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_zhitong)
        pager = findViewById(R.id.onboard_pager)
        dotsContainer = findViewById(R.id.onboard_dots)
        btnNext = findViewById(R.id.btn_onboard_next)
        btnSkip = findViewById(R.id.btn_onboard_skip)

        setupDots()
        pager.adapter = OnboardingPagerAdapter(pages)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateFooter(position)
            }
        })

        btnSkip.setOnClickListener { finishOnboarding() }
        btnNext.setOnClickListener {
            val next = pager.currentItem + 1
            // With four pages, Next on the last page sees currentItem 3, so next is 4, which is
            // not below 4, and the click finishes instead of paging.
            if (next < pages.size) {
                pager.setCurrentItem(next)
            } else {
                finishOnboarding()
            }
        }

        // Applies the first page's footer state right away instead of waiting for a page-change
        // callback.
        updateFooter(0)
    }

    private fun setupDots() {
        val active = ContextCompat.getDrawable(this, R.drawable.bg_onboard_dot_active)
        val inactive = ContextCompat.getDrawable(this, R.drawable.bg_onboard_dot_inactive)
        val dotSize = resources.getDimensionPixelSize(R.dimen.onboard_dot_size)
        val gap = resources.getDimensionPixelSize(R.dimen.onboard_dot_gap)
        repeat(pages.size) { index ->
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                // Only dots after the first get a start margin, so the gap sits between dots with
                // no leading space.
                if (index > 0) marginStart = gap
            }
            dot.layoutParams = lp
            dot.background = inactive
            dotViews.add(dot)
            dotsContainer.addView(dot)
        }
        // Marks page 0 as active; `firstOrNull` keeps an empty page list from throwing.
        dotViews.firstOrNull()?.background = active
    }

    private fun updateFooter(position: Int) {
        val active = ContextCompat.getDrawable(this, R.drawable.bg_onboard_dot_active)
        val inactive = ContextCompat.getDrawable(this, R.drawable.bg_onboard_dot_inactive)
        dotViews.forEachIndexed { index, dot ->
            dot.background = if (index == position) active else inactive
        }
        // With four pages lastIndex is 3, so only position 3 shows the start label and hides Skip.
        val isLast = position == pages.lastIndex
        btnNext.setText(if (isLast) R.string.onboard_start else R.string.onboard_next)
        btnSkip.visibility = if (isLast) View.GONE else View.VISIBLE
    }

    private fun finishOnboarding() {
        // Completion is recorded before the splash screen is started.
        OnboardingPrefs.markCompleted()
        startActivity(
            Intent(this, SplashActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
        )
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does not return to the previous page; it ends onboarding the same way Skip does.
        finishOnboarding()
    }
}
