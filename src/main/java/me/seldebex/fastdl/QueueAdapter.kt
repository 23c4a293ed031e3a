package me.seldebex.fastdl

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Queue list: live rows + drag-to-reorder (only un-locked rows move, and only into un-locked
 *  slots). */
class QueueAdapter(
    private val onClick: (Int) -> Unit,
    private val onRemove: (DownloadService.QueueItem) -> Unit,
    private val onMoved: (DownloadService.QueueItem, to: Int) -> Unit
) : RecyclerView.Adapter<QueueVH>() {

    val items = mutableListOf<DownloadService.QueueItem>()
    var selectedPos = 0
        private set

    fun submit(list: List<DownloadService.QueueItem>) {
        // Same ids at the same positions → update in place with a progress payload and keep the
        // existing view holders; otherwise replace the list.
        if (list.map { it.id } != items.map { it.id }) {
            items.clear(); items.addAll(list)
            selectedPos = selectedPos.coerceIn(0, (items.size - 1).coerceAtLeast(0))
            notifyDataSetChanged()
        } else notifyItemRangeChanged(0, items.size, PROGRESS)
    }

    fun select(pos: Int) {
        if (pos == selectedPos || pos !in items.indices) return
        val old = selectedPos; selectedPos = pos
        notifyItemChanged(old, SELECTION); notifyItemChanged(pos, SELECTION)
    }

    // Row taps and remove taps are routed back through the adapter's callbacks.
    override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
        QueueVH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_queue, parent, false),
            { onClick(it) },
            { items.getOrNull(it)?.let(onRemove) })

    // A row is locked while the service reports a state for its id.
    private fun locked(pos: Int) = items.getOrNull(pos)?.let { DownloadService.stateOf(it.id) } != null
    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: QueueVH, pos: Int) =
        h.bind(items[pos], pos == selectedPos)

    override fun onBindViewHolder(h: QueueVH, pos: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) return onBindViewHolder(h, pos)
        // partial rebind: selection and progress only
        h.bindSelected(pos == selectedPos)
        h.bindProgress(items[pos])
    }

    /** Attach to the list for drag handling. onMoved receives the item and its new index. */
    fun dragHelper(): ItemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
            val pos = vh.bindingAdapterPosition
            return if (locked(pos)) 0 else super.getMovementFlags(rv, vh)
        }

        override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder): Boolean {
            val from = a.bindingAdapterPosition; val to = b.bindingAdapterPosition
            if (locked(to)) return false    // can't move into a locked slot
            items.add(to, items.removeAt(from)); notifyItemMoved(from, to); return true
        }

        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            val p = vh.bindingAdapterPosition
            items.getOrNull(p)?.let { onMoved(it, p) }   // report the final position
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
    })

    companion object {
        private const val SELECTION = ""
        private const val PROGRESS = "prog"
    }
}
