package me.seldebex.fastdl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Cover art for the listings, loaded in the background. A placeholder is shown
 * at once and the real cover is swapped in when it arrives. Covers are cached
 * in memory (LruCache, sized by actual bytes) and on disk, from gametdb's
 * hosted scans.
 */
object Covers {

    private const val BASE = "https://art.gametdb.com"
    /** Setting that points the art server elsewhere; [BASE] while unset. */
    const val SERVER = "covers_server"

    /**
     * maxPx is a floor for the decoded width: downsampling stops before the width would drop below
     * it.
     */
    enum class Kind(val maxPx: Int) { LIST(400), DETAIL(768) }

    // The third dash-separated part of the product code is the 4-char game code,
    // upper-cased; anything that isn't 4 letters or digits yields null.
    fun gameCode(prod: String): String? =
        prod.split('-').getOrNull(2)?.uppercase()?.takeIf { it.length == 4 && it.all(Char::isLetterOrDigit) }

    // Bundled title-id -> cover path map, so a mapped title skips the region
    // guessing. Format: header (u32 record count at offset 4), then 12-byte
    // little-endian records sorted by id (u32 gameid, u8 plat, u8 type,
    // u8 region, 1 unused byte, 4-byte code).
    private val PLATFORMS = arrayOf("3ds", "ds")
    private val TYPES = arrayOf("coverHQ", "coverM", "cover")
    private val REGIONS = arrayOf(
        "US", "EN", "JA", "KO", "ZH", "RU", "DE", "FR", "ES", "IT", "NL", "AU",
        "PT", "SE", "DK", "NO", "FI", "TR")
    @Volatile
    private var map: ByteBuffer? = null

