/*
 * Drives the right-hand pane: one instance holds every section view, shows one section at a time
 * and fills it from a title, a region group or a queue item. Callers choose what to show with
 * render, renderRegion, renderQueue, showSettings or showHome, and each of these goes through
 * setMode first. Taps are never handled here; they are forwarded to Host, and the footer select
 * and add buttons act according to the current mode. Download progress is read from
 * DownloadService only when renderDownload or renderQueueProgress runs, so the host must call them
 * again whenever state changes.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shared right-page views: the details card (cover + name + meta + Download
 * button), the region browser, the queue panel, the settings and home
 * sections, and the bottom hint strip. They stay in sync with the shared
 * [DownloadService] + [Covers].
 */
class DetailPane(val root: View, private val host: Host) {

    /**
     * Every click listener set in init forwards to one of these callbacks, so the host owns
     * navigation, queue edits and downloads.
     */
    interface Host {
        fun addToQueue(t: HsApi.Title)
        fun removeFromQueue(id: Int)
        fun download(t: HsApi.Title)
        fun showDetails(t: HsApi.Title, ft: HsApi.FullTitle?)
        fun browseRegion()
        fun showQueue()
        fun togglePause()
        fun back()
        fun home()
        fun homeActivate()
        fun settingsActivate()
    }

    /**
     * Selects the visible section; setMode leaves exactly one section VISIBLE and sets the others
     * to GONE.
     */
    enum class Mode { TITLE, REGION, QUEUE, SETTINGS, HOME }

    private val ctx = root.context
    private val cover = root.findViewById<CoverView>(R.id.d_cover)
    private val coverFrame = root.findViewById<View>(R.id.d_cover_frame)
    private val name = root.findViewById<TextView>(R.id.d_name)
    private val code = root.findViewById<TextView>(R.id.d_code)
    private val size = root.findViewById<TextView>(R.id.d_size)
    private val flag = root.findViewById<ImageView>(R.id.d_flag)
    private val region = root.findViewById<TextView>(R.id.d_region)
    /**
     * Both fields are read lazily by the click listeners, so a tap acts on whatever render stored
     * last; full is kept only when its id matches title.
     */
    private var title: HsApi.Title? = null
    private var full: HsApi.FullTitle? = null

    private val dl = root.findViewById<View>(R.id.d_download)
    private val dlText = root.findViewById<TextView>(R.id.d_download_text)
    private val queueText = root.findViewById<TextView>(R.id.d_queue_text)
    /**
     * Kept as a field because renderDownload writes its progress: a fraction while a download
     * runs, and -1 in every other state.
     */
    private val dlBg = Styles.primary(ctx)

    private val secTitle = root.findViewById<View>(R.id.sec_title)
    private val secRegion = root.findViewById<View>(R.id.sec_region)
    private val secQueue = root.findViewById<View>(R.id.sec_queue)
    private val secSettings = root.findViewById<View>(R.id.sec_settings)
    private val secHome = root.findViewById<View>(R.id.sec_home)

    val homeCards: RecyclerView = root.findViewById(R.id.home_cards)
    val homeDots: LinearLayout = root.findViewById(R.id.home_dots)
    val homeNext: View = root.findViewById(R.id.home_next)
    val homePrev: View = root.findViewById(R.id.home_prev)
    val settingsRows: LinearLayout = root.findViewById(R.id.set_rows_bottom)

    private val rMap = root.findViewById<DotMapView>(R.id.r_map)

    private val qCover = root.findViewById<CoverView>(R.id.q_d_cover)
    /**
     * Built in code rather than from layout; init installs it as the q_d_bar background, and
     * renderQueueProgress sets its fraction.
     */
    private val qBar = ProgressLine(ctx)
    private val qPauseIcon = root.findViewById<ImageView>(R.id.q_d_pause_icon)
    private val qPauseText = root.findViewById<TextView>(R.id.q_d_pause_text)
    private val hAdd = root.findViewById<View>(R.id.h_add)
    private val hAddIcon = root.findViewById<ImageView>(R.id.h_add_icon)
    private val hAddText = root.findViewById<TextView>(R.id.h_add_text)

