package me.seldebex.fastdl

import android.content.Context

/** Titles you've started downloading — newest first, capped to 8.
 *  Each entry stores the Title bits it needs as tab-separated fields. */
object Recent {
    private const val KEY = "recent"

    fun add(ctx: Context, item: DownloadService.QueueItem) {
        if (item.url != null) return                      // only catalog titles are kept
        // Fields are id, 0, 0, size, prod, name, in the positions list() reads. Tabs in the name
        // become spaces so the split stays at six fields.
        val entry = listOf(item.id, 0, 0, item.size, item.prod,
            item.name.replace('\t', ' ')).joinToString("\t")
        val kept = Prefs.str(ctx, KEY, "").lines()
            .filter { it.isNotBlank() && it.substringBefore('\t') != item.id.toString() }
        Prefs.set(ctx, KEY, (listOf(entry) + kept).take(8).joinToString("\n"))
    }

    fun list(ctx: Context): List<HsApi.Title> = Prefs.str(ctx, KEY, "").lines().mapNotNull { line ->
        val f = line.split('\t')
        // Lines with fewer than six fields or a non-numeric id are skipped. An unreadable size
        // becomes 0.
        if (f.size < 6) return@mapNotNull null
        HsApi.Title(f[0].toIntOrNull() ?: return@mapNotNull null, 0, f[3].toLongOrNull() ?: 0, 0,
            f[5], null, f[4], 0, 0, 0, 0)
    }
}
