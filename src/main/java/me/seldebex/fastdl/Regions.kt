package me.seldebex.fastdl

/** Region groups for the game list. "All Regions" hands the whole list through;
 *  each named group is a set of subcategory names; "Other" is the remainder. */
object Regions {

    class Group(val key: String, val name: String, val flag: String, val mapId: Int, val subs: Set<String>) {
        // One line under the region name, built from the name for named groups.
        val blurb: String get() = when (key) {
            "all" -> "Browse the whole seldeBex catalog from every region, including retail, eShop and homebrew titles."
            "other" -> "Region-free titles, demos and everything that isn't tied to one market."
            else -> "Browse games from $name, including retail, eShop and homebrew titles."
        }
    }

    /**
     * ALL and OTHER have empty subs. count() and subsFor() recognise them by identity, never by
     * subs.
     */
    val ALL = Group("all", "All Regions", "globe", -1, emptySet())
    val OTHER = Group("other", "Other", "globe", 1, emptySet())

    val named = listOf(
        Group("japan", "Japan", "jp", 4, setOf("japan")),
        Group("north-america", "North America", "us", 2, setOf("north-america", "canada")),
        Group("europe", "Europe", "eu", 3, setOf("europe", "united-kingdom", "france", "germany", "italy", "spain", "netherlands", "russia")),
        Group("australia", "Australia", "au", 5, setOf("australia")),
        Group("korea", "Korea", "kr", 6, setOf("korea")),
        Group("china-taiwan", "China & Taiwan", "tw", 7, setOf("china", "taiwan")),
    )

    /**
     * The order here is ALL first, then the named groups, with OTHER last.
     */
    val groups = listOf(ALL) + named + OTHER

    /**
     * This is the union of every named group's subcategories. Any name outside it counts as Other.
     */
    private val namedSubs = named.flatMap { it.subs }.toSet()

    /**
     * An unknown or null key falls back to ALL.
     */
    fun byKey(k: String?) = groups.firstOrNull { it.key == k } ?: ALL

    /** A category is regional iff any of its children is a known region name — others
     *  get the plain flat list with no region picker at all. */
    fun isRegional(c: HsApi.Category) = c.subcategories.any { it.name in namedSubs }

    /** Title count for a region. "All Regions" is read off IndexMeta when available,
     *  otherwise summed over the categories; other groups sum their matching subcategories. */
    fun count(g: Group, cats: List<HsApi.Category>): Long {
        // When IndexMeta is present its total wins, even if it differs from the category sum.
        if (g == ALL) return UiBus.indexMeta?.titles ?: cats.sumOf { it.titles }
        // Other sums every unmatched subcategory across all categories, including those in
        // non-regional categories.
        if (g == OTHER) return cats.flatMap { it.subcategories }.filter { it.name !in namedSubs }.sumOf { it.titles }
        return cats.flatMap { it.subcategories }.filter { it.name in g.subs }.sumOf { it.titles }
    }

    /** The submenu to show after picking [g] in category [c]. */
    fun subsFor(g: Group, c: HsApi.Category): List<HsApi.Subcategory> = when {
        // A non-regional category gets its full list whatever group was picked.
        g == ALL || !isRegional(c) -> c.subcategories            // flat / no picker
        g == OTHER -> c.subcategories.filter { it.name !in namedSubs }
        else -> c.subcategories.filter { it.name in g.subs }
    }
}
