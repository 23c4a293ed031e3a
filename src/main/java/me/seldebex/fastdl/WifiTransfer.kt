/*
 * Serves the files of the chosen download folder over HTTP/1.0 on a free port for as long as its
 * sheet stays open. open checks for a folder and a Wi-Fi address, builds the instance from a
 * snapshot of the folder's files and shows address and port; dismissing the sheet closes the
 * socket. A daemon thread accepts connections and gives each its own thread, which answers the
 * root path with a page of links and any other path with the named file or a 404.
 */
package me.seldebex.fastdl

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import androidx.documentfile.provider.DocumentFile
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * The Wi-Fi Transfer tile: while its sheet is open, the files in the download folder are offered
 * over HTTP from this device to others on the same Wi-Fi; closing the sheet stops it.
 */
class WifiTransfer private constructor(private val ctx: Context, val files: List<DocumentFile>) {
    /**
     * Port 0 lets the system pick a free port, read back through port.
     */
    private val server = ServerSocket(0)
    val port: Int get() = server.localPort

    /**
     * Serving starts in the constructor, so open can show the port right away; daemon threads
     * don't keep the process alive.
     */
    init { Thread({ serve() }, "wifi-transfer").apply { isDaemon = true }.start() }

    /**
     * Closing makes accept throw, which ends serve.
     */
    fun stop() = server.close()

    private fun serve() {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: Exception) { return }
            // use closes each socket after one answer, so every request gets its own connection.
            Thread { s.use { answer(it) } }.start()
        }
    }

    private fun answer(s: Socket) {
        // Only the request line is read and headers are ignored: "GET /Game%20A.cia HTTP/1.1"
        // gives "/Game%20A.cia", decoded below to "Game A.cia".
        val path = s.getInputStream().bufferedReader().readLine()?.split(' ')?.getOrNull(1) ?: return
        val name = URLDecoder.decode(path.trimStart('/'), "UTF-8")
        val out = s.getOutputStream()
        if (name.isEmpty()) {
            val page = files.joinToString("", "<html><body><h1>3DShop</h1>", "</body></html>") {
                "<p><a href=\"/${it.name}\">${it.name}</a></p>"
            }.toByteArray()
            out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: ${page.size}\r\n\r\n".toByteArray())
            out.write(page)
            return
        }
        // Only names in the snapshot match; files added to the folder after opening get a 404.
        val f = files.firstOrNull { it.name == name }
        if (f == null) { out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray()); return }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n" +
            "Content-Length: ${f.length()}\r\n\r\n").toByteArray())
        ctx.contentResolver.openInputStream(f.uri)?.use { it.copyTo(out) }
        out.flush()
    }

    companion object {
        private fun wifiAddress(ctx: Context): String? {
            val wm = ctx.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            @Suppress("DEPRECATION") val ip = wm.connectionInfo?.ipAddress ?: 0
            if (!wm.isWifiEnabled || ip == 0) return null
            return (0 until 4).joinToString(".") { "${(ip shr (8 * it)) and 0xff}" }
        }

        /** Opens the sheet and starts offering the files; null when there is nothing to offer. */
        fun open(act: Activity): WifiTransfer? {
            val dir = Store.outputDir(act)
            val ip = wifiAddress(act)
            if (dir == null || ip == null) {
                Sheet.message(act, "Wi-Fi Transfer", if (dir == null) "Choose a download folder first (Settings › Storage)."
                    else "Connect to Wi-Fi to send your downloads to another device.", listOf("OK" to {}))
                return null
            }
            // Plain files only, listed once here.
            val t = WifiTransfer(act, dir.listFiles().filter { it.isFile })
            val list = t.files.joinToString("\n") { "${it.name}  (${Fmt.size(it.length())})" }.ifEmpty { "No files yet." }
            Sheet.message(act, "Wi-Fi Transfer", "Open http://$ip:${t.port}/ on a device on the same Wi-Fi.\n\n$list",
                listOf("Stop" to {})).setOnDismissListener { t.stop() }
            return t
        }
    }
}
