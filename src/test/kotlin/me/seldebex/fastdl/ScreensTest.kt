/*
 * Checks two-display handling. With a second display added before launch, the detail pane moves
 * into a presentation that takes keys, can swap with the browse pane and goes away in single mode.
 * Two failed two-screen starts fall back to one screen until the user retries. A crash on another
 * thread is logged and reported at the next launch, and Support starts a VIEW intent.
 */
package me.seldebex.fastdl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    private fun second() = ShadowDisplayManager.addDisplay("w800dp-h600dp-land-mdpi")

    @Test
    fun detailPaneGoesToTheSecondDisplayAndSwaps() {
        second()
        launch()
        val p = act.presentation
        assertNotNull(p)
        assertSame(act.detailView, p!!.pane)
        // After a start that reached the second screen, dual_attempt reads false; the default of
        // true would make a missing value fail the test.
        assertFalse(app.getSharedPreferences("screens", Context.MODE_PRIVATE).getBoolean("dual_attempt", true))
        // Keys pressed on the second screen reach the same handlers.
        act.detailView.findViewById<View>(R.id.h_select).performClick(); settle(300)
        assertEquals(MainActivity.Section.REGIONS, act.section)
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)); settle(200)
        assertEquals(MainActivity.Section.HOME, act.section)
        Screens.setSwapped(app, true); act.applyScreens(); settle(200)
        assertSame(act.browse, act.presentation!!.pane)
        Screens.setMode(app, Screens.SINGLE); act.applyScreens(); settle(200)
        assertNull(act.presentation)
    }

    @Test
    fun twoFailedTwoScreenStartsFallBackToOneUntilRetried() {
        second()
        // Two attempts that are marked and then reconciled without being cleared count as failed
        // starts. The next launch therefore stays on one screen, with detailView attached in the
        // main window.
        for (i in 1..2) { Screens.markDualAttempt(app); Screens.reconcileDualAttempt(app) }
        launch()
        assertNull(act.presentation)
        assertNotNull(act.detailView.parent)
        act.showSettings(); settle(200); Harness.tap(act, "Advanced"); settle(200)
        Harness.tap(act, "Retry two-screen mode"); settle(300)
        assertNotNull(act.presentation)
        // forceSafeModeOnce drops the presentation on the next applyScreens, even after the retry.
        Screens.forceSafeModeOnce = true; act.applyScreens()
        assertNull(act.presentation)
    }

    @Test
    fun aCrashIsReportedOnTheNextStartAndLogged() {
        // The catcher that HsApp installed records it.
        launch()
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertTrue(File(Harness.downloads, "seldebex-crash.txt").readText().contains("IllegalStateException: boom"))
        ctl.pause().stop().destroy()
        // The crash record is moved by hand, as Start does on restart, so the second launch shows
        // the crash notice.
        HsApp.lastCrash = CrashCatcher.consume(app)
        launch()
        assertNotNull(Harness.find(act, "The app crashed last time"))
        assertTrue(File(Harness.downloads, "seldebex-log.txt").readText().contains("MainActivity.onCreate"))
    }

    @Test
    fun supportOpensTheDonationPageInABrowser() {
        launch()
        Harness.tap(act, "Support")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://seldebex.erista.me/donate"), i.data)
    }
}
