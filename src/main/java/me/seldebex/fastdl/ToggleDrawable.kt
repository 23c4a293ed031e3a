/*
 * Draws a two-state switch from the public on flag each time draw runs. Drawing runs the fill,
 * then the outline, then the knob shadow and the knob, all with one Paint, so its shader and style
 * are reset between stages.
 */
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
 * Rounded on/off switch: blue gradient fill + soft glow when on, dark fill when off;
 * white knob with a small drop shadow.
 */
class ToggleDrawable(private val ctx: Context, var on: Boolean) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun getIntrinsicWidth() = dp(ctx, 46f).toInt()
    override fun getIntrinsicHeight() = dp(ctx, 26f).toInt()

    override fun draw(c: Canvas) {
        // At the intrinsic 46x26dp, a 2dp inset leaves a 42x22dp track with an 11dp corner radius,
        // and the on-state aura spreads back out to the full bounds.
        val g = dp(ctx, 2f)
        val r = RectF(bounds).apply { inset(g, g) }
        val rad = r.height() / 2
        if (on) {
            p.color = GlowRect.withAlpha(Tok.CYAN, .28f)  // soft cyan aura
            c.drawRoundRect(r.left - g, r.top - g, r.right + g, r.bottom + g, rad + g, rad + g, p)
            p.shader = LinearGradient(0f, r.top, 0f, r.bottom, 0xFF3A9BFF.toInt(), 0xFF1662E6.toInt(), Shader.TileMode.CLAMP)
        } else {
            p.color = Tok.TOGGLE_OFF
        }
        c.drawRoundRect(r, rad, rad, p)
        // Clearing the gradient here keeps it off the outline and the knob, which reuse the same
        // Paint.
        p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = dp(ctx, 1.3f)
        p.color = if (on) 0xFF7AD3FF.toInt() else Tok.TOGGLE_OFF_STROKE
        c.drawRoundRect(r, rad, rad, p); p.style = Paint.Style.FILL

        // The knob radius is 3dp less than the track radius, so 8dp at the default size, and the
        // knob sits at the right end when on and the left end when off.
        val kr = rad - dp(ctx, 3f)
        val kx = if (on) r.right - rad else r.left + rad
        p.color = 0x40000000  // knob shadow
        c.drawCircle(kx, r.centerY() + dp(ctx, 1f), kr, p)
        p.color = Color.WHITE
        c.drawCircle(kx, r.centerY(), kr, p)
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
}
