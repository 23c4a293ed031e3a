/*
 * Checks cover loading and the world map. Covers.bind is given up to 3 seconds to produce a
 * BitmapDrawable. A title without art keeps its placeholder and leaves a .miss file, so no second
 * request goes out. The cache size and clear calls report the bytes kept.
 */
package me.seldebex.fastdl

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoversTest : AppTest() {
    /**
     * The wait ends early only on a bitmap, so a title without art always takes the full 3
     * seconds.
     */
    private fun bind(id: Int, prod: String) = ImageView(act).also {
        Covers.bind(it, id, "T$id", prod, Covers.Kind.LIST)
        settle(3000) { it.drawable is BitmapDrawable }
    }

    @Test
    fun mappedAndGuessedTitlesShowTheirCovers() {
        launch()
        // Crystal Tales is mapped to a path no guess reaches; Alpha Kart 7 is found by guessing.
        assertTrue(bind(1003, "CTR-P-CTLP").drawable is BitmapDrawable)
        assertTrue(bind(1001, "CTR-P-AKRE").drawable is BitmapDrawable)
    }

    @Test
    fun aTitleWithoutArtKeepsItsPlaceholderAndIsNotAskedAgain() {
        launch()
        assertTrue(bind(1004, "CTR-P-ZPYP").drawable is PlaceholderDrawable)
        assertTrue(File(app.cacheDir, "covers/3ds_coverHQ_EN_ZPYP.jpg.miss").exists())
        val asked = Harness.server.hits["3ds"]
        bind(1004, "CTR-P-ZPYP")
        assertEquals(asked, Harness.server.hits["3ds"])
        bind(1001, "CTR-P-AKRE")
        assertEquals(33178L, act.coverCacheSize())
        assertEquals(33178L, act.clearCoverCache())
        assertEquals(0L, act.coverCacheSize())
    }

    @Test
    fun worldMapHoldsEachRegionsCells() {
        WorldMap.load(app)
        // cells is a flat grid of w times h entries, and each region id from 0 to 7 must own at
        // least one cell.
        assertEquals(WorldMap.w * WorldMap.h, WorldMap.cells.size)
        for (id in 0..7) assertTrue("region $id", WorldMap.cells.count { it == id } > 0)
    }
}
