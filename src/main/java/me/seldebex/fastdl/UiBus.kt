package me.seldebex.fastdl

import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process state holder and listener bus shared between the service and
 * the activity.
 */
object UiBus {
    @Volatile var categories: List<HsApi.Category> = emptyList()
    @Volatile var titles: List<HsApi.Title> = emptyList()
    @Volatile var selectedCategoryName: String? = null
    // The sub-category currently open; null = not in sub-category view.
    @Volatile var selectedSubName: String? = null
    @Volatile var currentLabel: String = "3DShop"
    @Volatile var selected: HsApi.Title? = null
    @Volatile var detail: HsApi.FullTitle? = null
    @Volatile var indexMeta: HsApi.IndexMeta? = null
    @Volatile var searchQuery: String? = null
    // True while work whose results have not arrived yet is in progress.
    @Volatile var loading: Boolean = false

    /**
     * Copy-on-write so emit can iterate while a listener subscribes or unsubscribes inside its
     * callback; the loop sees the list as it was when emit started.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Resolve a title's [Subcategory] against the loaded category tree. */
    fun subOf(t: HsApi.Title): HsApi.Subcategory? =
        categories.firstOrNull { c -> c.id == t.cat }
            ?.subcategories?.firstOrNull { s -> s.id == t.subcat }

    /** The "where this lives" name: the subcategory's display name (or its
     *  name when the display name is empty) when that is not a "world"
     *  region, else [ft.region] split on '-', '_' and ' ' with each word
     *  capitalised, else the subcategory name, else "Region free". */
    fun regionName(t: HsApi.Title, ft: HsApi.FullTitle?): String {
        val sd = subOf(t)?.let { if (it.disp.isEmpty()) it.name else it.disp }
        if (sd != null && FlagDrawable.regionKind(sd) != "world") return sd
        val r = ft?.region ?: ""
        if (r.isNotBlank()) {
            // For example "north_america" becomes "North America".
            return r.split('-', '_', ' ')
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
        }
        return sd ?: "Region free"
    }

    fun sub(l: () -> Unit) {
        listeners.add(l)
        // Called once right away so a new listener draws the current state without waiting for the
        // next emit.
        l()
    }

    fun unsub(l: () -> Unit) {
        // Removal matches by equality, so pass the same lambda instance that was given to sub.
        listeners.remove(l)
    }

    fun emit() {
        for (l in listeners) l()
    }
}
