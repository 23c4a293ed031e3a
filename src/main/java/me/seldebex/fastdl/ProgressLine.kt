/*
 * Draws a horizontal progress bar as a Drawable: a rounded track across the full bounds, then,
 * when progress is positive, a faint glow and a gradient fill growing from the left edge. Setting
 * progress triggers a redraw.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Rounded left→right progress fill drawable. */
class ProgressLine(private val ctx: Context) : Drawable() {
    /**
     * Values above 1 are clamped when drawn; zero or negative shows only the track.
     */
    var progress = 0f
        set(v) {
            field = v
            invalidateSelf()
        }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(c: Canvas) {
        // A radius of half the height gives fully rounded ends, e.g. a 10px-tall bar uses radius
        // 5.
        val r = RectF(bounds); val rad = r.height() / 2
        // Clears the gradient left over from the previous draw so the track uses its plain color.
        p.shader = null
        p.color = Tok.PROGRESS_TRACK                                       // track
        c.drawRoundRect(r, rad, rad, p)
        if (progress <= 0f) return
        // fill anchors the left corners, expands right, min one rounded tip wide near 0
        val fw = maxOf(r.height(), r.width() * progress.coerceIn(0f, 1f))

        // faint outer glow
        p.color = GlowRect.withAlpha(Tok.PROGRESS_TO, 0.25f)
        c.drawRoundRect(r.left - 1.5f, r.top - 1.5f, r.left + fw + 1.5f, r.bottom + 1.5f, rad + 1.5f, rad + 1.5f, p)
        // The gradient spans only the filled width, so the full color range shows at any progress.
        p.shader = LinearGradient(r.left, 0f, r.left + fw, 0f, Tok.PROGRESS_FROM, Tok.PROGRESS_TO, Shader.TileMode.CLAMP)
        c.drawRoundRect(r.left, r.top, r.left + fw, r.bottom, rad, rad, p)
        p.shader = null
    }

    /**
     * Alpha and color filter requests are ignored.
     */
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
}
