package me.seldebex.fastdl

import android.content.Context

object Prefs {
    private const val FILE = "prefs"

    // preference key names
    const val ALT_NAMES = "alt_names"
    const val AUTO_START = "auto_start"
    const val DEFAULT_REGION = "default_region"
    const val KEEP_DONE = "keep_done"
    const val MAX_CONCURRENT = "max_concurrent"
    const val SAVE_3DS = "save_3ds"
    const val SEARCH_BY = "search_by"
    const val SHOW_CODES = "show_codes"
    const val SORT = "sort"
    const val VERIFY = "verify"
    const val CONNECTIONS = "connections"

    const val MAP_ANIM = "map_anim"
    const val COVERS = "covers"
    const val SHOW_SIZES = "show_sizes"
    const val NOTIFY = "notify"
    const val WIFI_ONLY = "wifi_only"
    const val LOCK_REGION = "lock_region"
    const val CONFIRM_DOWNLOAD = "confirm_download"
    const val PATTERN = "pattern"

    // [stored value, popup label]
    val SORTS = listOf(
        "az" to "Title (A–Z)", "za" to "Title (Z–A)",
        "big" to "Size (largest)", "small" to "Size (smallest)",
        "popular" to "Most downloaded", "pro" to "Pro Mode (A–Z + letters)"
    )

    // Sort options the section header shows.
    val HEADER_SORTS = listOf(
        "az" to "Alphabetical", "za" to "Reverse", "popular" to "Popular", "pro" to ""
    )

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    fun bool(c: Context, k: String, def: Boolean) = sp(c).getBoolean(k, def)
    fun str(c: Context, k: String, def: String) = sp(c).getString(k, def) ?: def
    fun set(c: Context, k: String, v: Boolean) = sp(c).edit().putBoolean(k, v).apply()
    fun set(c: Context, k: String, v: String) = sp(c).edit().putString(k, v).apply()

    // What the section header shows for the current sort.
    fun sortLabel(c: Context): String {
        val v = str(c, SORT, "")
        if (v == "big") return "Largest"
        if (v == "small") return "Smallest"
        return HEADER_SORTS.firstOrNull { it.first == v }?.second ?: "Alphabetical"
    }

    // Pro Mode is on when the stored sort is "pro".
    fun proMode(c: Context) = str(c, SORT, "") == "pro"

    // Section letter for a title name: its first letter, uppercased — '#' for anything else.
    fun letterOf(name: String): Char {
        val ch = name.firstOrNull() ?: return '#'
        return if (ch.lowercaseChar() in 'a'..'z') ch.uppercaseChar() else '#'
    }

    private fun azKey(t: HsApi.Title) = t.name.lowercase()

    // Apply the chosen sort. Alphabetical groups by section letter, then by name.
    fun sort(c: Context, list: List<HsApi.Title>): List<HsApi.Title> = when (str(c, SORT, "")) {
        "popular" -> list.sortedByDescending { it.dlCount }
        // Z–A is the alphabetical order reversed as a whole
        "za" -> list.sortedWith(compareBy<HsApi.Title>({ letterOf(it.name) }, { azKey(it) })).reversed()
        "big" -> list.sortedByDescending { it.size }
        "small" -> list.sortedBy { it.size }
        else -> list.sortedWith(compareBy({ letterOf(it.name) }, { azKey(it) }))   // A–Z (Pro Mode)
    }
}
