/*
 * Checks a JSON description on the update server for a newer version code and installs the offered
 * APK through a PackageInstaller session. check and install each do their network work on a new
 * thread and report back through the toast callback on the UI thread; install runs only from the
 * sheet that check shows. The server base is BuildConfig.UPDATE_BASE, or the update_server setting
 * when that is empty, and get reads whole bodies into memory. The install result goes to
 * InstallStatus as a broadcast.
 */
package me.seldebex.fastdl

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Self-update: asks the update server for its newest build (latest.json: code, name, apk), and
 * when that is newer than this one, downloads the APK into a PackageInstaller session whose status
 * goes to [InstallStatus].
 */
object Updater {
    /** Setting that names the update server while BuildConfig.UPDATE_BASE is empty. */
    const val SERVER = "update_server"

    /**
     * Falls back to BuildConfig.VERSION_NAME when the lookup fails or gives no name.
     */
    fun version(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: BuildConfig.VERSION_NAME
    } catch (_: Exception) { BuildConfig.VERSION_NAME }

    /**
     * Empty when neither is set; check then reports it instead of making a request.
     */
    private fun base(ctx: Context) = BuildConfig.UPDATE_BASE.ifEmpty { Prefs.str(ctx, SERVER, "") }

    /**
     * Versions are compared only by code; name is just shown and defaults to the code, so code 12
     * against VERSION_CODE 12 reports no update.
     */
    fun check(act: Activity, toast: (String) -> Unit) {
        val base = base(act)
        if (base.isEmpty()) { toast("No update server set"); return }
        Thread {
            try {
                val latest = JSONObject(String(get("$base/latest.json"), Charsets.UTF_8))
                val code = latest.getInt("code")
                val name = latest.optString("name", "$code")
                act.runOnUiThread {
                    if (code <= BuildConfig.VERSION_CODE) toast("No update: v${version(act)} is the newest")
                    else Sheet.message(act, "Update available",
                        "Version $name is available (you have ${version(act)}). Download and install it now?",
                        listOf("Install" to { install(act, "$base/${latest.getString("apk")}", toast) }, "Later" to {}))
                }
            } catch (e: Exception) {
                act.runOnUiThread { toast("Update check failed: ${e.message ?: e.javaClass.simpleName}") }
            }
        }.start()
    }

    private fun install(act: Activity, url: String, toast: (String) -> Unit) {
        toast("Downloading update…")
        Thread {
            try {
                val apk = get(url)
                val pi = act.packageManager.packageInstaller
                // A full install session; the APK bytes are written into it in one piece with
                // their size declared, then synced before commit.
                val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                pi.openSession(id).use { s ->
                    s.openWrite("update.apk", 0, apk.size.toLong()).use { it.write(apk); s.fsync(it) }
                    // The session id doubles as request code, so each session gets its own
                    // PendingIntent.
                    val status = PendingIntent.getBroadcast(act, id, Intent(act, InstallStatus::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    // The system finishes the install and sends the result to InstallStatus, so
                    // this thread only logs.
                    s.commit(status.intentSender)
                }
                Log.step(act, "update session $id committed")
            } catch (e: Exception) {
                act.runOnUiThread { toast("Update failed: ${e.message ?: e.javaClass.simpleName}") }
            }
        }.start()
    }

    /**
     * Any answer but 200 throws, and the caller's catch shows its message.
     */
    private fun get(url: String): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 30000 }
        try {
            if (c.responseCode != 200) throw ApiException("Update server answered ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
}
