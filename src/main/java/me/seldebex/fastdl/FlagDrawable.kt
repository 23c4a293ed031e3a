/*
 * Draws a small rounded-corner flag picked from a region string, and supplies the matching
 * product-code suffix. The constructor fixes the flag kind once, either from the override or from
 * regionKind. Each draw clips to a rounded rectangle, paints that kind's shapes with one shared
 * Paint, restores the canvas, then strokes a faint border. Branches that switch the Paint to
 * STROKE set it back to FILL, because the next fill reuses the same Paint.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stylised region flags drawn on a Canvas.
 */
class FlagDrawable(private val ctx: Context, region: String, kindOverride: String? = null) : Drawable() {
    /**
     * The kind is fixed at construction, so changing the region later needs a new drawable.
     */
    private val kind = kindOverride ?: regionKind(region)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    companion object {
        /** Stylised-flag kind for a region string. */
        fun regionKind(region: String): String {
            val r = region.lowercase()
            // Branches are tried in order and the first match wins, so "USA/Europe" lowercases to
            // "usa/europe" and matches the us branch before the eu one.
            return when {
                r.contains("japan") || r == "jpn" || r == "jp" -> "jp"
                r.contains("america") || r.contains("usa") || r == "us" -> "us"
                r.contains("europe") || r == "eur" || r.contains("pal") -> "eu"
                r.contains("korea") || r == "kor" -> "kr"
                r.contains("taiwan") || r == "twn" -> "tw"
                r.contains("china") || r == "chn" -> "cn"
                r.contains("australia") || r == "aus" -> "au"
                else -> "world"
            }
        }

        /** Product-code suffix for a region (JPN, USA, …), or null for World / unknown. */
        fun suffix(region: String) = when (regionKind(region)) {
            "jp" -> "JPN"; "us" -> "USA"; "eu" -> "EUR"; "kr" -> "KOR"
            "tw" -> "TWN"; "cn" -> "CHN"; "au" -> "AUS"
            else -> null
        }
    }

    /**
     * 30 by 21 dp gives a 10:7 aspect ratio, but draw scales every shape to whatever bounds it is
     * given.
     */
    override fun getIntrinsicWidth() = ctx.dp(30f).toInt()
    override fun getIntrinsicHeight() = ctx.dp(21f).toInt()

