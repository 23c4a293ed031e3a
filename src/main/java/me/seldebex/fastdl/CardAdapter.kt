/*
 * Backs a RecyclerView of title cards. submit replaces the whole list, onBindViewHolder fills in
 * the name, code line and cover, and a click reports the holder's adapter position to onPick. When
 * rowHeight is set before holders are created, each card is sized to fit that row height: the code
 * line is hidden and the cover takes the space left over. selected marks one position with the
 * focus background.
 */
package me.seldebex.fastdl

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CardAdapter(private val onPick: (Int) -> Unit) :
    RecyclerView.Adapter<CardAdapter.VH>() {

    val items = ArrayList<HsApi.Title>()
    /**
     * -1 means no row is highlighted. Changing it sends no notification, so rows that are already
     * bound keep their background until they are rebound.
     */
    var selected = -1
    /**
     * Read only in onCreateViewHolder, so holders created before it is set keep the layout's own
     * sizes; 0 turns the fitting off.
     */
    var rowHeight = 0

    fun submit(list: List<HsApi.Title>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        val vh = VH(v)
        vh.frame.glowBg(Styles.cover(parent.context).also { it.glow = 3f })
        vh.cover.corner = 5f
        vh.cover.aspect = 12f / 11f
        // bindingAdapterPosition is negative while the item is being removed or moved, and such
        // clicks are dropped.
        v.setOnClickListener { vh.bindingAdapterPosition.takeIf { it >= 0 }?.let(onPick) }
        if (rowHeight > 0) {
            val d = parent.resources.displayMetrics.density
            vh.name.textSize = 13f
            vh.name.maxLines = 2
            vh.name.ellipsize = TextUtils.TruncateAt.END
            vh.code.visibility = View.GONE
            val gap = (6f * d).toInt()
            val info = (6f * d).toInt() + vh.name.lineHeight * 2
            // Cover height is what remains after the gap, an 8dp gutter and two name lines plus
            // 6dp, with a floor of 40dp. E.g. rowHeight 300 at density 2 with lineHeight 30:
            // 300-12-16-72 = 200, and the width is 200*12/11 = 218.
            val coverH = (rowHeight - gap - (8f * d).toInt() - info).coerceAtLeast((40 * d).toInt())
            val coverW = (coverH * vh.cover.aspect).toInt()
            vh.cover.layoutParams = FrameLayout.LayoutParams(coverW, coverH)
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // width = cover + 8dp gutter
                width = (8f * d).toInt() + coverW; height = rowHeight - gap; bottomMargin = gap
            }.also { v.layoutParams = it }
        }
        return vh
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val t = items[pos]
        h.name.text = t.name
        h.code.text = Fmt.code(t.prod, UiBus.regionName(t, null))
        Covers.bind(h.cover, t.id, t.name, t.prod, Covers.Kind.LIST)
        h.itemView.background =
            if (pos == selected) Styles.focusRow(h.itemView.context) else null
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val frame = v.findViewById<View>(R.id.c_cover_frame)
        val cover = v.findViewById<CoverView>(R.id.c_cover)
        val name = v.findViewById<TextView>(R.id.c_name)
        val code = v.findViewById<TextView>(R.id.c_code)
    }
}
