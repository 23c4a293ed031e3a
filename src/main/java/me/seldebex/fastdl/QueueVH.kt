package me.seldebex.fastdl

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Queue row: cover and title/code stack; a progress line only while it's downloading.
 */
class QueueVH(v: View, onClick: (Int) -> Unit, onRemove: (Int) -> Unit) : RecyclerView.ViewHolder(v) {
    private val ctx = v.context
    private val row = v.findViewById<View>(R.id.row)
    private val cover = v.findViewById<CoverView>(R.id.q_cover)
    private val name = v.findViewById<TextView>(R.id.q_name)
    private val code = v.findViewById<TextView>(R.id.q_code)
    private val clock = v.findViewById<ImageView>(R.id.q_clock)
    private val queued = v.findViewById<TextView>(R.id.q_queued)
    private val infoRow = v.findViewById<View>(R.id.q_info_row)
    private val state = v.findViewById<TextView>(R.id.q_state)
    private val bytes = v.findViewById<TextView>(R.id.q_bytes)
    private val pct = v.findViewById<TextView>(R.id.q_pct)
    private val bar = ProgressLine(ctx)
    private val sel = Styles.focusRow(ctx)
    private val inset = Styles.rowOn(ctx).insetPx

    init {
        cover.fixedHeight = true
        cover.aspect = 1.06f; cover.corner = 4f   // chunky + subtly rounded
        v.findViewById<View>(R.id.q_bar).background = bar
        v.findViewById<View>(R.id.q_remove).background =
            Styles.rowButton(ctx).apply { radius = 8f }
        row.setPadding(inset, inset, inset, inset)   // margin on every side
        // Click the row -> onClick. Remove (x) is its own target.
        row.setOnClickListener { bindingAdapterPosition.takeIf { it >= 0 }?.let(onClick) }
        // bindingAdapterPosition is -1 while the row is being removed or rebound, so a tap then is
        // dropped instead of passing -1 to the callback.
        v.findViewById<View>(R.id.q_remove).setOnClickListener { bindingAdapterPosition.takeIf { it >= 0 }?.let(onRemove) }
    }

    fun bind(it: DownloadService.QueueItem, selected: Boolean) {
        name.text = it.name
        code.text = "${Fmt.code(it.prod, it.region)}  ·  ${Fmt.size(it.size)}"
        Covers.bind(cover, it.id, it.name, it.prod, Covers.Kind.LIST)
        bindSelected(selected)
        bindProgress(it)
    }

    /** Cheap re-bind when focus moves: only the selection changes. */
    fun bindSelected(selected: Boolean) {
        row.background = if (selected) sel else null
        // Same margin either way so focused/unfocused keep identical cover size.
        row.setPadding(inset, inset, inset, inset)
    }

    /** Progress line + status text; the only part that ticks while downloading. */
    fun bindProgress(it: DownloadService.QueueItem) {
        // An item with no recorded state is treated as idle, so it shows the queued look.
        val s = DownloadService.stateOf(it.id) ?: DownloadService.DownloadState.idle()
        // Only an active, unfinished, error-free download shows progress. Finished, failed and
        // idle items all show the clock and "queued" label.
        val mine = s.active && !s.done && s.error == null
        clock.visibility = if (mine) View.GONE else View.VISIBLE
        queued.visibility = if (mine) View.GONE else View.VISIBLE
        infoRow.visibility = if (mine) View.VISIBLE else View.GONE
        if (mine) {
            // This guards against an unknown total of 0. Example: 50 of 200 bytes gives 0.25.
            val frac = if (s.total > 0) s.downloaded.toFloat() / s.total else 0f
            bar.progress = frac
            state.text = if (s.paused) "Paused" else "Downloading..."
            // Downloaded bytes are shown as whole MiB by integer division: 5,242,880 bytes shows
            // as 5.
            bytes.text = if (s.total > 0) "${s.downloaded / 1048576} / ${Fmt.size(s.total)}" else ""
            // The percentage is truncated, not rounded: 0.999 shows 99%.
            pct.text = "${(frac * 100).toInt()}%"
        } else bar.progress = 0f
    }
}
