/*
 * Maps each UI role to a fresh GlowRect built from the matching Tok recipe, so callers such as
 * TitleVH get a drawable they can change without touching other views.
 */
package me.seldebex.fastdl

import android.content.Context

/** Builds a new glow drawable per UI role from that role's recipe. */
object Styles {
    /**
     * Each call constructs a separate GlowRect, so two views never share one drawable object.
     */
    fun search(c: Context) = GlowRect(c, Tok.searchField)
    fun iconButton(c: Context) = GlowRect(c, Tok.iconButton)
    fun tabOn(c: Context) = GlowRect(c, Tok.tabOn)
    fun tabOff(c: Context) = GlowRect(c, Tok.tabOff)
    fun rowOn(c: Context) = GlowRect(c, Tok.rowOn)
    fun rowButton(c: Context) = GlowRect(c, Tok.rowButton)
    fun primary(c: Context) = GlowRect(c, Tok.primaryButton)
    fun secondary(c: Context) = GlowRect(c, Tok.secondaryButton)
    fun cover(c: Context) = GlowRect(c, Tok.coverFrame)
    fun sheet(c: Context) = GlowRect(c, Tok.sheet)
    fun settingsPanel(c: Context) = GlowRect(c, Tok.settingsPanel)
    fun focusRow(c: Context) = GlowRect(c, Tok.focusRow)
}
