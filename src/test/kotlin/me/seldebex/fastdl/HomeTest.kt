/*
 * Checks the home section: the five tiles and the status bar, which section each tile opens, and
 * the row of recent-download cards with its pages, dots and D-pad selection. Recent entries are
 * written with Recent.add before launch, so the home pane starts with them.
 */
package me.seldebex.fastdl

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun startsOnHomeWithFiveTilesAndAStatusBar() {
        val act = launch()
        assertEquals(MainActivity.Section.HOME, act.section)
        assertEquals(DetailPane.Mode.HOME, act.detail.mode)
        val row = act.browse.findViewById<LinearLayout>(R.id.home_tiles)
        assertEquals(5, row.childCount)
        for (label in listOf("Browse Games", "Regions", "Search", "Wi-Fi Transfer", "Queue"))
            assertTrue(label, Harness.find(act, label) != null)
        assertEquals("80%", act.browse.findViewById<TextView>(R.id.sb_battery_pct).text.toString())
        // The clock is matched only by its shape, two digits, a colon and two digits, since its
        // value depends on when the test runs.
        assertTrue(act.browse.findViewById<TextView>(R.id.sb_time).text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun tilesOpenTheirSections() {
        launch()
        for ((tile, section) in listOf("Regions" to MainActivity.Section.REGIONS, "Search" to MainActivity.Section.SEARCH,
                "Queue" to MainActivity.Section.QUEUE, "Browse Games" to MainActivity.Section.REGIONS)) {
            act.home(); settle(200)
            Harness.tap(act, tile); settle { !UiBus.loading }
            assertEquals(tile, section, act.section)
        }
        // The D-pad and A pick a tile the same way.
        act.home(); settle(200)
        // From home, one DPAD_LEFT followed by A opens Queue, the fifth tile.
        act.handleKey(KeyEvent.KEYCODE_DPAD_LEFT); act.handleKey(KeyEvent.KEYCODE_BUTTON_A); settle(300)
        assertEquals(MainActivity.Section.QUEUE, act.section)
    }

    @Test
    fun recentCardsPageAndOpenTheirTitle() {
        // The entries are added 1 to 4, so Title 4 is the newest and comes first.
        for (i in 1..4) Recent.add(app, DownloadService.QueueItem(1000 + i, "Title $i", "CTR-P-T00$i", "", 1L shl 20))
        launch()
        val cards = act.detail.homeCards.adapter as CardAdapter
        assertEquals(listOf("Title 4", "Title 3", "Title 2", "Title 1"), cards.items.map { it.name })
        // A laid-out card shows its whole cover and its name.
        val card = act.detail.homeCards.getChildAt(0)
        val cover = card.findViewById<View>(R.id.c_cover)
        // The frame must be at least as tall as the cover, so the cover is not cut off.
        assertTrue(cover.height > 0 && card.findViewById<View>(R.id.c_cover_frame).height >= cover.height)
        assertTrue(card.findViewById<View>(R.id.c_name).height > 0)
        // Two cards fit whole on one screen: each page starts whole at the row's left.
        val lm = act.detail.homeCards.layoutManager as LinearLayoutManager
        assertEquals(0 to 1, lm.findFirstCompletelyVisibleItemPosition() to lm.findLastVisibleItemPosition())
        assertEquals(2, act.detail.homeDots.childCount)
        act.detail.homeNext.performClick(); settle(200)
        // Paging forward colours the second dot Tok.CYAN and scrolls so that cards 2 and 3 are in
        // view.
        assertEquals(Tok.CYAN, (act.detail.homeDots.getChildAt(1).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(2 to 3, lm.findFirstCompletelyVisibleItemPosition() to lm.findLastVisibleItemPosition())
        // Home reopens on its first page, and the D-pad brings the card it selects into view.
        act.home(); settle(200)
        // Reopening home resets the row to its first page.
        assertEquals(0, lm.findFirstCompletelyVisibleItemPosition())
        // DPAD_DOWN enters the card row and two rights reach card 2 (Title 2), which brings its
        // page into view. A then opens that title.
        for (k in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)) act.handleKey(k)
        settle(200)
        assertEquals(2, lm.findFirstCompletelyVisibleItemPosition())
        act.handleKey(KeyEvent.KEYCODE_BUTTON_A)
        settle(500)
        assertEquals("Title 2", UiBus.selected?.name)
        assertEquals(DetailPane.Mode.TITLE, act.detail.mode)
        act.detailView.findViewById<View>(R.id.h_home).performClick(); settle(200)
        assertEquals(MainActivity.Section.HOME, act.section)
    }
}
