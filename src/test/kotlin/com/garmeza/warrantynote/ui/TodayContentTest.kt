/*
 * Checks TodayContent against the app's resources. seasonForMonth maps months 3, 8 and 1 to
 * seasons and gives null for 2, 9 and 10, while seasonSubtitle covers month 9 but gives null for
 * 13. The random phrase and tip are only required to be entries of their string-array pools, so
 * the checks hold whichever index is drawn.
 */
package com.garmeza.warrantynote.ui

import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.TestSupport
import com.garmeza.warrantynote.ui.today.TodayContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayContentTest {

    @Before
    fun setUp() = TestSupport.restartApp()

    @Test
    fun seasonsFollowTheMonthAndSomeMonthsHaveNone() {
        val ctx = TestSupport.app
        assertEquals("潮湿季", TodayContent.seasonForMonth(3, ctx)!!.title)
        assertEquals("炎热季", TodayContent.seasonForMonth(8, ctx)!!.title)
        assertEquals("寒冷季", TodayContent.seasonForMonth(1, ctx)!!.title)
        listOf(2, 9, 10).forEach { assertNull(TodayContent.seasonForMonth(it, ctx)) }
        assertEquals("初秋·换季", TodayContent.seasonSubtitle(9))
        assertNull(TodayContent.seasonSubtitle(13))
    }

    @Test
    fun phraseAndTipComeFromTheirPools() {
        val ctx = TestSupport.app
        assertTrue(TodayContent.randomSeasonPhrase(ctx) in ctx.resources.getStringArray(R.array.today_season_phrases))
        assertTrue(TodayContent.randomTip(ctx) in ctx.resources.getStringArray(R.array.today_tip_pool))
    }
}
