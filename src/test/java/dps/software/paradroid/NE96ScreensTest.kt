package dps.software.paradroid

import android.graphics.Typeface
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import stubs.PanelStandIn
import stubs.chooseType
import stubs.leaveWhileLoading
import stubs.open
import stubs.settle
import stubs.startApp
import java.io.File

// The NE96 screens against stubs/ne96-panel.txt, FileStaff, and the rules they rest on.
@RunWith(RobolectricTestRunner::class)
class NE96ScreensTest {
    private val image = File("stubs/ne96-panel.txt")

    /** Connects as NE96, lets a test change the stand-in's memory, then opens the screen. */
    private fun screen(name: String, change: () -> Unit = {}): MainActivity {
        val app = startApp(image)
        chooseType(app, 3)
        // change runs after the type is chosen and before the screen is opened, so the screen's
        // reads already see the poked bytes.
        change()
        open(app, name)
        return app
    }

    /** Every view with this id on the screen, in screen order. */
    private fun views(app: MainActivity, id: Int): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            // A match is added before its children are walked, which keeps the views in screen
            // order.
            if (v.id == id) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(app.findViewById(R.id.nav_host_fragment))
        return out
    }

    /** Their texts, trailing blanks cut. */
    private fun texts(app: MainActivity, id: Int) = views(app, id).map { (it as TextView).text.toString().trimEnd() }

    /** Which of these drawables (0: skip) the view's background is (its index), or -1 for none of them. */
    private fun background(v: View, vararg drawables: Int) =
        drawables.indexOfFirst { it != 0 && v.background?.constantState == v.context.getDrawable(it)!!.constantState }

    /**
     * Index n holds area n's normal drawable and index 0 is skipped by background, so the index it
     * returns is the area number itself.
     */
    private val normalAreas = intArrayOf(0, R.drawable.normal_area1, R.drawable.normal_area2, R.drawable.normal_area3,
        R.drawable.normal_area4, R.drawable.normal_area5, R.drawable.normal_area6, R.drawable.normal_area7, R.drawable.normal_area8)

    /**
     * Labels fill 16 bytes, so text is padded with spaces to that width before poking.
     */
    private fun ascii(s: String) = s.padEnd(16).toByteArray(Charsets.US_ASCII)

    @Test fun zonesListTheProgrammedZonesWithTypeLabelModuleSerialAndArea() {
        val app = screen("nav_ne96_zones")
        assertEquals(listOf("001", "002", "005", "017", "096"), texts(app, R.id.zone_nr))
        assertEquals(listOf("Entry delay 1", "Instant", "Follow", "Standard 24 hr. fire", "Instant"), texts(app, R.id.zone_type))
        assertEquals(listOf("Front door", "Hall PIR", "Garage", "Kitchen smoke", "Attic"), texts(app, R.id.zone_label))
        assertEquals(listOf("DGP-NE96", "DGP-NE96", "APRZX8", "APRZX8", "APRZX8"), texts(app, R.id.zone_module_type))
        // Module serial and input number are joined by a colon, and the input is padded to three
        // digits.
        assertEquals(listOf("0200A1B2:001", "0200A1B2:002", "34010203:005", "34010203:001", "34010203:008"), texts(app, R.id.zone_module_serial))
        assertEquals(listOf("1", "1", "2", "2", "2"), texts(app, R.id.zone_area))
        // override 02 draws the area as normal, 00 as open
        val areas = views(app, R.id.zone_area)
        assertEquals(0, background(areas[0], R.drawable.normal_area1, R.drawable.open_area1))
        assertEquals(1, background(areas[1], R.drawable.normal_area1, R.drawable.open_area1))
    }

    @Test fun zoneMapDrawsTheProgrammedCellsByArea() {
        val app = screen("nav_ne96_zone_map")
        val cell = { n: Int -> app.findViewById<View>(R.id.nav_host_fragment).findViewWithTag<TextView>(n.toString()) }
        // Programmed cells must be bold and drawn with their area's normal drawable.
        for ((n, area) in listOf(1 to 1, 2 to 1, 5 to 2, 17 to 2, 96 to 2)) {
            assertEquals("cell $n", Typeface.BOLD, cell(n).typeface?.style)
            assertEquals("cell $n", area, background(cell(n), *normalAreas))
        }
        // Unprogrammed cells match none of the normal drawables.
        for (n in listOf(3, 4, 16, 95)) assertEquals("cell $n", -1, background(cell(n), *normalAreas))
    }

    @Test fun users1to99ListTheUsedSlotsWithCodeAreasCardAndName() {
        val app = screen("nav_ne96_users")
        assertEquals(listOf("001", "002", "005"), texts(app, R.id.new_user_nr))
        assertEquals(listOf("123456", "222200", "000000"), texts(app, R.id.new_userCode))
        // Areas show as eight comma-separated places: a digit for a set area and - for a clear
        // one.
        assertEquals(listOf("1,2,-,-,-,-,-,-", "1,-,-,-,-,-,-,-", "-,2,-,-,-,-,-,-"), texts(app, R.id.new_userAreas))
        assertEquals(listOf("Card 000:00000", "Card 000:00000", "Card 005:04660"), texts(app, R.id.new_userCard))
        assertEquals(listOf("Master", "Anna", "Cleaner"), texts(app, R.id.new_userName))
    }

    @Test fun users1to999ReachTheLastSlot() {
        val app = screen("nav_ne96_users999")
        // This screen reaches slot 999, while the 1-to-99 list stops at 99.
        assertEquals(listOf("001", "002", "005", "150", "999"), texts(app, R.id.new_user_nr))
        assertEquals(listOf("Master", "Anna", "Cleaner", "Guard 150", "Last user"), texts(app, R.id.new_userName))
        assertEquals(listOf("456789", "999999"), texts(app, R.id.new_userCode).takeLast(2))
    }

    @Test fun modulesShowSerialAndModel() {
        val app = screen("nav_ne96_modules")
        assertEquals(listOf("0200A1B2", "34010203", "10000007", "93000021", "71003344"), texts(app, R.id.new_serial_A))
        assertEquals(listOf("DGP-NE96", "APRZX8", "DNE-K07", "PGM4", "IP150"), texts(app, R.id.new_module_A))
    }

    @Test fun doorsShowAll32WithSerialOptionAndLabel() {
        val app = screen("nav_ne96_doors")
        assertEquals((1..32).map { "%02d".format(it) }, texts(app, R.id.new_door_nr))
        assertEquals(listOf("18000051", "18000052", "00000000"), texts(app, R.id.new_door_serial).take(3))
        assertEquals(listOf("Main entrance", "Back door"), texts(app, R.id.new_door_label).take(2))
        val serials = views(app, R.id.new_door_serial)
        // Only door 1 has the option marker on its serial.
        assertEquals(0, background(serials[0], R.drawable.type3_area12_default))
        assertEquals(-1, background(serials[1], R.drawable.type3_area12_default))
        // The four bytes at 13244 print as two hex digits each, so 19 00 00 51 shows as 19000051
        // once about-and-back makes the list read again.
        PanelStandIn.poke(13244, byteArrayOf(0x19, 0, 0, 0x51)); PanelStandIn.poke(13404, "Front gate".padEnd(16).toByteArray())
        open(app, "action_about"); app.onBackPressedDispatcher.onBackPressed(); settle(app)
        assertEquals(listOf("19000051", "Front gate"), listOf(texts(app, R.id.new_door_serial)[0], texts(app, R.id.new_door_label)[0]))
    }

    @Test fun pgmsShowEventsTimerAndOptionsOfPgm1to3() {
        val app = screen("nav_ne96_pgms")
        val text = { id: Int -> app.findViewById<TextView>(id).text.toString() }
        assertEquals("Zone is open. Zone number. [1.0.5.0]", text(R.id.ne96_act1_string))
        assertEquals("Zone is OK. Zone number. [0.0.5.0]", text(R.id.ne96_deact1_string))
        assertEquals("Non-reportable. Arm in Away mode. [4.0.4.0]", text(R.id.ne96_act2_string))
        assertEquals("Disarm with user. Codes 000 to 255. [13.0.1.0]", text(R.id.ne96_deact2_string))
        assertEquals("not programmed", text(R.id.ne96_act3_string))
        assertEquals("not programmed", text(R.id.ne96_deact3_string))
        assertEquals(listOf("180", "005", "000"), listOf(R.id.ne96_pgm1_timer, R.id.ne96_pgm2_timer, R.id.ne96_pgm3_timer).map(text))
        val options = listOf(R.id.ne96_pgm1_timer_txt, R.id.ne96_pgm2_timer_txt, R.id.ne96_pgm3_timer_txt)
            .map { background(app.findViewById(it), R.drawable.type1_area1_default, R.drawable.type3_area12_default) }
        // PGM 1 shows the first option drawable, PGM 2 the second and PGM 3 neither.
        assertEquals(listOf(0, 1, -1), options)
    }

    @Test fun eventsShowTheLogNewestFirst() {
        val app = screen("nav_ne96_events")
        val lines = app.findViewById<TextView>(R.id.events_window).text.lines().map { it.trimEnd() }
        assertEquals(listOf(
            "15.03 10:20 Arming with user User: 02",
            "15.03 09:40 Trouble restore. AC failure",
            "15.03 09:10 Trouble event. AC failure",
            "15.03 08:07 Disarm with user User: 01",
            "15.03 08:06 Zone in alarm",
            "15.03 08:05 Zone is open. Zone number 2",
            "15.03 08:00 Arming with user User: 01"), lines.take(7))
    }

    @Test fun leavingAScreenWhileItReadsCrashesNothingAndPollingGoesOn() {
        val app = startApp(image)
        chooseType(app, 3)
        for (name in listOf("nav_ne96_modules", "nav_ne96_events", "nav_ne96_users", "nav_ne96_users999", "nav_ne96_zones", "nav_ne96_home", "nav_ne96_pgms")) {
            // the PGM screen reads one row only, so it is left after that frame
            assertEquals(name, "[]", leaveWhileLoading(app, name, if (name == "nav_ne96_pgms") 1 else 2).toString())
            // Polling must still be active after each screen is left.
            assertTrue(name, keepPanelOnlineJoba!!.isActive)
        }
    }

    @Test fun fileStaffWritesAndReadsBytesAndTextInTheExternalFilesFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)   // as on a phone
        val context = RuntimeEnvironment.getApplication()
        val dir = context.getExternalFilesDir(null)!!
        val files = FileStaff(context)
        files.writeBytesFile("dump.bin", byteArrayOf(0x50, 0, -1, 0x7F))
        assertArrayEquals(byteArrayOf(0x50, 0, -1, 0x7F), files.readBytesFromFile("dump.bin"))
        // The bytes agree whether read through FileStaff or straight from getExternalFilesDir, so
        // FileStaff uses that folder.
        assertArrayEquals(byteArrayOf(0x50, 0, -1, 0x7F), File(dir, "dump.bin").readBytes())
        files.createTXTfile("log.txt", "first\n")
        // appendTXTfile adds its text after what createTXTfile wrote.
        files.appendTXTfile("log.txt", "second\n")
        assertEquals("first\nsecond\n", File(dir, "log.txt").readText())
        // A missing file reads as an empty array instead of throwing.
        assertEquals(0, files.readBytesFromFile("missing.bin").size)
    }

    // rule: zone n is byte 2(n-1) of the six 32-byte reads from 01F0, type in the high nibble, area in the low one
    @Test fun zoneMapTakesTheFirstByteOfEachZonePairAcrossTheSixReads() {
        // Zone n's byte sits at 0x1F0 + 2(n-1): zone 16 at 0x20E, zone 33 at 0x230, zone 40 at
        // 0x23E and zone 41 at 0x240, so the three-byte poke sets zones 40 and 41 and clears the
        // byte between them.
        val app = screen("nav_ne96_zone_map") {
            PanelStandIn.poke(0x1F5, byteArrayOf(0x42))          // zone 3's second byte only: stays empty
            PanelStandIn.poke(0x20E, byteArrayOf(0x58))          // zone 16, last of the first read: area 8
            PanelStandIn.poke(0x230, byteArrayOf(0x63))          // zone 33, first of the third read: area 3
            PanelStandIn.poke(0x23E, byteArrayOf(0x90.toByte(), 0, 0x05)) // zone 40 type 9 in area 0, zone 41 type 0 in area 5
        }
        val cell = { n: Int -> app.findViewById<View>(R.id.nav_host_fragment).findViewWithTag<TextView>(n.toString()) }
        // A cell gets a background only for areas 1 to 8, and it is bold only for a non-zero type:
        // zone 40 (type 9, area 0) is bold with no background, zone 41 (type 0, area 5) is
        // neither, and zone 17 keeps the image's area 2.
        for ((n, area) in listOf(3 to -1, 16 to 8, 17 to 2, 33 to 3, 40 to -1, 41 to -1)) assertEquals("cell $n", area, background(cell(n), *normalAreas))
        assertEquals(listOf(false, true, true, true, true, false), listOf(3, 16, 17, 33, 40, 41).map { cell(it).typeface?.style == Typeface.BOLD })
    }

    // rule: 10-byte slots, three a read, used when a code byte or the card series is set; every slot has its label
    @Test fun userSlotsCountByCodeOrCardAndKeepTheirNumberAndLabel() {
        // With user n at 0xBF0 + 10(n-1), user 3 starts at 0xC04, user 4 at 0xC0E and user 99 at
        // 0xFC4; labels run from 0x3DC2 in 16-byte steps, so user 99's label is at 0x43E2.
        val app = screen("nav_ne96_users") {
            PanelStandIn.poke(0xC04, byteArrayOf(0, 0, 0, 1, 1, 1, 1, 0, 5, 5))   // user 3: no code, no card series
            PanelStandIn.poke(0xC0E, byteArrayOf(0, 0, 0, 0, 4, 0, 0, 7, 0, 0))   // user 4: card series only
            PanelStandIn.poke(0xFC4, byteArrayOf(0x11, 0x22, 0x33, 0, 8, 0, 0, 0, 0, 0))   // user 99, the last
            PanelStandIn.poke(0xFCE, byteArrayOf(0x44, 0x55, 0x66, 0, 8, 0, 0, 0, 0, 0))   // user 100
            PanelStandIn.poke(0x3DE2, ascii("Three")); PanelStandIn.poke(0x3DF2, ascii("Four")); PanelStandIn.poke(0x43E2, ascii("Ninety-nine"))
        }
        // User 3 is dropped because its three code bytes and byte 7 are zero, though other bytes
        // are set; user 4 counts by byte 7 alone, and user 100 lies past this screen's range.
        assertEquals(listOf("001", "002", "004", "005", "099"), texts(app, R.id.new_user_nr))
        assertEquals(listOf("Master", "Anna", "Four", "Cleaner", "Ninety-nine"), texts(app, R.id.new_userName))
        // User 4's byte 7 is 7, shown as card series 007 with number 00000.
        assertEquals("Card 007:00000", texts(app, R.id.new_userCard)[2])
        // The code is the three code bytes in hex: 11 22 33 gives 112233.
        assertEquals("112233", texts(app, R.id.new_userCode).last())
    }

    // rule: the pointer at 81E0 [21..22] is the next record; reads go two records a frame, newest (right) first
    @Test fun eventPagingFromAnEvenPointerGoesTwoRecordsAFrame() {
        // 0x81E0 + 21 is 0x81F5, so the two poked bytes fill offsets 21 and 22 of that block.
        val app = screen("nav_ne96_events") { PanelStandIn.poke(0x81F5, byteArrayOf(6, 0)) }
        val lines = app.findViewById<TextView>(R.id.events_window).text.lines().filter { it.isNotBlank() }
        // substring(6, 11) cuts the HH:MM part from lines shaped dd.mm HH:MM, and the six newest
        // records must come first.
        assertEquals(listOf("09:40", "09:10", "08:07", "08:06", "08:05", "08:00"), lines.take(6).map { it.substring(6, 11) })
        assertEquals(52, lines.size)
        // Characters 4 to 8 of each frame starting with E0 are read as hex, so the order of the
        // reads is checked, not only the lines they produce.
        val frames = PanelStandIn.received.filter { it.startsWith("E0") }.map { it.substring(4, 8).toInt(16) }
        assertEquals(listOf(4, 4, 2, 0), frames.take(4))
        // The remaining 46 lines are empty records with a zero date and time.
        assertTrue(lines.drop(6).all { it.startsWith("00.00 00:00") })
    }
}
