/*
 * Keeps a process-wide download queue and runs its downloads on background threads, driven by
 * intents sent to the service. onStartCommand edits the shared items, pending and states
 * collections, then pump starts a worker thread for each pending request while fewer than the
 * configured maximum are running. Each worker finds the URL, splits the content into byte ranges
 * once, fetches them in parallel into a part file, then save writes the result into the output
 * folder and can check it by hash. Ranges stay on the DownloadState, so a paused item requested
 * again goes on from the next unfetched byte of each range. Workers call pump when they end, which
 * is how waiting requests start as slots free up.
 */
package me.seldebex.fastdl

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The download queue and its workers. Items wait in [items] in queue order; a start request puts
 * one in [pending], and at most max_concurrent run at once, each fetching its content in
 * `connections` parallel byte ranges into a part file that survives a pause, then saving it into
 * the Store folder as .3ds (or .cia when CiaConverter can't plan it). Commands arrive as intents.
 */
class DownloadService : Service() {

    /** [url] is null for a catalog title, whose content HsApi locates. */
    class QueueItem(
        val id: Int, val name: String, val prod: String, val region: String, val size: Long,
        val url: String? = null,
    )

    /**
     * Progress and control flags for one started item, written and read by the command handler,
     * its worker and the range threads; volatile makes each write visible to the other threads.
     */
    class DownloadState(val titleId: Int) {
        /** Started: running or paused. */
        @Volatile var active = false
        /**
         * Set by ACTION_PAUSE; copyRange loops stop on it, leaving each range's next byte where it
         * got to.
         */
        @Volatile var paused = false
        /**
         * Set only after save succeeds; request ignores done items.
         */
        @Volatile var done = false
        /**
         * request clears this, so a failed item can be requested again.
         */
        @Volatile var error: String? = null
        /**
         * Sum of fetched bytes over all ranges, refreshed by fetch about every 250 ms.
         */
        @Volatile var downloaded = 0L
        @Volatile var total = 0L
        @Volatile var speedBps = 0L
        /**
         * Set by ACTION_REMOVE; the worker deletes the part file when it sees this.
         */
        @Volatile internal var cancelled = false
        /**
         * Cleared in work's finally; ACTION_REMOVE and pump use it to tell whether a worker is
         * still going.
         */
        @Volatile internal var worker: Thread? = null
        /** Per connection: first byte, next byte to fetch, last byte. Kept across pauses. */
        internal var ranges: List<LongArray>? = null
        /**
         * For example, a started item with an error is active but not running, so it frees a slot
         * in pump and request will queue it again.
         */
        val running get() = active && !paused && !done && error == null

        /**
         * A blank state tied to no item; -1 is also the id onStartCommand uses when an intent
         * carries none.
         */
        companion object { fun idle() = DownloadState(-1) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Applies one command, then lets pump start whatever now fits and posts a UI refresh;
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after the
     * process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ctx = applicationContext
        val id = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
        when (intent?.action) {
            ACTION_ADD -> {
                // An id already queued is not added again, so it keeps its place; missing extras
                // become empty strings or 0.
                if (items.none { it.id == id }) items += QueueItem(id, intent.getStringExtra("name") ?: "",
                    intent.getStringExtra("prod") ?: "", intent.getStringExtra("region") ?: "",
                    intent.getLongExtra("size", 0), intent.getStringExtra("url"))
                // Queues a start when the intent asks for one or the auto-start setting (default
                // on) is set.
                if (intent.getBooleanExtra("start", false) || Prefs.bool(ctx, Prefs.AUTO_START, true)) request(id)
            }
            ACTION_START -> request(id)
            // Only a running state is flagged; its threads notice at their next chunk and work
            // returns without saving.
            ACTION_PAUSE -> states[id]?.takeIf { it.running }?.paused = true
            ACTION_REMOVE -> {
                items.removeAll { it.id == id }; pending.removeAll { it.first == id }
                // A live worker deletes the part file itself once it sees cancelled; with no
                // worker (a paused or failed item) it is deleted here.
                states.remove(id)?.let { it.cancelled = true; if (it.worker == null) partFile(ctx, id).delete() }
            }
            ACTION_MOVE -> items.firstOrNull { it.id == id }?.let {
                // The target index is clamped after removal: with 3 items, a target of 7 becomes
                // 2, the end of the list.
                items.remove(it); items.add(intent.getIntExtra("to", 0).coerceIn(0, items.size), it)
            }
        }
        pump(ctx)
        emit()
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_ADD = "me.seldebex.fastdl.ADD"
        const val ACTION_START = "me.seldebex.fastdl.START"
        const val ACTION_PAUSE = "me.seldebex.fastdl.PAUSE"
        const val ACTION_REMOVE = "me.seldebex.fastdl.REMOVE"
        const val ACTION_MOVE = "me.seldebex.fastdl.MOVE"
        const val EXTRA_ID = "id"
        private const val CHANNEL = "downloads"

        /** The queue, in order. */
        val items = CopyOnWriteArrayList<QueueItem>()
        /** States of the items that have been started, by id. */
        val states = ConcurrentHashMap<Int, DownloadState>()
        /** Start requests waiting for a free slot, in the order they were made. */
        val pending = CopyOnWriteArrayList<Pair<Int, QueueItem>>()

        fun stateOf(id: Int): DownloadState? = states[id]

        /**
         * Posting lets workers and range threads trigger UiBus.emit, which then runs on the main
         * thread.
         */
        private val main = Handler(Looper.getMainLooper())
        private fun emit() { main.post { UiBus.emit() } }

        /** A paused or failed item goes on from where it stopped; a new one waits for a slot. */
        private fun request(id: Int) {
            val item = items.firstOrNull { it.id == id } ?: return
            val s = states[id]
            // A paused or failed item falls through and keeps its ranges, so its worker resumes.
            if (s != null && (s.running || s.done)) return
            s?.error = null
            // Queued at most once; the worker downloads the item captured here.
            if (pending.none { it.first == id }) pending += id to item
        }

        /**
         * Called from onStartCommand and from every worker's finally; holding the lock while
         * counting and starting keeps two callers from filling the same slot.
         */
        @Synchronized
        private fun pump(ctx: Context) {
            // A setting that isn't a number counts as 2.
            val max = Prefs.str(ctx, Prefs.MAX_CONCURRENT, "2").toIntOrNull() ?: 2
            // With Wi-Fi only on and no Wi-Fi, nothing starts; requests stay pending for a later
            // call.
            if (Prefs.bool(ctx, Prefs.WIFI_ONLY, false) && !onWifi(ctx)) return
            for (p in pending) {
                // Stopping at the first full count keeps pending order as start order.
                if (states.values.count { it.running } >= max) break
                val s = states.getOrPut(p.first) { DownloadState(p.first) }
                // A worker still winding down from a pause goes on once it has ended.
                if (s.worker?.isAlive == true) continue
                // Removing while looping is allowed, as CopyOnWriteArrayList iterates a snapshot.
                pending.remove(p)
                // These flags make running true at once, so the next pass of the count includes
                // this item.
                s.active = true; s.paused = false; s.error = null
                s.worker = Thread({ work(ctx, p.second, s) }, "dl-${p.first}").apply { start() }
            }
        }

        /**
         * True only when the active network reports a Wi-Fi transport; no active network gives
         * false.
         */
        fun onWifi(ctx: Context): Boolean {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }

        /**
         * One fixed path per id, so a resumed download writes into the same file.
         */
        private fun partFile(ctx: Context, id: Int) = File(ctx.filesDir, "downloads/$id.part")

        /**
         * On the worker thread: pause and cancel return without saving, any exception becomes
         * s.error plus a failure notification, and finally always clears worker and calls pump so
         * a waiting request can start.
         */
        private fun work(ctx: Context, item: QueueItem, s: DownloadState) {
            val part = partFile(ctx, item.id)
            try {
                val url = item.url ?: HsApi.contentUrl(ctx, item.id)
                // split runs only on the first start; on resume the saved ranges are reused and
                // the part file is not resized.
                val ranges = s.ranges ?: split(ctx, url, part, s).also { s.ranges = it }
                fetch(ctx, url, part, s, ranges, item)
                // ACTION_REMOVE left the part file to this live worker, so it is deleted here.
                if (s.cancelled) { part.delete(); return }
                // Returns with done still false, keeping ranges and part file for a later request.
                if (s.paused) return
                save(ctx, item, part)
                part.delete()
                s.done = true
                Recent.add(ctx, item)
                // Unless keep-done is set, a finished item leaves the queue; its state stays in
                // states with done true.
                if (!Prefs.bool(ctx, Prefs.KEEP_DONE, false)) items.removeAll { it.id == item.id }
                notify(ctx, item, s)
            } catch (e: Exception) {
                Log.step(ctx, "download ${item.id} failed: $e")
                s.error = e.message ?: e.javaClass.simpleName
                notify(ctx, item, s)
            } finally {
                s.worker = null
                pump(ctx)
                emit()
            }
        }

        /** Learns the size and splits it into one range per connection. */
        private fun split(ctx: Context, url: String, part: File, s: DownloadState): List<LongArray> {
            // A one-byte probe; a 206 answer's Content-Range ends in "/total", which gives the
            // size.
            val c = open(url, "bytes=0-0")
            val total = try {
                if (c.responseCode != 206) throw IOException("Content server answered ${c.responseCode}")
                c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
                    ?: throw IOException("Content server sent no size")
            } finally { c.disconnect() }
            s.total = total
            part.parentFile?.mkdirs()
            // Presized so each range thread can write at its own offset in any order.
            RandomAccessFile(part, "rw").use { it.setLength(total) }
            val n = (Prefs.str(ctx, Prefs.CONNECTIONS, "6").toIntOrNull() ?: 6).coerceAtLeast(1)
            val step = (total + n - 1) / n
            return (0 until n).map { i -> i * step }.filter { it < total }
                .map { from -> longArrayOf(from, from, minOf(from + step, total) - 1) }
        }

        /**
         * Not yet connected; reading responseCode sends the request.
         */
        private fun open(url: String, range: String) = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
            setRequestProperty("Range", range)
        }

        /** Runs one thread per unfinished range and samples speed until they end. */
        private fun fetch(ctx: Context, url: String, part: File, s: DownloadState, ranges: List<LongArray>, item: QueueItem) {
            var failure: Exception? = null
            // Ranges whose next byte is past their last byte are finished and get no thread; each
            // thread asks only from r[1], so resumed bytes are not fetched again.
            val threads = ranges.filter { it[1] <= it[2] }.map { r ->
                Thread {
                    try {
                        val c = open(url, "bytes=${r[1]}-${r[2]}")
                        try {
                            if (c.responseCode != 206) throw IOException("Content server answered ${c.responseCode}")
                            RandomAccessFile(part, "rw").use { raf ->
                                raf.seek(r[1])
                                c.inputStream.use { copyRange(it, raf, r, s) }
                            }
                        } finally { c.disconnect() }
                    } catch (e: Exception) { failure = e }
                }.apply { start() }
            }
            var last = s.downloaded; var t0 = System.nanoTime()
            while (threads.any { it.isAlive }) {
                // Waits at most 250 ms on one live thread, so progress is refreshed while any
                // thread still runs.
                threads.first { it.isAlive }.join(250)
                // Each range adds next minus first: ranges at 0→40 and 50→60 give 40 + 10 = 50
                // bytes.
                s.downloaded = ranges.sumOf { it[1] - it[0] }
                val now = System.nanoTime()
                if (now - t0 >= 500_000_000) {
                    // Example: 4,000,000 bytes over 0.5 s gives 4,000,000 × 1e9 / 5e8 = 8,000,000
                    // bytes per second.
                    s.speedBps = (s.downloaded - last) * 1_000_000_000 / (now - t0); last = s.downloaded; t0 = now
                    notify(ctx, item, s)
                }
            }
            s.downloaded = ranges.sumOf { it[1] - it[0] }
            // failure holds whichever range thread set it last; it is thrown only when no stop was
            // asked for.
            failure?.let { if (!s.paused && !s.cancelled) throw it }
            // Threads that all ended without error but short of total still fail, so a cut-off
            // stream is never saved.
            if (!s.paused && !s.cancelled && s.downloaded < s.total) throw IOException("Content ended early")
        }

        /**
         * Each read is capped at the bytes left in the range, so with 5 left at most 5 are read
         * and nothing spills into the next range; r[1] moves per chunk, so a pause leaves an exact
         * resume point.
         */
        private fun copyRange(inp: InputStream, raf: RandomAccessFile, r: LongArray, s: DownloadState) {
            val buf = ByteArray(16 * 1024)
            while (r[1] <= r[2] && !s.paused && !s.cancelled) {
                val n = inp.read(buf, 0, minOf(buf.size.toLong(), r[2] - r[1] + 1).toInt())
                if (n < 0) break
                raf.write(buf, 0, n)
                r[1] += n
            }
        }

        /** Writes the finished content into the Store folder and, with verify on, checks it. */
        private fun save(ctx: Context, item: QueueItem, part: File) {
            val dir = Store.outputDir(ctx) ?: throw IOException("No download folder chosen")
            // The first HEAD_FETCH bytes go to CiaConverter.parse; with 3DS saving off, or no
            // plan, the file is saved as it is with .cia.
            val head = part.inputStream().use { it.readNBytes(CiaConverter.HEAD_FETCH.toInt()) }
            val plan = if (Prefs.bool(ctx, Prefs.SAVE_3DS, true)) CiaConverter.parse(head) else null
            // Characters banned in file names become underscores: "A/B: C" becomes "A_B_ C".
            val name = item.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim() + if (plan != null) ".3ds" else ".cia"
            // An existing file of the same name is deleted first, so the new one replaces it.
            dir.findFile(name)?.delete()
            val doc = dir.createFile("application/octet-stream", name) ?: throw IOException("Cannot create $name")
            val md = MessageDigest.getInstance("SHA-256")
            (ctx.contentResolver.openOutputStream(doc.uri) ?: throw IOException("Cannot write $name")).use { o ->
                val out = DigestOutputStream(o, md)
                if (plan == null) part.inputStream().use { it.copyTo(out) } else writeCci(plan, part, out)
                out.flush()
            }
            if (Prefs.bool(ctx, Prefs.VERIFY, true) && !verify(ctx, doc.uri, md.digest()))
                throw IOException("Verify failed: $name differs from what was downloaded")
        }

        /** The NCSD header, then each content at its planned offset, zero-padded between. */
        private fun writeCci(plan: CiaConverter.Plan, part: File, out: OutputStream) {
            out.write(CiaConverter.buildHeader(plan))
            // pos is the output offset; the header fills everything before HEADER_REGION.
            var pos = CiaConverter.HEADER_REGION
            RandomAccessFile(part, "r").use { raf ->
                val buf = ByteArray(64 * 1024)
                for (p in plan.parts) {
                    // Zero fill up to the part's offset, for example pos 1000 and outOff 1512 give
                    // 512 zero bytes; parts must come in rising outOff order.
                    out.write(ByteArray((p.outOff - pos).toInt())); pos = p.outOff
                    raf.seek(p.ciaOff)
                    var left = p.size
                    while (left > 0) {
                        val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // A part file shorter than the plan fails rather than being padded.
                        if (n < 0) throw IOException("Content shorter than its plan")
                        out.write(buf, 0, n); left -= n; pos += n
                    }
                }
            }
            // Zeros pad the output out to exactly cciSize.
            out.write(ByteArray((plan.cciSize - pos).toInt()))
        }

        /** Reads [uri] back and compares its SHA-256 with [expected]. */
        fun verify(ctx: Context, uri: Uri, expected: ByteArray): Boolean {
            val md = MessageDigest.getInstance("SHA-256")
            ctx.contentResolver.openInputStream(uri)?.use { inp ->
                val buf = ByteArray(64 * 1024)
                while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            } ?: return false
            return md.digest().contentEquals(expected)
        }

        /**
         * Notification id is the item id, so every update replaces that item's notification;
         * creating a channel that exists leaves it as it is.
         */
        private fun notify(ctx: Context, item: QueueItem, s: DownloadState) {
            if (!Prefs.bool(ctx, Prefs.NOTIFY, true)) return
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW))
            val b = android.app.Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_download)
                .setContentTitle(item.name).setOnlyAlertOnce(true)
            when {
                // An error wins over done; progress is in thousandths, so 250 of 1,000 bytes shows
                // 250, and unknown total shows an indeterminate bar.
                s.error != null -> b.setContentText("Failed: ${s.error}")
                s.done -> b.setContentText("Downloaded")
                else -> b.setContentText("${Fmt.size(s.downloaded)} / ${Fmt.size(s.total)}")
                    .setProgress(1000, if (s.total > 0) (s.downloaded * 1000 / s.total).toInt() else 0, s.total <= 0)
            }
            nm.notify(item.id, b.build())
        }
    }
}