    /**
     * Null when the queue is empty, which turns both remove actions into no-ops.
     */
    private var queueItem: DownloadService.QueueItem? = null
    var mode: Mode = Mode.TITLE
        private set
    /**
     * Id whose cover was last bound, or -1 for the placeholder; it stops repeated render calls
     * from rebinding the same cover.
     */
    private var shownCoverFor = -1

    private var shownQueueCoverFor = -1

    init {
        root.background = PatternBg(ctx, 11)

        coverFrame.glowBg(Styles.cover(ctx))
        cover.corner = 6f
        root.findViewById<View>(R.id.q_d_cover_frame).glowBg(Styles.cover(ctx).apply { glow = 3f })
        qCover.corner = 5f
        root.findViewById<View>(R.id.q_d_bar).background = qBar
        dl.glowBg(dlBg)
        root.findViewById<View>(R.id.d_details).glowBg(Styles.secondary(ctx))
        root.findViewById<View>(R.id.d_queue).glowBg(Styles.secondary(ctx))
        root.findViewById<View>(R.id.r_browse).glowBg(Styles.primary(ctx))
        root.findViewById<View>(R.id.q_d_pause).glowBg(Styles.primary(ctx))
        root.findViewById<View>(R.id.q_d_remove).glowBg(Styles.secondary(ctx))
        root.findViewById<ImageView>(R.id.r_browse_a).setImageDrawable(GlyphDrawable(ctx, "A"))
        root.findViewById<ImageView>(R.id.h_b).setImageDrawable(GlyphDrawable(ctx, "B"))
        root.findViewById<ImageView>(R.id.h_a).setImageDrawable(GlyphDrawable(ctx, "A"))
        rMap.focus = true; rMap.pitchDeg = 40f

        dl.setOnClickListener { title?.let { host.download(it) } }
        root.findViewById<View>(R.id.d_details).setOnClickListener { title?.let { host.showDetails(it, full) } }
        root.findViewById<View>(R.id.d_queue).setOnClickListener { host.showQueue() }
        root.findViewById<View>(R.id.r_browse).setOnClickListener { host.browseRegion() }
        root.findViewById<View>(R.id.q_d_pause).setOnClickListener { host.togglePause() }
        root.findViewById<View>(R.id.q_d_remove).setOnClickListener { queueItem?.let { host.removeFromQueue(it.id) } }
        root.findViewById<View>(R.id.h_home).setOnClickListener { host.home() }
        root.findViewById<View>(R.id.h_back).setOnClickListener { host.back() }

        // One footer button whose meaning follows mode; in TITLE mode it does nothing until a
        // title is set.
        root.findViewById<View>(R.id.h_select).setOnClickListener {
            when (mode) {
                Mode.TITLE -> title?.let { host.download(it) }
                Mode.REGION -> host.browseRegion()
                Mode.QUEUE -> host.togglePause()
                Mode.SETTINGS -> host.settingsActivate()
                Mode.HOME -> host.homeActivate()
            }
        }
        // The empty branch matches setMode, which makes this button INVISIBLE in those three
        // modes.
        hAdd.setOnClickListener {
            when (mode) {
                Mode.TITLE -> title?.let { host.addToQueue(it) }
                Mode.QUEUE -> queueItem?.let { host.removeFromQueue(it.id) }
                Mode.REGION, Mode.SETTINGS, Mode.HOME -> {}
            }
        }
    }

    fun showSettings() { setMode(Mode.SETTINGS) }
    fun showHome() { setMode(Mode.HOME) }

    /**
     * INVISIBLE rather than GONE keeps hAdd's space in the footer. In QUEUE the button is
     * relabelled as Remove with an X glyph; every other mode restores the plus icon.
     */
    private fun setMode(m: Mode) {
        mode = m
        secSettings.visibility = if (m == Mode.SETTINGS) View.VISIBLE else View.GONE
        secHome.visibility = if (m == Mode.HOME) View.VISIBLE else View.GONE
        secTitle.visibility = if (m == Mode.TITLE) View.VISIBLE else View.GONE
        secRegion.visibility = if (m == Mode.REGION) View.VISIBLE else View.GONE
        secQueue.visibility = if (m == Mode.QUEUE) View.VISIBLE else View.GONE
        hAdd.visibility = if (m == Mode.REGION || m == Mode.SETTINGS || m == Mode.HOME) View.INVISIBLE else View.VISIBLE
        if (m == Mode.QUEUE) {
            hAddIcon.setImageDrawable(GlyphDrawable(ctx, "X"))
            hAddText.text = "Remove"
        } else {
            hAddIcon.setImageResource(R.drawable.ic_plus)
            hAddText.text = "Add to Queue"
        }
    }

