package me.seldebex.fastdl

import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Fullscreen: content draws edge-to-edge and the status/navigation bars hide.
 * A swipe reveals them transiently.
 */
object Immersive {
    fun apply(w: Window) {
        // Any failure is swallowed, and steps that ran before it remain applied.
        try {
            // Without this, content is laid out inside the system bars rather than behind them.
            WindowCompat.setDecorFitsSystemWindows(w, false)
            val c = WindowInsetsControllerCompat(w, w.decorView)
            c.hide(WindowInsetsCompat.Type.systemBars())
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (_: Throwable) { /* best-effort */ }
    }
}
