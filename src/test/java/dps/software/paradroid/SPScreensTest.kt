// SP/MG screens against the stand-in with stubs/sp-panel.txt, then the rules they rest on.
package dps.software.paradroid

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import dps.software.paradroid.ui.zones.SPzones
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.PanelStandIn
import stubs.chooseType
import stubs.leaveWhileLoading
import stubs.open
import stubs.settle
import stubs.startApp
import java.io.File
import java.time.Duration

/**
 * Robolectric tests that drive the SP screens against PanelStandIn. They check what each screen
 * shows and the bytes each Save leaves in PanelStandIn's memory.
 */
@RunWith(RobolectricTestRunner::class)
class SPScreensTest {
    /**
     * Set by startSP or by a test itself. Every helper below reads views through it, so one of
     * them must run first.
     */
    private lateinit var app: MainActivity

    private fun startSP(screen: String) {
        // Loads the SP image, picks spinner position 1 (the position the start-page test ties to
        // the SP menu), then navigates to the named menu item.
        app = startApp(File("stubs/sp-panel.txt")); chooseType(app, 1); open(app, screen)
    }
    private fun <T : View> v(id: Int): T = app.findViewById(id)
    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) = v<View>(id).performClick()
    private fun edit(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun spinner(id: Int) = v<Spinner>(id).selectedItem.toString()
    /**
     * Each getDrawable call makes a new object, but drawables from one resource share a constant
     * state. Comparing constant states therefore tells which resource a cell's background came
     * from. A cell with no background gives false.
     */
    private fun cellIs(name: String, drawable: Int) =
        v<View>(id(name)).background?.constantState == app.getDrawable(drawable)!!.constantState
    /**
     * Null both for a cell with no background and for one whose background is not a plain colour.
     * The live test uses this for unconfigured zones.
     */
    private fun colour(name: String) = (v<View>(id(name)).background as? ColorDrawable)?.color
    private fun ascii(addr: Int, n: Int) = String(PanelStandIn.peek(addr, n), Charsets.US_ASCII)
    /**
     * Bytes of PanelStandIn's memory as upper-case hex pairs, so 200 becomes "C8".
     */
    private fun hex(addr: Int, n: Int) = PanelStandIn.peek(addr, n).joinToString(" ") { "%02X".format(it) }
    /**
     * Each round advances the main looper by 100 ms so posted work runs, then sleeps 10 ms to give
     * PanelStandIn's socket threads time. After 20 s of wall time, check throws
     * IllegalStateException naming what was awaited.
     */
    private fun waitUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
        }
    }

    // Cells coloured by type/partition/options, edit two zones, Save, memory and a fresh open.
    @Test fun zonesEditAndSave() {
        startSP("nav_zones_sp")
        assertTrue(cellIs("zone_2", R.drawable.type2_area2_default))        // P2, options 87
        assertTrue(cellIs("zone_3", R.drawable.type6_area12_not_default))   // both, options 80
        assertTrue(cellIs("zone_10", R.drawable.type5_area2_not_default))
        assertTrue(cellIs("zone_30", R.drawable.type1_area1_default))
        assertNull(v<View>(R.id.zone_4).background)
        assertEquals("Front door", text(R.id.sp_zone_label).trim())
        // Choosing a cell loads its triple into the form. The next lines show zone 2 as type
        // Instant in partition 2.
        click(R.id.zone_2)
        assertEquals("2", text(R.id.sp_zone_number))
        assertEquals("Instant", spinner(R.id.zone_type_spiner)); assertEquals("Partition 2", spinner(R.id.partition_spiner))
        assertEquals("Hall PIR", text(R.id.sp_zone_label).trim())
        // Toggling option 1 flips bit 0 of zone 2's options: 0x87 xor 1 = 0x86, the third byte
        // later found at 0x733.
        click(R.id.z_opt_1); edit(R.id.sp_zone_label, "Hall motion")
        // Switching to zone 8 keeps zone 2's edits pending in the buffer, so the single Save below
        // writes both zones.
        click(R.id.zone_8)                                                   // zones 7 and 8 were both unused
        // Type index 4 is written as byte 04 and partition index 1 as 02, so the partition byte is
        // the index plus one.
        v<Spinner>(R.id.zone_type_spiner).setSelection(4); v<Spinner>(R.id.partition_spiner).setSelection(1)
        click(R.id.z_opt_2); edit(R.id.sp_zone_label, "Porch")
        click(R.id.bt_sp_save_zones); settle(app)
        // Zones are three-byte triples from 0x730, so zone 2 sits at 0x733 and zone 8 at 0x730 + 7
        // * 3 = 0x745. Zone 8 started with options 0, and option 2 sets bit 1, giving 02.
        assertEquals("04 02 86", hex(0x733, 3)); assertEquals("04 02 02", hex(0x745, 3))
        // Labels are 16-byte, space-padded slots. Zone 2's is at 0x20 and zone 8's at 0x80, six
        // slots further on.
        assertEquals("Hall motion     ", ascii(0x20, 16)); assertEquals("Porch           ", ascii(0x80, 16))
        // Leaving and reopening makes the screen read the panel again, so the checks below see
        // what Save stored in PanelStandIn, not what the form still held.
        open(app, "nav_global"); open(app, "nav_zones_sp")
        assertTrue(cellIs("zone_8", R.drawable.type5_area2_not_default))
        click(R.id.zone_8)
        assertEquals("Instant", spinner(R.id.zone_type_spiner)); assertEquals("Porch", text(R.id.sp_zone_label).trim())
    }

    // Live colours follow the stand-in, the tapped zone's label shows, its state is spoken, the label saves.
    @Test fun zoneTestLiveStateSpeechAndLabel() {
        startSP("nav_test")
        val green = app.getColor(R.color.my_mid_green); val blue = app.getColor(R.color.my_lght_blue); val red = app.getColor(R.color.my_red)
        // The first poll must arrive before any cell has a colour, so the check waits instead of
        // reading straight away.
        waitUntil("first poll") { colour("test_z_1") == green }
        assertEquals(blue, colour("test_z_2")); assertEquals(red, colour("test_z_10"))
        assertNull(colour("test_z_4"))                                // not configured
        PanelStandIn.poke(0x800F, byteArrayOf(0x03))                          // zone 1 opens too
        // Open zones are drawn blue, the colour zone 2 already had from the image.
        waitUntil("zone 1 open") { colour("test_z_1") == blue }
        // Tapping a cell names the zone under test and starts reading its label from the panel.
        // The label arrives later, hence the wait.
        click(R.id.test_z_10)
        assertEquals("Zone 10 on test", text(R.id.text_zone_on_test))
        waitUntil("label of zone 10") { text(R.id.edit_z_label).trim() == "Garage" }
        // Speech goes through the last TextToSpeech instance created, whose shadow records the
        // most recent phrase.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        waitUntil("spoken alarm") { tts.lastSpokenText == "Zone alarm" }
        PanelStandIn.poke(0x8014, byteArrayOf(0))                             // alarm over
        waitUntil("spoken closed") { tts.lastSpokenText == "Zone closed" && colour("test_z_10") == green }
        // A 22-character label. Only its first 16 bytes are stored, in zone 10's slot at 0xA0.
        edit(R.id.edit_z_label, "Garage door north side"); click(R.id.but_save_label)
        waitUntil("label saved") { ascii(0xA0, 16) == "Garage door nort" }
        assertEquals("00 00 00 00 00 00", hex(0xB0, 6))                       // zone 11's label untouched
        // The second save starts only after app.ventilator is hidden again at the end of the
        // first.
        waitUntil("first save over") { app.ventilator.visibility == View.GONE }
        edit(R.id.edit_z_label, "Garážová vrata 1"); click(R.id.but_save_label)     // 16 characters, 19 bytes
        // The cut counts bytes, not characters. G, a, r, á (2), ž (2), o, v, á (2), space, v, r,
        // a, t make 16 bytes, so 13 characters remain.
        waitUntil("label cut at 16 bytes") { String(PanelStandIn.peek(0xA0, 16), Charsets.UTF_8) == "Garážová vrat" }
        assertEquals("00 00 00 00 00 00", hex(0xB0, 6))
        open(app, "action_about")                                            // ends the poll loop
    }

    // Pick a PGM, a preset, an option, Save; a code that is not 6 digits is refused with a toast.
    @Test fun pgmsPresetAndSave() {
        startSP("nav_pgms")
        // PGM 1 is shown first. Each code byte appears as two decimal digits.
        assertEquals("060199", text(R.id.sp_pgm_activate)); assertEquals("05", text(R.id.sp_pgm_timer))
        assertEquals("FireRest Clr+Ent", text(R.id.sp_pgm_label))
        assertTrue(cellIs("pgm_2", R.drawable.type4_area1_not_default))
        click(R.id.pgm_3)
        assertEquals("000000", text(R.id.sp_pgm_activate))
        // Preset 2 fills PGM 3's codes and label, and option 3 is toggled on top. Switching to PGM
        // 2 keeps both pending.
        click(R.id.bt_sp_pgm_preset_2); click(R.id.pgm_opt_3)
        click(R.id.pgm_2)
        edit(R.id.sp_pgm_activate, "02120"); edit(R.id.sp_pgm_label, "Arm P1 with the keyswitch")
        click(R.id.bt_sp_save_pgms); settle(app)
        // The five-digit code is refused with a toast. PGM 3's preset still reaches the panel,
        // while PGM 2's codes stay as they were.
        assertEquals("ERROR! Code 6 chars only", ShadowToast.getTextOfLatestToast())
        // Each code is three bytes: 02 0C 63 is read back below as "021299" (2, 12 and 99 as
        // decimal pairs).
        assertEquals("02 0C 01 02 0B 01 02 0C 63 02 0B 63", hex(0x7A6, 12))   // PGM 2 kept, PGM 3 preset
        assertEquals("04 01 04", hex(0x884, 3)); assertEquals("05 00 00", hex(0x8C0, 3))
        // PGM labels lie in consecutive 16-byte slots. PGM 2's label is cut to "Arm P1 with the ",
        // and PGM 3 carries the preset's text.
        assertEquals("Arm P1 with the Arm-Disarm Any  ", ascii(0x220, 32))
        open(app, "nav_global"); open(app, "nav_pgms")
        assertTrue(cellIs("pgm_3", R.drawable.type3_area12_default))
        click(R.id.pgm_3)
        assertEquals("021299", text(R.id.sp_pgm_activate)); assertEquals("021199", text(R.id.sp_pgm_deactivate))
        // PGM 8's timer byte is set to 200 directly in memory, then the screen is reopened. A
        // value above 127 checks that the byte is shown unsigned.
        PanelStandIn.poke(0x8C7, byteArrayOf(200.toByte())); open(app, "nav_global"); open(app, "nav_pgms")
        click(R.id.pgm_8); assertEquals("200", text(R.id.sp_pgm_timer))
        edit(R.id.sp_pgm_timer, ""); click(R.id.pgm_7); click(R.id.pgm_8)          // an emptied timer keeps its value
        assertEquals("200", text(R.id.sp_pgm_timer))
        // 18 bytes cut at 16 keeps "Čerpadlo sklepn". "Čerpadlo " takes 10 bytes (Č is 2),
        // "sklepn" brings the total to 16, and the two-byte í is dropped. The timer goes back as
        // C8.
        edit(R.id.sp_pgm_label, "Čerpadlo sklepní"); click(R.id.bt_sp_save_pgms); settle(app)   // 16 characters, 18 bytes
        assertEquals("Čerpadlo sklepn", String(PanelStandIn.peek(0x280, 16), Charsets.UTF_8)); assertEquals("C8", hex(0x8C7, 1))
        // After disconnecting, the reopened PGM screen cannot read the panel and reports it in a
        // toast.
        shadowOf(app).clickMenuItem(R.id.action_disconnect); settle(app); open(app, "nav_global"); open(app, "nav_pgms")
        assertEquals("Panel Offline", ShadowToast.getTextOfLatestToast())
    }

    // Options, timers, panel ID and PC password, each Save writing its own block; bad input is refused.
    @Test fun globalsThreeSaves() {
        startSP("nav_global")
        assertTrue(v<Switch>(R.id.switchATZ).isChecked); assertTrue(v<Switch>(R.id.switchEOL).isChecked)
        assertEquals("Trbl Only", spinner(R.id.zones_tamper)); assertEquals("045", text(R.id.in_edit_timer_del1))
        v<Switch>(R.id.switchATZ).isChecked = false; v<Spinner>(R.id.zones_tamper).setSelection(3)
        // Only the zone-options block is written: ATZ off plus tamper index 3 turns the pair at
        // 0x899 into 0C 06, and gg.atzOn follows.
        click(R.id.but_save_zone_options); settle(app)
        assertEquals("0C 06", hex(0x899, 2)); assertEquals(false, gg.atzOn)
        // Timers are typed in decimal and stored as single bytes: "030" becomes 0x1E at 0x8D0 and
        // "10" becomes 0x0A at 0x8E8.
        edit(R.id.in_edit_timer_del1, "030"); edit(R.id.in_edit_timer_bell_1, "10")
        click(R.id.but_save_timers); settle(app)
        assertEquals("1E 3C", hex(0x8D0, 2)); assertEquals("0A 04", hex(0x8E8, 2))
        // An empty timer is refused before anything is sent.
        edit(R.id.in_edit_timer_del2, ""); click(R.id.but_save_timers)
        assertEquals("Timers 0-255 only", ShadowToast.getTextOfLatestToast())
        // 300 does not fit in a byte and is refused as well. 0x8D0 still holds 1E 3C, so neither
        // attempt wrote.
        edit(R.id.in_edit_timer_del2, "300"); click(R.id.but_save_timers); settle(app)
        assertEquals("1E 3C", hex(0x8D0, 2))
        // Panel ID and PC password are packed two hex digits per byte: "ABCD" and "1111" become AB
        // CD 11 11 at 0xA00.
        edit(R.id.global_panel_id, "ABCD"); edit(R.id.global_pc_pass, "1111")
        click(R.id.but_save_idpcpass); settle(app)
        assertEquals("AB CD 11 11", hex(0xA00, 4))
        // G is not a hex digit, so the form is refused with a toast.
        edit(R.id.global_panel_id, "12G4"); click(R.id.but_save_idpcpass)
        assertEquals("Wrong data format", ShadowToast.getTextOfLatestToast())
        // Reopening rereads every block, so the saved switch, tamper choice and timer show again.
        open(app, "nav_pgms"); open(app, "nav_global")
        assertEquals(false, v<Switch>(R.id.switchATZ).isChecked); assertEquals("Alarm/Alarm", spinner(R.id.zones_tamper))
        assertEquals("030", text(R.id.in_edit_timer_del1))
        shadowOf(app).clickMenuItem(R.id.action_disconnect); settle(app); open(app, "nav_pgms"); open(app, "nav_global")
        // The toast is reset first, so the assertion sees only the toast from this click.
        edit(R.id.global_panel_id, "ABCD"); edit(R.id.global_pc_pass, "1111"); ShadowToast.reset(); click(R.id.but_save_idpcpass)
        assertEquals("Panel offline", ShadowToast.getTextOfLatestToast())
    }

    // Serials shown and coloured, one edited and saved; the screen shown again reads the panel anew.
    @Test fun wirelessEditAndSave() {
        startSP("nav_wireless_sp")
        // Zone 1 is selected on opening. Its serial is two bytes, each shown as three decimal
        // digits, the second byte first.
        assertEquals("012005", text(R.id.sp_wirel_serial))
        assertTrue(cellIs("wzone_2", R.drawable.type3_area12_default))       // zone with a serial
        assertTrue(cellIs("wzone_3", R.drawable.type1_area1_default))        // zone without
        assertNull(v<View>(R.id.wzone_4).background)
        click(R.id.wzone_2)
        assertEquals("200100", text(R.id.sp_wirel_serial))
        edit(R.id.sp_wirel_serial, "123045"); click(R.id.bt_sp_save_wzones); settle(app)
        // Serials take two bytes per zone from 0xCA8, low byte first. Zone 1 holds 05 0C
        // ("012005"), and zone 2's "123045" is saved as 2D 7B, that is 45 and 123.
        assertEquals("05 0C 2D 7B", hex(0xCA8, 4))
        click(R.id.wzone_1)
        open(app, "action_about")
        // Writing 7 and 12 makes zone 1 read "012007". Going Back to the screen then shows it, so
        // the screen rereads the panel instead of keeping its buffer.
        PanelStandIn.poke(0xCA8, byteArrayOf(7, 12))                          // zone 1 enrolled anew meanwhile
        app.onBackPressedDispatcher.onBackPressed(); settle(app)
        assertEquals("012007", text(R.id.sp_wirel_serial))
        shadowOf(app).clickMenuItem(R.id.action_disconnect); settle(app); open(app, "nav_events"); open(app, "nav_wireless_sp")
        // Offline, nothing is read, so zone 2 shows zeros and Save is refused with a toast.
        click(R.id.wzone_2); assertEquals("000000", text(R.id.sp_wirel_serial))
        click(R.id.bt_sp_save_wzones); assertEquals("Panel Offline", ShadowToast.getTextOfLatestToast())
    }

    // The image's four events, newest first, decoded.
    @Test fun eventsNewestFirst() {
        startSP("nav_events")
        // Each line holds day.month, hour:minute, the group's text and the record's
        // [group:number].
        assertEquals(listOf(
            "06.03 14:45 Trouble.  AC failure [44:1]",
            "05.03 10:30 Zn alarm.  2 [36:2]",
            "05.03 09:15 Arming user  1 [29:1]",
            "05.03 09:07 Special.  System power up [48:0]"), text(R.id.events_window).trim().lines())
    }

    // Leaving a screen mid-load: its reads end with the view, and the poll loop starts again.
    @Test fun leavingAScreenWhileItReadsCrashesNothingAndPollingGoesOn() {
        val app = startApp(File("stubs/sp-panel.txt"))
        chooseType(app, 1)
        // Each screen is left before its reads finish. The collection leaveWhileLoading returns
        // must print as "[]", and keepPanelOnlineJoba must still be active.
        for (name in listOf("nav_zones_sp", "nav_pgms", "nav_global", "nav_wireless_sp", "nav_events", "nav_sp_home")) {
            assertEquals(name, "[]", leaveWhileLoading(app, name).toString())
            assertTrue(name, keepPanelOnlineJoba!!.isActive)
        }
    }

    // Option strips: child i is bordered when bit i-1 is set; a sign-extended byte works; a clear bit unborders.
    @Test fun optionBits() {
        val ctx = RuntimeEnvironment.getApplication()
        // Nine children: child 0 is never examined, and children 1 to 8 stand for bits 0 to 7.
        val strip = LinearLayout(ctx).apply { repeat(9) { addView(TextView(ctx)) } }
        val border = ctx.getDrawable(R.drawable.textview_border)!!.constantState
        fun bordered() = (1..8).filter { strip.getChildAt(it).background?.constantState == border }
        // 0x87 sign-extended is -121, whose low byte 1000 0111 has bits 0, 1, 2 and 7 set.
        // Children 1, 2, 3 and 8 are therefore bordered, and the upper sign bits count for
        // nothing.
        gg.coloringOptions(0x87.toByte().toInt(), strip)
        assertEquals(listOf(1, 2, 3, 8), bordered())
        // With 0x02 only bit 1 is set. The earlier borders are replaced, and child 1 gets a white
        // ColorDrawable.
        gg.coloringOptions(0x02, strip)
        assertEquals(listOf(2), bordered())
        assertEquals(Color.WHITE, (strip.getChildAt(1).background as ColorDrawable).color)
    }

    // Zone triples: [type][partition 1..3][options]; colour type from them; the form packs them back.
    @Test fun zoneTypePartitionPacking() {
        startSP("nav_zones_sp")
        // The zones screen is the primary navigation fragment inside the nav host, reached so the
        // test can set its buffers directly.
        val z = app.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as SPzones
        val triples = listOf(0 to 1, 5 to 1, 5 to 2, 5 to 3, 5 to 1, 5 to 2, 5 to 3)
        val options = listOf(0x87, 0x87, 0x87, 0x87, 0x07, 0x00, 0x80)
        // Seven triples are copied at 3-byte steps into the buffer, without touching the panel.
        triples.forEachIndexed { i, (t, p) -> byteArrayOf(t.toByte(), p.toByte(), options[i].toByte()).copyInto(z.zonesDataBuffer, i * 3) }
        z.coloringZones()
        // Type 0 gives 0. Type 5 in partitions 1, 2 and 3 gives 1, 2 and 3 with options 0x87, but
        // 4, 5 and 6 with options 0x07, 0x00 and 0x80.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6), z.zonesTypeBuffer.take(7))
        // Index 31 puts the triple at bytes 93..95 and the label at 496..511.
        z.zoneIndex = 31
        // Type selection 15 is stored as 15, and partition selection 2 as 3.
        v<Spinner>(R.id.zone_type_spiner).setSelection(15); v<Spinner>(R.id.partition_spiner).setSelection(2)
        z.zoneOptionsInt = 0x80.toByte().toInt() xor 1                            // bit 8 from a sign-extended byte, bit 1 toggled
        edit(R.id.sp_zone_label, "Basement window east")
        z.saveData()
        // 0x80 sign-extended is -128; xor 1 gives -127, stored as byte 0x81.
        assertEquals(listOf<Byte>(15, 3, 0x81.toByte()), z.zonesDataBuffer.slice(93..95))
        // The 20-character label is cut to its first 16 bytes.
        assertEquals("Basement window ", String(z.zonesLabelsBuffer.sliceArray(496..511)))
    }

    // Event log: wraps from slot 0 to slot 255, skips empty records, names unknown groups and numbers.
    @Test fun eventDecoding() {
        // Kept in this.app so the text helper can read the events screen.
        val app = startApp(File("stubs/sp-panel.txt")); chooseType(app, 1); this.app = app
        // Packs day into the top five bits of byte 0, hour across bytes 0 and 1, month and minute
        // across bytes 2 and 3, the group in byte 3's low bits and the number in byte 5. For
        // example, rec(31, 0, 1, 0, 2, 12) gives F8 00 10 02 00 0C.
        fun rec(day: Int, hour: Int, month: Int, minute: Int, group: Int, nr: Int) = byteArrayOf(
            (day shl 3 or (hour shr 2)).toByte(), ((hour and 3) shl 6).toByte(), (month shl 4 or (minute shr 2)).toByte(),
            ((minute and 3) shl 6 or group).toByte(), 0, nr.toByte())
        PanelStandIn.poke(0x1001, byteArrayOf(2))                                 // slots 0 and 1 are the newest
        PanelStandIn.poke(0x10B3, rec(2, 10, 4, 20, 2, 12))                       // before slot 0: not a slot
        PanelStandIn.poke(0x10C0, rec(1, 23, 12, 59, 25, 3))                      // group 25: no such group
        // Slots are 13 bytes apart from 0x10C0, so 0x10CD is slot 1 and 0x1DB3 is 0x10C0 + 255 *
        // 13.
        PanelStandIn.poke(0x10CD, rec(31, 0, 1, 0, 2, 12))
        PanelStandIn.poke(0x1DB3, rec(30, 8, 11, 5, 44, 30))                      // slot 255: number past the table
        PanelStandIn.poke(0x1DA6, rec(0, 8, 11, 5, 44, 1))                        // slot 254: day 0, not shown
        open(app, "nav_events")
        // The order is slot 1, slot 0, then slot 255 after the wrap. Slot 254's day-0 record and
        // the record before slot 0 do not appear.
        assertEquals(listOf(
            "31.01 00:00 Part status.  Arm partition [2:12]",
            "01.12 23:59 N/A Unknown Event [25:3]",
            "30.11 08:05 Trouble.  Event not found [44:30]"), text(R.id.events_window).trim().lines())
    }
}
