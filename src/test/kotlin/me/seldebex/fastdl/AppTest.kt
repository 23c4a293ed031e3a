package me.seldebex.fastdl

import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the start does, against the stand-ins. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var ctl: ActivityController<MainActivity>
    val act: MainActivity get() = ctl.get()

    fun launch(): MainActivity {
        if (!Harness.installed) Harness.install(app)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(3000) { !UiBus.loading && UiBus.categories.isNotEmpty() }
        return act
    }

    fun settle(ms: Long = 3000, until: () -> Boolean = { false }) = Harness.settle(app, act, ms, until)

    @After
    fun stop() {
        if (::ctl.isInitialized) ctl.pause().stop().destroy()
        if (Harness.installed) Harness.server.stop()
        Harness.installed = false
        // Each test's app installs its catcher; the next one must not chain to this one.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}
