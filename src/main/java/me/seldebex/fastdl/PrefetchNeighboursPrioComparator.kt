package me.seldebex.fastdl

// Orders categories by ascending prio.
class PrefetchNeighboursPrioComparator : Comparator<HsApi.Category> {
    /**
     * Ascending by prio.
     */
    override fun compare(a: HsApi.Category, b: HsApi.Category) = compareValues(a.prio, b.prio)
}
