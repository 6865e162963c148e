/*
 * Builds and shows a consent dialog from a layout, with two text links that open a web page in
 * WebViewActivity, a checkbox that drives the agree button's enabled state, and agree/disagree
 * buttons that dismiss the dialog before calling the caller's callback. Sizing and background are
 * applied in the show listener, after create() has produced the window.
 */
package com.garmeza.warrantynote.ui.privacy

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.ui.webview.WebViewActivity

/**
 * 隐私指引弹窗。
 */
object PrivacyGuideDialog {

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        // The link opens WebViewActivity over the dialog without dismissing it, so the user
        // returns to the same dialog afterwards.
        dialogView.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            val title = activity.getString(R.string.privacy_policy_title)
            WebViewActivity.start(activity, "https://api.vendor.example/agreement/APP_ID/privacy", title)
        }
        dialogView.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            val title = activity.getString(R.string.user_agreement_title)
            WebViewActivity.start(activity, "https://api.vendor.example/agreement/APP_ID/user", title)
        }

        val cbAgree = dialogView.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = dialogView.findViewById<Button>(R.id.btn_agree)
        // Only checkbox changes toggle the button; its state before the first change comes from
        // the layout.
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        // With setCancelable(false), back presses and outside taps do not close the dialog, so the
        // two buttons are the only exits.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The button listeners are attached after create() because they need the dialog reference;
        // dismissing first lets the callback navigate or finish the activity freely.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        dialogView.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.setOnShowListener {
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(R.drawable.bg_dialog_privacy)
                val lp = window.attributes
                // The width is 90 percent of the screen width, for example 1080 px gives 972 px,
                // while the height wraps the content.
                lp.width = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.CENTER
                window.attributes = lp
            }
        }

        dialog.show()
    }
}
