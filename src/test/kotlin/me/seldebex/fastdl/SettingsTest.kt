/*
 * Checks each kind of settings row (toggle, choice, info and action) and that list settings change
 * the title rows and the region map. A category is opened by showing settings and tapping its
 * name. A row's value is read as the last TextView in the label's parent row.
 */
package me.seldebex.fastdl

import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private fun open(category: String) { act.showSettings(); settle(200); Harness.tap(act, category); settle(200) }
    private fun value(label: String) = (Harness.find(act, label)!!.parent as LinearLayout).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>().last().text.toString()
    }

    @Test
    fun eachRowKindActs() {
        launch()
        open("General")
        // Rows are counted as childCount / 2 + 1, which assumes one separating view between each
        // pair of rows.
        assertEquals(7, act.detail.settingsRows.childCount / 2 + 1)
        // Toggle: flips, saves and redraws the list.
        Harness.tap(act, "Homebrew"); settle { !UiBus.loading }
        open("General")
        Harness.tap(act, "Show file sizes"); settle(200)
        assertFalse(Prefs.bool(app, Prefs.SHOW_SIZES, true))
        // Choice: a sheet of options, and the pick is saved.
        open("Search")
        Harness.tap(act, "Search by"); settle(200)
        Harness.tap(act, "Product code"); settle(200)
        assertEquals("ProductCode", Prefs.str(app, Prefs.SEARCH_BY, ""))
        assertEquals("Product code", value("Search by"))
        // Info only shows.
        open("About")
        Harness.tap(act, "Catalog"); settle(200)
        assertTrue(Harness.dialogs().isEmpty())
        assertEquals("13 titles", value("Catalog"))
        // Action: runs.
        File(app.cacheDir, "covers").apply { mkdirs() }.resolve("a.jpg").writeBytes(ByteArray(4096))
        open("Storage")
        assertEquals("4 KiB", value("Cover art cache"))
        Harness.tap(act, "Clear cover art cache"); settle(200)
        assertEquals("Freed 4 KiB", ShadowToast.getTextOfLatestToast())
        Harness.tap(act, "Download location"); settle(300)
        // After the pick, the row shows Games as the location.
        assertEquals("Games", value("Download location"))
        open("Advanced")
        Harness.tap(act, "Allow restart after updates"); settle(200)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        Harness.tap(act, "Reset all settings"); settle(200)
        // Passing Text as the default means the check holds whether reset removes the key or
        // writes Text.
        assertEquals("Text", Prefs.str(app, Prefs.SEARCH_BY, "Text"))
    }

    @Test
    fun listSettingsChangeTheRows() {
        launch()
        Harness.tap(act, "Homebrew"); settle { !UiBus.loading }
        val rv = act.browse.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        // Child views are read by position, so row(0) is the first laid-out row, not adapter item
        // 0 after a scroll.
        fun row(i: Int) = rv.getChildAt(i)
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.t_code).visibility)
        // Both toggles start on, so one tap each hides codes and sizes. Tapping Homebrew again
        // reloads the list with the new settings.
        open("General"); Harness.tap(act, "Show game codes"); Harness.tap(act, "Show file sizes"); settle(300)
        Harness.tap(act, "Homebrew"); settle(300)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.t_code).visibility)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.t_size).visibility)
        Harness.tap(act, "Games"); settle(); act.browseRegion(); settle { !UiBus.loading }
        // Beta Kuesuto shows while alternative names are on. Turning them off shows Beta Quest
        // instead.
        assertTrue(Harness.find(act, "Beta Kuesuto") != null)
        open("Search"); Harness.tap(act, "Show alternative names"); act.browseRegion(); settle(300)
        assertTrue(Harness.find(act, "Beta Quest") != null)
        Prefs.set(app, Prefs.MAP_ANIM, false)
        act.showRegions(); settle(200)
        // With MAP_ANIM off, the region map's dots no longer animate.
        assertFalse(act.detailView.findViewById<DotMapView>(R.id.r_map).animateDots)
    }
}
