/*
 * Checks catalog browsing in MainActivity against the catalog Harness serves: category chips,
 * region pickers, sorting, the search modes, title details, a failed request and the Regions
 * counting rules. Each test launches, drives the app with Harness taps or handleKey, then settles
 * until UiBus.loading clears before reading titles from the browse pane's RecyclerView adapter.
 * The expected names and counts hold only for that served catalog.
 */
package me.seldebex.fastdl

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    /**
     * Names come from the adapter rather than visible rows, so titles scrolled off screen still
     * count. get(it)!! assumes every index below size has an item.
     */
    private fun names() = (0 until act.recyclerTitles().size).map { act.recyclerTitles().get(it)!!.name }
    private fun MainActivity.recyclerTitles() = browse.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).adapter as TitleAdapter
    private fun chips() = act.browse.findViewById<LinearLayout>(R.id.cats_row).let { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun browsesCategoriesInPrioOrderWithShoulderKeys() {
        launch()
        assertEquals(listOf("Games", "Homebrew", "DLC", "Demos"), chips())
        Harness.tap(act, "Homebrew"); settle { !UiBus.loading }
        assertEquals(listOf("FBI Installer", "Retro Arcade"), names())
        // The first R1 lands on the REGIONS section, and the second opens the Demos list, as the
        // breadcrumb then shows.
        act.handleKey(KeyEvent.KEYCODE_BUTTON_R1); settle { !UiBus.loading }
        assertEquals(MainActivity.Section.REGIONS, act.section)
        act.handleKey(KeyEvent.KEYCODE_BUTTON_R1); settle { !UiBus.loading }
        assertEquals(listOf("Alpha Kart 7 Demo"), names())
        assertEquals("Demos", act.browse.findViewById<TextView>(R.id.crumb).text.toString())
    }

    @Test
    fun sortsByTheChosenOptionAndJumpsByLetterInProMode() {
        launch()
        // Games opens on its region picker, so browseRegion is called to list titles. The default
        // order puts 3D Classics Puzzle first.
        Harness.tap(act, "Games"); settle(); act.browseRegion(); settle { !UiBus.loading }
        assertEquals("3D Classics Puzzle", names().first())
        for ((label, first, header) in listOf(Triple("Title (Z–A)", "Zephyr Island", "Reverse"),
                Triple("Size (largest)", "Alpha Kart 7", "Largest"), Triple("Most downloaded", "Alpha Kart 7", "Popular"),
                Triple("Size (smallest)", "Dragon Ward", "Smallest"))) {
            // The sort control is found by its current label, which changes after each pick to the
            // short header word, so the tap target is read again each round.
            Harness.tap(act, act.browse.findViewById<TextView>(R.id.sort_label).text.toString()); settle(300)
            Harness.tap(act, label); settle(300)
            assertEquals(label, first, names().first())
            assertEquals(header, act.browse.findViewById<TextView>(R.id.sort_label).text.toString())
        }
        // After the loop the label reads Smallest. Picking Pro Mode shows the letter strip, and
        // tapping Z selects the first title under Z.
        Harness.tap(act, "Smallest"); settle(300); Harness.tap(act, "Pro Mode (A–Z + letters)"); settle(300)
        assertEquals(View.VISIBLE, act.browse.findViewById<View>(R.id.letter_scroll).visibility)
        Harness.tap(act, "Z"); settle(300)
        assertEquals("Zephyr Island", UiBus.selected?.name)
    }

    @Test
    fun searchesByEachSearchByValue() {
        launch()
        for ((by, q, hit) in listOf(Triple("Text", "kuesuto", "Beta Quest"), Triple("TitleID", "cafe00", "Crystal Tales"),
                Triple("ProductCode", "akde", "Alpha Kart 7 Demo"))) {
            // ALT_NAMES is off, so the list shows Beta Quest even though kuesuto matches its
            // alternative name. The second assertion checks that every listed name is also in
            // UiBus.titles.
            Prefs.set(app, Prefs.SEARCH_BY, by)
            Prefs.set(app, Prefs.ALT_NAMES, false)
            act.findViewById<EditText>(R.id.search).apply { setText(q); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            settle { !UiBus.loading }
            assertTrue("$by $q", names().contains(hit))
            assertTrue(names().all { n -> UiBus.titles.any { it.name == n } })
        }
    }

    @Test
    fun regionPickerBrowsesTheRegionsSubcategories() {
        launch()
        Harness.tap(act, "Games"); settle()
        assertEquals(DetailPane.Mode.REGION, act.detail.mode)
        Harness.tap(act, "Europe"); settle(300)
        assertEquals("2 titles", act.detailView.findViewById<TextView>(R.id.r_count).text.toString())
        act.handleKey(KeyEvent.KEYCODE_BUTTON_A); settle { !UiBus.loading }
        assertEquals(listOf("Crystal Tales", "Zephyr Island"), names())
        act.handleKey(KeyEvent.KEYCODE_BUTTON_B); settle(300)
        assertEquals(MainActivity.Section.REGIONS, act.section)
        // With the region locked, the category opens straight on the default region.
        Prefs.set(app, Prefs.DEFAULT_REGION, "japan"); Prefs.set(app, Prefs.LOCK_REGION, true)
        // With LOCK_REGION on, tapping DLC skips the picker and lists only Japan's titles.
        Harness.tap(act, "DLC"); settle { !UiBus.loading }
        assertEquals(listOf("Beta Quest Extra Pack"), names())
    }

    @Test
    fun selectingATitleFetchesItsFullRecordForDetails() {
        launch()
        Harness.tap(act, "Homebrew"); settle { !UiBus.loading }
        // One DPAD_DOWN selects the first row, which starts fetching its full record. The wait
        // ends once UiBus.detail is set.
        act.handleKey(KeyEvent.KEYCODE_DPAD_DOWN); settle { UiBus.detail != null }
        assertEquals("0004000000F00D00", UiBus.detail?.titleId)
        assertEquals("FBI Installer", act.detailView.findViewById<TextView>(R.id.d_name).text.toString())
        Harness.tap(act, "Details"); settle(300)
        assertNotNull(Harness.find(act, "FBI Installer"))
        assertTrue(Harness.dialogs().isNotEmpty())
    }

    @Test
    fun aFailedRequestIsShownNotThrown() {
        launch()
        // Stopping the server makes the next catalog request fail. The test passes only if the
        // error reaches the status text instead of escaping as an exception.
        Harness.server.stop()
        Harness.tap(act, "Homebrew"); settle { !UiBus.loading }
        assertTrue(act.browse.findViewById<TextView>(R.id.status).text.startsWith("Catalog unreachable"))
    }

    @Test
    fun regionRulesCountAndPickSubcategories() {
        launch()
        val games = UiBus.categories.first { it.name == "games" }
        val homebrew = UiBus.categories.first { it.name == "homebrew" }
        // count takes the categories to look in, so passing only games and homebrew narrows OTHER
        // to 3. subsFor gives the subcategories a region uses inside one category.
        assertEquals(13L, Regions.count(Regions.ALL, UiBus.categories))
        assertEquals(2L, Regions.count(Regions.byKey("north-america"), UiBus.categories))
        assertEquals(3L, Regions.count(Regions.OTHER, listOf(games, homebrew)))
        assertEquals(listOf("world"), Regions.subsFor(Regions.OTHER, games).map { it.name })
        assertEquals(2, Regions.subsFor(Regions.byKey("japan"), homebrew).size)
    }
}
