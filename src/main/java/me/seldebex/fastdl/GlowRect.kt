package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Rounded gradient tile with an optional soft glow, glossy highlight, border
 * and progress track, drawn in code.
 */
class GlowRect(
    private val ctx: Context,
    var fillTop: Int,
    var fillBottom: Int = fillTop,
    var stroke: Int = 0,
    var strokeW: Float = 1.5f,
    var radius: Float = 10f,
    var glowColor: Int = Tok.CYAN,
    /** glow/haze size in dp (0 = sharp rect) */
    var glow: Float = 0f,
    var gloss: Boolean = false,
) : Drawable() {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    var progress = -1f   // 0..1 fill proportion, -1 = no track
        set(v) { field = v; invalidateSelf() }
    var trackColor = 0xFF0B2A66.toInt()

    /**
     * The tile body is drawn this many pixels inside the bounds on every side, which leaves room
     * for the glow.
     */
    val insetPx: Int get() = ctx.dp(glow).toInt()

    override fun draw(c: Canvas) {
        val g = ctx.dp(glow); val rad = ctx.dp(radius)
        r.set(bounds); r.inset(g, g)

        /* Soft glow: stacked rings growing fainter away from the edge. */
        if (g > 0f) {
            val ring = ctx.dp(1.2f)
            // Always at least three rings. For example, at density 2 the ring is 2.4px, so g =
            // 12px gives 5 layers.
            val layers = maxOf(3, (g / ring).toInt())
            p.style = Paint.Style.STROKE; p.shader = null
            // The extra 0.8px makes neighbouring rings overlap so no gaps show between them.
            p.strokeWidth = g / layers + 0.8f
            for (i in layers downTo 1) {
                val t = i / layers.toFloat()
                // Alpha grows quadratically toward the body: the outermost ring (t = 1) gets 0.04,
                // and inner rings approach 0.46. The result is then scaled by glowColor's own
                // alpha.
                val alpha = (0.04f + (1f - t) * 0.42f * (1f - t)) * Color.alpha(glowColor) / 255f
                p.color = glowColor.withAlpha(alpha)
                val o = g * t
                c.drawRoundRect(r.left - o, r.top - o, r.right + o, r.bottom + o, rad + o, rad + o, p)
            }
        }

        // Full paint alpha, so the fill shows its recipe's own alpha rather than the last glow ring's.
        p.style = Paint.Style.FILL; p.alpha = 255
        if (progress >= 0f) {
            // track, then the fill clipped to the progress width
            p.shader = null; p.color = trackColor
            c.drawRoundRect(r, rad, rad, p)
            // Progress is clamped, so any value above 1 fills the whole track.
            val segW = r.width() * progress.coerceIn(0f, 1f)
            // This save is undone by the matching restore after the fill, which checks the same
            // condition.
            c.save(); c.clipRect(r.left, r.top, r.left + segW, r.bottom)
        }
        p.shader = LinearGradient(0f, r.top, 0f, r.bottom, fillTop, fillBottom, Shader.TileMode.CLAMP)
        c.drawRoundRect(r, rad, rad, p)
        p.shader = null
        if (progress >= 0f) c.restore()

        /* Optional glossy highlight over the top half. */
        if (gloss) {
            p.shader = LinearGradient(0f, r.top, 0f, r.top + r.height() * 0.5f,
                0x38FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
            c.drawRoundRect(r, rad, rad, p)
            p.shader = null
        }

        // border (anti-aliased)
        if (Color.alpha(stroke) > 0) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = ctx.dp(strokeW); p.color = stroke
            val h = p.strokeWidth / 2
            // Inset by half the stroke width so the border stays inside the body rect.
            c.drawRoundRect(r.left + h, r.top + h, r.right - h, r.bottom - h, rad - h, rad - h, p)
        }
    }

    /**
     * Alpha and colour filters are ignored, and the drawable always reports TRANSLUCENT.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /**
         * Replaces only the alpha byte. The value a is clamped to 0..1, so 0.35 gives 89 (0x59).
         */
        fun Int.withAlpha(a: Float) =
            (this and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

        @JvmName("withAlphaOf") fun withAlpha(color: Int, a: Float) = color.withAlpha(a)
    }
}