    override fun draw(c: Canvas) {
        val r = RectF(bounds)
        val w = r.width(); val h = r.height()
        val rad = ctx.dp(3f)
        // save must come before the clip so the restore further down drops it before the border is
        // drawn.
        c.save()
        path.reset(); path.addRoundRect(r, rad, rad, Path.Direction.CW)
        c.clipPath(path)   // clip BEFORE drawing so rounded corners cut the fills
        when (kind) {
            "jp" -> { fill(c, r, 0xFFFFFFFF.toInt()); p.color = 0xFFD7001E.toInt(); c.drawCircle(r.centerX(), r.centerY(), h * 0.30f, p) }
            "us" -> { for (i in 0 until 7) { p.color = if (i % 2 == 0) 0xFFC8102E.toInt() else 0xFFFFFFFF.toInt(); c.drawRect(r.left, r.top + i * h / 7f, r.right, r.top + (i + 1) * h / 7f, p) }
                      p.color = 0xFF2B3E8C.toInt(); c.drawRect(r.left, r.top, r.left + w * 0.45f, r.top + 4 * h / 7f, p) }
            "au" -> { fill(c, r, 0xFF012169.toInt())
                      // crosses
                      val cw = w / 2; val chh = h / 2
                      // The crossed lines stay inside the top-left quarter, and their width is 34%
                      // of that quarter's height.
                      p.color = 0xFFFFFFFF.toInt(); p.strokeWidth = chh * 0.34f
                      c.drawLine(r.left, r.top, r.left + cw, r.top + chh, p)
                      c.drawLine(r.left + cw, r.top, r.left, r.top + chh, p)
                      c.drawRect(r.left + cw * 0.4f, r.top, r.left + cw * 0.6f, r.top + chh, p)
                      c.drawRect(r.left, r.top + chh * 0.36f, r.left + cw, r.top + chh * 0.64f, p)
                      // The red bars are half the width of the white ones (0.1 against 0.2 of the
                      // quarter), so a white edge shows on each side.
                      p.color = 0xFFC8102E.toInt()
                      c.drawRect(r.left + cw * 0.45f, r.top, r.left + cw * 0.55f, r.top + chh, p)
                      c.drawRect(r.left, r.top + chh * 0.42f, r.left + cw, r.top + chh * 0.58f, p)
                      // stars
                      p.color = 0xFFFFFFFF.toInt()
                      c.drawCircle(r.left + w * 0.25f, r.top + h * 0.75f, h * 0.09f, p)
                      for ((sx, sy) in listOf(0.75f to 0.25f, 0.62f to 0.5f, 0.87f to 0.45f, 0.75f to 0.82f)) c.drawCircle(r.left + w * sx, r.top + h * sy, h * 0.05f, p) }
            "eu" -> { fill(c, r, 0xFF1F3FA8.toInt()); p.color = 0xFFFFD43B.toInt(); val cx = r.centerX(); val cy = r.centerY(); val rr = h * 0.32f
                      // Twelve dots, one every 30 degrees, sit on a ring whose radius is 32% of
                      // the height, centred on the flag.
                      for (i in 0 until 12) { val a = Math.toRadians(i * 30.0); c.drawCircle(cx + (rr * cos(a)).toFloat(), cy + (rr * sin(a)).toFloat(), h * 0.05f, p) } }
            "cn" -> { fill(c, r, 0xFFDE2910.toInt()); p.color = 0xFFFFDE00.toInt(); c.drawCircle(r.left + w * 0.22f, r.top + h * 0.30f, h * 0.13f, p) }
            "kr" -> { fill(c, r, 0xFFFFFFFF.toInt()); 
                      // Canvas angles run clockwise with y pointing down, so the 180 to 360 sweep
                      // fills the upper half of the disc and the next arc fills the lower half.
                      p.color = 0xFFCD2E3A.toInt(); c.drawArc(r.centerX() - h * 0.25f, r.centerY() - h * 0.25f, r.centerX() + h * 0.25f, r.centerY() + h * 0.25f, 180f, 180f, true, p)
                      p.color = 0xFF0047A0.toInt(); c.drawArc(r.centerX() - h * 0.25f, r.centerY() - h * 0.25f, r.centerX() + h * 0.25f, r.centerY() + h * 0.25f, 0f, 180f, true, p) }
            "tw" -> { fill(c, r, 0xFFE70013.toInt()); p.color = 0xFF000095.toInt(); c.drawRect(r.left, r.top, r.left + w / 2, r.top + h / 2, p)
                      p.color = 0xFFFFFFFF.toInt(); c.drawCircle(r.left + w / 4, r.top + h / 4, h * 0.10f, p) }
            else -> { fill(c, r, 0xFF1B5FCF.toInt())
                      // generic globe
                      p.style = Paint.Style.STROKE; p.strokeWidth = ctx.dp(1.2f); p.color = 0xCCFFFFFF.toInt()
                      c.drawCircle(r.centerX(), r.centerY(), h * 0.32f, p)
                      c.drawOval(r.centerX() - h * 0.14f, r.centerY() - h * 0.32f, r.centerX() + h * 0.14f, r.centerY() + h * 0.32f, p)
                      c.drawLine(r.centerX() - h * 0.32f, r.centerY(), r.centerX() + h * 0.32f, r.centerY(), p)
                      // STROKE is reset here, or later fills would draw only outlines.
                      p.style = Paint.Style.FILL }
        }
        // The border is drawn after the restore, so its outer half is not cut off by the rounded
        // clip.
        c.restore()
        // thin border
        p.style = Paint.Style.STROKE; p.strokeWidth = ctx.dp(0.8f); p.color = 0x40000000
        c.drawRoundRect(r, rad, rad, p); p.style = Paint.Style.FILL
    }

    /**
     * This also sets the shared Paint's color, which later shapes keep unless they set their own.
     */
    private fun fill(c: Canvas, r: RectF, col: Int) { p.color = col; c.drawRect(r, p) }

    /**
     * Alpha and color filters are ignored, and the reported opacity is TRANSLUCENT whatever the
     * flag is.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
