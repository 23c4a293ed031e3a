package me.seldebex.fastdl

// Orders titles by download count, highest first.
class DlCountDescendingComparator<T> : java.util.Comparator<Any> {
    /**
     * The arguments are swapped so higher dlCount sorts first. Anything that isn't a Title throws
     * ClassCastException.
     */
    override fun compare(a: Any, b: Any) = compareValues((b as HsApi.Title).dlCount, (a as HsApi.Title).dlCount)
}
