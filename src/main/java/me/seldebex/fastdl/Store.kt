package me.seldebex.fastdl

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

/**
 * Keeps the chosen output directory (a SAF tree URI) in shared preferences.
 */
object Store {
    private const val PREFS = "store"
    private const val KEY_TREE = "output_tree"

    /** Persist the SAF tree URI chosen by the user. */
    fun setOutputDir(ctx: Context, treeUri: Uri) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TREE, treeUri.toString()).apply()
    }

    /** The output directory as a DocumentFile, or null if not chosen or it can't be opened. */
    fun outputDir(ctx: Context): DocumentFile? {
        val uri = outputTreeUri(ctx) ?: return null
        // Any exception while opening the tree is treated the same as no directory chosen, so
        // callers only need to handle null.
        return try { DocumentFile.fromTreeUri(ctx, uri) } catch (_: Exception) { null }
    }

    /**
     * Returns the stored URI parsed but unchecked; null until setOutputDir has run at least once.
     */
    fun outputTreeUri(ctx: Context): Uri? {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TREE, null)
        return s?.let { Uri.parse(it) }
    }
}
