/*
 * Exercises DownloadService through the UI. A finished download lands in Harness.folder as a
 * converted .3ds or an unchanged .cia, and pause and resume keep the byte count. MAX_CONCURRENT
 * caps running jobs, the queue can be reordered and trimmed, and the Wi-Fi-only, confirmation and
 * KEEP_DONE settings change the outcome. Tests choose titles with select, start downloads by tap,
 * A or Y, and wait on DownloadService.stateOf. Some tests reinstall Harness with a smaller rate
 * argument so a download is still running when they act on it.
 */
package me.seldebex.fastdl

import android.view.KeyEvent
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import me.seldebex.fastdl.stubs.FolderDocumentsProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    private val content = File("stubs/content")
    /**
     * The title is looked up in UiBus.titles by name, so only the currently loaded list works.
     * stateOf can be null before a download starts, hence the ?. in callers.
     */
    private fun state(name: String) = UiBus.titles.first { it.name == name }.let { DownloadService.stateOf(it.id) }
    private fun openHomebrew() { Harness.tap(act, "Homebrew"); settle { !UiBus.loading } }
    private fun select(name: String) {
        val a = act.browse.findViewById<RecyclerView>(R.id.recycler).adapter as TitleAdapter
        // first throws if no row has that name. selectTitle is called directly instead of tapping
        // the row.
        val i = (0 until a.size).first { a.get(it)!!.name == name }
        act.selectTitle(i, a.get(i)!!); settle(200)
    }

    @Test
    fun downloadEndsAsThe3dsOrCiaFileInTheChosenFolder() {
        launch(); openHomebrew()
        select("FBI Installer")
        Harness.tap(act, "Download")
        settle(8000) { state("FBI Installer")?.done == true }
        select("Retro Arcade")
        act.handleKey(KeyEvent.KEYCODE_BUTTON_A)
        settle(8000) { state("Retro Arcade")?.done == true }
        settle(600)

        val cia = File(content, "homebrew.cia").readBytes()
        // The converter plans from only the first HEAD_FETCH bytes, so the same prefix is parsed
        // here. The whole .3ds is then checked: its size, the 0x4000-byte header, and each part
        // copied byte for byte from its CIA offset to its output offset.
        val plan = CiaConverter.parse(cia.copyOf(CiaConverter.HEAD_FETCH.toInt()))!!
        val cci = File(Harness.folder, "FBI Installer.3ds").readBytes()
        assertEquals(plan.cciSize, cci.size.toLong())
        assertArrayEquals(CiaConverter.buildHeader(plan), cci.copyOf(0x4000))
        for (p in plan.parts) assertArrayEquals(cia.copyOfRange(p.ciaOff.toInt(), (p.ciaOff + p.size).toInt()),
            cci.copyOfRange(p.outOff.toInt(), (p.outOff + p.size).toInt()))
        // With content 1 absent from the bitmap, content 2 (8 media units) stays in slot 2.
        val gap = CiaConverter.buildHeader(CiaConverter.parse(cia.copyOf(CiaConverter.HEAD_FETCH.toInt()).also { it[32] = 0xa0.toByte() })!!)
        assertEquals(listOf(0, 8), listOf(gap[0x12C].toInt(), gap[0x134].toInt()))
        // Retro Arcade comes from locked.cia and is saved unchanged. Recent lists the newest
        // download first.
        assertArrayEquals(File(content, "locked.cia").readBytes(), File(Harness.folder, "Retro Arcade.cia").readBytes())
        assertEquals(listOf("Retro Arcade", "FBI Installer"), Recent.list(app).map { it.name })
        assertEquals("Downloaded", act.detailView.findViewById<TextView>(R.id.d_download_text).text.toString())
        // With KEEP_DONE not set, finished items leave the queue, and the last notification reads
        // Downloaded.
        assertTrue(DownloadService.items.isEmpty())
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        assertEquals("Downloaded", shadowOf(nm).allNotifications.last().extras.getString("android.text"))
    }

    @Test
    fun pausedDownloadResumesFromWhereItStopped() {
        Harness.install(app, 60_000)
        launch()
        Harness.tap(act, "Games"); settle(); act.browseRegion(); settle { !UiBus.loading }
        Store.setOutputDir(app, FolderDocumentsProvider.treeUri)
        select("Alpha Kart 7")
        act.handleKey(KeyEvent.KEYCODE_BUTTON_Y)
        // The wait lasts until more than 200,000 bytes are in, so the pause lands in the middle of
        // the file.
        settle(5000) { (state("Alpha Kart 7")?.downloaded ?: 0) > 200_000 }
        Harness.tap(act, "Queue (1)"); settle(300)
        Harness.tap(act, "Pause"); settle(1000)
        val s = state("Alpha Kart 7")!!
        val at = s.downloaded
        // at must lie strictly between 0 and total, and the count must not move during the extra
        // 500 ms while paused.
        assertTrue(s.paused && at in 1 until s.total)
        assertEquals("Resume", act.detailView.findViewById<TextView>(R.id.q_d_pause_text).text.toString())
        settle(500)
        assertEquals(at, s.downloaded)
        Harness.tap(act, "Resume"); settle(300)
        assertTrue(s.downloaded >= at)
        settle(15000) { s.done }
        assertTrue(s.error == null)
        assertEquals(1228800, File(Harness.folder, "Alpha Kart 7.3ds").length())
    }

    @Test
    fun maxConcurrentBoundsRunningDownloads() {
        Harness.install(app, 20_000)
        launch(); openHomebrew()
        Store.setOutputDir(app, FolderDocumentsProvider.treeUri)
        Prefs.set(app, Prefs.MAX_CONCURRENT, "1")
        // Y queues each selected title. With MAX_CONCURRENT at 1, one runs and the other waits in
        // pending.
        for (n in listOf("FBI Installer", "Retro Arcade")) { select(n); act.handleKey(KeyEvent.KEYCODE_BUTTON_Y) }
        settle(1000)
        assertEquals(1, DownloadService.states.values.count { it.running })
        assertEquals(1, DownloadService.pending.size)
        settle(20000) { DownloadService.items.isEmpty() }
        // Both files end up in the folder, so the pending job did start once the first one
        // finished.
        assertEquals(2, Harness.folder.list()!!.size)
    }

    @Test
    fun queueReordersUnlockedRowsAndRemoves() {
        launch(); openHomebrew()
        // With AUTO_START off, Y only queues, so no state exists yet and every row can still be
        // dragged.
        Prefs.set(app, Prefs.AUTO_START, false)
        for (n in listOf("FBI Installer", "Retro Arcade")) { select(n); act.handleKey(KeyEvent.KEYCODE_BUTTON_Y) }
        Harness.tap(act, "Demos"); settle { !UiBus.loading }
        select("Alpha Kart 7 Demo"); act.handleKey(KeyEvent.KEYCODE_BUTTON_Y)
        act.showQueue(); settle(500)
        assertTrue(DownloadService.states.isEmpty())
        // Dragging row 0 to row 2 moves FBI Installer to the end and shifts the others up. X then
        // removes FBI Installer.
        assertTrue(Harness.drag(act, 0, 2)); settle(300)
        assertEquals(listOf("Retro Arcade", "Alpha Kart 7 Demo", "FBI Installer"), DownloadService.items.map { it.name })
        act.handleKey(KeyEvent.KEYCODE_BUTTON_X); settle(300)
        assertEquals(listOf("Retro Arcade", "Alpha Kart 7 Demo"), DownloadService.items.map { it.name })
    }

    @Test
    fun downloadSettingsTakeEffect() {
        launch(); openHomebrew()
        // No folder yet: the download asks for one first, then goes on.
        select("FBI Installer"); Prefs.set(app, Prefs.WIFI_ONLY, true); Harness.setWifi(app, false)
        Prefs.set(app, Prefs.CONFIRM_DOWNLOAD, true)
        Harness.tap(act, "Download"); settle(300)
        assertTrue(Store.outputTreeUri(app) != null)
        // The first key leaves touch mode; down reaches Download, right moves to Cancel, and A cancels.
        for (k in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A)) Harness.key(act, k)
        settle(300)
        assertTrue(Harness.dialogs().isEmpty() && DownloadService.pending.isEmpty())
        // The first tap opens the confirmation and the second confirms it. Without Wi-Fi the job
        // waits in pending instead of running.
        Harness.tap(act, "Download"); Harness.tap(act, "Download"); settle(1000)
        assertEquals(listOf("FBI Installer"), DownloadService.pending.map { it.second.name })
        // Turning Wi-Fi on lets the pending job run, and KEEP_DONE keeps both finished rows in
        // items.
        Harness.setWifi(app, true); Prefs.set(app, Prefs.KEEP_DONE, true)
        select("Retro Arcade"); Prefs.set(app, Prefs.CONFIRM_DOWNLOAD, false); Harness.tap(act, "Download")
        settle(8000) { DownloadService.states.size == 2 && DownloadService.states.values.all { it.done } }
        assertEquals(2, DownloadService.items.size)
    }

    @Test
    fun aFailedDownloadOffersRetry() {
        launch(); openHomebrew()
        Store.setOutputDir(app, FolderDocumentsProvider.treeUri)
        select("FBI Installer")
        Harness.server.stop()
        Harness.tap(act, "Download")
        settle(5000) { state("FBI Installer")?.error != null }
        settle(600)
        assertEquals("Retry download", act.detailView.findViewById<TextView>(R.id.d_download_text).text.toString())
    }

    @Test
    fun verifyFailsWhenTheWrittenFileChanged() {
        launch()
        // The document is created through the tree URI, but its bytes are written straight to the
        // file in Harness.folder, so verify has to reread the document to see the change.
        val doc = DocumentFile.fromTreeUri(app, FolderDocumentsProvider.treeUri)!!.createFile("application/octet-stream", "x.cia")!!
        File(Harness.folder, "x.cia").writeBytes(byteArrayOf(1, 2, 3))
        val sum = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(1, 2, 3))
        assertTrue(DownloadService.verify(app, doc.uri, sum))
        File(Harness.folder, "x.cia").writeBytes(byteArrayOf(1, 2, 4))
        assertFalse(DownloadService.verify(app, doc.uri, sum))
    }
}
