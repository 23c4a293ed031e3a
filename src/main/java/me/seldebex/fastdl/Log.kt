package me.seldebex.fastdl

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

// On-device logging via MediaStore.Downloads — file shows up in Files app under Download/seldebex-log.txt
// without any storage runtime permission (API 29+). Overwrites each step so we always have a coherent
// trail of the last session. Best-effort on all failures.
object Log {
    private val buf = StringBuilder()
    private const val NAME = "seldebex-log.txt"

    @Synchronized
    fun step(ctx: Context?, s: String) {
        // Keeps only the last five digits of epoch millis, e.g. 1234567 % 100000 = 34567, so the
        // stamp wraps every 100 seconds.
        val line = "${System.currentTimeMillis() % 100000} $s\n"
        buf.append(line)
        // Without a context the line stays buffered, and the next call that has one writes it out.
        if (ctx == null) return
        try {
            val resolver = ctx.contentResolver
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val q = arrayOf(MediaStore.MediaColumns._ID)
                var found: Uri? = null
                // Looks up the file by display name so every step rewrites the same entry instead
                // of adding copies.
                resolver.query(collection, q, "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(NAME), null)?.use { c ->
                    if (c.moveToFirst()) found = ContentUris.withAppendedId(collection, c.getLong(0))
                }
                found ?: run {
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, NAME)
                        put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    }
                    resolver.insert(collection, cv) ?: return
                }
            } else return
            // "wt" truncates first, and the whole buffer is written, so the file holds every line
            // since the process started.
            resolver.openOutputStream(uri, "wt")?.use { it.write(buf.toString().toByteArray()); it.flush() }
        } catch (e: Exception) {
            // best effort
        }
    }

    @Synchronized
    fun crash(e: Throwable) {
        buf.append("UNCAUGHT: ${e.javaClass.name}: ${e.message}\n")
        // Only the top 20 frames are kept.
        for (f in e.stackTrace.take(20)) buf.append("  at $f\n")
        // we don't have ctx here — the next step() call writes the whole buffer out
    }
}
