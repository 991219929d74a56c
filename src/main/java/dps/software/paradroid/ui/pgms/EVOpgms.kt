/*
 * Reads the PGM output programming from the alarm panel and fills a five-row table with it. When
 * the panel is online, onViewCreated stops the keep-panel loop. A coroutine tied to the view then
 * makes two tcp.sendAndGetEVO reads of 96 bytes each: the first reply holds rows 1 to 3 and the
 * second rows 4 and 5. Every row is decoded the same way from fixed byte positions into activation
 * and deactivation events through EVOEventsArray, a 16-byte ASCII label, a timer value and an
 * options byte. The loop is restarted in a finally block, and onDestroyView clears gg.tcpIsBusy.
 */
package dps.software.paradroid.ui.pgms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import dps.software.paradroid.MainActivity
import dps.software.paradroid.R
import dps.software.paradroid.gg
import dps.software.paradroid.tcp
import dps.software.paradroid.ui.EVOEventsArray
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EVOpgms : Fragment() {

    val TAG = "my"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to the container, because the fragment
        // manager adds the returned view itself. All reads and widget updates happen later, in
        // onViewCreated.
        val view = inflater.inflate(R.layout.evo_pgms, container, false)
        return view
    }

    /**
     * Lookups use the view passed in here, so every findViewById below resolves inside the
     * evo_pgms layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When gg.panelOnline is false nothing is read and the keep-panel loop is left as it is.
        // Only a long "Panel Offline" toast is shown.
        if (gg.panelOnline) {
            val xMa = activity as MainActivity
            // The keep-panel loop stays stopped for both reads and restarts after rows 1 to 5 are
            // filled, or when the view goes.
            xMa.stopKeepPanelLoop()
            // address of the first PGM row and distance in bytes between rows in the reply
            var baseOffset = 0x707C
            var eachRowOffset = 32
            // Panels with gg.panelVersion0 below 6 use the older layout. Their rows start at
            // 0x0B9A and lie 10 bytes apart instead of 32, and their label bytes are not read.
            if (gg.panelVersion0 < 6) {
                baseOffset = 0x0B9A
                eachRowOffset = 10
            }
            // One decoder instance serves all ten event lookups below. Each call takes the four
            // bytes of one event plus a true flag.
            val events = EVOEventsArray()
            // The view updates below run on the main thread, in order, after each reply arrives;
            // the coroutine ends with the view.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { try {

                // First 96-byte read at baseOffset; the coroutine waits here for the reply before
                // any widget changes. With the newer 32-byte rows it spans rows 1 to 3 exactly:
                // they start at offsets 0, 32 and 64, and the last options byte is 64 + 31 = 95.
                val backDataArray1 = tcp.sendAndGetEVO(addr2Bytes = baseOffset, dataOrBackLena = ubyteArrayOf(96u))
                // Row 1 activation event is bytes 22 to 25 of the row. The deactivation event
                // follows at 26 to 29, the label sits at 6 to 21, the timer at 30 and the options
                // at 31. Rows 2 to 5 reuse these positions, shifted by the row's start.
                var eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[0 + 22],
                        backDataArray1[0 + 23],
                        backDataArray1[0 + 24],
                        backDataArray1[0 + 25],
                        true
                    )
                // Widgets are looked up by ID on every access; row N uses the evo_actN_string,
                // evo_deactN_string and evo_pgmN_* IDs.
                view.findViewById<TextView>(R.id.evo_act1_string).setText(eventoEstesoString)
                // The event text is compared with the exact string "not programmed". Any other
                // text turns blue; otherwise the colour set in the layout stays. The same check is
                // repeated for every event field.
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_act1_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[0 + 26],
                        backDataArray1[0 + 27],
                        backDataArray1[0 + 28],
                        backDataArray1[0 + 29],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_deact1_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_deact1_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                if (gg.panelVersion0 < 6) {
                    // Older panels get the fixed text "no Label" for every row instead of bytes 6
                    // to 21.
                    view.findViewById<TextView>(R.id.evo_pgm1_label).setText("no Label")
                } else {
                    // Bytes 6 to 21 inclusive, 16 in all, are turned into text as US-ASCII with no
                    // trimming, so any padding bytes in the field stay part of the label.
                    view.findViewById<TextView>(R.id.evo_pgm1_label).setText(
                        String(
                            backDataArray1.sliceArray(0 + 6..0 + 21),
                            Charsets.US_ASCII
                        )
                    )
                }
                // The timer byte is masked to the range 0..255 and shown as three zero-padded
                // digits. For example, 5 gives "005" and a byte of -1 gives "255".
                view.findViewById<TextView>(R.id.evo_pgm1_timer).setText(
                    String.format(
                        "%03d",
                        backDataArray1[0 + 30].toInt() and 0xFF
                    )
                )

                // bit 3: NC/NO contact, bits 0 and 1: timer type
                val pgm1Options = (backDataArray1[0 + 31].toInt()) and 0xFF
                // Example: an options byte of 0x0A has bit 3 set, so "NC" is shown. It also has
                // bit 1 set, so the timer field takes the type3_area12 background.
                if ((pgm1Options and 0x08) == 0) view.findViewById<TextView>(R.id.evo_pgm1_nc_no)
                    .setText("NO") else view.findViewById<TextView>(R.id.evo_pgm1_nc_no).setText("NC")
                if ((pgm1Options and 0x01) != 0) view.findViewById<TextView>(R.id.evo_pgm1_timer_txt)
                    .setBackgroundResource(R.drawable.type1_area1_default)
                // Bits 0 and 1 are tested independently. If both are set, the bit 1 drawable is
                // applied second and is the one that stays. With neither set, the layout's
                // background is left unchanged.
                if ((pgm1Options and 0x02) != 0) view.findViewById<TextView>(R.id.evo_pgm1_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)

                // Row 2 starts eachRowOffset bytes in. On newer panels that is 32, so its events
                // are bytes 54 to 57 and 58 to 61; on older ones it is 10, giving bytes 32 to 35
                // and 36 to 39.
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[eachRowOffset + 22],
                        backDataArray1[eachRowOffset + 23],
                        backDataArray1[eachRowOffset + 24],
                        backDataArray1[eachRowOffset + 25],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_act2_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_act2_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[eachRowOffset + 26],
                        backDataArray1[eachRowOffset + 27],
                        backDataArray1[eachRowOffset + 28],
                        backDataArray1[eachRowOffset + 29],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_deact2_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_deact2_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                if (gg.panelVersion0 < 6) {
                    view.findViewById<TextView>(R.id.evo_pgm2_label).setText("no Label")
                } else {
                    view.findViewById<TextView>(R.id.evo_pgm2_label).setText(
                        String(
                            backDataArray1.sliceArray(eachRowOffset + 6..eachRowOffset + 21),
                            Charsets.US_ASCII
                        )
                    )
                }
                view.findViewById<TextView>(R.id.evo_pgm2_timer).setText(
                    String.format(
                        "%03d",
                        backDataArray1[eachRowOffset + 30].toInt() and 0xFF
                    )
                )

                val pgm2Options = (backDataArray1[eachRowOffset + 31].toInt()) and 0xFF
                if ((pgm2Options and 0x08) == 0) view.findViewById<TextView>(R.id.evo_pgm2_nc_no)
                    .setText("NO") else view.findViewById<TextView>(R.id.evo_pgm2_nc_no).setText("NC")
                if ((pgm2Options and 0x01) != 0) view.findViewById<TextView>(R.id.evo_pgm2_timer_txt)
                    .setBackgroundResource(R.drawable.type1_area1_default)
                if ((pgm2Options and 0x02) != 0) view.findViewById<TextView>(R.id.evo_pgm2_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)

                // Row 3 starts at twice the row size. On newer panels that is offset 64, so its
                // timer is byte 94; on older ones it is offset 20, so its timer is byte 50.
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[eachRowOffset * 2 + 22],
                        backDataArray1[eachRowOffset * 2 + 23],
                        backDataArray1[eachRowOffset * 2 + 24],
                        backDataArray1[eachRowOffset * 2 + 25],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_act3_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_act3_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray1[eachRowOffset * 2 + 26],
                        backDataArray1[eachRowOffset * 2 + 27],
                        backDataArray1[eachRowOffset * 2 + 28],
                        backDataArray1[eachRowOffset * 2 + 29],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_deact3_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_deact3_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                if (gg.panelVersion0 < 6) {
                    view.findViewById<TextView>(R.id.evo_pgm3_label).setText("no Label")
                } else {
                    view.findViewById<TextView>(R.id.evo_pgm3_label).setText(
                        String(
                            backDataArray1.sliceArray(
                                eachRowOffset * 2 + 6..eachRowOffset * 2 + 21
                            ), Charsets.US_ASCII
                        )
                    )
                }
                view.findViewById<TextView>(R.id.evo_pgm3_timer).setText(
                    String.format(
                        "%03d",
                        backDataArray1[eachRowOffset * 2 + 30].toInt() and 0xFF
                    )
                )

                // On newer panels this options byte is byte 95, the final byte of the first
                // 96-byte reply, so row 3 is the last row that read can hold.
                val pgm3Options = (backDataArray1[(eachRowOffset * 2) + 31].toInt()) and 0xFF
                if ((pgm3Options and 0x08) == 0) view.findViewById<TextView>(R.id.evo_pgm3_nc_no)
                    .setText("NO") else view.findViewById<TextView>(R.id.evo_pgm3_nc_no).setText("NC")
                if ((pgm3Options and 0x01) != 0) view.findViewById<TextView>(R.id.evo_pgm3_timer_txt)
                    .setBackgroundResource(R.drawable.type1_area1_default)
                if ((pgm3Options and 0x02) != 0) view.findViewById<TextView>(R.id.evo_pgm3_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)

                // Address of the second read. Older panels use the fixed address 0x5E11. Newer
                // ones continue straight after the first block, at 0x707C + 96 = 0x70DC.
                var nextAddress = if (gg.panelVersion0 < 6) {
                    0x5E11
                } else {
                    baseOffset + 96
                }

                // This request is sent only after rows 1 to 3 have been written to the view, so
                // the two requests never overlap. Rows 4 and 5 sit at offsets 0 and eachRowOffset
                // of this reply, the same as rows 1 and 2 in the first.
                val backDataArray2 = tcp.sendAndGetEVO(addr2Bytes = nextAddress, dataOrBackLena = ubyteArrayOf(96u))

                // Row 4 reads the same positions as row 1, but from the second reply: its events
                // are at bytes 22 to 25 and 26 to 29 on either layout.
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray2[0 + 22],
                        backDataArray2[0 + 23],
                        backDataArray2[0 + 24],
                        backDataArray2[0 + 25],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_act4_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_act4_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray2[0 + 26],
                        backDataArray2[0 + 27],
                        backDataArray2[0 + 28],
                        backDataArray2[0 + 29],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_deact4_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_deact4_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                if (gg.panelVersion0 < 6) {
                    view.findViewById<TextView>(R.id.evo_pgm4_label).setText("no Label")
                } else {
                    view.findViewById<TextView>(R.id.evo_pgm4_label).setText(
                        String(
                            backDataArray2.sliceArray(0 + 6..0 + 21),
                            Charsets.US_ASCII
                        )
                    )
                }
                view.findViewById<TextView>(R.id.evo_pgm4_timer).setText(
                    String.format(
                        "%03d",
                        backDataArray2[0 + 30].toInt() and 0xFF
                    )
                )

                val pgm4Options = (backDataArray2[0 + 31].toInt()) and 0xFF
                if ((pgm4Options and 0x08) == 0) view.findViewById<TextView>(R.id.evo_pgm4_nc_no)
                    .setText("NO") else view.findViewById<TextView>(R.id.evo_pgm4_nc_no).setText("NC")
                if ((pgm4Options and 0x01) != 0) view.findViewById<TextView>(R.id.evo_pgm4_timer_txt)
                    .setBackgroundResource(R.drawable.type1_area1_default)
                if ((pgm4Options and 0x02) != 0) view.findViewById<TextView>(R.id.evo_pgm4_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)

                // Row 5 reuses row 2's offsets inside the second reply. For example, its timer is
                // byte 62 on newer panels and byte 40 on older ones.
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray2[eachRowOffset + 22],
                        backDataArray2[eachRowOffset + 23],
                        backDataArray2[eachRowOffset + 24],
                        backDataArray2[eachRowOffset + 25],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_act5_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_act5_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                eventoEstesoString =
                    events.getEventFromArra(
                        backDataArray2[eachRowOffset + 26],
                        backDataArray2[eachRowOffset + 27],
                        backDataArray2[eachRowOffset + 28],
                        backDataArray2[eachRowOffset + 29],
                        true
                    )
                view.findViewById<TextView>(R.id.evo_deact5_string).setText(eventoEstesoString)
                if (eventoEstesoString != "not programmed") {
                    view.findViewById<TextView>(R.id.evo_deact5_string).setTextColor(ContextCompat.getColor(context!!, R.color.my_blue))
                }
                if (gg.panelVersion0 < 6) {
                    view.findViewById<TextView>(R.id.evo_pgm5_label).setText("no Label")
                } else {
                    view.findViewById<TextView>(R.id.evo_pgm5_label).setText(
                        String(
                            backDataArray2.sliceArray(eachRowOffset + 6..eachRowOffset + 21),
                            Charsets.US_ASCII
                        )
                    )
                }
                view.findViewById<TextView>(R.id.evo_pgm5_timer).setText(
                    String.format(
                        "%03d",
                        backDataArray2[eachRowOffset + 30].toInt() and 0xFF
                    )
                )

                // Row 5 options are byte 63 on newer panels and byte 41 on older ones. This is the
                // last field decoded before control leaves the try block.
                val pgm5Options = (backDataArray2[eachRowOffset + 31].toInt()) and 0xFF
                if ((pgm5Options and 0x08) == 0) view.findViewById<TextView>(R.id.evo_pgm5_nc_no)
                    .setText("NO") else view.findViewById<TextView>(R.id.evo_pgm5_nc_no).setText("NC")
                if ((pgm5Options and 0x01) != 0) view.findViewById<TextView>(R.id.evo_pgm5_timer_txt)
                    .setBackgroundResource(R.drawable.type1_area1_default)
                if ((pgm5Options and 0x02) != 0) view.findViewById<TextView>(R.id.evo_pgm5_timer_txt).setBackgroundResource(R.drawable.type3_area12_default)

                // The finally is reached after both reads and all view updates have run, or when the
                // view goes.
            } finally { xMa.startKeepPanelLoop() } }
        } else Toast.makeText(activity, "Panel Offline", Toast.LENGTH_LONG).show()
    }

    /**
     * Runs when the fragment's view is torn down. That also cancels the view-scoped coroutine if a
     * read is still pending, and its finally block then restarts the keep-panel loop.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The shared busy flag is cleared on every view teardown, whether or not a read was
        // running and whether or not the panel was online.
        gg.tcpIsBusy = false
    }
}
