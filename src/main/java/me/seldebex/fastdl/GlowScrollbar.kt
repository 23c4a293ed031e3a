/*
 * Draws a vertical scrollbar over a RecyclerView after its items are drawn. It paints a faint
 * track first, then a halo behind a thumb whose size and position come from the view's scroll
 * range, extent and offset.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/** Custom glowing rounded scrollbar drawn over a RecyclerView. */
class GlowScrollbar(private val ctx: Context) : RecyclerView.ItemDecoration() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDrawOver(c: Canvas, rv: RecyclerView, state: RecyclerView.State) {
        val range = rv.computeVerticalScrollRange()
        val extent = rv.computeVerticalScrollExtent()
        // Nothing is drawn when all content fits, which also keeps range - extent from being zero
        // below.
        if (range <= extent || extent <= 0) return
        val off = rv.computeVerticalScrollOffset()
        val w = ctx.dp(4f); val x = rv.width - w - ctx.dp(1f)
        val top = ctx.dp(2f); val bot = rv.height - ctx.dp(2f)
        // track
        p.color = 0x5520489A; c.drawRoundRect(x, top, x + w, bot, w / 2, w / 2, p)
        // The thumb is at least 28dp tall; for example, extent 1000 of range 4000 on an 800px
        // track gives 200px.
        val h = maxOf(ctx.dp(28f), (bot - top) * extent / range)
        val y = top + (bot - top - h) * off / (range - extent)
        // glow
        p.color = GlowRect.withAlpha(Tok.CYAN, 0.35f)
        c.drawRoundRect(x - ctx.dp(1.5f), y - ctx.dp(1.5f), x + w + ctx.dp(1.5f), y + h + ctx.dp(1.5f), w, w, p)
        // thumb
        p.color = Tok.CYAN
        c.drawRoundRect(x, y, x + w, y + h, w / 2, w / 2, p)
    }
}
