package me.seldebex.fastdl

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore

/**
 * Top-level crash safety net. Captures the stack trace of an uncaught exception,
 * persists it to SharedPreferences, records it in the Log object and copies it
 * to Downloads, then hands off to the previous handler.
 */
object CrashCatcher : Thread.UncaughtExceptionHandler {

    private const val PREFS = "crash"
    private const val KEY = "trace"

    /**
     * This is the default handler from before install; every uncaught exception ends with it.
     */
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var appCtx: Context? = null

    fun install(ctx: Context) {
        previous = Thread.getDefaultUncaughtExceptionHandler()
        // HsApp installs it from attachBaseContext, where applicationContext is still null.
        appCtx = ctx.applicationContext ?: ctx
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /**
     * Record a caught exception as the saved crash trace.
     */
    fun save(e: Throwable) {
        // Does nothing before install, because appCtx is still null.
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY, serialize(e))?.apply()
    }

    /**
     * Returns the saved crash trace and clears it; null = none.
     */
    fun consume(ctx: Context): String? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val t = p.getString(KEY, null)
        // Cleared on read, so each saved trace is returned only once.
        if (t != null) p.edit().remove(KEY).apply()
        return t
    }

    /**
     * Best-effort copy of the trace to Downloads/seldebex-crash.txt.
     */
    fun exportToDownloads(ctx: Context, trace: String) {
        try {
            val cr = ctx.contentResolver
            val vals = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "seldebex-crash.txt")
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            }
            // If MediaStore returns no uri, nothing is written.
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals) ?: return
            cr.openOutputStream(uri)?.use { it.write(trace.toByteArray()) }
        } catch (_: Exception) {
            // Downloads unavailable; nothing more to do.
        }
    }

    private fun serialize(e: Throwable): String = buildString {
        // This names the thread running serialize: the caller of save, or the thread in
        // uncaughtException.
        append("Thread: ").append(Thread.currentThread().name).append('\n')
        var t: Throwable? = e
        while (t != null) {
            append('\n').append(t.javaClass.name).append(": ").append(t.message).append('\n')
            // Each throwable in the cause chain contributes at most 24 frames.
            t.stackTrace.take(24).forEach { append("  at ").append(it).append('\n') }
            t = t.cause
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // The trace is built before any recording step, so a failure there can't lose it.
        val trace = serialize(e)
        // Errors from recording are swallowed so the previous handler still runs.
        try {
            // Record it in the app log too.
            Log.crash(e)
            appCtx?.let { Log.step(it, "UNCAUGHT on ${t.name} — persisted") }
            appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY, trace)?.commit()
            // Also export to Downloads.
            appCtx?.let { exportToDownloads(it, trace) }
        } catch (_: Exception) {
            // We are already dying, swallow any error in the recorder.
        }
        // Hand off to the previous handler.
        previous?.uncaughtException(t, e)
    }
}
