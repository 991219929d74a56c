/*
 * Hosts the app's navigation drawer and options menu, and drives the TCP session with the panel
 * through the shared top-level tcp and gg objects. connectPanelSPandEVO runs a three-step init
 * exchange that fills gg with the panel name, type, serial and time, and sets gg.panelOnline only
 * when the last reply is accepted. startKeepPanelLoop then launches keepPanelOnline, which sends a
 * type-specific request every eight seconds. disconnectFromPanel cancels that loop and the zone
 * test's polling, sends a closing request chosen by panel type and closes the socket. The
 * top-level job handle lets every caller reach the one running loop.
 */
package dps.software.paradroid

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import dps.software.paradroid.ui.zones.EVOzoneTest
import java.util.Arrays
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The setter is private, so only this file can change TAG; other classes, such as FileStaff, read
 * it for their log lines.
 */
var  TAG = "my"
    private set

/**
 * Null until the first startKeepPanelLoop call; it is kept at top level so that
 * disconnectFromPanel can cancel the same loop.
 */
var keepPanelOnlineJoba: Job? = null

/**
 * These objects are created when this file's top-level properties are first used and live for the
 * whole process, so their state outlives any activity instance.
 */
val gg = GlobalFunnys()
val port2026 = Port2026()
val tcp = HandleTCP()

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    lateinit var ventilator: ProgressBar

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_exit -> {
                // disconnectFromPanel runs in a coroutine that is not awaited; exitProcess follows
                // straight after and ends the process at whatever point that coroutine has
                // reached.
                GlobalScope.async {
                    disconnectFromPanel()
                    100
                }
                moveTaskToBack(true)
                exitProcess(-1)
            }
            R.id.action_disconnect -> {
                // Returns true at once, while the disconnect continues on a GlobalScope background
                // thread.
                GlobalScope.async { disconnectFromPanel(); 100 }

                true
                        }
            R.id.action_settings -> {
                findNavController(R.id.nav_host_fragment).navigate(R.id.nav_settings)
                true
            }
            R.id.action_tool -> {
                findNavController(R.id.nav_host_fragment).navigate(R.id.nav_tool)
                true
            }
            R.id.action_about -> {
                findNavController(R.id.nav_host_fragment).navigate(R.id.nav_about)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_3_dots, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sp_side_panel)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // The drawer menu is emptied here, so destinations are reached through navigate calls such
        // as those in onOptionsItemSelected.
        navView.menu.clear()
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
                setOf(R.id.nav_start, R.id.nav_sp_home, R.id.nav_evo_home, R.id.nav_events, R.id.nav_users_sp, R.id.nav_global, R.id.nav_pgms, R.id.nav_test,
                        R.id.nav_zones_sp, R.id.nav_settings, R.id.nav_wireless_sp, R.id.nav_evo_events, R.id.nav_evo_modules,
                        R.id.nav_evo_users, R.id.nav_evo_pgms, R.id.nav_evo_zones, R.id.nav_evo_test, R.id.nav_evo_userset, R.id.nav_evo_door,
                        R.id.nav_evo_zoneset, R.id.nav_evo_doorset, R.id.nav_ne96_home, R.id.nav_ne96_zones, R.id.nav_ne96_users, R.id.nav_ne96_users999,
                        R.id.nav_ne96_modules, R.id.nav_ne96_doors, R.id.nav_ne96_pgms, R.id.nav_ne96_zone_map, R.id.nav_ne96_events, R.id.nav_evo_ipspc)
        )
                .setDrawerLayout(drawerLayout)
                .setFallbackOnNavigateUpListener { false }
                .build()

        // This must come after appBarConfiguration is built, because the action bar uses that
        // configuration to choose between the drawer icon and the Up arrow.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // This check runs only at start-up. With no active network nothing is shown; with a
        // network that lacks WiFi transport, the user gets a dialog.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork
        if (n != null) {
            val nc = cm.getNetworkCapabilities(n)
            // Only a WiFi connection can reach the module
            val wifi_on = nc!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            if (!wifi_on) {
                dialigPopUp("Please turn on WiFi and connect to InstallerTools Module")

            }
        }
        // ventilator is lateinit, so startKeepPanelLoop and stopKeepPanelLoop must not run before
        // this assignment.
        ventilator = findViewById(R.id.ventilator_progress)


    }

    fun dialigPopUp(stringa:String) {
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setTitle("InstallerTools Connection")
        builder.setMessage(stringa)
        builder.setNeutralButton("Cancel") { _, _ ->
        }
        val diaLog: AlertDialog = builder.create()
        diaLog.show()
    }
    suspend fun connectPanelSPandEVO() {
        gg.panelOnline = false
        gg.evoSpeedOK = false
        var getAra: ByteArray
        // A connection is attempted only when no socket is open. If the socket is still not
        // connected afterwards, the else branch shows a toast and returns before the final status
        // check.
        if (tcp.flagSocketIsConnected == false) {
            tcp.connectESP8266port2025()
        }
        if (tcp.flagSocketIsConnected) {
            // INITspeed
            var tempBArray = ByteArray(0x25)
            tempBArray[0] = 0x72
            if (gg.intPanelType == 61){
                // For type 61 every byte, the first included, is overwritten with 0xFF.
                for(i1 in 0..0x24){
                    tempBArray[i1] = 0xFF.toByte()            }
            }
            getAra = tcp.initPanels(tempBArray)
            // Masking with 0xFF compares the first reply byte as unsigned. Any other value skips
            // the rest of the exchange, leaves panelOnline false and leads to the error toast
            // below.
            if (getAra[0].toInt() and 0xFF == 0x72 || getAra[0].toInt() and 0xFF == 0x70) {
                gg.evoSpeedOK = true
                tempBArray = ByteArray(0x25)
                // copyOfRange excludes its end index, so this keeps bytes 6..16 (11 bytes). The
                // name below takes bytes 28..33 (six ASCII characters), which must match one of
                // the padded six-character names exactly.
                gg.initHeaderAra = Arrays.copyOfRange(getAra,6,17)
                gg.strPanelName = String(Arrays.copyOfRange(getAra, 29 - 1, 34), Charsets.US_ASCII)
                // A name that matches none of the entries leaves intPanelType unchanged.
                when (gg.strPanelName) {
                    "MG5075" -> gg.intPanelType = 14
                    "MG5000" -> gg.intPanelType = 15
                    "MG5050" -> gg.intPanelType = 16
                    "SP4000" -> gg.intPanelType = 2
                    "SP65  " -> gg.intPanelType = 1
                    "SP7000" -> gg.intPanelType = 12
                    "SP6000" -> gg.intPanelType = 13
                    "SP5500" -> gg.intPanelType = 11
                    "SP700+" -> gg.intPanelType = 30
                    "SP600+" -> gg.intPanelType = 29
                    "SP550+" -> gg.intPanelType = 28
                    "MG505+" -> gg.intPanelType = 67
                }
                //  Crypto кодировка:
                when (gg.intPanelType) {
                    // Every type that sets this flag also gets an insertCrypto call in each round
                    // of keepPanelOnline.
                    28, 29, 30, 67, 62, 63 -> gg.panelCrypto = true
                    else -> gg.panelCrypto = false
                }
                // Bytes 12..15 give the serial both as uppercase hex text and as a big-endian Int;
                // for example, 01 02 0A FF gives "01020AFF" and 0x01020AFF. A first byte of 0x80
                // or more makes panelSnInt negative.
                gg.panelSnStr = Arrays.copyOfRange(getAra, 12, 16).joinToString("") { "%02x".format(it) }.toUpperCase()
                gg.panelSnInt = (getAra[12].toInt() and 0xFF).shl(24) or (getAra[13].toInt() and 0xFF).shl(16) or (getAra[14].toInt() and 0xFF).shl(8) or (getAra[15].toInt() and 0xFF)
                delay(2000)
                if (gg.panelCrypto) {
                  getAra =   tcp.insertCrypto()
                }
                // 2 Init
                tempBArray[0] = 0x5F
                // tempBArray is still the fresh zeroed array, so only bytes 0 and 1 are non-zero
                // in this request.
                tempBArray[1] = 0x20
                tempBArray[0x25 - 1] = 0x00
                getAra = tcp.initPanels(tempBArray)
                gg.panelIDstring =gg.stringFromHexArray(Arrays.copyOfRange(getAra,8,10) )
                gg.first4bytesAtInit2 = gg.stringFromHexArray(Arrays.copyOfRange(getAra,4,8)  )
                // Byte 4 is read as signed, so a value of 0x80 or above gives a negative
                // panelTypeFromInit.
                gg.panelTypeFromInit = getAra[4].toInt()
                gg.panelVersion0 = getAra[5]
                gg.panelVersion1 = getAra[6]
                // For type 61 the serial is taken from bytes 17..20 of this second reply instead
                // of the first.
                if (gg.intPanelType == 61){
                    gg.panelSnStr = Arrays.copyOfRange(getAra, 17, 21).joinToString("") { "%02x".format(it) }.toUpperCase()
                    gg.panelSnInt = (getAra[17].toInt() and 0xFF).shl(24) or (getAra[18].toInt() and 0xFF).shl(16) or (getAra[19].toInt() and 0xFF).shl(8) or (getAra[20].toInt() and 0xFF)
                }
                // The third request echoes bytes 2..9 of the second reply and puts pcPass0 and
                // pcPass1 at bytes 10 and 11. Bytes 12 onward stay zero.
                tempBArray[0] = 0x00
                tempBArray[1] = 0x00
                tempBArray[2] = getAra[2]
                tempBArray[3] = getAra[3]
                tempBArray[4] = getAra[4]
                tempBArray[5] = getAra[5]
                tempBArray[6] = getAra[6]
                tempBArray[7] = getAra[7]
                tempBArray[8] = getAra[8]
                tempBArray[9] = getAra[9]
                tempBArray[10] = gg.pcPass0
                tempBArray[11] = gg.pcPass1
                tempBArray[0x25 - 1] = 0x00
                getAra = tcp.initPanels(tempBArray)
                // Bytes 10..15 fill evoTimeStr; for example, 20, 24, 5, 9, 14, 7 gives "09.05.2024
                // 14:07". Only this branch sets panelOnline to true.
                if (getAra[0].toInt() == 0x10 || getAra[0].toInt() == 0x12) {
                    val yy0 = getAra[10]
                    val yy1 = getAra[11]
                    val mo = getAra[12]
                    val dd = getAra[13]
                    val hh = getAra[14]
                    val mm = getAra[15]
                    gg.evoTimeStr = String.format("%02d.%02d.%d%d  %02d:%02d", dd, mo, yy0, yy1, hh, mm)
                    gg.panelOnline = true
                }
            }
        } else {
            Toast.makeText(applicationContext, "Connection Error. Check WiFi SSID.", Toast.LENGTH_LONG).show()
            return
        }
        // This is reached after any failed step once a socket was connected. The message shows
        // whatever ID, name and type were gathered before the failure.
        if (gg.panelOnline == false) {
            Toast.makeText(applicationContext, String.format("Error. ID: %s. Name: %s. Type: %02x", gg.panelIDstring, gg.strPanelName, gg.panelTypeFromInit), Toast.LENGTH_LONG).show()

        }
    }
    suspend fun disconnectFromPanel() {
        // Both pollers are cancelled before the closing request is built, so neither starts
        // another request after it.
        keepPanelOnlineJoba?.cancel()
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment as? EVOzoneTest)?.pollJob?.cancel()
        var tempAra = ByteArray(32)
        // Set before the closing request is sent; nothing here resets it.
        gg.itIsDisconnect = true
        // Byte 29 is the only non-zero byte of the 32-byte payload.
        tempAra[29] = 0x01
        // Types 1..20 share one closing request, and 0x3c and 0x3d each have their own. Any other
        // type sends nothing, and only the socket is closed.
        when(gg.intPanelType ){
            in 0x01..0x14 -> tcp.sendAndGetSP(0x0500,0x70, tempAra)
            0x3c -> tcp.sendAndGetEVO(0x70,0x503,0,ubyteArrayOf(0x00u))
            0x3d -> tcp.sendAndGetSP(0x8030,0x50,tempAra)
        }
        // The socket is closed whatever the closing request returned, and panelOnline is cleared
        // afterwards.
        tcp.disconnectTCP()

        gg.panelOnline = false
    }
    fun startKeepPanelLoop(){

       // The loop runs on the main dispatcher and keeps going until stopKeepPanelLoop or
       // disconnectFromPanel cancels it; a loop still running is cancelled first, so one polls.
       keepPanelOnlineJoba?.cancel()
       keepPanelOnlineJoba= GlobalScope.launch(Dispatchers.Main) { keepPanelOnline() }
        // The progress view stays hidden while polling runs; stopKeepPanelLoop shows it again.
        ventilator.visibility = View.GONE

    }
    fun stopKeepPanelLoop(){
        keepPanelOnlineJoba?.cancel()
        ventilator.visibility = View.VISIBLE

    }
    // Polls the panel every 8 seconds so the connection stays alive
    suspend fun keepPanelOnline(){
        // The first poll waits a full interval after the loop starts.
        delay(8000)
        while (true) {
            // The request is chosen afresh each round from gg.intPanelType, so a type change takes
            // effect at the next poll. Types not listed send nothing, but the loop keeps waiting.
            when (gg.intPanelType) {
                0x01, 0x02, 0x0c, 0x0d, 0x0e, 0x0f, 0x10 -> tcp.sendAndGetSP(0x8000)
                0x1C, 0x1D, 0x1E, 0x43 -> { // SP550+, SP600+, SP700+, MG505+
                    // The crypto types add insertCrypto and a 500 ms pause to each poll, which
                    // stretches their cycle to at least 8.5 seconds.
                    tcp.sendAndGetSP(0x8000); tcp.insertCrypto(); delay(500)
                }
                0x3c -> tcp.sendAndGetEVO(0x0, 0x0, 0x8000)
                0x3D -> tcp.sendAndGetSP(0x8000)
                0x3E, 0x3F -> {
                    tcp.insertCrypto(); delay(500); tcp.sendAndGetEVO(0x0, 0x0, 0x8000)
                }
            }
            // Each delay is a point where cancelling keepPanelOnlineJoba ends the loop.
            delay(8000)
        }
    }
}
