package me.seldebex.fastdl

// Orders titles by download count, highest first.
class DlCountDescendingComparator : Comparator<HsApi.Title> {
    /**
     * The arguments are swapped so higher dlCount sorts first.
     */
    override fun compare(a: HsApi.Title, b: HsApi.Title) = compareValues(b.dlCount, a.dlCount)
}
