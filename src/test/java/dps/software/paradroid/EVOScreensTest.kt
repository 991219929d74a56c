package dps.software.paradroid

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import dps.software.paradroid.ui.EVOEventsArray
import dps.software.paradroid.ui.users.EVOuserSet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PanelStandIn
import stubs.chooseType
import stubs.leaveWhileLoading
import stubs.open
import stubs.settle
import stubs.startApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EVOScreensTest {
    private val evo = File("stubs/evo-panel.txt")
    /**
     * 0x8000 shl 16 reaches the sign bit and gives 0x80000000 as an Int; or-ing an offset such as
     * 0x5C into it forms the live-state addresses the polling test pokes.
     */
    private val ram = 0x8000 shl 16
    /**
     * Starting the app and choosing the type happen together, so every screen opened afterwards
     * sees a connected panel of type 4; a test passes another file to connect to a changed copy of
     * the image.
     */
    private fun connect(image: File = evo) = startApp(image).also { chooseType(it, 4) }
    private fun text(app: MainActivity, id: Int) = app.findViewById<TextView>(id).text.toString().trimEnd()
    private fun type(app: MainActivity, id: Int, s: String) = app.findViewById<EditText>(id).setText(s)
    /**
     * click settles the app so the work the button starts has finished before the next assertion;
     * tap does not settle, so several taps can be queued before one save.
     */
    private fun click(app: MainActivity, id: Int) { app.findViewById<View>(id).performClick(); settle(app) }
    /**
     * Children are counted from 0 while bits reads children 1..8, so tapping child n changes bit
     * n-1: child 2 on a strip showing 0x05 leaves 0x07, as the user edit test expects.
     */
    private fun tap(app: MainActivity, strip: Int, child: Int) = app.findViewById<ViewGroup>(strip).getChildAt(child).performClick()
    /**
     * Takes Ints so hex literals above 0x7F can be written; toByte keeps the low 8 bits, so 0x9A
     * becomes -102 as a Byte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Reads one 16-byte label slot as ASCII with its padding kept, so expected strings carry their
     * trailing spaces.
     */
    private fun peekText(at: Int) = String(PanelStandIn.peek(at, 16), Charsets.US_ASCII)
    /** The texts of these views in each row of the table that holds them. */
    private fun rows(app: MainActivity, table: Int, vararg ids: Int): List<List<String>> {
        val t = app.findViewById<ViewGroup>(table)
        // Children that lack the first id are skipped, and every later id is looked up inside the
        // same child, so each inner list is one row in the order the ids are given.
        return (0 until t.childCount).map { t.getChildAt(it) }.filter { it.findViewById<View>(ids[0]) != null }
            .map { r -> ids.map { r.findViewById<TextView>(it).text.toString().trimEnd() } }
    }
    /** The bits an option strip shows set (children 1..8 with the border drawable). */
    private fun bits(app: MainActivity, strip: Int): Int {
        val s = app.findViewById<ViewGroup>(strip)
        // A child counts as set only when its background is a BitmapDrawable; child 1 gives bit 0
        // and child 8 gives bit 7, so children 1 and 3 set give 0x05.
        return (1..8).sumOf { if (s.getChildAt(it).background is BitmapDrawable) 1 shl (it - 1) else 0 }
    }
    /**
     * Compares the single pixel at (4, 4) of the view's bitmap with the same pixel of the
     * resource, so drawables are told apart only if they differ there; a view without a bitmap
     * background gives false.
     */
    private fun drawn(v: View, res: Int) = (v.background as? BitmapDrawable)?.bitmap?.getPixel(4, 4) ==
            (ContextCompat.getDrawable(v.context, res) as BitmapDrawable).bitmap.getPixel(4, 4)

    @Test fun eventsReadThePointerThenFiftyRecordsDecodedAndColouredByGroup() {
        val app = connect()
        open(app, "nav_evo_events")
        val window = app.findViewById<TextView>(R.id.events_window)
        // The window text ends with a newline, so split leaves an empty last piece that dropLast
        // removes.
        val lines = window.text.toString().split("\n").dropLast(1)
        val darkGreen = Color.rgb(34, 139, 34)
        val expected = listOf(
            "15.03 10:25 Disarm with user User: 01 " to darkGreen,
            "15.03 10:24 Zone in alarm " to Color.rgb(255, 0, 0),
            "15.03 10:20 Zone is open. Zone number 3 " to Color.BLACK,
            "15.03 09:05 Arming with user User: 02 " to Color.rgb(60, 179, 113),
            "14.03 22:10 Trouble restore. AC failure  " to Color.rgb(43, 197, 190),
            "14.03 22:00 Trouble event. AC failure  " to Color.rgb(255, 0, 255),
            "14.03 08:00 Special events. Installer In  " to Color.BLACK,
            "13.03 18:45 Request for exit. Door numbers 2 " to Color.BLACK,
            "13.03 07:30 Disarm with user User: 300 " to darkGreen)
        // Fifty lines are required although only nine records are listed above; the rest must
        // match the default below.
        assertEquals(50, lines.size)
        var at = 0
        for ((i, line) in lines.withIndex()) {
            // Records past the nine listed must read as an empty record: zero date and time, the
            // group-0 text with zone 0, drawn black.
            val (want, colour) = expected.getOrElse(i) { "00.00 00:00 Zone is OK. Zone number 0 " to Color.BLACK }
            assertEquals(want, line)
            // A line's colour is the one ForegroundColorSpan covering its first character; at
            // grows by the line length plus one for the newline, so it always points at a line
            // start.
            assertEquals(line, colour, (window.text as Spanned).getSpans(at, at + 1, ForegroundColorSpan::class.java).single().foregroundColor)
            at += line.length + 1
        }
    }

    @Test fun modulesScanShowsSerialModelLabelAndAreasOfEachPresentModule() {
        val app = connect()
        open(app, "nav_evo_modules")
        assertEquals(listOf(
            listOf("D6112233", "K641+", "Keypad hall", "12******"),
            listOf("34445566", "APRZX8", "Zone expander", "1*******"),
            listOf("93778899", "PGM4", "Garage PGMs", "*2******"),
            listOf("71AABBCC", "IP150", "Internet module", "12345678")),
            rows(app, R.id.main_global_table_layout, R.id.new_serial_A, R.id.new_module_A, R.id.new_label_A, R.id.new_mod_party))
    }

    @Test fun usersListShowsEachProgrammedSlot() {
        val app = connect()
        open(app, "nav_evo_users")
        // Only programmed slots get a row, so slots 4 to 299 leave no trace and user 300 follows
        // user 3.
        assertEquals(listOf(
            listOf("001", "123456", "12******", "Card 000:00000", "Master"),
            listOf("002", "204060", "1*******", "Card 010:01234", "Anna"),
            listOf("003", "314159", "*2******", "Card 000:00000", "Boris"),
            listOf("300", "998877", "*******8", "Card 000:00000", "Guard night")),
            rows(app, R.id.old_table_layout, R.id.new_user_nr, R.id.new_userCode, R.id.new_userAreas, R.id.new_userCard, R.id.new_userName))
    }

    @Test fun oneUserIsEditedAndSavedWithBothCrcBytesAndAFreshReadShowsIt() {
        val app = connect()
        val fields = listOf(R.id.evo_user_code, R.id.evo_user_label, R.id.evo_user_level, R.id.evo_user_sched, R.id.evo_user_cardSN, R.id.evo_user_cardNR)
        val strips = listOf(R.id.evo_user_option_layout, R.id.evo_user_areas_layout, R.id.evo_user_access_layout)
        open(app, "nav_evo_userset")
        type(app, R.id.evo_user_nr, "2")
        // Selecting reads user 2's slot from the panel, fills the fields and draws the option,
        // area and access strips.
        click(app, R.id.bt_select_user)
        // Values come back zero-padded: level and schedule to two digits, card series to three,
        // card number to five.
        assertEquals(listOf("204060", "Anna", "01", "02", "010", "01234"), fields.map { text(app, it) })
        assertEquals(listOf(0x05, 0x01, 0x03), strips.map { bits(app, it) })

        // The 22-character label will be cut to 16 when saved; level, schedule and card series are
        // typed without padding.
        for ((id, s) in fields.zip(listOf("908070", "Carla Montgomery-Smith", "3", "4", "12", "4660"))) type(app, id, s)
        // Child 2 sets bit 1 on the option and area strips and child 8 sets bit 7 on access, so
        // 0x05, 0x01 and 0x03 become 0x07, 0x03 and 0x83.
        tap(app, R.id.evo_user_option_layout, 2); tap(app, R.id.evo_user_areas_layout, 2); tap(app, R.id.evo_user_access_layout, 8)
        click(app, R.id.bt_evo_save_user)
        // User 2's bytes start at 3056 + 10, so slots are ten bytes long; the last three hold card
        // series 12 as 0x0C and card number 4660 as 0x12 0x34, high byte first.
        assertArrayEquals(bytes(0x9A, 0x8A, 0x7A, 0x07, 0x03, 0x34, 0x83, 0x0C, 0x12, 0x34), PanelStandIn.peek(3056 + 10, 10))
        // The code CRC and the card CRC sit in separate one-byte-per-user tables, with user 2 at
        // index 1 of each.
        assertArrayEquals(bytes(0x0C), PanelStandIn.peek(36764 + 1, 1))   // CRC-8 of the code bytes 9A 8A 7A
        assertArrayEquals(bytes(0x19), PanelStandIn.peek(37763 + 1, 1))   // CRC-8 of the card bytes 0C 12 34
        assertEquals("Carla Montgomery", peekText(15943 + 16))

        open(app, "nav_evo_userset")
        type(app, R.id.evo_user_nr, "2")
        click(app, R.id.bt_select_user)
        assertEquals(listOf("908070", "Carla Montgomery", "03", "04", "012", "04660"), fields.map { text(app, it) })
        assertEquals(listOf(0x07, 0x03, 0x83), strips.map { bits(app, it) })
    }

    @Test fun pgmsShowEventsLabelTimerAndContactOnBothPanelVersions() {
        val ids = listOf(R.id.evo_pgm1_label, R.id.evo_act1_string, R.id.evo_deact1_string, R.id.evo_pgm1_timer, R.id.evo_pgm1_nc_no,
            R.id.evo_act2_string, R.id.evo_deact2_string, R.id.evo_pgm2_nc_no,
            R.id.evo_pgm4_label, R.id.evo_act4_string, R.id.evo_pgm4_timer, R.id.evo_pgm4_nc_no, R.id.evo_pgm5_label, R.id.evo_deact5_string, R.id.evo_pgm5_timer)
        var app = connect()
        open(app, "nav_evo_pgms")
        assertEquals(listOf("Siren relay", "Zone in alarm. Any value. [24.255.255.0]", "Disarm with user. Codes 000 to 255. [13.0.1.0]", "005", "NO",
            "Request for exit. Door numbers. [49.0.2.0]", "not programmed", "NC",
            "Garage light", "Non-reportable. Arm in Away mode. [4.0.4.0]", "030", "NC", "Buzzer", "Trouble restore. Battery failure. [37.0.2.0]", "200"),
            ids.map { text(app, it) })

        // (?m) makes ^ match at every line start, so only the version line of a temporary copy is
        // rewritten, and the same views are then read from a panel reporting version 05 10.
        val older = File.createTempFile("evo", ".txt").apply { writeText(evo.readText().replace(Regex("(?m)^version 07 10"), "version 05 10")) }
        app = connect(older)
        open(app, "nav_evo_pgms")
        assertEquals(listOf("no Label", "Zone is open. Zone number. [1.0.7.0]", "not programmed", "003", "NC",
            "not programmed", "not programmed", "NO",
            "no Label", "Disarm with user. Codes 000 to 255. [13.0.3.0]", "015", "NO", "no Label", "not programmed", "000"),
            ids.map { text(app, it) })
    }

    @Test fun zonesListShowsEachProgrammedZone() {
        val app = connect()
        PanelStandIn.poke(0x14, bytes(0xC8))                  // zone 1's input number 200
        open(app, "nav_evo_zones")
        // Unprogrammed zones get no row; zones 100 and 150 have no module and show a zero serial
        // and input.
        assertEquals(listOf(
            listOf("001", "1", "Entry delay 1", "Front door", "34445566:200"),
            listOf("002", "1", "Instant", "Hall PIR", "D6112233:001"),
            listOf("003", "2", "Instant", "Garage door", "34445566:002"),
            listOf("005", "1", "24 hr. burglary", "Window kitchen", "34445566:003"),
            listOf("050", "2", "Follow", "Shed", "34445566:004"),
            listOf("100", "2", "Instant", "Office", "00000000:000"),
            listOf("150", "1", "24 hr. heat", "Boiler room", "00000000:000")),
            rows(app, R.id.parent_zones_lay, R.id.zone_nr, R.id.zone_area, R.id.zone_type, R.id.zone_label, R.id.zone_module_serial))
    }

    @Test fun oneZoneAbove96IsEditedSavedAndReadAgain() {
        val app = connect()
        fun spinner(id: Int) = app.findViewById<Spinner>(id)
        open(app, "nav_evo_zoneset")
        type(app, R.id.evo_zone_nr, "100")
        click(app, R.id.bt_select_zone)
        assertEquals(listOf("Instant", "Partition 2"), listOf(spinner(R.id.zone_type_spiner).selectedItem, spinner(R.id.partition_spiner).selectedItem))
        // 0x0A means children 2 and 4 of the option strip are set.
        assertEquals(0x0A, bits(app, R.id.evo_option_layout_zones))
        assertEquals("Office", text(app, R.id.evo_zone_label))

        // Index 14 reads back as Stay delay 1 and index 3 as Partition 4, so the partition list
        // starts at Partition 1 at index 0.
        spinner(R.id.zone_type_spiner).setSelection(14)
        spinner(R.id.partition_spiner).setSelection(3)
        // Child 1 sets bit 0, turning 0x0A into 0x0B.
        tap(app, R.id.evo_option_layout_zones, 1)
        type(app, R.id.evo_zone_label, "Lobby")
        click(app, R.id.bt_evo_save_zones)
        // Zone 100 sits at index 3 of a two-byte-per-zone table and of a 16-byte label table,
        // which places zone 97 at index 0 of both.
        assertArrayEquals(bytes(0xE4, 0x0B), PanelStandIn.peek(24759 + 2 * 3, 2))
        assertEquals("Lobby           ", peekText(25335 + 16 * 3))

        open(app, "nav_evo_zoneset")
        type(app, R.id.evo_zone_nr, "100")
        click(app, R.id.bt_select_zone)
        assertEquals(listOf("Stay delay 1", "Partition 4"), listOf(spinner(R.id.zone_type_spiner).selectedItem, spinner(R.id.partition_spiner).selectedItem))
        assertEquals(0x0B, bits(app, R.id.evo_option_layout_zones))
        assertEquals("Lobby", text(app, R.id.evo_zone_label))
        type(app, R.id.evo_zone_label, "Büro Erdgeschoss")   // 17 bytes in UTF-8: the first 16 are written
        click(app, R.id.bt_evo_save_zones)
        // Reading the 16 bytes as UTF-8 gives 15 characters, because ü takes two bytes.
        assertEquals("Büro Erdgeschos", String(PanelStandIn.peek(25335 + 16 * 3, 16), Charsets.UTF_8))
    }

    @Test fun zoneTestDrawsProgrammedZonesByAreaAndFollowsOpenAndTamperWhilePolling() {
        val app = connect()
        open(app, "nav_evo_test")
        // Zone cells are found by tag, the zone number as text.
        fun cell(n: Int) = app.findViewById<View>(R.id.nav_host_fragment).findViewWithTag<TextView>("$n")
        fun pollTwice() {   // two more rounds of both live-state reads
            fun polls() = PanelStandIn.received.count { it.startsWith("50088000000") }
            // Loops on settle(app, 200) until four more frames with that prefix arrive or 30
            // seconds pass; reaching the limit does not fail the test by itself, so the asserts
            // then decide.
            val want = polls() + 4; val end = System.currentTimeMillis() + 30000
            while (polls() < want && System.currentTimeMillis() < end) settle(app, 200)
        }
        pollTwice()
        // Programmed zones are drawn bold; zone 4, which is not programmed, keeps the grey text
        // colour and has no background.
        assertEquals(Typeface.BOLD, cell(1).typeface.style)
        assertEquals(Color.parseColor("#EAEAEA"), cell(4).currentTextColor)
        assertTrue(drawn(cell(1), R.drawable.normal_area1) && drawn(cell(2), R.drawable.open_area1) && drawn(cell(3), R.drawable.tamper_area2))
        assertTrue(drawn(cell(50), R.drawable.normal_area2) && drawn(cell(100), R.drawable.normal_area2) && cell(4).background == null)
        assertTrue(drawn(cell(150), R.drawable.tamper_area1))

        // These bytes change live state only, so nothing on screen moves until the next polls read
        // them, hence the second pollTwice.
        PanelStandIn.poke(ram or 0x5C, bytes(0x01))      // zone 1 open, zone 2 closed
        PanelStandIn.poke(ram or 0x68, bytes(0x00))      // zone 3 tamper restored
        PanelStandIn.poke(ram or 0x245, bytes(0x08))     // zone 100 open
        pollTwice()
        assertTrue(drawn(cell(1), R.drawable.open_area1) && drawn(cell(2), R.drawable.normal_area1) && drawn(cell(3), R.drawable.normal_area2))
        assertTrue(drawn(cell(100), R.drawable.open_area2) && drawn(cell(150), R.drawable.tamper_area1))
        shadowOf(app).clickMenuItem(R.id.action_disconnect)
        settle(app)
    }

    @Test fun doorsListShowsSerialLabelAndMarksDoorsWithOptions() {
        val app = connect()
        open(app, "nav_evo_door")
        val doors = rows(app, R.id.old_door_layout, R.id.new_door_nr, R.id.new_door_serial, R.id.new_door_label)
        // All 32 doors get a row, programmed or not.
        assertEquals(32, doors.size)
        assertEquals(listOf(listOf("01", "0A0B0C0D", "Main entrance"), listOf("02", "11223344", "Back door"), listOf("03", "00000000", "Server room")), doors.take(3))
        val table = app.findViewById<ViewGroup>(R.id.old_door_layout)
        // Children 1 to 3 of the table are doors 1 to 3, and only doors 1 and 3 carry the marker
        // drawable on their serial.
        assertEquals(listOf(true, false, true), (1..3).map { drawn(table.getChildAt(it).findViewById(R.id.new_door_serial), R.drawable.type3_area12_default) })
        // Door 1's serial and label change in memory directly; opening the about screen and going
        // back makes the list read again, so the new values appear.
        PanelStandIn.poke(13244, bytes(0x0A, 0x0B, 0x0C, 0x0E)); PanelStandIn.poke(13404, "Front gate".padEnd(16).toByteArray())
        open(app, "action_about"); app.onBackPressedDispatcher.onBackPressed(); settle(app)
        assertEquals(listOf("01", "0A0B0C0E", "Front gate"), rows(app, R.id.old_door_layout, R.id.new_door_nr, R.id.new_door_serial, R.id.new_door_label)[0])
    }

    @Test fun oneDoorsOptionsAndLabelAreSavedAndReadAgain() {
        val app = connect()
        open(app, "nav_evo_doorset")
        type(app, R.id.evo_doorset_nr, "3")
        click(app, R.id.bt_select_doorset)
        assertEquals(listOf("00000000", "Server room"), listOf(text(app, R.id.evo_doorset_serial), text(app, R.id.evo_doorset_label)))
        // 0x81 means children 1 and 8 are set.
        assertEquals(0x81, bits(app, R.id.evo_option_layout_doorset))

        tap(app, R.id.evo_option_layout_doorset, 2)
        type(app, R.id.evo_doorset_label, "Lab")
        click(app, R.id.bt_evo_save_doorset)
        // Door 3's option byte is at index 2 from 13372, one byte per door, and its label at 13404
        // + 32, sixteen bytes per door.
        assertArrayEquals(bytes(0x83), PanelStandIn.peek(13372 + 2, 1))
        assertEquals("Lab             ", peekText(13404 + 32))

        open(app, "nav_evo_doorset")
        type(app, R.id.evo_doorset_nr, "3")
        click(app, R.id.bt_select_doorset)
        assertEquals("Lab", text(app, R.id.evo_doorset_label))
        assertEquals(0x83, bits(app, R.id.evo_option_layout_doorset))
    }

    @Test fun badNumbersAndAnOfflinePanelSendNothing() {
        val app = connect()
        open(app, "nav_evo_doorset")
        val sent = PanelStandIn.received.size
        // 40 is past the 32 doors, 0 is below door 1 and the empty string is no number; both
        // select and save are tried for each.
        for (nr in listOf("40", "0", "")) {
            type(app, R.id.evo_doorset_nr, nr)
            click(app, R.id.bt_select_doorset)
            click(app, R.id.bt_evo_save_doorset)
        }
        // Only frames that arrived after sent was taken are checked, and none may begin with
        // either prefix.
        assertTrue(PanelStandIn.received.drop(sent).none { it.startsWith("50") || it.startsWith("60") })
        open(app, "nav_evo_zoneset")
        for (nr in listOf("0", "")) { type(app, R.id.evo_zone_nr, nr); click(app, R.id.bt_evo_save_zones) }
        open(app, "nav_evo_userset")
        // Each triple breaks one field, tries to save, then puts the good value back, so every
        // failed save is caused by that field alone.
        for ((id, bad, good) in listOf(Triple(R.id.evo_user_cardSN, "300", "000"), Triple(R.id.evo_user_level, "", "00"), Triple(R.id.evo_user_nr, "0", "1"))) {
            type(app, id, bad); click(app, R.id.bt_evo_save_user); type(app, id, good)
        }
        // This check only excludes frames starting with 60, so reads made by opening the two
        // screens do not count against it.
        assertTrue(PanelStandIn.received.drop(sent).none { it.startsWith("60") })

        shadowOf(app).clickMenuItem(R.id.action_disconnect)
        settle(app)
        open(app, "nav_evo_users")
        // After disconnecting, opening the user list gives the offline toast and no user rows.
        assertEquals("Panel Offline", ShadowToast.getTextOfLatestToast())
        assertEquals(0, rows(app, R.id.old_table_layout, R.id.new_user_nr).size)
    }

    @Test fun ipScreenShowsAccountsGsmMasksProfileApnsUsersPasswordsAndWanAddresses() {
        val app = connect()
        open(app, "nav_evo_ipspc")
        val shown = listOf(R.id.evo_ip_acc1, R.id.evo_ip_acc2, R.id.evo_ip_acc8, R.id.evo_ip_gsm_2950, R.id.evo_ip_profile, R.id.evo_ip_gsm_2975,
            R.id.evo_ip_apn1, R.id.evo_ip_apn2, R.id.evo_ip_user1, R.id.evo_ip_user2, R.id.evo_ip_pass1, R.id.evo_ip_pass2,
            R.id.evo_ip_wan1, R.id.evo_ip_wan1_port, R.id.evo_ip_pass, R.id.evo_ip_wan2, R.id.evo_ip_wan2_port).map { text(app, it) }
        // WAN addresses show each part zero-padded to three digits, with the port beside them.
        assertEquals(listOf("1: 1234", "2: 5678", "8: 0000", "1*3*****", "2", "1******8",
            "internet", "web.gprs", "gsmuser", "gsmuser2", "secret1", "secret2",
            "082.079.010.001", "10000", "0123456789ABCDEF0011223344556677", "091.012.034.007", "8080"), shown)
    }

    @Test fun leavingAScreenWhileItReadsCrashesNothingAndPollingGoesOn() {
        val app = connect()
        for (name in listOf("nav_evo_events", "nav_evo_modules", "nav_evo_users", "nav_evo_userset", "nav_evo_zones",
                "nav_evo_zoneset", "nav_evo_ipspc", "nav_evo_home")) {
            // For each screen, leaving while it reads must return an empty list, and
            // keepPanelOnlineJoba must still be active afterwards.
            assertEquals(name, "[]", leaveWhileLoading(app, name).toString())
            assertTrue(name, keepPanelOnlineJoba!!.isActive)
        }
    }

    @Test fun eventDecodingPicksTitleAndFeatureByGroup() {
        val e = EVOEventsArray()
        // The arguments are the three event bytes, a fourth fixed at 0, and whether the PGM form
        // is wanted; that form appends the four bytes in brackets.
        fun ev(a: Int, b: Int, c: Int, pgm: Boolean = false) = e.getEventFromArra(a.toByte(), b.toByte(), c.toByte(), 0, pgm)
        assertEquals("Zone is open. Zone number 5", ev(1, 0, 5))
        assertEquals("Non-reportable. Arm in Stay mode ", ev(4, 0, 3))                // feature index in C
        assertEquals("Non-reportable. Arm in Stay mode. [4.0.3.0]", ev(4, 0, 3, true))
        assertEquals("Trouble event. TLM trouble ", ev(36, 0, 0))                   // as its restore, ev(37, 0, 0)
        assertEquals("Module trouble. Missing voice module 32", ev(38, 1, 32))       // B picks the group, C the entry
        assertEquals("Module trouble. Missing IP module 1", ev(38, 2, 1))
        assertEquals("Zone in alarm. Any value. [24.255.255.0]", ev(24, 255, 255, true))
        // All zeros in the PGM form mean no event, while group 71, and feature 40 of group 4, fall
        // outside the tables and come back as unknown with their bytes.
        assertEquals("not programmed", ev(0, 0, 0, true))
        assertEquals("Unknown event: [71.0.0.0]", ev(71, 0, 0))
        assertEquals("Unknown event: [4.0.40.0]", ev(4, 0, 40))
    }

    @Test fun userCrcIsCrc8OfTheBytes() {
        // makeCRC returns unsigned bytes whose first element is the CRC; UByte.toInt keeps 0..255,
        // so 0xA1 compares as 161, not -95.
        val crc = { s: ByteArray -> EVOuserSet().makeCRC(s.toUByteArray())[0].toInt() }
        assertEquals(0xA1, crc("123456789".toByteArray()))   // the published check value of this CRC-8
        assertEquals(0x5E, crc(bytes(0x01)))
        assertEquals(0x00, crc(ByteArray(0)))
        assertEquals(0x15, crc(bytes(0x12, 0x34, 0x56)))      // user 1's stored code CRC
    }

    @Test fun labelsOfUsersAbove256GoToTheUpperBank() {
        val app = connect()
        open(app, "nav_evo_userset")
        // User 256 takes the last label of the low table, 15943 + 255 * 16; users 257 and 258 go
        // to a table whose address has 0x0100 in the upper 16 bits, 16 bytes apart.
        for ((nr, label) in listOf("256" to "Last low", "257" to "First high", "258" to "Jürgen Montgomery")) {
            // The code is 5, then the user number, then 00, for example 525600 for user 256.
            type(app, R.id.evo_user_nr, nr); type(app, R.id.evo_user_code, "5${nr}00"); type(app, R.id.evo_user_label, label)
            click(app, R.id.bt_evo_save_user)
        }
        assertEquals("Last low        ", peekText(15943 + 255 * 16))
        assertEquals("First high      ", peekText((0x0100 shl 16) or 20880))
        assertEquals("Jürgen Montgome", String(PanelStandIn.peek((0x0100 shl 16) or 20896, 16), Charsets.UTF_8))
        // The same offset without the upper bits stays all zero, so the bits above 16 decide where
        // the label goes.
        assertEquals(0, PanelStandIn.peek(20880, 16).count { it != 0.toByte() })
        // The label field is cleared before selecting, so the label shown afterwards must come
        // from the panel.
        type(app, R.id.evo_user_nr, "257"); type(app, R.id.evo_user_label, "")
        click(app, R.id.bt_select_user)
        assertEquals("First high", text(app, R.id.evo_user_label))

        open(app, "nav_evo_users")
        val users = rows(app, R.id.old_table_layout, R.id.new_user_nr, R.id.new_userCode, R.id.new_userName)
        assertTrue(users.containsAll(listOf(listOf("256", "525600", "Last low"), listOf("257", "525700", "First high"))))
    }

    @Test fun areaBitsNameTheAreasAndHomeReadsOnlyEnabledAreas() {
        val g = GlobalFunnys()
        // Bit i shows digit i + 1 and a clear bit shows *, so 0x05 reads 1*3***** and 0x80 reads
        // *******8.
        assertEquals(listOf("1*3*****", "********", "12345678", "*******8"), listOf(0x05, 0x00, 0xFF, 0x80).map { g.getStrFromAreasUByte(it.toUByte()) })
        val app = startApp(evo)
        // The poke falls between startApp and chooseType, so the reads made after choosing the
        // type already see only areas 1 and 3 enabled, and areas 2 and 4 show Disabled.
        PanelStandIn.poke(0x39D8, bytes(0x05))                // areas 1 and 3 enabled
        chooseType(app, 4)
        assertEquals(listOf("EVO192", "05A1B2C3", "4321", "012345", "123456", "15.03.2026  10:30", "ON", "OFF", "Trbl only"),
            listOf(R.id.panel_type_evo, R.id.panelSN_evo, R.id.value_PanelID_evo, R.id.installer_code_evo, R.id.master_code_evo,
                R.id.panelTime_evo, R.id.eol_on_off_evo, R.id.atz_on_off_evo, R.id.tamper_on_off_evo).map { text(app, it) })
        assertEquals(listOf("Ground floor", "Disabled", "Disabled"), listOf(R.id.area1_label_evo, R.id.area2_label_evo, R.id.area4_label_evo).map { text(app, it) })
        assertTrue(text(app, R.id.area3_label_evo) != "Disabled")
        assertEquals(listOf("045", "030", "060", "015"), listOf(R.id.area1_exit, R.id.area1_entry, R.id.area2_exit, R.id.area2_entry).map { text(app, it) })
    }
}
