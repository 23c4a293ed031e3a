/*
 * Repeats a callback on the main looper at a fixed 500ms interval between start and stop.
 */
package me.seldebex.fastdl

import android.os.Handler
import android.os.Looper

/** Fires [fn] on the main thread every 500ms while started. */
class Ticker(private val fn: () -> Unit) {
    private val h = Handler(Looper.getMainLooper())
    private var running = false
    private val runnable = object : Runnable {
        override fun run() {
            if (!running) return
            fn()
            h.postDelayed(this, 500)
        }
    }

    /**
     * Removing queued callbacks first leaves a single repost chain, and run checks running, so a
     * post left behind after stop does nothing.
     */
    fun start() { if (running) return; running = true; h.removeCallbacks(runnable); h.post(runnable) }
    fun stop() { running = false; h.removeCallbacks(runnable) }
}
