/*
 * Binds decoration for top-level tabs: a background image, and a promo header that can stretch
 * under the status bar. bindTabImmersive applies the background first and then the promo. A view
 * that is missing is skipped rather than failing.
 */
package com.garmeza.warrantynote.util

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R

/**
 * 一级 Tab 背景 / 插画绑定工具
 */
object TabDecorBinding {

    /** 绑定 Tab 内容区背景 */
    fun bindBackground(root: View, @DrawableRes backgroundRes: Int) {
        root.findViewById<ImageView?>(R.id.iv_tab_background)?.apply {
            setImageResource(backgroundRes)
            // Each bind resets the image to full opacity and removes any layer type, whatever
            // state the view had before.
            alpha = 1f
            setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    /**
     * 沉浸式 Promo Header：图片 + 状态栏 inset
     */
    fun bindPromoImmersive(
        promoRoot: View,
        @DrawableRes imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
        applyStatusBarInset: Boolean = true,
    ) {
        promoRoot.findViewById<ImageView?>(R.id.iv_tab_promo)?.setImageResource(imageRes)
        promoRoot.findViewById<TextView?>(R.id.tv_tab_promo_title)?.text = title
        promoRoot.findViewById<TextView?>(R.id.tv_tab_promo_subtitle)?.text = subtitle

        // When enabled, the listener recomputes the header size every time window insets are
        // dispatched.
        if (applyStatusBarInset) {
            ViewCompat.setOnApplyWindowInsetsListener(promoRoot) { v, insets ->
                val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val basePx = v.resources.getDimensionPixelSize(R.dimen.tab_promo_height_immersive)
                // The header's parent must give it MarginLayoutParams; otherwise this cast throws.
                val lp = v.layoutParams as ViewGroup.MarginLayoutParams
                // For example, a base height of 200 px and a 60 px status bar give a height of 260
                // and a top margin of -60. The image then extends up under the status bar while
                // keeping its 200 px below it.
                lp.height = basePx + statusTop
                lp.topMargin = -statusTop
                v.layoutParams = lp
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            // This asks for a fresh inset dispatch, so the listener also runs when insets were
            // already delivered before it was attached.
            promoRoot.requestApplyInsets()
        }
    }

    /**
     * The promo is skipped when promoViewId is not found under root. The fragment provides
     * getString for the title and subtitle.
     */
    fun bindTabImmersive(
        fragment: Fragment,
        root: View,
        @DrawableRes backgroundRes: Int,
        promoViewId: Int,
        @DrawableRes promoImageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
    ) {
        bindBackground(root, backgroundRes)
        root.findViewById<View?>(promoViewId)?.let { promo ->
            bindPromoImmersive(
                promoRoot = promo,
                imageRes = promoImageRes,
                title = fragment.getString(titleRes),
                subtitle = fragment.getString(subtitleRes),
            )
        }
    }
}
