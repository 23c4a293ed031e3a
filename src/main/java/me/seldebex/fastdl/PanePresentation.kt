package me.seldebex.fastdl

import android.app.Presentation
import android.content.Context
import android.view.Display
import android.view.KeyEvent
import android.view.ViewGroup

// Shows `pane` on another display. Key events are offered to `keys` first; whatever it doesn't
// consume goes through the normal dispatch.
class PanePresentation(context: Context, display: Display, val pane: ViewGroup,
                       private val keys: (KeyEvent) -> Boolean = { false }) : Presentation(context, display) {
    // surfaced for diagnostics: a non-null value later means show() failed
    var lastError: String? = null
        private set

    init {
        setContentView(pane)
        window?.let { Immersive.apply(it) }
    }

    // keys gets the event first; super only sees it when keys returns false.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        keys(event) || super.dispatchKeyEvent(event)

    override fun show() {
        // A failing show is caught and recorded in lastError instead of thrown, so callers must
        // check that field.
        try { super.show() } catch (e: Exception) { lastError = e.message ?: e.toString() }
    }
}
