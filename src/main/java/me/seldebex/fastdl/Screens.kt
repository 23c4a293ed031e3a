package me.seldebex.fastdl

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Screen-mode setting and display enumeration.
 *
 * Modes (persisted):
 *  - AUTO   (default): dual when a second display is reported, otherwise single.
 *  - SINGLE: force the single-screen layout.
 *  - DUAL:  force the two-screen layout.
 */
object Screens {
    const val AUTO = "auto"
    const val SINGLE = "single"
    const val DUAL = "dual"

    private const val PREFS = "screens"
    private const val KEY_MODE = "mode"
    // Persisted top/bottom swap.
    private const val KEY_SWAP = "swap"

    /** Count of two-screen launches that never completed. */
    private const val KEY_DUAL_FAILS = "dual_fails"

    /**
     * Set by markDualAttempt() and cleared by clearDualAttempt(), so it stays true only while a
     * two-screen launch has not finished.
     */
    private const val KEY_DUAL_ATTEMPT = "dual_attempt"

    /** Arm a two-screen launch attempt. reconcileDualAttempt() at next start
     *  counts it as a failure if the flag is still set, i.e. clearDualAttempt()
     *  was never reached. */
    fun markDualAttempt(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DUAL_ATTEMPT, true).apply()
    }
    fun clearDualAttempt(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DUAL_ATTEMPT, false).apply()
    }

    /** Call once at app start: a leftover armed flag means the previous process
     *  never reached clearDualAttempt() → counted as a failure. */
    fun reconcileDualAttempt(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(KEY_DUAL_ATTEMPT, false)) {
            // The flag clear and the counter bump share one edit, so they commit together. Two
            // launches left armed give dual_fails 2, and safeModeOff() then returns false.
            p.edit().putBoolean(KEY_DUAL_ATTEMPT, false)
                .putInt(KEY_DUAL_FAILS, p.getInt(KEY_DUAL_FAILS, 0) + 1).apply()
        }
    }

    /** True while fewer than 2 two-screen launches have failed. */
    fun safeModeOff(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_DUAL_FAILS, 0) < 2

    /** One-shot in-process flag requesting safe mode. */
    @Volatile
    var forceSafeModeOnce: Boolean = false

    /**
     * The stored string is not checked. effectiveDual() treats anything other than AUTO or DUAL as
     * single.
     */
    fun mode(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, AUTO) ?: AUTO

    fun setMode(ctx: Context, m: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, m).apply()

    fun swapped(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SWAP, false)
    fun setSwapped(ctx: Context, s: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SWAP, s).apply()

    /** All displays the system currently reports. */
    fun displays(ctx: Context): List<Display> =
        (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.toList()

    /** The first display other than the default one, if any. */
    fun secondaryDisplay(ctx: Context): Display? = displays(ctx).firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

    /** Display a secondary Activity should target: the second display, if present. */
    fun touchDisplay(ctx: Context): Display? {
        // Same result as secondaryDisplay(). It is null when only the default display is reported.
        return secondaryDisplay(ctx)
    }

    /** True when the two-screen UI should run this launch. */
    fun effectiveDual(ctx: Context): Boolean {
        val m = mode(ctx)
        // AUTO is not stored as dual or single. It is decided again on each call from the displays
        // reported right then.
        return when (m) {
            AUTO -> secondaryDisplay(ctx) != null
            else -> m == DUAL
        }
    }
}