    fun renderRegion(g: Regions.Group, count: Long) {
        setMode(Mode.REGION)
        // The value "globe" selects a bundled drawable; any other flag value is passed on to
        // FlagDrawable.
        val flagEl: Drawable? = if (g.flag == "globe")
            ctx.getDrawable(R.drawable.ic_globe)
        else FlagDrawable(ctx, "", g.flag)
        root.findViewById<ImageView>(R.id.r_flag).setImageDrawable(flagEl)
        root.findViewById<TextView>(R.id.r_name).text = g.name
        root.findViewById<TextView>(R.id.r_count).text = "$count titles"
        root.findViewById<TextView>(R.id.r_blurb).text = g.blurb
        rMap.mapId = g.mapId
    }

    /**
     * A null item clears every text, shows the placeholder and resets shownQueueCoverFor, so the
     * next real item binds its cover again.
     */
    fun renderQueue(item: DownloadService.QueueItem?) {
        setMode(Mode.QUEUE)
        queueItem = item
        val n = root.findViewById<TextView>(R.id.q_d_name)
        if (item == null) {
            n.text = "Queue is empty"
            root.findViewById<TextView>(R.id.q_d_code).text = "Add titles with Y or the + button."
            root.findViewById<TextView>(R.id.q_d_size).text = ""
            qCover.setImageDrawable(PlaceholderDrawable(ctx, "3DShop", 0))
            shownQueueCoverFor = -1
            qBar.progress = 0f
            for (id in listOf(R.id.q_d_state, R.id.q_d_pct, R.id.q_d_bytes)) {
                root.findViewById<TextView>(id).text = ""
            }
            return
        }
        n.text = item.name
        root.findViewById<TextView>(R.id.q_d_code).text = Fmt.code(item.prod, item.region)
        root.findViewById<TextView>(R.id.q_d_size).text = Fmt.size(item.size)
        // The cover is bound only when the item changes, so progress refreshes do not reload it.
        if (shownQueueCoverFor != item.id) {
            shownQueueCoverFor = item.id
            Covers.bind(qCover, item.id, item.name, item.prod, Covers.Kind.DETAIL)
        }
        renderQueueProgress()
    }

    /**
     * Returns early if no queue item is stored. mine means this item is downloading: active, not
     * done and without an error. Otherwise the item is shown with its queue position; index 2
     * gives "#3", and an id missing from items gives -1, which shows "#0".
     */
    fun renderQueueProgress() {
        val item = queueItem ?: return
        val s = DownloadService.stateOf(item.id) ?: DownloadService.DownloadState.idle()
        val mine = s.active && !s.done && s.error == null
        val state = root.findViewById<TextView>(R.id.q_d_state)
        val pct = root.findViewById<TextView>(R.id.q_d_pct)
        val bytes = root.findViewById<TextView>(R.id.q_d_bytes)
        if (!mine) {
            qBar.progress = 0f
            state.text = "Queued"
            val pos = DownloadService.items.indexOfFirst { it.id == item.id }
            pct.text = "#${pos + 1}"
            bytes.text = Fmt.size(item.size)
        } else {
            // For 52428800 of 104857600 bytes, f is 0.5 and the label reads 50%. The bytes text
            // divides by 1048576 for whole MiB, so it shows "50 / " followed by the formatted
            // total.
            val f = if (s.total > 0) s.downloaded.toFloat() / s.total else 0f
            qBar.progress = f
            state.text = if (s.paused) "Paused" else "Downloading..."
            pct.text = "${(f * 100).toInt()}%"
            bytes.text = if (s.total > 0) "${s.downloaded / 1_048_576} / ${Fmt.size(s.total)}" else ""
        }
        // Play icon while paused, or while this item waits and nothing else is running.
        val pauseShows = s.paused || (!mine && DownloadService.states.values.none { it.running })
        qPauseIcon.setImageResource(if (pauseShows) R.drawable.ic_play else R.drawable.ic_pause)
        // Paused is tested first, so a paused active item reads Resume rather than Pause.
        qPauseText.text = if (s.paused) "Resume" else if (mine) "Pause" else "Start"
    }

