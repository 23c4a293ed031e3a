package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/** Draws a thin dashed divider between adjacent rows — but never under the focused row
 *  or the one directly above it, so it doesn't double up with the focused row's own look.
 *  Reads [selectedPos] live so it needs no invalidation when focus moves. */
class RowSeparators(
    private val ctx: Context,
    private val selectedPos: () -> Int,
) : RecyclerView.ItemDecoration() {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // faint line + a quiet dash
        color = GlowRect.withAlpha(Tok.SEPARATOR, 0.9f)
        strokeWidth = dp(ctx, 1f)
        val d = dp(ctx, 3f)
        // Dashes and gaps are equal, 3dp each.
        pathEffect = DashPathEffect(floatArrayOf(d, d), 0f)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val sel = selectedPos()
        val left = parent.paddingLeft + dp(ctx, 16f)          // horizontal inset
        val right = parent.width - parent.paddingRight - dp(ctx, 16f)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            // Rows that are animating out have no adapter position and get no divider.
            if (pos == RecyclerView.NO_POSITION) continue
            // With sel = 3, rows 2 and 3 get no line, so neither edge of the focused row has one.
            if (pos == sel || pos + 1 == sel) continue         // no separator on either side of the focus
            // translationY is added so the line follows the row during item animations.
            val y = child.bottom + child.translationY           // where this row's divider goes
            c.drawLine(left, y, right, y, p)
        }
    }
}
