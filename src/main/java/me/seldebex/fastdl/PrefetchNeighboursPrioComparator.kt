package me.seldebex.fastdl

// Orders categories by ascending prio.
class PrefetchNeighboursPrioComparator<T> : java.util.Comparator<Any> {
    /**
     * Ascending by prio. Anything that isn't a Category throws ClassCastException.
     */
    override fun compare(a: Any, b: Any) = compareValues((a as HsApi.Category).prio, (b as HsApi.Category).prio)
}