    private fun mapped(ctx: Context, id: Int): String? {
        // Read once from the raw resource and kept. Absolute get() never moves the buffer
        // position, so lookups from different threads don't disturb each other.
        val m = map ?: ctx.resources.openRawResource(R.raw.covermap).use { it.readBytes() }
            .let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }.also { map = it }
        var lo = 0
        // The record count is at offset 4 and records start at 8. A count of 0 gives hi = -1, so
        // the loop is skipped and the result is null.
        var hi = m.getInt(4) - 1
        while (lo <= hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // For example, record 3 starts at 8 + 3 * 12 = 44.
            val off = 8 + mid * 12
            val gid = m.getInt(off)
            when {
                gid < id -> lo = mid + 1
                gid > id -> hi = mid - 1
                else -> {
                    val code = String(ByteArray(4) { m.get(off + 8 + it) }, Charsets.US_ASCII)
                    // The plat, type and region bytes index into PLATFORMS, TYPES and REGIONS. The
                    // 4-byte code sits at off + 8.
                    return "${PLATFORMS[m.get(off + 4).toInt()]}/${TYPES[m.get(off + 5).toInt()]}/" +
                        "${REGIONS[m.get(off + 6).toInt()]}/$code.jpg"
                }
            }
        }
        return null
    }

    /** Candidate cover paths for a title without a map entry, guessed from its product code. */
    private fun guesses(prod: String): List<String> {
        val code = gameCode(prod) ?: return emptyList()
        // Product codes starting with TWL go under ds; every other code goes under 3ds.
        val plat = if (prod.startsWith("TWL")) "ds" else "3ds"
        // Primary region from the last letter of the game code, plus a few
        // alternate regions for some letters.
        val region = when (code[3]) {
            'W', 'C' -> "ZH"
            'R' -> "RU"
            'K' -> "KO"
            'J' -> "JA"
            'E' -> "US"
            'A', 'S', 'V', 'I', 'P', 'U', 'Y', 'X', 'H', 'D', 'O', 'T', 'F', 'Z' -> "EN"
            else -> "US"
        }
        val also = when (code[3]) {
            'A' -> listOf("US")
            'P' -> listOf("DE", "FR")
            'D' -> listOf("DE")
            'Z' -> listOf("DE", "US")
            else -> emptyList()
        }
        // For example, code "ABCP" gives EN, DE, FR, so the paths are coverHQ for those three,
        // then coverM/EN.
        val regions = listOf(region) + also
        // coverHQ for each region first, then coverM for the primary region.
        return buildList {
            regions.forEach { add("$plat/coverHQ/$it/$code.jpg") }
            add("$plat/coverM/$region/$code.jpg")
        }
    }

    /**
     * sizeOf returns byteCount, so the 24 MiB limit counts bitmap bytes, not entries.
     */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * At most 4 covers are downloaded or decoded at once.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    private val inflight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    /** Bind cover art into [iv], showing the placeholder first. Recycling-safe:
     *  the tag guards against a list item being reused while art loads. */
    fun bind(iv: ImageView, id: Int, name: String, prod: String, kind: Kind) {
        val ctx = iv.context.applicationContext
        // Kind is part of the key, so LIST and DETAIL decodes of the same id are cached
        // separately.
        val key = "${kind.name}:$id"
        // The tag is set before any early return, so a load started for this view's previous item
        // sees a mismatch and is dropped.
        iv.tag = key

        mem.get(key)?.let { iv.setImageBitmap(it); return }
        iv.setImageDrawable(PlaceholderDrawable(iv.context, name, id))
        if (!Prefs.bool(ctx, Prefs.COVERS, true)) return

        // A mapped title has exactly one known path; otherwise guess from the
        // product code, and skip the request when there is nothing to guess.
        val paths = mapped(ctx, id)?.let { listOf(it) } ?: guesses(prod)
        if (paths.isEmpty()) return
        load(ctx, paths, kind, key) { bmp ->
            // Only apply if the view hasn't been recycled for another item.
            if (bmp != null && iv.tag == key) {
                iv.alpha = 0f
                iv.setImageBitmap(bmp)
                iv.animate().alpha(1f).setDuration(160).start()
            }
        }
    }

    private fun load(ctx: Context, paths: List<String>, kind: Kind, key: String,
                     cb: (Bitmap?) -> Unit) {
        // Coalesce: re-binding the same id (scrolling) shouldn't double-fetch.
        inflight[key]?.let { synchronized(it) { it.add(cb) }; return }
        val waiters = mutableListOf(cb)
        inflight[key] = waiters
        pool.execute {
            // Any failure becomes null, so the entry is still removed and waiters still run.
            val bmp = try { fetch(ctx, paths, kind) } catch (_: Throwable) { null }
            // The bitmap is cached before the post, so a bind after the entry is removed hits
            // memory instead of fetching again.
            bmp?.let { mem.put(key, it) }
            main.post {
                inflight.remove(key)
                synchronized(waiters) { waiters.forEach { it(bmp) } }
            }
        }
    }

    private fun fetch(ctx: Context, paths: List<String>, kind: Kind): Bitmap? {
        val dir = File(ctx.cacheDir, "covers").apply { mkdirs() }
        // The disk name comes from the first path, whichever path succeeded. For example,
        // "3ds/coverHQ/US/ABCE.jpg" becomes "3ds_coverHQ_US_ABCE.jpg".
        val name = paths.first().replace('/', '_')
        // Negative cache: titles with no art would otherwise re-try the whole
        // guess list on every scroll. Expires after MISS_TTL.
        val miss = File(dir, "$name.miss")
        if (miss.exists() && System.currentTimeMillis() - miss.lastModified() < MISS_TTL) return null

        val file = File(dir, name)
        if (!file.exists()) {
            // Try each path in order; the first one that downloads wins.
            val base = Prefs.str(ctx, SERVER, BASE)
            val bytes = paths.firstNotNullOfOrNull { get("$base/$it") }
            // The empty marker's modification time is the miss timestamp checked against MISS_TTL.
            if (bytes == null) { miss.writeText(""); return null }
            // Written to .part and then renamed, so the final name never holds a partly written
            // file.
            val tmp = File(dir, "$name.part")
            tmp.writeBytes(bytes)
            tmp.renameTo(file)
        }
        // Downsample: decode at roughly the size we actually draw.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Width 1600 with maxPx 400: 800 ≥ 400 gives 2, 400 ≥ 400 gives 4, 200 stops, so the
        // decode is 400 wide. A failed bounds decode leaves the width at -1 and the sample at 1.
        while (bounds.outWidth / (sample * 2) >= kind.maxPx) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun get(url: String): ByteArray? {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("User-Agent", "3DShop/3 (Android)")
        }
        return try {
            // Non-200 responses, and bodies of 512 bytes or fewer, count as no cover.
            if (c.responseCode != 200) null
            else c.inputStream.use { it.readBytes() }.takeIf { it.size > 512 }
        } finally { c.disconnect() }
    }

    // Re-ask for a missing cover after a week.
    private const val MISS_TTL = 7L * 24 * 60 * 60 * 1000
}
