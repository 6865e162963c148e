/*
 * Launch screen that gates entry on stored privacy consent. With consent already stored, it goes
 * to onboarding if onboarding is unfinished, and otherwise shows a skip label and starts a
 * three-second countdown. Without consent, it hides the label and shows PrivacyGuideDialog.
 * Agreeing saves consent and takes the same branch, while disagreeing calls finishAffinity. The
 * timer's finish and a skip tap both funnel into tryNavigateToMain, whose flags let MainActivity
 * start at most once and only after consent.
 */
package com.garmeza.warrantynote.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.onboarding.OnboardingActivity
import com.garmeza.warrantynote.ui.privacy.PrivacyGuideDialog
import com.garmeza.warrantynote.util.OnboardingPrefs
import com.garmeza.warrantynote.util.PrivacyPrefs

/**
 * 启动页：同意隐私后才进引导/主界面。
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Becomes true only after consent is read from PrivacyPrefs or given in the dialog.
     */
    private var hasAgreed = false
    /**
     * Set before navigating, so a skip tap racing the timer's onFinish starts MainActivity only
     * once.
     */
    private var hasNavigated = false
    private lateinit var tvSkip: TextView

    /**
     * Counts down 3000 ms in one-second ticks and updates tvSkip, so it must start only after
     * tvSkip is assigned in onCreate.
     */
    private val countDownTimer = object : CountDownTimer(3000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            // The added 1 keeps the label from showing 0, for example 2990 ms gives 2 + 1 = 3 and
            // 990 ms gives 1.
            val sec = (millisUntilFinished / 1000L + 1).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, sec)
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        tvSkip = findViewById(R.id.tv_skip)
        // Cancelling stops a later onFinish, and hasNavigated still covers a tap that lands after
        // the timer has already fired.
        tvSkip.setOnClickListener {
            countDownTimer.cancel()
            tryNavigateToMain()
        }

        if (PrivacyPrefs.isAgreed()) {
            hasAgreed = true
            // Onboarding replaces both the countdown and MainActivity, and the return keeps the
            // timer from starting.
            if (!OnboardingPrefs.isCompleted()) {
                goOnboarding()
                return
            }
            tvSkip.visibility = View.VISIBLE
            countDownTimer.start()
        } else {
            tvSkip.visibility = View.GONE
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(this,
            onAgreed = {
                PrivacyPrefs.markAgreed()
                hasAgreed = true
                if (!OnboardingPrefs.isCompleted()) {
                    goOnboarding()
                } else {
                    tvSkip.visibility = View.VISIBLE
                    countDownTimer.start()
                }
            },
            onDisagreed = {
                finishAffinity()
            }
        )
    }

    private fun goOnboarding() {
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }

    /**
     * Both guards make a skip tap before consent, or a second call, do nothing.
     */
    private fun tryNavigateToMain() {
        if (hasNavigated) return
        if (!hasAgreed) return
        hasNavigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Cancelling here stops pending ticks from updating tvSkip or navigating after destruction.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }
}
