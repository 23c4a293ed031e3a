package me.seldebex.fastdl

import android.content.Context

/**
 * The region grid behind [DotMapView], read once from R.raw.worldmap: one text line per row, one
 * digit per cell, each a region id as [Regions.Group.mapId] gives it (0 = sea, 1 = other land).
 */
object WorldMap {
    var w = 0; private set
    var h = 0; private set
    var cells = IntArray(0); private set

    @Synchronized
    fun load(ctx: Context) {
        if (w > 0) return
        val rows = ctx.resources.openRawResource(R.raw.worldmap).bufferedReader().use { it.readLines() }
            .map { it.trim() }.filter { it.isNotEmpty() }
        cells = IntArray(rows.size * rows[0].length) { rows[it / rows[0].length][it % rows[0].length] - '0' }
        h = rows.size; w = rows[0].length
    }
}
