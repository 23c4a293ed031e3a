package me.seldebex.fastdl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.sin
import kotlin.random.Random

// Cached gradient base + cheap rising dots; with dots on, the vignette is drawn each frame over them.
class PatternBg(private val ctx: Context, private val seed: Int = 7, private val dots: Boolean = true) : Drawable() {
    private var base: Bitmap? = null
    private val p = Paint()
    private val vignette = Paint()
    private var bubbles = FloatArray(0)
    private val t0 = SystemClock.uptimeMillis()

    /**
     * A size change drops the cached base and the dots, so both are rebuilt for the new bounds on
     * the next draw.
     */
    override fun onBoundsChange(bounds: Rect) { base = null; bubbles = FloatArray(0) }

    override fun draw(canvas: android.graphics.Canvas) {
        val r = bounds; val w = r.width(); val h = r.height()
        if (w <= 0 || h <= 0) return
        // The base is rendered once per size and reused every frame.
        val bmp = base ?: render(w, h).also { base = it }
        canvas.drawBitmap(bmp, r.left.toFloat(), r.top.toFloat(), null)   // cached base at bounds origin
        if (!dots) return
        // The fixed seed makes the dot layout identical each time it is rebuilt.
        if (bubbles.isEmpty()) bubbles = makeBubbles(w, h, Random(seed))
        val t = (SystemClock.uptimeMillis() - t0) / 1000f
        val span = h + dp(ctx, 30f)
        // dots rise, wrap around and sway sideways
        var i = 0
        while (i < bubbles.size) {
            val sz = bubbles[i + 2]
            // Dots rise at speed px/s and wrap into [0, span). After the 20dp shift, with h=1000
            // at density 1, y runs from -20 to 1010, so dots leave fully off the top and come back
            // from below.
            var y = (bubbles[i + 1] - bubbles[i + 4] * t) % span
            if (y < 0) y += span
            y -= dp(ctx, 20f)
            val x = bubbles[i + 0] + sin(t * 0.9f + bubbles[i + 5]) * bubbles[i + 6]
            // Brighter near the top: y=0 gives 1.75, y=h gives 0.31. Below about h/0.9 it clamps
            // to 0.15.
            val fade = (1f - (y / h) * 0.9f).coerceAtLeast(0f) * 1.6f + 0.15f
            p.color = GlowRect.withAlpha(if (bubbles[i + 7] > 0) 0xFF7FD8FF.toInt() else 0xFF3E8BFF.toInt(), bubbles[i + 3] * fade)
            canvas.drawRect(r.left + x, r.top + y, r.left + x + sz, r.top + y + sz, p)
            i += 8
        }
        canvas.drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), vignette)
        // Reschedules a redraw about every 33 ms, roughly 30 fps, and only when dots are on.
        scheduleSelf(tick, SystemClock.uptimeMillis() + 33)
    }

    private val tick = Runnable { invalidateSelf() }

    /**
     * Alpha and color filters are ignored, and the drawable always reports itself opaque.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE

    private fun render(w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        // dark vertical gradient + a faint blue radial wash just above the center
        p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Tok.BG_TOP, Tok.BG_EDGE, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = RadialGradient(w * 0.5f, h * 0.42f, 0.65f * maxOf(w, h), 0x402B6FE0, 0, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = null
        val vig = RadialGradient(w * 0.5f, h * 0.5f, 0.75f * maxOf(w, h),
            0x00000000, 0x66020A26, Shader.TileMode.CLAMP)
        // With dots on, the vignette goes to its own paint and is drawn each frame over the dots.
        // Without dots it is baked into the base.
        if (dots) {
            // stable screen space while the base stays cached
            Matrix().apply { setTranslate(bounds.left.toFloat(), bounds.top.toFloat()); vig.setLocalMatrix(this) }
            vignette.shader = vig
        } else { p.shader = vig; c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p); p.shader = null }
        return bmp
    }

    private fun makeBubbles(w: Int, h: Int, rnd: Random): FloatArray {
        // [x, y, size, alpha, speed, phase, drift, lightFlag] packed into one float array
        val out = ArrayList<Float>()
        val step = dp(ctx, 11f)
        // The +1 covers a partly filled last cell. Rows span h + 30dp to match the wrap span used
        // in draw.
        val cols = (w / step).toInt() + 1
        val rows = ((h + dp(ctx, 30f)) / step).toInt() + 1
        for (gy in 0 until rows) for (gx in 0 until cols) {
            val u = gx.toFloat() / cols
            // emph is 1 at the left edge and falls to 0 by u≈0.385. It stays 0 until u=0.62, then
            // climbs to about 0.99 at the right edge. Keep chance is 3% in the center and up to
            // 33% at the edges.
            val emph = maxOf(1f - u * 2.6f, (u - 0.62f) * 2.6f).coerceIn(0f, 1f)
            // background glow concentrated at edges, sparse and faint in the center
            if (rnd.nextFloat() > 0.03f + emph * 0.30f) continue
            val a = (0.05f + rnd.nextFloat() * 0.16f) * (0.4f + emph)
            val blue = rnd.nextFloat() < 0.25f
            val big = rnd.nextFloat() < 0.20f
            out += listOf(
                gx * step,
                gy * step,
                if (big) step * 1.6f else step * 0.82f,
                a.toFloat(),
                dp(ctx, (if (big) 6f else 3.5f) + rnd.nextFloat() * 4f) * 1.4f,   // rise speed (px/s)
                rnd.nextFloat() * 6.2832f,                     // sway phase
                dp(ctx, 1f + rnd.nextFloat() * 2.5f),          // sway amplitude
                if (blue) 1f else 0f,
            )
        }
        // The stride is 8 floats per dot, which must match i += 8 in draw.
        return out.toFloatArray()
    }
}
