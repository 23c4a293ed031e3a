/*
 * Builds a row of five equal-width tiles from a fixed list and rebuilds them all whenever the
 * selection changes. A tile click updates the selection first, then reports the index through
 * onPick. One badge view is reused: on each rebuild it is detached and re-added over the last
 * tile, so its count and visibility carry over.
 */
package me.seldebex.fastdl

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Tile strip: selection state plus a queue-count badge on the last tile. */
class HomeTiles(
    private val row: LinearLayout,
    private val onPick: (Int) -> Unit,
) {
    data class Tile(val label: String, val icon: Int)

    val tiles = listOf(
        Tile("Browse\nGames", R.drawable.ic_search),
        Tile("Regions", R.drawable.ic_globe),
        Tile("Search", R.drawable.ic_search),
        Tile("Wi-Fi\nTransfer", R.drawable.ic_wifi),
        Tile("Queue", R.drawable.ic_download),
    )
    var selected = 0
        private set
    private val badge = TextView(row.context)

    init { build() }

    /**
     * The index wraps both ways: with five tiles, -1 selects 4 and 5 selects 0.
     */
    fun select(i: Int) { selected = (i + tiles.size) % tiles.size; build() }

    /**
     * Zero or negative counts hide the badge entirely, taking it out of layout.
     */
    fun setQueueCount(n: Int) { badge.text = "$n"; badge.visibility = if (n > 0) View.VISIBLE else View.GONE }

    private fun build() {
        val c = row.context
        row.removeAllViews()
        tiles.forEachIndexed { i, t ->
            val frame = FrameLayout(c)
            val tile = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The selected tile gets the primary style; the others get the off-tab style with
                // a radius of 12.
                glowBg(if (i == selected) Styles.primary(c)
                       else Styles.tabOff(c).apply { radius = 12f }, 4f, 6f)
                isClickable = true; isFocusable = true
                setOnClickListener { select(i); onPick(i) }
                addView(ImageView(c).apply { setImageResource(t.icon) },
                    LinearLayout.LayoutParams(c.dp(32f).toInt(), c.dp(32f).toInt()))
                addView(TextView(c).apply {
                    text = t.label; typeface = Fonts.semibold(c); textSize = 16f
                    gravity = Gravity.CENTER; setTextColor(Tok.TEXT)
                    setLineSpacing(0f, 0.95f)
                    setPadding(0, c.dp(8f).toInt(), 0, 0)
                })
            }
            // The tile fills its frame and the badge overlays it.
            frame.addView(tile, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            if (i == tiles.lastIndex) {
                (badge.parent as? ViewGroup)?.removeView(badge)
                badge.apply {
                    typeface = Fonts.bold(c); textSize = 13f; gravity = Gravity.CENTER
                    setTextColor(Tok.NAVY)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Tok.CYAN) }
                }
                frame.addView(badge, FrameLayout.LayoutParams(c.dp(24f).toInt(), c.dp(24f).toInt(),
                    Gravity.END or Gravity.TOP).apply { topMargin = c.dp(4f).toInt(); marginEnd = c.dp(4f).toInt() })
            }
            // Zero width with weight 1 splits the row's width evenly among the tiles.
            row.addView(frame, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
