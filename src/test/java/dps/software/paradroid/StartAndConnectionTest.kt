/*
 * Tests the start page, the connection handshake and the three families' home screens, each run
 * against PanelStandIn loaded from a panel image file. A test chooses a panel type on the
 * start-page spinner, which connects and navigates. It then reads the home screen's views and the
 * frames PanelStandIn recorded in received, newest last. Some tests first change PanelStandIn with
 * poke, splitInit, kindReplySize or a renamed image copy to steer the handshake another way.
 * Disconnecting goes through the menu and waits for tcp.flagSocketIsConnected to drop, after which
 * the last received frame is the family's disconnect frame.
 */
package dps.software.paradroid

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PanelStandIn
import stubs.chooseType
import stubs.leaveAfter
import stubs.open
import stubs.setHost
import stubs.settle
import stubs.startApp
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartAndConnectionTest {
    /**
     * The SP image most tests load; imageNamed copies it under another panel name.
     */
    private val sp = File("stubs/sp-panel.txt")
    private fun text(app: MainActivity, id: Int) = app.findViewById<TextView>(id).text.toString()
    private fun destination(app: MainActivity) = app.findNavController(R.id.nav_host_fragment).currentDestination?.id
    /**
     * Settles in 200 ms steps while the socket stays connected, for at most 5 s.
     */
    private fun disconnect(app: MainActivity) {
        shadowOf(app).clickMenuItem(R.id.action_disconnect)
        val end = System.currentTimeMillis() + 5000
        while (tcp.flagSocketIsConnected && System.currentTimeMillis() < end) settle(app, 200)
    }
    /**
     * A temp copy of the SP image in which only the name line differs.
     */
    private fun imageNamed(name: String) = File.createTempFile("panel", ".txt").apply {
        writeText(sp.readText().replace("name SP6000", "name $name"))
    }

    @Test fun startPageListsTypesShowsHelpAndEachFamilyGetsItsMenuThenNoModuleGivesStartPageAgain() {
        val app = startApp(sp)
        val spinner = app.findViewById<Spinner>(R.id.connect_spinner)
        assertEquals(7, spinner.adapter.count)
        assertEquals("0000", text(app, R.id.start_page_PC_pass))
        app.findViewById<TextView>(R.id.start_page_lable).performClick()
        assertTrue(text(app, R.id.start_page_lable).contains("Select Panel Type"))
        setHost(app, "127.0.0.254")   // nothing listens there
        val menu = app.findViewById<NavigationView>(R.id.nav_view).menu
        // Positions 1, 3 and 4 pick the SP, NE96 and EVO families. Each adds its own menu item
        // even though the connection fails, and the app stays on the start page with a toast.
        for ((position, item) in listOf(1 to R.id.nav_zones_sp, 3 to R.id.nav_ne96_zone_map, 4 to R.id.nav_evo_ipspc)) {
            ShadowToast.reset()
            chooseType(app, position)
            assertNotNull(menu.findItem(item))
            assertEquals(R.id.nav_start, destination(app))
            assertEquals("Connection Error. Check WiFi SSID.", ShadowToast.getTextOfLatestToast())
        }
        // No frame reached PanelStandIn.
        assertEquals(0, PanelStandIn.received.size)
    }

    @Test fun spHomeShowsThePanelSetTimeWritesThePhoneClockAndKeepAlivePolls() {
        val app = startApp(sp)
        PanelStandIn.poke(0x0899, byteArrayOf(0x0D))   // ATZ on, tamper Alarm/Alarm
        // As signed bytes, -1 is 255 and -56 is 200; the home screen shows them as "255 sec" and
        // "200 sec".
        PanelStandIn.poke(0x08D1, byteArrayOf(-1)); PanelStandIn.poke(0x08E7, byteArrayOf(-56))   // entry delay 2, exit delay 2
        chooseType(app, 1)
        assertEquals(R.id.nav_sp_home, destination(app))
        assertEquals("Alarm/Alarm", text(app, R.id.tamper_on_off_sp))
        assertEquals("SP6000", text(app, R.id.panel_type_sp))
        assertEquals("0102A0FF", text(app, R.id.panelSN_sp))
        assertEquals("1234", text(app, R.id.value_PanelID_sp))
        assertEquals("17.12.2026 09:30", text(app, R.id.panelTime_sp))
        assertEquals("123456", text(app, R.id.master_code_sp))
        assertEquals(listOf("45 sec", "255 sec", "200 sec"), listOf(R.id.entry1_sp, R.id.entry2_sp, R.id.exit2_sp).map { text(app, it) })

        // Frames starting 5000800000 are the keep-alive reads. Idling the main looper for 9 s must
        // add at least one.
        val polls = PanelStandIn.received.count { it.startsWith("5000800000") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        settle(app)
        assertTrue(PanelStandIn.received.count { it.startsWith("5000800000") } > polls)

        app.findViewById<Button>(R.id.but_set_time).performClick()
        settle(app)
        val c = Calendar.getInstance()
        val clock = PanelStandIn.peek(0x8005, 6).map { it.toInt() }
        // Only the first four clock bytes are checked against the phone; the minute bytes may
        // already differ.
        assertEquals(listOf(0x14, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)), clock.take(4))
        // Dropping the link and the online flag by hand makes the reopened home screen connect and
        // read the time anew.
        tcp.disconnectTCP(); gg.panelOnline = false
        open(app, "nav_events")
        open(app, "nav_sp_home")
        // The time is built from clock bytes 3, 2, 1, 4 and 5 as day.month.year hour:minute, with
        // 2000 added to the year.
        assertEquals(String.format("%02d.%02d.%d %02d:%02d", clock[3], clock[2], 2000 + clock[1], clock[4], clock[5]), text(app, R.id.panelTime_sp))
        // leaveAfter leaves the screen right after the click. Nothing may be collected, and
        // keep-alive must go on.
        assertEquals("[]", leaveAfter(app) { app.findViewById<Button>(R.id.but_set_time).performClick() }.toString())
        assertTrue(keepPanelOnlineJoba!!.isActive)
    }

    @Test fun ne96HomeShowsThePanelAndDisconnectsWithItsFrame() {
        val app = startApp(File("stubs/ne96-panel.txt"))
        chooseType(app, 3)
        assertEquals(R.id.nav_ne96_home, destination(app))
        assertEquals("0A0B0C0D", text(app, R.id.panelSN_ne))
        assertEquals("5678", text(app, R.id.value_PanelID_ne))
        assertTrue(text(app, R.id.panelTime_ne).startsWith("15.03.2024"))
        assertEquals("House", text(app, R.id.area1_label_ne).trim())
        disconnect(app)
        assertTrue(PanelStandIn.received.last().startsWith("5000803000"))
    }

    @Test fun evoHomeShowsThePanelAndDisconnectsWithItsFrame() {
        val app = startApp(File("stubs/evo-panel.txt"))
        chooseType(app, 4)
        assertEquals(R.id.nav_evo_home, destination(app))
        assertEquals("EVO192", text(app, R.id.panel_type_evo))
        assertEquals("05A1B2C3", text(app, R.id.panelSN_evo))
        assertEquals("4321", text(app, R.id.value_PanelID_evo))
        assertTrue(text(app, R.id.panelTime_evo).startsWith("15.03.2026"))
        assertEquals("123456", text(app, R.id.master_code_evo))
        assertTrue(text(app, R.id.area1_label_evo).startsWith("Ground floor"))
        assertTrue(keepPanelOnlineJoba!!.isActive)
        disconnect(app)
        // EVO frames take their size from the second byte, here 8. The last byte is the sum of the
        // rest: 0x70 + 0x08 + 0x05 + 0x03 = 0x80.
        assertEquals("7008050300000080", PanelStandIn.received.last())
    }

    @Test fun initRepliesInTwoSegmentsAndAShortModuleAnswerStillConnect() {
        val app = startApp(sp)
        // Init replies come as 20 and 17 bytes with 50 ms between. Port 2026 answers with 8 bytes
        // instead of 16 and keeps the link open. The app must still connect.
        PanelStandIn.splitInit = true
        PanelStandIn.kindReplySize = 8
        chooseType(app, 1)
        assertEquals("SP6000", text(app, R.id.panel_type_sp))
        assertEquals("0102A0FF", text(app, R.id.panelSN_sp))
    }

    @Test fun aWrongPcPasswordIsRefusedWithTheStartPageAgain() {
        val app = startApp(sp)
        // When the login's password bytes differ from the image, PanelStandIn replies with 0x70
        // instead of 0x10, and the app stays offline.
        app.findViewById<EditText>(R.id.start_page_PC_pass).setText("1111")
        chooseType(app, 1)
        assertFalse(gg.panelOnline)
        assertEquals(R.id.nav_start, destination(app))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error. ID: 1234. Name: SP6000"))
    }

    @Test fun disconnectSendsTheFamilyFrameAndTheNextScreenReconnects() {
        val app = startApp(sp)
        chooseType(app, 1)
        disconnect(app)
        assertFalse(tcp.flagSocketIsConnected)
        assertTrue(PanelStandIn.received.last().startsWith("7000050000"))
        open(app, "nav_events")
        open(app, "nav_sp_home")
        assertTrue(gg.panelOnline)
        assertEquals("SP6000", text(app, R.id.panel_type_sp))
    }

    @Test fun panelNameGivesTypeAndCryptoSerialAndClockAreDecoded() {
        // Each name sets the panel type number and whether the crypto step runs. Only crypto
        // panels send an E0 FE frame, which PanelStandIn answers with three bytes.
        for ((name, type, crypto) in listOf(Triple("SP700+", 30, true), Triple("MG5050", 16, false), Triple("SP65", 1, false))) {
            val app = startApp(imageNamed(name))
            chooseType(app, 1)
            assertEquals(name, type, gg.intPanelType)
            assertEquals(name, crypto, gg.panelCrypto)
            assertEquals(name, crypto, PanelStandIn.received.any { it.startsWith("E0FE0D") })
            assertTrue(gg.panelOnline)
        }
        // After the loop, gg holds the last panel's values; serial and clock are the same in every
        // copy.
        assertEquals(0x0102A0FF, gg.panelSnInt)
        assertEquals("17.12.2026  09:30", gg.evoTimeStr)
    }

    @Test fun toolShowsTheModuleRepliesAndAboutShowsVersionAndQr() {
        val app = startApp(sp)
        open(app, "action_tool")
        // Writes kind byte 2 on port 2026, which PanelStandIn records in kind.
        app.findViewById<Button>(R.id.set38400).performClick()
        settle(app, 3000)
        assertEquals(2, PanelStandIn.kind)
        assertEquals("true", text(app, R.id.textTCP))
        app.findViewById<Button>(R.id.send72).performClick()
        settle(app, 3000)
        app.findViewById<Button>(R.id.send5F20).performClick()
        settle(app, 3000)
        val lines = text(app, R.id.resultWindow).lines()
        // The 0x72 reply carries the serial from byte 12 and the name from byte 28, so both appear
        // in its hex line.
        assertTrue(lines[0].startsWith("72") && lines[0].contains("0102A0FF") && lines[0].contains("535036303030"))
        // Hex characters 8 to 19 are reply bytes 4 to 9, where PanelStandIn puts type, version and
        // ID.
        assertTrue(lines[1].startsWith("5F20") && lines[1].substring(8, 20) == "210652001234")
        assertEquals("37", text(app, R.id.textTCP))
        // About, opened before the 72 reply comes
        assertEquals("[]", leaveAfter(app) { app.findViewById<Button>(R.id.send72).performClick() }.toString())
        assertTrue(text(app, R.id.version).endsWith("Version: v1.0"))
        // The QR bitmap is 500 px wide, with a dark pixel somewhere on row 250 and a white
        // top-left corner.
        val qr = (app.findViewById<ImageView>(R.id.image_QR).drawable as BitmapDrawable).bitmap
        assertEquals(500, qr.width)
        assertTrue((0 until 500).any { qr.getPixel(it, 250) == Color.BLACK } && qr.getPixel(0, 0) == Color.WHITE)
    }
}
