package me.seldebex.fastdl

object Fmt {
    /**
     * Binary units. Only GiB keeps decimals; MiB and KiB are truncated by the shift, so 1,572,864
     * B shows as "1 MiB".
     */
    fun size(b: Long): String = when {
        b >= 1L shl 30 -> String.format("%.2f GiB", b / (1L shl 30).toDouble())
        b >= 1L shl 20 -> String.format("%d MiB", b shr 20)
        b >= 1L shl 10 -> String.format("%d KiB", b shr 10)
        else -> "$b B"
    }

    /** Card code for display: a three-part product code gets the region's
     *  suffix (`CTR-N-XXXX-JPN`) when the region has one; otherwise the code
     *  is shown as is, or a dash when blank. */
    fun code(prod: String, region: String): String {
        if (prod.isBlank()) return "—"
        val parts = prod.split('-')
        val sfx = FlagDrawable.suffix(region)
        // Only codes with exactly three dash-separated parts get the suffix.
        return if (parts.size == 3 && sfx != null) "$prod-$sfx" else prod
    }
}
