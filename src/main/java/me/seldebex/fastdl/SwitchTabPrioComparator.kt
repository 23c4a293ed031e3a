package me.seldebex.fastdl

class SwitchTabPrioComparator<T> : java.util.Comparator<Any> {
    /**
     * Sorts ascending by prio. Non-Category items throw ClassCastException.
     */
    override fun compare(a: Any, b: Any) = compareValues((a as HsApi.Category).prio, (b as HsApi.Category).prio)
}
