/*
 * Supplies text for the Today screen: a subtitle by month, a title and description pair by month
 * from string resources, a phrase from a string array rotated by wall-clock minute, and a tip
 * chosen by an index from CheckInPrefs. The functions keep no state, months are 1 to 12, and any
 * other value gives null.
 */
package com.garmeza.warrantynote.ui.today

import android.content.Context
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.util.CheckInPrefs

/**
 * 「今日」页文案：Tip 按 CheckInPrefs 序号取，季节随月份，季节短句按分钟轮换。
 */
object TodayContent {

    data class SeasonItem(val title: String, val desc: String)

    fun seasonSubtitle(month: Int): String? {
        return when (month) {
            1, 2 -> "严冬·保暖"
            3, 4 -> "春季·回南天"
            5, 6 -> "梅雨·除湿"
            7, 8 -> "盛夏·节能"
            9 -> "初秋·换季"
            10 -> "深秋·检查"
            11, 12 -> "立冬·防寒"
            else -> null
        }
    }

    /**
     * Damp covers March to June, heat covers July and August, and cold covers November to January,
     * so February, September and October return null even though seasonSubtitle covers all twelve
     * months.
     */
    fun seasonForMonth(month: Int, ctx: Context): SeasonItem? {
        fun bundle(titleRes: Int, descRes: Int) =
            SeasonItem(ctx.getString(titleRes), ctx.getString(descRes))
        return when (month) {
            3, 4, 5, 6 -> bundle(R.string.today_season_damp_title, R.string.today_season_damp_desc)
            7, 8 -> bundle(R.string.today_season_heat_title, R.string.today_season_heat_desc)
            11, 12, 1 -> bundle(R.string.today_season_cold_title, R.string.today_season_cold_desc)
            else -> null
        }
    }

    /**
     * 按当前分钟序号轮换取一句；同一分钟内结果不变。
     */
    fun randomSeasonPhrase(ctx: Context): String {
        val phrases = ctx.resources.getStringArray(R.array.today_season_phrases)
        // The fallback also avoids taking mod of zero below.
        if (phrases.isEmpty()) return "通风清尘"
        // Minutes since the epoch are truncated to Int, and mod rather than % keeps the index
        // non-negative if that value wraps negative, for example tick 7 with 5 phrases gives index
        // 2.
        val tick = (System.currentTimeMillis() / 60_000L).toInt()
        return phrases[tick.mod(phrases.size)]
    }

    /** 从话术池中按 [CheckInPrefs] 的序号取一条。 */
    fun randomTip(ctx: Context): String {
        val tips = ctx.resources.getStringArray(R.array.today_tip_pool)
        // An empty pool returns an empty string instead of indexing; otherwise the value from
        // tipIndex is used as the array index unchanged.
        if (tips.isEmpty()) return ""
        return tips[CheckInPrefs.tipIndex(tips.size)]
    }
}
