package me.seldebex.fastdl

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private fun check() {
        act.showSettings(); settle(200); Harness.tap(act, "Advanced"); settle(200)
        Harness.tap(act, "Check for updates"); settle(2000) { Harness.dialogs().isNotEmpty() || ShadowToast.shownToastCount() > 0 }
    }

    @Test
    fun reportsNoUpdateWhenTheServerHasNothingNewer() {
        launch()
        Harness.server.latestCode = BuildConfig.VERSION_CODE
        check()
        assertEquals("No update: v3.2.3 is the newest", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNewerVersionIsDownloadedIntoACommittedInstallSession() {
        launch()
        check()
        Harness.tap(act, "Install")
        val log = File(Harness.downloads, "seldebex-log.txt")
        settle(3000) { log.readText().contains("committed") }
        assertTrue(log.readText().contains("update session 1 committed"))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun installStatusAsksTheUserWhenTheInstallerNeedsThem() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallStatus().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
