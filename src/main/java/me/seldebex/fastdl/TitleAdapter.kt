/*
 * Holds the list of titles for a RecyclerView, tracks one selected row and routes row and
 * download-button clicks back to the caller by position. Updates use payloads, so selection
 * changes and download-progress refreshes rebind only part of a row, while submit replaces the
 * whole list and clears the selection.
 */
package me.seldebex.fastdl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.seldebex.fastdl.HsApi.Title

class TitleAdapter(
    private val onClick: (position: Int, Title) -> Unit,
    private val onDownload: (Title) -> Unit,
) : RecyclerView.Adapter<TitleVH>() {
    private val items = mutableListOf<Title>()
    private var lastSubmitted: List<Title>? = null
    var selectedPos = -1
        private set

    val size get() = items.size

    fun get(i: Int): Title? = items.getOrNull(i)
    override fun getItemCount() = items.size

    fun submit(list: List<Title>) {
        // Identity check: resubmitting the same list object does nothing and keeps the selection,
        // and forceRebind clears lastSubmitted to get past this.
        if (list === lastSubmitted) return
        lastSubmitted = list
        items.clear(); items.addAll(list); selectedPos = -1
        notifyDataSetChanged()
    }

    /**
     * Keeps the old selection clamped to the new list, e.g. selection 7 with a 5-item list becomes
     * 4, and an empty list gives -1.
     */
    fun forceRebind(list: List<Title>) { lastSubmitted = null; val sel = selectedPos; submit(list); selectedPos = sel.coerceAtMost(list.size - 1); notifyDataSetChanged() }

    fun select(pos: Int) {
        if (pos == selectedPos) return
        val old = selectedPos; selectedPos = pos
        if (old >= 0) notifyItemChanged(old, SELECTION)
        if (pos >= 0) notifyItemChanged(pos, SELECTION)
    }

    fun refreshDownloads() = notifyItemRangeChanged(0, items.size, DOWNLOAD)

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): TitleVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_title, parent, false)
        return TitleVH(v,
            { pos -> items.getOrNull(pos)?.let { onClick(pos, it) } },
            { pos -> items.getOrNull(pos)?.let(onDownload) },
        )
    }

    override fun onBindViewHolder(h: TitleVH, pos: Int) = h.bind(items[pos], pos == selectedPos)
    /**
     * A SELECTION payload redraws the highlight, and any payload, including DOWNLOAD, also redraws
     * the download button.
     */
    override fun onBindViewHolder(h: TitleVH, pos: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) { onBindViewHolder(h, pos); return }
        if (payloads.contains(SELECTION)) h.bindSelected(pos == selectedPos)
        h.bindDownload(items[pos])
    }

    companion object { private const val SELECTION = "sel"; private const val DOWNLOAD = "dl" }
}
