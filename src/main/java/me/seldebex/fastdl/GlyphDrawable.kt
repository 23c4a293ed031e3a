/*
 * Paints a white disc filling the smaller side of the bounds, then the given text in bold navy
 * centred on it. Its intrinsic size is 24dp square.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** White filled circle with a dark bold glyph. */
class GlyphDrawable(private val ctx: Context, private val letter: String) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getIntrinsicWidth() = ctx.dp(24f).toInt()
    override fun getIntrinsicHeight() = ctx.dp(24f).toInt()

    override fun draw(c: Canvas) {
        val r = RectF(bounds)
        p.color = 0xFFFFFFFF.toInt()
        c.drawCircle(r.centerX(), r.centerY(), minOf(r.width(), r.height()) / 2, p)
        p.color = Tok.NAVY
        p.typeface = Fonts.bold(ctx)
        p.textSize = r.height() * 0.62f
        p.textAlign = Paint.Align.CENTER
        val fm = p.fontMetrics
        // Shifting the baseline by half of ascent plus descent centres the glyph box vertically;
        // ascent is negative, so this moves the baseline down.
        c.drawText(letter, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, p)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
