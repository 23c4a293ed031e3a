package me.seldebex.fastdl

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import me.seldebex.fastdl.stubs.FolderDocumentsProvider
import me.seldebex.fastdl.stubs.StubMediaStore
import me.seldebex.fastdl.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.time.Duration

/**
 * What the device does around the app under Robolectric, for the start and the tests alike: the
 * stand-ins registered and pointed at 127.0.0.1, the services the app starts run, the folder
 * picker answered, and each screen drawn to a PNG.
 */
object Harness {
    lateinit var server: StubServer
    var installed = false
    lateinit var folder: File
    lateinit var downloads: File
    private val services = HashMap<Class<*>, Service>()

    fun install(app: Application, bytesPerSecond: Long = 0, work: File = File("target/run")) {
        server = StubServer(File(System.getProperty("stubs.dir", "stubs")), bytesPerSecond)
        work.deleteRecursively()
        folder = File(work, "Games").apply { mkdirs() }
        downloads = File(work, "Download").apply { mkdirs() }
        FolderDocumentsProvider.root = folder
        StubMediaStore.dir = downloads; StubMediaStore.names.clear()
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        Robolectric.setupContentProvider(StubMediaStore::class.java, "media")
        for (k in listOf(HsApi.CATALOG_SERVER, HsApi.CONTENT_SERVER, Covers.SERVER)) Prefs.set(app, k, server.base)
        Prefs.set(app, Updater.SERVER, "${server.base}/update")
        services.clear()
        DownloadService.items.clear(); DownloadService.states.clear(); DownloadService.pending.clear()
        UiBus.categories = emptyList(); UiBus.titles = emptyList(); UiBus.indexMeta = null
        UiBus.selected = null; UiBus.detail = null; UiBus.loading = false
        setWifi(app, true)
        @Suppress("DEPRECATION") app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        installed = true
    }

    /** Wi-Fi up (with this machine's loopback as its address) or down. */
    fun setWifi(app: Application, on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (on) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val wm = app.getSystemService(WifiManager::class.java)
        wm.setWifiEnabled(on)
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(wm).setConnectionInfo(info)
    }

    /** Runs what the app asked Android to start: services, and the folder picker's answer. */
    fun pump(app: Application, activity: Activity? = null) {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(i.component!!.className)
            val s = services.getOrPut(cls) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls as Class<Service>, i).create().get()
            }
            s.onStartCommand(i, 0, 1)
        }
        if (activity != null) {
            val sa = shadowOf(activity)
            val req = sa.peekNextStartedActivityForResult()
            if (req?.intent?.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                sa.nextStartedActivityForResult
                sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
            }
        }
    }

    /** Lets the app work for [ms] (or until [until] holds), running the main looper as it goes. */
    fun settle(app: Application, activity: Activity?, ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            pump(app, activity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it !is PanePresentation }

    /** The first shown view, on any screen or sheet, whose text is [text]. */
    fun find(act: MainActivity, text: String): View? {
        val roots = listOfNotNull(act.window.decorView, act.presentation?.window?.decorView) + dialogs().mapNotNull { it.window?.decorView }
        fun walk(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString().replace('\n', ' ') == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return roots.asReversed().firstNotNullOfOrNull { walk(it) }
    }

    /** All the text [v] shows, one line per view. */
    fun text(v: View): String = when {
        !v.isShown -> ""
        v is TextView -> v.text.toString() + "\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { text(v.getChildAt(it)) }
        else -> ""
    }

    /** Clicks the view with [text], or its nearest clickable parent. */
    fun tap(act: MainActivity, text: String) {
        var v: View? = find(act, text) ?: error("Nothing shows \"$text\"")
        while (v != null && !v.isClickable) v = v.parent as? View
        v?.performClick()
    }

    /** Clicks the view with the id named [name] on either screen. */
    fun tapId(act: MainActivity, name: String) {
        val id = act.resources.getIdentifier(name, "id", act.packageName)
        (act.browse.findViewById<View>(id) ?: act.detailView.findViewById(id) ?: error("No view $name")).performClick()
    }

    /** A key as Android delivers it: to the open sheet (whose D-pad moves focus), else to the activity. */
    fun key(act: MainActivity, code: Int) {
        val d = dialogs().lastOrNull() ?: run { act.handleKey(code); return }
        if (d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) or d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))) return
        val dir = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN)[code] ?: return
        d.currentFocus?.focusSearch(dir)?.requestFocus(dir) ?: d.window!!.decorView.requestFocusFromTouch()
    }

    /** Drags queue row [from] onto row [to] the way ItemTouchHelper does; false if the row won't move. */
    fun drag(act: MainActivity, from: Int, to: Int): Boolean {
        val rv = act.browse.findViewById<RecyclerView>(R.id.recycler)
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val a = rv.findViewHolderForAdapterPosition(from)!!
        if (cb.getMovementFlags(rv, a) == 0 || !cb.onMove(rv, a, rv.findViewHolderForAdapterPosition(to)!!)) return false
        cb.clearView(rv, a)
        return true
    }

    /** Draws [v] (laid out to [w] x [h] if it has no size yet) with the sheets over it into a PNG. */
    fun shot(v: View, file: File, sheets: List<Dialog>) {
        if (v.width == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        }
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.draw(c)
        for (d in sheets) {
            val dv = d.window?.decorView ?: continue
            c.drawColor(0x99000000.toInt())
            c.save(); c.translate(((v.width - dv.width) / 2).toFloat(), ((v.height - dv.height) / 2).toFloat())
            dv.draw(c); c.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
