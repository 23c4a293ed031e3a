package me.seldebex.fastdl

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import java.util.Locale

// Deterministic diagonal gradient picked by seed, with up to two initials of the name on top
// ("?" when there are none).
class PlaceholderDrawable(private val ctx: Context, private val name: String, private val seed: Int) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: android.graphics.Canvas) {
        val r = RectF(bounds)
        val palettes = intArrayOf(0xFF1D6FE0.toInt(), 0xFF6A3FD8.toInt(), 0xFF138A9E.toInt(),
            0xFFB0407A.toInt(), 0xFF2E8B57.toInt(), 0xFFC7702A.toInt())
        // floorMod keeps negative seeds in range, e.g. seed -1 picks the last color.
        val a = palettes[Math.floorMod(seed, palettes.size)]
        p.shader = LinearGradient(r.left, r.top, r.right, r.bottom, a, 0xFF0A2459.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(r, p)
        p.shader = null
        // Splits on space, hyphen and colon and skips words not starting with a letter or digit,
        // e.g. "Zelda: A Link" gives "ZA".
        val initials = name.split(' ', '-', ':')
            .filter { it.isNotBlank() && it[0].isLetterOrDigit() }
            .take(2).joinToString("") { it.take(1).uppercase(Locale.ROOT) }
            .ifEmpty { "?" }
        p.color = 0xE6FFFFFF.toInt()
        p.typeface = Fonts.bold(ctx)
        p.textAlign = Paint.Align.CENTER
        p.textSize = r.height() * 0.42f
        val fm = p.fontMetrics
        // Offsets the baseline by half of ascent+descent so the glyphs are vertically centered.
        canvas.drawText(initials, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, p)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
