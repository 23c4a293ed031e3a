package me.seldebex.fastdl

import android.content.Context
import android.view.View

// Shared UI helpers: dp conversion and glow backgrounds.

fun Context.dp(v: Float): Float = v * resources.displayMetrics.density
fun View.dp(v: Float): Float = context.dp(v)
@JvmName("dpOf") fun dp(ctx: Context, v: Float): Float = ctx.dp(v)

/** Apply a GlowRect background that also insets the view's content so
 *  children never paint over the border. insetPx comes from the recipe;
 *  callers add their own padding on top via [padH]/[padV] (dp). */
fun View.glowBg(g: GlowRect, padH: Float = 0f, padV: Float = 0f) {
    // Set before the padding, since assigning a background can replace the padding with the
    // drawable's own.
    background = g
    val i = g.insetPx
    // For example padH 8 at density 2 with insetPx 6 gives 22 px left and right.
    setPadding(dp(padH).toInt() + i, dp(padV).toInt() + i,
               dp(padH).toInt() + i, dp(padV).toInt() + i)
}

fun GlowRect(ctx: Context, r: Recipe): GlowRect = GlowRect(
    ctx, r.top, r.bottom, r.stroke, r.strokeW, r.radius,
    r.glowColor, r.glow, r.gloss
)
