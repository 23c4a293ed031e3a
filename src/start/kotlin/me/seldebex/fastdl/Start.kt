/*
 * Drives MainActivity under Robolectric through the comma-separated script in the steps property,
 * saving PNGs of each screen and printing toasts, sheets and server hits along the way.
 * Harness.install and any second display come before the activity is built. Every step acts on the
 * activity the controller holds at that moment, because restart swaps it for a new one. After each
 * step the looper is settled for 1200 ms so the next step sees its result, and the final save and
 * the server stop come last.
 */
package me.seldebex.fastdl

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: MainActivity under Robolectric, its host here, with the stand-ins running. One
 * screen, or two with -Dscreens=2. -Dsteps="tap:Regions,key:BUTTON_A,shot:regions,..." acts as a
 * user would (tap:<text>, id:<view id>, key:<KEYCODE name>, type:<search text>, drag:<queue row>-<row>, wait:<ms>, shot:<name>,
 * crash, restart, hold:<s>); each shot and the end save a PNG per screen under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class Start {
    private val out = File("target/screens")

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // stubs.rate is read as a Long and handed to Harness.install, so a non-numeric value
        // throws before anything launches.
        Harness.install(app, System.getProperty("stubs.rate", "262144").toLong())
        System.getProperty("stubs.update")?.let { Harness.server.latestCode = it.toInt() }
        if (System.getProperty("screens") == "2") ShadowDisplayManager.addDisplay("w800dp-h600dp-land-mdpi")
        var ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        Harness.settle(app, ctl.get(), 2500)
        out.deleteRecursively()
        for (step in System.getProperty("steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val act = ctl.get()
            // A step without a colon keeps its whole text here, and crash and restart ignore it.
            val arg = step.substringAfter(':')
            println("step: $step")
            // Steps are split on commas, so no argument can contain one. drag:0-2 calls drag(act,
            // 0, 2), and an unknown name throws through error().
            when (step.substringBefore(':')) {
                "tap" -> Harness.tap(act, arg)
                "id" -> Harness.tapId(act, arg)
                "key" -> Harness.key(act, KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "type" -> act.findViewById<EditText>(R.id.search).apply { setText(arg); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
                "drag" -> Harness.drag(act, arg.substringBefore('-').toInt(), arg.substringAfter('-').toInt())
                "wait" -> Harness.settle(app, act, arg.toLong())
                "shot" -> save(act, arg)
                "crash" -> Thread { throw IllegalStateException("crash asked for by the start") }.apply { start(); join() }
                "restart" -> {
                    ctl.pause().stop().destroy()
                    // The crash record moves into HsApp.lastCrash before the new activity is
                    // built, so that activity can report it.
                    HsApp.lastCrash = CrashCatcher.consume(app)
                    ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
                }
                "hold" -> { println("holding for ${arg}s; files offered over Wi-Fi Transfer are served now"); Harness.settle(app, act, arg.toLong() * 1000) }
                else -> error("Unknown step $step")
            }
            // This uses ctl.get() rather than act, since a restart step has replaced the activity.
            Harness.settle(app, ctl.get(), 1200)
        }
        save(ctl.get(), "end")
        println("server hits: ${Harness.server.hits}")
        println("download folder: ${Harness.folder.absolutePath}")
        println("Downloads (MediaStore): ${Harness.downloads.absolutePath}")
        Harness.server.stop()
    }

    private fun save(act: MainActivity, name: String) {
        val sheets = Harness.dialogs()
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // d.window!! assumes each open dialog has a window. Line breaks become " | " so each
        // dialog prints on one line.
        for (d in sheets) println("sheet: " + Harness.text(d.window!!.decorView).trim().replace("\n", " | "))
        val top = File(out, "$name-screen1.png")
        Harness.shot(act.window.decorView, top, sheets)
        println("screen 1: ${top.absolutePath}")
        act.presentation?.window?.decorView?.let {
            val f = File(out, "$name-screen2.png")
            Harness.shot(it, f, emptyList())
            println("screen 2: ${f.absolutePath}")
        }
    }
}
