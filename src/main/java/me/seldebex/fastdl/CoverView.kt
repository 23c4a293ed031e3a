/*
 * An ImageView that crops its image to fill its bounds and clips itself to a rounded rectangle
 * with a radius of corner dp. It sizes itself from a single measured dimension and aspect, which
 * is width over height. By default the height follows the given width; with fixedHeight, the width
 * follows the given height.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

class CoverView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ImageView(ctx, attrs) {
    /**
     * The setter invalidates the outline so a new radius takes effect at once.
     */
    var corner = 4f; set(v) { field = v; invalidateOutline() }
    var fixedHeight = false
    var aspect = 1.1294118f  // default w:h of a library card cover

    init {
        scaleType = ScaleType.CENTER_CROP
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, o: Outline) =
                o.setRoundRect(0, 0, view.width, view.height, view.dp(corner))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (fixedHeight) {
            val h = MeasureSpec.getSize(heightMeasureSpec)
            // The width spec is ignored; e.g. a height of 110 with the default aspect gives a
            // width of 124.
            setMeasuredDimension((h * aspect).toInt(), h)
        } else {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // The height spec is ignored; e.g. a width of 226 with the default aspect gives a
            // height of 200.
            setMeasuredDimension(w, (w / aspect).toInt())
        }
    }
}
