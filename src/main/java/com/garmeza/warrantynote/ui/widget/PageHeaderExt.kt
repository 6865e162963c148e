/*
 * Fills the shared page header found inside a view with an icon, a title and an optional subtitle,
 * all given as resource IDs.
 */
package com.garmeza.warrantynote.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garmeza.warrantynote.R

/**
 * 通过 widget_page_header 根容器统一应用顶部页面头部。
 * @param iconRes 图标资源
 * @param titleRes 标题文本资源
 * @param subtitleRes 副标题文本资源，0 则不设置
 */
fun View.applyPageHeader(
    @DrawableRes iconRes: Int,
    @StringRes titleRes: Int,
    @StringRes subtitleRes: Int
) {
    // Layouts that have no header container are left unchanged, and no error is raised.
    val header = findViewById<View>(R.id.widget_page_header) ?: return

    header.findViewById<ImageView?>(R.id.iv_page_icon)?.setImageResource(iconRes)
    header.findViewById<TextView?>(R.id.tv_page_title)?.setText(titleRes)

    // A subtitleRes of 0 leaves whatever subtitle text the layout already holds.
    if (subtitleRes != 0) {
        header.findViewById<TextView?>(R.id.tv_page_subtitle)?.setText(subtitleRes)
    }
}