    /**
     * A FullTitle whose id differs from t is dropped, so details fetched for an earlier title
     * never appear beside a new one. A null t shows the placeholder together with the index totals
     * from UiBus.
     */
    fun render(t: HsApi.Title?, ft: HsApi.FullTitle?) {
        setMode(Mode.TITLE)
        title = t
        full = ft?.takeIf { it.id == t?.id }
        if (t == null) {
            name.text = "3DShop"
            code.text = UiBus.indexMeta?.let { "${it.titles} titles" } ?: ""
            size.text = UiBus.indexMeta?.let { Fmt.size(it.size) } ?: ""
            region.text = "Pick a title"
            flag.setImageDrawable(null)
            cover.setImageDrawable(PlaceholderDrawable(ctx, "3DShop", 0))
            shownCoverFor = -1
            renderDownload(null)
            return
        }
        // One region value drives the code text, the region label and the flag.
        val reg = UiBus.regionName(t, full)
        name.text = t.name
        code.text = Fmt.code(t.prod, reg)
        size.text = Fmt.size(t.size)
        region.text = reg
        flag.setImageDrawable(FlagDrawable(ctx, reg))
        // Same guard as in renderQueue: the cover rebinds only when the title id changes.
        if (shownCoverFor != t.id) {
            shownCoverFor = t.id
            Covers.bind(cover, t.id, t.name, t.prod, Covers.Kind.DETAIL)
        }
        renderDownload(t)
    }

    /**
     * Also called directly by the host. In QUEUE mode it redirects to renderQueueProgress, and in
     * the other non-TITLE modes it does nothing. A null t dims the button to half alpha and falls
     * through to the plain Download label.
     */
    fun renderDownload(t: HsApi.Title?) {
        if (mode == Mode.QUEUE) { renderQueueProgress(); return }
        if (mode != Mode.TITLE) return
        val s = t?.let { DownloadService.stateOf(it.id) } ?: DownloadService.DownloadState.idle()
        val items = DownloadService.items
        queueText.text = if (items.isEmpty()) "Queue" else "Queue (${items.size})"
        dl.alpha = if (t == null) 0.5f else 1f
        // mine holds only when the tracked download state belongs to this title; the queue
        // position is looked up only when it does not, so the running title is never labelled
        // Queued.
        val mine = t != null && s.titleId == t.id
        val qpos = if (t != null && !mine) items.indexOfFirst { it.id == t.id } else -1
        // Order matters: a running download wins over a queue position, and both win over the done
        // and error labels.
        when {
            mine && s.active && !s.done && s.error == null -> {
                dlBg.progress = if (s.total > 0) s.downloaded.toFloat() / s.total else 0f
                dlText.text = when {
                    // coerceAtLeast(1) keeps the paused percentage from dividing by zero when
                    // total is still 0. For example, 30 of 120 bytes gives 25%.
                    s.paused -> "Paused  •  ${s.downloaded * 100 / s.total.coerceAtLeast(1)}%"
                    s.total > 0 -> "${s.downloaded * 100 / s.total}%  •  ${Fmt.size(s.speedBps)}/s"
                    else -> "Starting…"
                }
            }
            // qpos counts from 0, so the first queued entry reads "Queued  #1".
            qpos >= 0 -> { dlBg.progress = -1f; dlText.text = "Queued  #${qpos + 1}" }
            mine && s.done -> { dlBg.progress = -1f; dlText.text = "Downloaded" }
            mine && s.error != null -> { dlBg.progress = -1f; dlText.text = "Retry download" }
            else -> { dlBg.progress = -1f; dlText.text = "Download" }
        }
    }

}
