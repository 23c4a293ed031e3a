package me.seldebex.fastdl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * World map drawn as dots on a tilted plane, projected in plain math (no GL).
 *
 * The grid comes from [WorldMap]: each cell holds a region id (0 = empty).
 *
 *  focus=false → the whole world; mapId>0 + focus=true → zoomed onto that
 *  region's cells, with the rest of the world drawn faintly around it.
 *
 * Each dot is a single round draw-point; while animated, dots hop on a fixed
 * beat and the view keeps redrawing as long as it is shown.
 */
class DotMapView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    var mapId : Int = -1            // region to highlight (-1 = all)
        set(v) { field = v; bbox = null; invalidate() }
    var focus : Boolean = false     // true + mapId>0 → zoom into that shape
    var animateDots : Boolean = true
    var pitchDeg : Float = 58f

    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val t0 = System.nanoTime()

    /**
     * Loaded here so onDraw can read the grid.
     */
    init { WorldMap.load(ctx) }

    /**
     * Deterministic pseudo-random value in [0, 1) for a (cell, beat) pair. Int products wrap on
     * overflow, and only the low 24 bits are kept and divided by 2^24. The same inputs give the
     * same value every frame, so a dot's hop stays stable across redraws.
     */
    private fun hash(a: Int, b: Int): Float {
        var h = a * 374761393 + b * 668265263
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        return ((h and 0xFFFFFF) / 16777216f)
    }

    private fun highlighted(r: Int) = mapId == -1 || r == mapId

    private var bbox: FloatArray? = null
    private fun bounds(): FloatArray {          // grid-cell bbox of mapId, widened and cached
        bbox?.let { return it }
        var x0 = WorldMap.w.toFloat(); var y0 = WorldMap.h.toFloat()
        var x1 = 0f; var y1 = 0f
        for (y in 0 until WorldMap.h) for (x in 0 until WorldMap.w)
            if (WorldMap.cells[y * WorldMap.w + x] == mapId) {
                x0 = min(x0, x.toFloat()); y0 = min(y0, y.toFloat())
                x1 = max(x1, x.toFloat()); y1 = max(y1, y.toFloat())
            }
        // x1 < x0 only when no cell matched mapId; the whole grid is then used.
        val b = if (x1 < x0) floatArrayOf(0f, 0f, WorldMap.w.toFloat(), WorldMap.h.toFloat()) else {
            val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2
            // The region's span is widened to a 1.6:1 box: height is weighted by 1.6, then ×1.9
            // margin, with a minimum width of 22 cells. Example: a 10×5 region gives max(10,
            // 8)·1.9 = 19, raised to 22, so the box is 22 × 13.75 cells.
            val half = max(max(x1 - x0, (y1 - y0) * 1.6f) * 1.9f, 22f) / 2
            floatArrayOf(cx - half, cy - half / 1.6f, cx + half, cy + half / 1.6f)
        }
        bbox = b
        return b
    }

    override fun onDraw(c: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        // There is nothing to draw until layout gives the view a size.
        if (W <= 0 || H <= 0) return
        val t = (System.nanoTime() - t0) / 1_000_000_000f

        // world shown = whole grid, or the highlighted region's bbox when focusing
        val b = if (focus && mapId > 0) bounds() else floatArrayOf(0f, 0f, WorldMap.w.toFloat(), WorldMap.h.toFloat())
        val gw = b[2] - b[0]; val gh = b[3] - b[1]

        // camera: plane tilted by pitchDeg about the x axis; Y = height, Z = along the plane
        val th = Math.toRadians(pitchDeg.toDouble()); val ct = cos(th).toFloat(); val st = sin(th).toFloat()
        val planeW = W * 0.96f
        val planeD = planeW * gh / gw
        val dist = planeW * 1.35f
        fun proj(Y: Float, Z: Float): Pair<Float, Float> {
            val yc = Y * ct + Z * st
            val zc = -Y * st + Z * ct + dist
            return Pair(-dist * yc / zc, zc)            // screen-y, depth
        }
        // fit the plane's near and far edges into the canvas height
        val yNear = proj(0f, -planeD / 2).first; val yFar = proj(0f, planeD / 2).first
        // Capped at 1, so the plane is only ever shrunk. The near-to-far edge spans at most 80% of
        // the height.
        val scale = min(1f, (H * 0.80f) / (yNear - yFar))
        val ox = W / 2           // horizontal: centered on the canvas
        // vertical: plane centered slightly below the canvas middle
        val oy = H * 0.56f - (yNear + yFar) / 2 * scale

        val cell = planeW / gw
        val baseR = cell * 0.30f
        val beat = 60f / Tok.MAP_BPM

        for (y in 0 until WorldMap.h) {
            // Only cells within one cell of the shown box are visited.
            if (y < b[1] - 1 || y > b[3] + 1) continue
            // The cell centre (y + 0.5) is measured from the box centre. Rows nearer the top get
            // positive Z, which puts them on the far side.
            val Z = ((b[1] + gh / 2) - (y + 0.5f)) * cell        // up = north = +Z
            for (x in 0 until WorldMap.w) {
                if (x < b[0] - 1 || x > b[2] + 1) continue
                val r = WorldMap.cells[y * WorldMap.w + x]; if (r == 0) continue
                val idx = y * WorldMap.w + x
                val hi = highlighted(r)
                val X = (x + 0.5f - (b[0] + gw / 2)) * cell

                // pulse (hops on a fixed beat). hot = highlighted region; ambient = everything else
                val k = (t / beat).toInt(); var hop = 0f
                // A hop lasts 1.4 beats and can start up to 3/4 beat late, so hops begun in the
                // two previous beats may still be running in this one.
                for (j in (k - 2)..k) {
                    // Chance a cell hops in a given beat: 32% in the highlighted region, 7%
                    // elsewhere, and none when animation is off.
                    val prob = if (!animateDots) 0f else if (hi && mapId != -1) Tok.MAP_HOP_CHANCE_HOT else Tok.MAP_HOP_CHANCE
                    if (hash(idx, j) >= prob) continue
                    // The start is offset by 0–3 quarter beats, chosen per cell and beat.
                    val start = j * beat + (hash(idx + 7919, j) * 4).toInt() * beat / 4f
                    val pp = (t - start) / (beat * 1.4f)
                    // sin(π·pp)^1.4 is 0 at both ends and peaks at 1 mid-hop. The peak is scaled
                    // by a random 0.35–1, and by 0.45 off the highlighted region. Overlapping hops
                    // keep the taller one.
                    if (pp in 0f..1f) hop = max(hop, sin(Math.PI.toFloat() * pp).pow(1.4f) * (0.35f + 0.65f * hash(idx + 104729, j)) * (if (hi && mapId != -1) 1f else 0.45f))
                }
                // A full hop lifts the dot 7 cells.
                val hPx = hop * cell * 7f

                val (by, bz) = proj(0f, Z); val bx = ox + dist * X / bz * scale; val baseY = oy + by * scale
                val persp = dist / bz; val rad = baseR * persp * scale
                // Example: persp 0.7 gives 0.55 and persp 1.3 gives 1.0, clamped to [0.35, 1].
                val depthFade = (0.55f + ((persp - 0.7f) * 0.45f / 0.6f)).coerceIn(0.35f, 1f)
                val onHero = hi && mapId != -1
                val baseColor = when {
                    onHero -> Tok.MAP_HOT
                    r != 1 && mapId == -1 -> Tok.MAP_LAND_ALT
                    else -> Tok.MAP_LAND
                }
                p.color = GlowRect.withAlpha(baseColor, (if (onHero) 0.85f else 0.55f) * depthFade)
                p.strokeWidth = rad * 2f; c.drawPoint(bx, baseY, p)

                if (hPx > 0.5f) {
                    val (ty, tz) = proj(hPx, Z); val tx = ox + dist * X / tz * scale; val topY = oy + ty * scale
                    // Trail dots sit about 1.3 diameters apart, capped at 14 to bound draw calls
                    // per dot.
                    val n = (((baseY - topY) / (rad * 2.6f)).toInt()).coerceAtMost(14)
                    for (s in 1..n) {
                        val q = s / (n + 1f)
                        p.color = GlowRect.withAlpha(if (onHero) 0xFFFF6FA0.toInt() else 0xFF5FD0FF.toInt(), 0.18f + 0.5f * q * depthFade)
                        p.strokeWidth = rad * (1.2f + 0.6f * q)
                        c.drawPoint(bx + (tx - bx) * q, baseY + (topY - baseY) * q, p)
                    }
                    p.color = GlowRect.withAlpha(if (onHero) Tok.MAP_HOT else Tok.CYAN, 0.25f)
                    // A wide faint halo under the head, then the brighter head on top.
                    p.strokeWidth = rad * 5f; c.drawPoint(tx, topY, p)
                    p.color = if (onHero) Tok.MAP_HOT_HEAD else Tok.MAP_HEAD
                    p.strokeWidth = rad * 2.3f; c.drawPoint(tx, topY, p)
                }
            }
        }
        // keep redrawing only while the view is actually shown
        if (isShown && animateDots) postInvalidateOnAnimation()
    }

    /**
     * Restarts the redraw loop that stops while the view is hidden.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); invalidate() }  // resume when shown
}
