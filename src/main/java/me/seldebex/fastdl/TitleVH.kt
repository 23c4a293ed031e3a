/*
 * Binds one game row, reading the display toggles from Prefs on each bind and the download state
 * from DownloadService. The adapter calls bind for a full rebind, and bindSelected or bindDownload
 * for partial updates.
 */
package me.seldebex.fastdl

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.seldebex.fastdl.HsApi.Title

/** Game row: cover, name + code/region meta, size, download button. */
class TitleVH(
    v: View,
    onClick: (Int) -> Unit,
    onDownload: (Int) -> Unit,
) : RecyclerView.ViewHolder(v) {
    private val ctx = v.context
    private val row: View = v.findViewById(R.id.row)
    private val cover = v.findViewById<CoverView>(R.id.t_cover)
    private val name: TextView = v.findViewById(R.id.t_name)
    private val code: TextView = v.findViewById(R.id.t_code)
    private val size: TextView = v.findViewById(R.id.t_size)
    private val dl: View = v.findViewById(R.id.t_dl)
    private val dlIcon: ImageView = v.findViewById(R.id.t_dl_icon)

    // Each row owns its own selection and download-button drawables, so setProgress
    // only affects this row.
    private val rowOn = Styles.rowOn(ctx)
    private val dlBg = Styles.rowButton(ctx)
    private val inset = rowOn.insetPx  // size rows from the glow skin’s own inset

    init {
        cover.fixedHeight = true; cover.aspect = 1.4375f; cover.corner = 4f
        dl.background = dlBg
        row.setPadding(inset, inset, inset, inset)

        // bindingAdapterPosition is negative while the holder has no valid adapter position, so
        // those clicks are dropped.
        row.setOnClickListener { bindingAdapterPosition.let { p -> if (p >= 0) onClick(p) } }
        dl.setOnClickListener { bindingAdapterPosition.let { p -> if (p >= 0) onDownload(p) } }
    }

    fun bind(t: Title, selected: Boolean) {
        // The alternate name is used only when it is non-blank and the ALT_NAMES preference, which
        // defaults to true, is on.
        name.text = t.altName?.takeIf { it.isNotBlank() && Prefs.bool(ctx, Prefs.ALT_NAMES, true) } ?: t.name
        code.text = Fmt.code(t.prod, UiBus.regionName(t, null))
        code.visibility = if (Prefs.bool(ctx, Prefs.SHOW_CODES, true)) View.VISIBLE else View.GONE
        size.text = Fmt.size(t.size); size.visibility = if (Prefs.bool(ctx, Prefs.SHOW_SIZES, true)) View.VISIBLE else View.GONE
        Covers.bind(cover, t.id, t.name, t.prod, Covers.Kind.LIST)
        bindSelected(selected)
        bindDownload(t)
    }

    /**
     * Padding is set again because setting a background can replace the view's padding with the
     * drawable's.
     */
    fun bindSelected(selected: Boolean) { row.background = if (selected) rowOn else null; row.setPadding(inset, inset, inset, inset) }

    fun bindDownload(t: Title) {
        val st = DownloadService.stateOf(t.id)
        val running = st != null && st.running
        // Gives the fraction of bytes done, e.g. 250 of 1000 gives 0.25, and -1 when the download
        // is not running or the total is unknown.
        dlBg.progress = if (st != null && running && st.total > 0) st.downloaded.toFloat() / st.total else -1f
        // A title waiting in DownloadService.pending but not running is shown at half opacity.
        dlIcon.alpha = if (running) 1f else if (DownloadService.pending.any { it.first == t.id }) .5f else 1f
    }
}
