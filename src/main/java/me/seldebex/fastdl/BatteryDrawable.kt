/*
 * Draws a battery icon: a white outlined body, a small filled terminal nub on the right edge, and
 * an inner bar whose width follows percent. The bar turns to the danger colour at 15 or below.
 * Setting percent invalidates the drawable so it redraws at once. Alpha and colour filters are
 * ignored.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class BatteryDrawable(private val ctx: Context) : Drawable() {

    /**
     * Any Int is accepted; draw clamps it to 0..100 only for the fill width.
     */
    var percent: Int = 100
        set(v) { field = v; invalidateSelf() }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getIntrinsicWidth() = ctx.dp(26f).toInt()
    override fun getIntrinsicHeight() = ctx.dp(14f).toInt()

    override fun draw(c: Canvas) {
        val r = RectF(bounds)
        val nub = ctx.dp(2.5f)
        val body = RectF(r.left, r.top, r.right - nub, r.bottom)
        val rad = ctx.dp(3f)

        p.style = Paint.Style.STROKE
        p.strokeWidth = ctx.dp(1.5f)
        p.color = Color.WHITE
        // Insetting by half the stroke keeps the whole outline inside the body rect instead of
        // half of it being clipped at the bounds.
        val h = p.strokeWidth / 2f
        c.drawRoundRect(body.left + h, body.top + h, body.right - h, body.bottom - h, rad, rad, p)

        p.style = Paint.Style.FILL
        c.drawRoundRect(r.right - nub, r.centerY() - r.height() * 0.2f, r.right, r.centerY() + r.height() * 0.2f, nub / 2f, nub / 2f, p)

        val ins = ctx.dp(3f)
        // E.g. a 24dp body minus 3dp inset on each side leaves 18dp, so at 50 percent the bar is
        // 9dp wide.
        val fw = (body.width() - ins * 2) * percent.coerceIn(0, 100) / 100f
        p.color = if (percent <= 15) Tok.DANGER else Color.WHITE
        c.drawRoundRect(body.left + ins, body.top + ins, body.left + ins + fw, body.bottom - ins, ctx.dp(1.2f), ctx.dp(1.2f), p)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
