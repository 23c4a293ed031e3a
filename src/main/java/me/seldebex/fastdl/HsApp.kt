/*
 * Records the application context and any crash trace left by the previous run before the base
 * context is attached, then installs the crash catcher.
 */
package me.seldebex.fastdl

import android.app.Application
import android.content.Context

class HsApp : Application() {
    override fun attachBaseContext(base: Context) {
        appCtx = base
        Log.step(base, "attachBaseContext begin")
        // The earlier trace is read before this run's catcher is installed.
        lastCrash = CrashCatcher.consume(base)
        CrashCatcher.install(base)
        Log.step(base, "crash catcher installed; lastCrash=${lastCrash != null}")
        super.attachBaseContext(base)
        Log.step(base, "attachBaseContext done")
    }

    override fun onCreate() {
        Log.step(this, "Application.onCreate begin")
        super.onCreate()
        Log.step(this, "Application.onCreate done")
    }

    companion object {
        @Volatile var appCtx: Context? = null
        /** Crash trace from the PREVIOUS run, if any (null = clean). */
        var lastCrash: String? = null
    }
}
