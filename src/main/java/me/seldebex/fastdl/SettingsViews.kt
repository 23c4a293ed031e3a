/*
 * Builds the rows of a settings list inside a vertical panel, one horizontal row per
 * SettingsModel.Row, with thin divider views between them. Toggle rows show a ToggleDrawable for
 * the stored on/off state. Other rows show their value text, plus a flag or globe icon for the
 * default-region choice and a chevron unless the row is Info. Callers pass a slice of rows and the
 * global index of its first entry, so focus highlighting and click callbacks both work in global
 * indices. Each call clears the panel and rebuilds it from scratch.
 */
package me.seldebex.fastdl

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared rendering for the settings list rows.
 */
object SettingsViews {

    /**
     * Row height in dp, given to every row by fill. A panel of n rows is therefore n times this
     * plus (n-1) dp of dividers.
     */
    const val ROW_DP = 46f

    /** Fill [panel] with the rows. [selected] is the focused global index. */
    fun fill(
        panel: LinearLayout,
        rows: List<SettingsModel.Row>,
        firstIndex: Int,
        selected: Int,
        focused: Boolean,
        onClick: (Int) -> Unit,
    ) {
        val c = panel.context
        // Rebuilding from scratch means a later call with a new selection or focus state never
        // leaves stale rows or dividers behind.
        panel.removeAllViews()
        rows.forEachIndexed { i, r ->
            val idx = firstIndex + i
            val row = LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(c.dp(14f).toInt(), 0, c.dp(12f).toInt(), 0)
                // The highlight appears only while the panel itself has focus, so an unfocused
                // panel draws every row plain even when selected falls inside it.
                if (focused && idx == selected) background = Styles.focusRow(c)
                setOnClickListener { onClick(idx) }
                // After the listener, which would make the row clickable again.
                isClickable = r !is SettingsModel.Row.Info
            }
            row.addView(
                TextView(c).apply {
                    text = r.label
                    typeface = Fonts.medium(c)
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            if (r is SettingsModel.Row.Toggle) {
                row.addView(
                    ImageView(c).apply {
                        setImageDrawable(ToggleDrawable(c, SettingsModel.toggled(c, r)))
                    },
                    LinearLayout.LayoutParams(c.dp(46f).toInt(), c.dp(26f).toInt()),
                )
            } else {
                val v = SettingsModel.valueText(c, r)
                // Region rows get a flag/earth icon so the setting reads at a glance.
                val flagKind = if (r is SettingsModel.Row.Choice && r.key == Prefs.DEFAULT_REGION)
                    // The stored region key, falling back to the row's default, is looked up here
                    // so the icon follows the current pick; a null flag adds no icon.
                    Regions.byKey(Prefs.str(c, r.key, r.def)).flag
                else null
                if (flagKind != null) {
                    row.addView(
                        ImageView(c).apply {
                            // The kind "globe" uses the bundled earth drawable; any other kind is
                            // drawn by FlagDrawable with an empty label.
                            setImageDrawable(
                                if (flagKind == "globe") c.getDrawable(R.drawable.ic_globe)
                                else FlagDrawable(c, "", flagKind)
                            )
                        },
                        LinearLayout.LayoutParams(c.dp(24f).toInt(), c.dp(17f).toInt()).apply {
                            marginEnd = c.dp(8f).toInt()
                        },
                    )
                }
                row.addView(
                    TextView(c).apply {
                        text = v; typeface = Fonts.medium(c); textSize = 14f
                        setTextColor(Tok.TEXT_VALUE); isSingleLine = true
                    },
                )
                // Info rows get no chevron, which matches their non-clickable state set above.
                if (r !is SettingsModel.Row.Info) row.addView(
                    ImageView(c).apply {
                        setImageResource(R.drawable.ic_chevron)
                        rotation = -90f; alpha = 0.85f
                    },
                    LinearLayout.LayoutParams(c.dp(16f).toInt(), c.dp(16f).toInt())
                        .apply { marginStart = c.dp(6f).toInt() },
                )
            }
            panel.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    c.dp(ROW_DP).toInt(),
                ),
            )
            // Dividers go only between rows: three rows give two dividers, and a single row gives
            // none.
            if (i < rows.size - 1) {
                panel.addView(
                    View(c).apply { setBackgroundColor(0x401E4A8F) },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, c.dp(1f).toInt(),
                    ).apply { marginStart = c.dp(12f).toInt(); marginEnd = c.dp(12f).toInt() },
                )
            }
        }
    }

    fun panelBg(c: Context) = Styles.settingsPanel(c)
}
