// The start command: Robolectric hosts the app the way a phone would, against the panel stand-in.
//   mvn -q test -Dtest=RunApp -Dpanel=stubs/sp-panel.txt -Dtype=1 -Dscreens=nav_zones_sp,action_about
// panel: the memory image; type: the start page's panel-type position; screens: drawer (nav_*) or
// three-dots (action_*) items to open next; host: the loopback address to use (127.0.0.1). Each screen's
// views are printed once it has settled.
package stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.keepPanelOnlineJoba
import dps.software.paradroid.tcp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val app = startApp(File(System.getProperty("panel", "stubs/sp-panel.txt")))
        chooseType(app, System.getProperty("type", "1").toInt())
        println(screenText(app))
        for (name in System.getProperty("screens", "").split(',').filter { it.isNotBlank() }) {
            open(app, name)
            println(screenText(app))
        }
    }
}

/** Runs the main looper, its clock moving on, until the screen's panel traffic is over. */
fun settle(app: MainActivity, maxMillis: Long = 30000) {
    val end = System.currentTimeMillis() + maxMillis
    val quiet = System.currentTimeMillis() + 1500
    var busy = false
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
        if (app.ventilator.visibility == View.VISIBLE) busy = true
        else if (busy || System.currentTimeMillis() > quiet) break
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** The stand-in with this image, a fresh link, the phone on WiFi, MainActivity, and this machine's address set in Settings. */
fun startApp(image: File, host: String = System.getProperty("host", "127.0.0.1")): MainActivity {
    PanelStandIn.start(host)
    PanelStandIn.load(image)
    keepPanelOnlineJoba?.cancel()
    tcp.disconnectTCP()
    gg.panelOnline = false
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setHost(app, host)
    return app
}

/** Settings from the three-dots menu: the module's address, saved, then back to the start page. */
fun setHost(app: MainActivity, host: String) {
    open(app, "action_settings")
    app.findViewById<EditText>(R.id.settings_host).setText(host)
    app.findViewById<Button>(R.id.settings_save).performClick()
    app.onBackPressedDispatcher.onBackPressed()
    settle(app)
}

fun chooseType(app: MainActivity, position: Int) {
    app.findViewById<Spinner>(R.id.connect_spinner).setSelection(position)
    settle(app)
}

/** A drawer item (nav_...) or a three-dots item (action_...), by its id's name. */
fun open(app: MainActivity, name: String) {
    val id = app.resources.getIdentifier(name, "id", app.packageName)
    if (name.startsWith("action_")) shadowOf(app).clickMenuItem(id)
    else app.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    settle(app)
}

/** Opens a screen on a slow link and, after its first [frames] panel frames, leaves it for About; the errors thrown meanwhile. */
fun leaveWhileLoading(app: MainActivity, name: String, frames: Int = 2) = leaveAfter(app, frames) {
    app.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(app.resources.getIdentifier(name, "id", app.packageName), 0)
}

/** Does [action] on a slow link and, after [frames] panel frames, leaves for About; the errors thrown meanwhile. */
fun leaveAfter(app: MainActivity, frames: Int = 1, action: () -> Unit): List<Throwable> {
    val thrown = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
    PanelStandIn.replyDelay = 150
    val sent = PanelStandIn.received.size
    action()
    val end = System.currentTimeMillis() + 5000
    while (PanelStandIn.received.size < sent + frames && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
    }
    open(app, "action_about")
    PanelStandIn.replyDelay = 0
    settle(app, 3000)
    Thread.setDefaultUncaughtExceptionHandler(null)
    return thrown
}

/** The title, then every view on the current screen that shows something, then the latest toast. */
fun screenText(app: MainActivity): String {
    val out = StringBuilder("== ${app.supportActionBar?.title}\n")
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        val name = if (v.id > 0) app.resources.getResourceEntryName(v.id) + ": " else ""
        when (v) {
            is Spinner -> out.append("$name${v.selectedItem}\n")
            is TextView -> if (v.text.isNotBlank()) out.append("$name${v.text}\n")
            is ImageView -> v.drawable?.let { out.append("$name[image ${it.intrinsicWidth}x${it.intrinsicHeight}]\n") }
            is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
    }
    walk(app.findViewById(R.id.nav_host_fragment))
    ShadowToast.getTextOfLatestToast()?.let { out.append("toast: $it\n") }
    return out.toString()
}
