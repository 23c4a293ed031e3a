package me.seldebex.fastdl

import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun startsOnHomeWithFiveTiles() {
        val act = launch()
        assertEquals(MainActivity.Section.HOME, act.section)
        assertEquals(DetailPane.Mode.HOME, act.detail.mode)
        val row = act.browse.findViewById<LinearLayout>(R.id.home_tiles)
        assertEquals(5, row.childCount)
        for (label in listOf("Browse Games", "Regions", "Search", "Wi-Fi Transfer", "Queue"))
            assertTrue(label, Harness.find(act, label) != null)
    }
}
