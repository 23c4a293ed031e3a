/*
 * Builds the settings screen's data: a fixed category list, and for each category a freshly built
 * list of rows whose value and click lambdas run only when a row is bound or tapped. Screen-layout
 * rows are stored through Screens, and every other row through Prefs. valueText and toggled send
 * those keys to the matching store so that rows show current state. Anything that needs a live
 * Activity, such as pickers, toasts or re-applying the layout, goes through Host.
 */
package me.seldebex.fastdl

import android.content.Context
import android.provider.Settings

/**
 * Settings data + pure helpers only: the category list, the row model, and
 * value/toggle state reads. Anything needing a live Activity is reached
 * through [Host].
 */
object SettingsModel {

    /** Wiring the row model needs from its host. */
    interface Host {
        /**
         * The context used for every Prefs, Screens and package read made while building and
         * displaying rows.
         */
        val ctx: Context
        fun applyScreens()
        fun refreshList()
        fun checkUpdates()
        fun openOverlaySettings()
        fun pickFolder()
        fun resetAll()
        fun folderName(): String
        fun coverCacheSize(): Long
        /**
         * Returns the amount freed, which the Storage action formats with Fmt.size for its toast.
         */
        fun clearCoverCache(): Long
        fun toast(m: String)
    }

    /** A settings section: name and icon. */
    class Category(val name: String, val icon: Int)

    /**
     * rows(i) indexes this list and then matches on the name. Renaming an entry without changing
     * its when branch sends it to the else branch, which holds the About rows.
     */
    val categories = listOf(
        Category("General", R.drawable.ic_settings),
        Category("Storage", R.drawable.ic_storage),
        Category("Network", R.drawable.ic_globe),
        Category("Appearance", R.drawable.ic_contrast),
        Category("Downloads", R.drawable.ic_dlcircle),
        Category("Search", R.drawable.ic_search),
        Category("Advanced", R.drawable.ic_wrench),
        Category("About", R.drawable.ic_info),
    )

    /**
     * Sealed, so the when in valueText must cover every subclass. A new row kind needs a branch
     * there.
     */
    sealed class Row(val label: String) {
        /**
         * key is read back by toggled. def is the value used when nothing has been stored.
         * onChange, when set, is the follow-up for a new value, such as refreshing the list.
         */
        class Toggle(
            label: String,
            val key: String,
            val def: Boolean,
            val onChange: ((Boolean) -> Unit)? = null,
        ) : Row(label)

        /**
         * options pairs a stored value (first) with its shown label (second). def is the fallback
         * when the key has no stored value.
         */
        class Choice(
            label: String,
            val key: String,
            val options: List<Pair<String, String>>,
            val def: String,
            val onChange: ((String) -> Unit)? = null,
        ) : Row(label)

        /**
         * value is called again on each valueText call, so the text can change between binds.
         */
        class Info(label: String, val value: () -> String) : Row(label)
        class Action(label: String, val value: () -> String, val run: () -> Unit) : Row(label)
    }

