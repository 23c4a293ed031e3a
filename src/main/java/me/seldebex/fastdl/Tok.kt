/*
 * Central palette, text sizes, map-animation values and glow recipes shared by the UI. Colors are
 * packed ARGB ints. Styles turns each Recipe into a new GlowRect, while ToggleDrawable reads
 * colors such as CYAN and TOGGLE_OFF directly.
 */
package me.seldebex.fastdl

/**
 * UI data: palette, typography, glow recipes. Everything here is a constant — a
 * component asks for a RECIPE by kind (see GlowRect/Styles), never per-instance values.
 */
object Tok {
    // color/background/type
    const val DANGER = 0xFFFF5A5A.toInt()
    const val BG_TOP = 0xFF0A2D78.toInt()
    const val BG_MID = 0xFF08245F.toInt()
    const val BG_EDGE = 0xFF041542.toInt()
    const val NAVY = 0xFF0B2A63.toInt()
    const val CYAN = 0xFF3FC2FF.toInt()
    const val CYAN_SOFT = 0xFF2FA8FF.toInt()
    const val PROGRESS_FROM = 0xFF1C6FF2.toInt()
    const val PROGRESS_TO = 0xFF3FC2FF.toInt()
    const val TEXT = 0xFFFFFFFF.toInt()
    const val TEXT_DIM = 0xFFB3C9EE.toInt()
    const val TEXT_META = 0xFFA9C2EC.toInt()
    const val TEXT_VALUE = 0xFFC6D6F2.toInt()
    const val CRUMB = 0xFF8FB4F0.toInt()
    const val CRUMB_ON = 0xFF4CC8FF.toInt()
    const val SEPARATOR = 0xFF1E4A8F.toInt()
    const val PROGRESS_TRACK = 0xFF143A80.toInt()
    const val TOGGLE_OFF = 0xFF0A2052.toInt()
    const val TOGGLE_OFF_STROKE = 0xFF3A5C9C.toInt()
    const val TYPE_LOGO = 42f
    const val TYPE_SCREEN_TITLE = 21f
    const val TYPE_LARGE = 26f
    const val TYPE_BUTTON = 23f
    const val TYPE_ROW_TITLE = 16f
    const val TYPE_BODY = 15f
    const val TYPE_HINT = 16f
    const val TYPE_ROW_META = 13f
    const val TYPE_STATUS = 15f

    // map background
    const val MAP_LAND = 0xFF2D6FE6.toInt()
    const val MAP_LAND_ALT = 0xFF3FB8FF.toInt()
    const val MAP_HEAD = 0xFFBFEFFF.toInt()
    const val MAP_HOT = 0xFFFF3D7F.toInt()
    const val MAP_HOT_HEAD = 0xFFFFB3CC.toInt()

    const val MAP_BPM = 112f
    const val MAP_HOP_CHANCE = .07f
    const val MAP_HOP_CHANCE_HOT = .32f
    const val MAP_PLANE_TILT_DEG = 18f

    // glow recipes
    val searchField = Recipe(0xFF0A2459.toInt(), 0xFF081E4C.toInt(), CYAN, 2f, 100f, 6f, CYAN_SOFT, false)
    val iconButton = Recipe(0xFF0C2C6A.toInt(), 0xFF09225A.toInt(), CYAN, 1.6f, 10f, 4f, CYAN_SOFT, true)
    val tabOn = Recipe(0xFF2E93FF.toInt(), 0xFF1466E0.toInt(), 0xFF7AD3FF.toInt(), 1.6f, 8f, 4f, CYAN_SOFT, true)
    /**
     * A leading alpha byte below FF, as in tabOff and settingsPanel, gives a translucent fill, so
     * content behind it shows through.
     */
    val tabOff = Recipe(0xE00C2B66.toInt(), 0xE00A2458.toInt(), 0xFF2C5BAA.toInt(), 1.2f, 8f, 4f, 0, false)
    val rowOn = Recipe(0xFF1F74E8.toInt(), 0xFF1257C9.toInt(), 0xFF5CCBFF.toInt(), 2f, 8f, 5f, CYAN_SOFT, false)
    val rowButton = Recipe(0xFF1A63D6.toInt(), 0xFF0C45A8.toInt(), 0xFF4A98FF.toInt(), 1.2f, 6f, 2f, CYAN_SOFT, true)
    val primaryButton = Recipe(0xFF3A9BFF.toInt(), 0xFF1662E6.toInt(), 0xFF84D6FF.toInt(), 2f, 12f, 7f, CYAN_SOFT, true)
    val secondaryButton = Recipe(0xFF0D2E6E.toInt(), 0xFF0A245A.toInt(), 0xFF3373DD.toInt(), 1.6f, 12f, 3f, CYAN_SOFT, false)
    val coverFrame = Recipe(0xFF0D2E6E.toInt(), 0xFF0A245A.toInt(), 0xFFB5DEFF.toInt(), 2f, 8f, 5f, CYAN, false)
    val sheet = Recipe(0xFF0B2C70.toInt(), 0xFF061B4C.toInt(), CYAN, 1.6f, 16f, 8f, CYAN_SOFT, false)
    val settingsPanel = Recipe(0xCC0B2C70.toInt(), 0xCC082456.toInt(), 0xFF24529E.toInt(), 1.2f, 10f, 3f, CYAN_SOFT, false)
    /**
     * These two fills already fit in Int because their alpha byte is 0x66, so they need no toInt,
     * and the last two arguments match tabOff's 0 and false.
     */
    val focusRow = Recipe(0x661F74E8, 0x661257C9, 0xFF3A7BE0.toInt(), 1.2f, 8f, 0f, 0, false)
}
