package me.seldebex.fastdl

class SwitchTabPrioComparator : Comparator<HsApi.Category> {
    /**
     * Sorts ascending by prio.
     */
    override fun compare(a: HsApi.Category, b: HsApi.Category) = compareValues(a.prio, b.prio)
}
