package me.seldebex.fastdl

class RebuildChipsPrioComparator : Comparator<HsApi.Category> {
    /**
     * Sorts ascending by prio.
     */
    override fun compare(a: HsApi.Category, b: HsApi.Category) = compareValues(a.prio, b.prio)
}