    /**
     * Row definitions for a category. Values resolve live at bind/click time.
     */
    fun rows(i: Int, h: Host): List<Row> {
        val c = h.ctx
        // An i outside categories throws an exception. "About" and any unmatched name take the
        // else branch.
        return when (categories[i].name) {
        "General" -> {
            // Region groups become Choice options, pairing each key as the stored value with its
            // name as the label.
            val groups = Regions.groups.map { it.key to it.name }
            listOf(
                Row.Choice("Default region", Prefs.DEFAULT_REGION, groups, "all"),
                Row.Toggle("Lock to default region", Prefs.LOCK_REGION, false),
                Row.Choice("Sort games by", Prefs.SORT, Prefs.SORTS, "az") { h.refreshList() },
                Row.Toggle("Show file sizes", Prefs.SHOW_SIZES, true) { h.refreshList() },
                Row.Toggle("Show game codes", Prefs.SHOW_CODES, true) { h.refreshList() },
                Row.Info("Language") { "English" },
                Row.Toggle("Confirm before downloading", Prefs.CONFIRM_DOWNLOAD, false),
            )
        }
        "Storage" -> listOf(
            Row.Action("Download location", { h.folderName() }) { h.pickFolder() },
            Row.Info("Cover art cache") { Fmt.size(h.coverCacheSize()) },
            Row.Action("Clear cover art cache", { "" }) {
                h.toast("Freed " + Fmt.size(h.clearCoverCache()))
            },
            Row.Toggle("Save games as .3ds", Prefs.SAVE_3DS, true),
        )
        "Network" -> listOf(
            Row.Toggle("Load cover art (GameTDB)", Prefs.COVERS, true) { h.refreshList() },
            Row.Toggle("Download on Wi-Fi only", Prefs.WIFI_ONLY, false),
            Row.Choice("Connections per download", Prefs.CONNECTIONS,
                listOf("2" to "2", "4" to "4", "6" to "6", "8" to "8"), "6"),
            Row.Info("Catalog server") { "seldebex.erista.me" },
            Row.Info("Content server") { "download4.erista.me" },
        )
        "Appearance" -> listOf(
            Row.Choice(
                "Screens", "screens_mode",
                listOf(Screens.AUTO to "Automatic", Screens.SINGLE to "One screen", Screens.DUAL to "Two screens"),
                Screens.mode(c),
            ) {
                // Screen mode lives in Screens' own store, not Prefs. It is saved first so that
                // applyScreens reads the new mode.
                Screens.setMode(c, it)
                h.applyScreens()
            },
            Row.Toggle("Swap top and bottom", "screens_swap", Screens.swapped(c)) {
                Screens.setSwapped(c, it)
                h.applyScreens()
            },
            Row.Toggle("Animated world map", Prefs.MAP_ANIM, true),
            Row.Toggle("Pixel background", Prefs.PATTERN, true) { h.applyScreens() },
        )
        "Downloads" -> listOf(
            Row.Action("Download location", { h.folderName() }) { h.pickFolder() },
            Row.Choice("Max concurrent downloads", Prefs.MAX_CONCURRENT,
                listOf("1" to "1", "2" to "2", "3" to "3", "4" to "4"), "2"),
            Row.Toggle("Auto-start downloads", Prefs.AUTO_START, true),
            Row.Toggle("Show download notifications", Prefs.NOTIFY, true),
            Row.Toggle("Verify files after download", Prefs.VERIFY, true),
            Row.Toggle("Keep completed in queue", Prefs.KEEP_DONE, false),
            Row.Toggle("Save games as .3ds", Prefs.SAVE_3DS, true),
        )
        "Search" -> listOf(
            Row.Choice("Search by", Prefs.SEARCH_BY,
                listOf("Text" to "Title", "TitleID" to "Title ID", "ProductCode" to "Product code"), "Text"),
            Row.Toggle("Show alternative names", Prefs.ALT_NAMES, true) { h.refreshList() },
        )
        "Advanced" -> listOf(
            Row.Action("Check for updates", { "v" + Updater.version(c) }) { h.checkUpdates() },
            Row.Action("Allow restart after updates", {
                // Checked at each bind, so the shown state reflects the permission after returning
                // from the overlay settings screen.
                if (Settings.canDrawOverlays(c)) "On" else "Off"
            }) { h.openOverlaySettings() },
            Row.Action("Retry two-screen mode", { "" }) {
                // Reset the two-screen failure counter so safe mode turns off again.
                c.getSharedPreferences("screens", Context.MODE_PRIVATE).edit().putInt("dual_fails", 0).apply()
                // Screens.safeModeOff is true while the count is below 2, so writing 0 here
                // re-enables two-screen mode. The store name and key must match the private
                // constants in Screens.
                h.applyScreens()
            },
            Row.Action("Reset all settings", { "" }) { h.resetAll() },
        )
        else -> listOf(
            Row.Info("Version") {
                // getPackageInfo can throw, and versionName can be null. Both cases show "?".
                try {
                    c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?"
                } catch (_: Exception) {
                    "?"
                }
            },
            Row.Info("Catalog") {
                // Shows an em dash while UiBus.indexMeta is null.
                val m = UiBus.indexMeta ?: return@Info "—"
                "${m.titles} titles"
            },
            Row.Info("Cover art") { "GameTDB" },
            Row.Info("World map") { "Natural Earth" },
            Row.Info("Fonts") { "Barlow, Nunito (OFL)" },
        )
        }
    }

    /** Current display string for a row's trailing value. */
    fun valueText(c: Context, r: Row): String = when (r) {
        is Row.Choice -> {
            // screens_mode is read from Screens because that is where the Appearance row stores
            // it. Its def was captured when the rows were built and may be stale.
            val cur = when (r.key) {
                "screens_mode" -> Screens.mode(c)
                else -> Prefs.str(c, r.key, r.def)
            }
            // Maps the stored value to its label, so a stored "TitleID" shows "Title ID". A value
            // missing from options is shown as stored.
            r.options.firstOrNull { it.first == cur }?.second ?: cur
        }
        is Row.Info -> r.value()
        is Row.Action -> r.value()
        is Row.Toggle -> "" // switch row renders no value
    }

    /**
     * screens_swap reads Screens' live value instead of the def captured when the rows were built.
     * Other keys fall back to their def when unset.
     */
    fun toggled(c: Context, r: Row.Toggle): Boolean = when (r.key) {
        "screens_swap" -> Screens.swapped(c)
        else -> Prefs.bool(c, r.key, r.def)
    }
}
