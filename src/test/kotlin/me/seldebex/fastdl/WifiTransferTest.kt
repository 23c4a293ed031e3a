package me.seldebex.fastdl

import me.seldebex.fastdl.stubs.FolderDocumentsProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WifiTransferTest : AppTest() {
    @Test
    fun offersTheFolderFilesWhileTheSheetIsOpen() {
        launch()
        Store.setOutputDir(app, FolderDocumentsProvider.treeUri)
        val files = mapOf("A.3ds" to ByteArray(3000) { it.toByte() }, "B.cia" to ByteArray(700) { 7 })
        for ((n, b) in files) File(Harness.folder, n).writeBytes(b)
        Harness.tap(act, "Wi-Fi Transfer"); settle(300)
        val shown = Harness.text(Harness.dialogs().single().window!!.decorView)
        val address = Regex("http://[0-9.]+:\\d+/").find(shown)!!.value
        for ((n, b) in files) assertArrayEquals(b, URL(address + n).readBytes())
        Harness.tap(act, "Stop"); settle(300)
        assertTrue(runCatching { URL(address + "A.3ds").readBytes() }.isFailure)
    }

    @Test
    fun saysSoWithoutWifi() {
        launch()
        Store.setOutputDir(app, FolderDocumentsProvider.treeUri)
        Harness.setWifi(app, false)
        Harness.tap(act, "Wi-Fi Transfer"); settle(300)
        assertTrue(Harness.text(Harness.dialogs().single().window!!.decorView).contains("Connect to Wi-Fi"))
    }
}
