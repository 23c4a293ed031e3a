/*
 * Loads bundled typefaces by resource id once and keeps them in a process-wide map for later
 * calls.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/** Bundled Barlow typefaces, cached, with the system default as fallback. */
object Fonts {
    private val cache = HashMap<Int, Typeface>()

    /**
     * A font that fails to load is cached as Typeface.DEFAULT, so it is not retried.
     */
    fun get(ctx: Context, res: Int): Typeface =
        cache.getOrPut(res) { ResourcesCompat.getFont(ctx, res) ?: Typeface.DEFAULT }

    fun medium(ctx: Context) = get(ctx, R.font.barlow_medium)
    fun semibold(ctx: Context) = get(ctx, R.font.barlow_semibold)
    fun bold(ctx: Context) = get(ctx, R.font.barlow_bold)
}
