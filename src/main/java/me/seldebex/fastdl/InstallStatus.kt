package me.seldebex.fastdl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Receives PackageInstaller status for our self-update and logs it. Also lets the OS show
// an "install?" confirm when the user has to approve it.
class InstallStatus : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status falls back to STATUS_FAILURE, so an intent without one is logged
        // through the else branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION") val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is needed because this receiver has no activity task to start the
                // confirm screen in.
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Log.step(ctx, "update installed")
            else -> Log.step(ctx, "update install status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
