/*
 * Builds the modal Dialogs used for the app's themed pop-ups. show wraps any view in a
 * glow-bordered frame and makes the window transparent-backed, dimmed and immersive. It sizes the
 * width to the smaller of 94% of the screen width and a dp cap. list and message build their own
 * content column and then pass it through show. Both declare their Dialog lateinit, because their
 * click handlers dismiss it before show has returned it. The assignment happens before the dialog
 * can receive any click. button supplies the focusable action buttons that D-pad and gamepad
 * navigation move between.
 */
package me.seldebex.fastdl

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * Themed dialog windows.
 *
 * Each sheet is a bordered glow panel with D-pad-drivable action buttons. The
 * [show] overload also accepts *any* content view and returns the Dialog.
 */
object Sheet {

    /** Show [content] in a bordered, width-constrained window you can dismiss. */
    fun show(ctx: Context, content: View, maxWidthDp: Float = 560f,
             heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Dialog {
        val d = Dialog(ctx)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(
            FrameLayout(ctx).apply {
                glowBg(Styles.sheet(ctx))
                addView(
                    content,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, heightPx),
                )
            },
        )
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width example: on a 1920px-wide screen at density 2, 94% is 1804px and the 560dp cap
            // is 1120px, so the window is 1120px wide.
            val sw = ctx.resources.displayMetrics.widthPixels * 0.94f
            setLayout(min(sw.toInt(), ctx.dp(maxWidthDp).toInt()),
                      ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.60f)
            Immersive.apply(this)
        }
        // The dialog is already showing when it is returned, so callers attach listeners
        // afterwards, as message does with its key listener.
        d.show()
        return d
    }

    private fun heading(ctx: Context, text: String) = TextView(ctx).apply {
        this.text = text; typeface = Fonts.semibold(ctx); textSize = 20f
        setTextColor(Color.WHITE)
        setPadding(ctx.dp(20f).toInt(), ctx.dp(18f).toInt(), ctx.dp(20f).toInt(), ctx.dp(8f).toInt())
    }

    /** A D-pad focusable action button (solid = primary, muted = secondary). */
    fun button(ctx: Context, text: String, primary: Boolean, onClick: () -> Unit) =
        TextView(ctx).apply {
            this.text = text; typeface = Fonts.semibold(ctx); textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            glowBg(if (primary) {
                // Primary buttons use the primary style with its glow set to 4; secondary buttons
                // use the secondary style unchanged.
                Styles.primary(ctx).also { it.glow = 4f }
            } else Styles.secondary(ctx), 18f, 10f)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** A scrollable, mouse-clickable + D-pad-selectable option list.
     *  The [selected] row is focused on open. */
    fun list(ctx: Context, title: String, items: List<String>, selected: Int,
             onPick: (Int) -> Unit): Dialog {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(heading(ctx, title))
        val rows = mutableListOf<TextView>()
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(10f).toInt(), 0, ctx.dp(10f).toInt(), ctx.dp(12f).toInt())
        }
        // The row listeners below refer to dlg before show returns it. Clicks can only arrive
        // after the assignment from show, so the lateinit is filled by then.
        lateinit var dlg: Dialog
        items.forEachIndexed { i, label ->
            val row = TextView(ctx).apply {
                text = label; typeface = Fonts.medium(ctx); textSize = 17f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true; isFocusable = true
                // The dialog is dismissed before onPick runs, so the callback can open another
                // dialog without the list still on screen.
                setOnClickListener { dlg.dismiss(); onPick(i) }
                // show a focus tint unless this is the selected row
                setOnFocusChangeListener { v, f ->
                    if (i != selected) v.background = if (f) Styles.tabOff(ctx) else null
                }
            }
            // The selected row gets a permanent rowOn background, which the focus listener never
            // replaces. Other rows get only padding and gain a tint while focused.
            if (i == selected) {
                row.glowBg(Styles.rowOn(ctx), 14f, 10f)
            } else {
                row.setPadding(ctx.dp(19f).toInt(), ctx.dp(15f).toInt(), ctx.dp(19f).toInt(), ctx.dp(15f).toInt())
            }
            rows += row; inner.addView(row)
        }
        // The list height allows 60dp per item plus 16dp, capped at two thirds of the screen
        // height. With 5 items at density 2 this is 632px, which is under the 720px cap on a
        // 1080px-tall screen.
        val maxH = ctx.resources.displayMetrics.heightPixels * 2 / 3
        col.addView(
            ScrollView(ctx).apply { addView(inner); isVerticalScrollBarEnabled = false },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                min(maxH, ctx.dp(60f).toInt() * items.size + ctx.dp(16f).toInt())),
        )
        dlg = show(ctx, col, maxWidthDp = 420f)
        // An out-of-range selected value such as -1 gives null here, so no row receives initial
        // focus.
        rows.getOrNull(selected)?.requestFocus()
        return dlg
    }

    /** A titled text message with action buttons. The first action is primary. */
    fun message(
        ctx: Context, title: String, body: CharSequence, actions: List<Pair<String, () -> Unit>>,
        extra: View? = null,
    ): Dialog {
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(heading(ctx, title))
        extra?.let { col.addView(it) }
        val tv = TextView(ctx).apply {
            text = body; typeface = Fonts.medium(ctx); textSize = 15f
            setLineSpacing(0f, 1.2f); setTextColor(Tok.TEXT_DIM)
            setPadding(ctx.dp(20f).toInt(), ctx.dp(4f).toInt(), ctx.dp(20f).toInt(), ctx.dp(12f).toInt())
        }
        // The body sits in a scroll view so that long messages scroll instead of pushing the
        // buttons down.
        col.addView(
            ScrollView(ctx).apply { addView(tv); isVerticalScrollBarEnabled = false },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
            ).apply { height = ViewGroup.LayoutParams.WRAP_CONTENT },
        )
        lateinit var dlg: Dialog
        val btnRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(ctx.dp(12f).toInt(), 0, ctx.dp(12f).toInt(), ctx.dp(14f).toInt())
        }
        // Only the first action is primary. Each button has weight 1, so three actions each take a
        // third of the row width.
        actions.forEachIndexed { i, (label, fn) ->
            btnRow.addView(
                button(ctx, label, primary = i == 0) { dlg.dismiss(); fn() },
                LinearLayout.LayoutParams(
                    0, ctx.dp(62f).toInt(), 1f,
                ),
            )
        }
        col.addView(btnRow)
        dlg = show(ctx, col)
        // Gamepad A runs the focused button's action, or the first action when no button has focus
        dlg.setOnKeyListener { d, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_BUTTON_A) {
                // Focus counts only when the focused view is a direct child of the button row, so
                // focus on the extra view falls through to the first action. With no actions at
                // all, A simply dismisses the dialog.
                val focused = dlg.currentFocus?.takeIf { it.parent === btnRow }
                if (focused != null) focused.performClick()
                else { d.dismiss(); actions.firstOrNull()?.second?.invoke() }
                // Consuming A stops default handling; every other key returns false, so back and
                // D-pad movement behave normally.
                true
            } else false
        }
        return dlg
    }
}
